/*
 * Read-only member list for a ListView-style widget: each row shows an avatar, a name, and an
 * owner label for the creator. Row views are reused through a ViewHolder kept in the view's tag.
 * The adapter keeps the caller's list instead of copying it, so changes to that list appear after
 * a data-set-changed notification.
 */
package com.android.multicalendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.model.User;
import com.velberia.calendar.utils.CommonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PreviewCalendarMemberAdapter extends BaseAdapter{

    private List<User> mMemberList;
    private long mCalendarLocalId;
    private String mCalendarCreator;
    private LayoutInflater mInflater;
    private Context mContext;

    public PreviewCalendarMemberAdapter(long calendarLocalId, String calendarCreator,
            Context context, List<User> memberList) {
        // The list is stored as given; a null list makes getCount throw.
        mMemberList = memberList;
        mCalendarLocalId = calendarLocalId;
        mCalendarCreator = calendarCreator;
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    public int getCount() {
        return mMemberList.size();
    }

    public Object getItem(int position){
        return mMemberList.get(position);
    }

    public long getItemId(int position){
        // Row ids are just positions, so they are not stable when the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;

        if (convertView == null) {
            // With a null parent, the layout parameters of the inflated root are not applied.
            convertView = mInflater.inflate(R.layout.layout_edit_member, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final User user = mMemberList.get(position);
        // A null entry skips binding, so a reused view keeps whatever it showed before.
        if (user != null) {
            String avatarUrl = user.getUserAvatar();
            String name = user.getUserName();
            if (!TextUtils.isEmpty(avatarUrl)) {
                // A non-empty URL is loaded through the shared ImageLoader; without one, the
                // bundled default avatar is used.
                ImageLoader.getInstance().displayImage(avatarUrl, holder.mMemberAvatar, CommonUtil.getAvatarDisplayOptions());
            } else {
                holder.mMemberAvatar.setImageResource(R.drawable.default_avatar);
            }

            holder.mMemberName.setText(name);
            // The creator string is compared with the decimal user id, e.g. "42" marks user 42 as
            // owner.
            if (mCalendarCreator != null && mCalendarCreator.equals(String.valueOf(user.getUserId()))) {
                holder.mMemberOwner.setVisibility(View.VISIBLE);
                // The owner flag stays on the holder, so code that reads the row's tag can tell
                // owner rows apart.
                holder.isOwner = true;
            } else {
                holder.isOwner = false;
                holder.mMemberOwner.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    public class ViewHolder {

        public boolean isOwner = false;
        public ImageView mMemberAvatar;
        public TextView mMemberName;
        public TextView mMemberOwner;

        public ViewHolder(View itemView) {
            mMemberAvatar = (ImageView)itemView.findViewById(R.id.calendar_member_avatar);
            mMemberName = (TextView)itemView.findViewById(R.id.calendar_member_name);
            mMemberOwner = (TextView)itemView.findViewById(R.id.calendar_owner);
        }
    }

}
