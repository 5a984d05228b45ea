/*
 * RecyclerView adapter that lists a calendar's members. A row whose user id matches the creator
 * shows an owner label; every other row shows a delete button. Pressing delete notifies
 * CalendarMemberDeleteListener, moves the user from mMemberList to mDeleteMemberList and redraws.
 * setList reloads the list. When the logged-in account name equals the creator, it also appends a
 * placeholder user, which is drawn as an add-member tile. Tapping that tile opens
 * CalendarContactsActivity through the hosting CreateCalendarActivity with request code 1.
 */
package com.android.multicalendar;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.model.User;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class CalendarMemberAdapter extends RecyclerView.Adapter<CalendarMemberAdapter.ViewHolder>{

    private static final String TAG = "CalendarMemberAdapter";
    private List<User> mMemberList = new ArrayList<User>();
    /**
     * Users removed through the delete button; emptied by the constructor and by setList.
     */
    private List<User> mDeleteMemberList = new ArrayList<User>();
    private long mCalendarLocalId;
    private String mCalendarCreator;
    private Context mContext = null;
    private CalendarMemberDeleteListener mCalendarMemberDeleteListener;
    /**
     * Read only once, in the constructor, and only when logged in; while null, setList adds no
     * placeholder.
     */
    private Account mCurrentAccount;
    /**
     * The placeholder from setList; onBindViewHolder finds it by identity, not by equals.
     */
    private User mAddMemberUser;
    public static final String EXTRA_MEMBER_LIST = "member_list";

    public CalendarMemberAdapter(long calendarLocalId, String calendarCreator,
            List<User> list, Context context, CalendarMemberDeleteListener listener) {
        mCalendarLocalId = calendarLocalId;
        mCalendarCreator = calendarCreator;
        mContext = context;
        mCalendarMemberDeleteListener = listener;
        mMemberList.clear();
        mDeleteMemberList.clear();
        // The rows are copied into the adapter's own list. Only setList appends the add-member
        // placeholder, not the constructor.
        mMemberList.addAll(list);
        if (CommonUtil.hasLogin(mContext)) {
            mCurrentAccount = GenericAccountService.GetUserAccount(mContext, BasicContent.ACCOUNT_TYPE);
        }
    }

    public void setList(List<User> map) {
        // Reloading drops deletions that have not been handled yet.
        mDeleteMemberList.clear();
        mMemberList.clear();
        mMemberList.addAll(map);
        //自己是创建者，添加成员展示添加成员按钮
        if (mCurrentAccount != null && mCurrentAccount.name.equals(mCalendarCreator)) {
            User user = new User();
            // The placeholder has user id 0 and an empty avatar; its name is the localized
            // add-member label.
            user.setUserId(0l);
            user.setUserAvatar("");
            user.setUserName(mContext.getResources().getString(R.string.add_new_member));
            mAddMemberUser = user;
            mMemberList.add(user);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.layout_calendar_member_item, parent, false);
        ViewHolder vh = new ViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final User user = mMemberList.get(position);
        if (user != null) {
            String avatarUrl = user.getUserAvatar();
            String name = user.getUserName();
            if (!TextUtils.isEmpty(avatarUrl)) {
                ImageLoader.getInstance().displayImage(avatarUrl, holder.mMemberAvatar, CommonUtil.getAvatarDisplayOptions());
            } else {
                holder.mMemberAvatar.setImageResource(R.drawable.default_avatar);
            }

            holder.mMemberName.setText(name);
            // Here the creator string is compared with the decimal user id, e.g. creator "123"
            // matches user 123. In setList it is compared with the account name instead.
            if (mCalendarCreator != null && mCalendarCreator.equals(String.valueOf(user.getUserId()))) {
                // Both branches make the row unclickable, so only the add-member tile below is
                // clickable. The reset is needed because recycled holders may have been that tile.
                holder.mMemberItem.setClickable(false);
                holder.mMemberOwner.setVisibility(View.VISIBLE);
                holder.mMemberDeleteBtn.setVisibility(View.GONE);
            } else {
                holder.mMemberItem.setClickable(false);
                holder.mMemberOwner.setVisibility(View.GONE);
                holder.mMemberDeleteBtn.setVisibility(View.VISIBLE);
                holder.mMemberDeleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCalendarMemberDeleteListener != null) {
                            // The listener is called before the user leaves mMemberList.
                            mCalendarMemberDeleteListener.onDeleteMember(user);
                        }
                        // Removes the first element equal to this user, then redraws all rows.
                        mMemberList.remove(user);
                        mDeleteMemberList.add(user);
                        notifyDataSetChanged();
                    }
                });
            }

            // The last row from position 1 on is treated as the add-member button only when it is
            // the placeholder added by setList. With a single row it is never used.
            if (position > 0 && position == mMemberList.size() - 1 && user == mAddMemberUser) {
                // Overrides what the branch above set for the placeholder's user id 0: no owner
                // label, no delete button, and the create-member icon as avatar.
                holder.mMemberItem.setClickable(true);
                holder.mMemberOwner.setVisibility(View.GONE);
                holder.mMemberDeleteBtn.setVisibility(View.GONE);
                holder.mMemberAvatar.setImageResource(R.drawable.calendar_create_new_member);
                holder.mMemberItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks the network first, then login; if either fails, nothing is
                        // started.
                        if (!Utility.isNetworkAvailable(mContext)) {
                            Utility.showToast(mContext, R.string.network_unavailable);
                            return;
                        }
                        if (CommonUtil.loginCheck(mContext)) {
                            Intent intent = new Intent(mContext, CalendarContactsActivity.class);
                            intent.putExtra("calendar_local_id", mCalendarLocalId);
                            // The list passed on includes the placeholder itself. The cast works
                            // because mMemberList is an ArrayList.
                            intent.putParcelableArrayListExtra(EXTRA_MEMBER_LIST, (ArrayList)mMemberList);
                            ((CreateCalendarActivity)mContext).startActivityForResult(intent, 1);
                        }
                    }
                });
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts the placeholder row when present.
        return mMemberList.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout mMemberItem;
        public ImageView mMemberAvatar;
        public TextView mMemberName;
        public TextView mMemberOwner;
        public ImageView mMemberDeleteBtn;

        public ViewHolder(View itemView) {
            super(itemView);
            mMemberItem = (RelativeLayout)itemView.findViewById(R.id.calendar_member_item);
            mMemberAvatar = (ImageView)itemView.findViewById(R.id.calendar_member_avatar);
            mMemberName = (TextView)itemView.findViewById(R.id.calendar_member_name);
            mMemberOwner = (TextView)itemView.findViewById(R.id.calendar_owner);
            mMemberDeleteBtn = (ImageView)itemView.findViewById(R.id.calendar_delete_btn);
        }
    }
}
