/*
 * Shows a list of contacts as RecyclerView rows, each with an avatar, a name and a status button
 * that invites the contact to an event. onCreateViewHolder turns the row's creator text view into
 * that button, and onBindViewHolder sets its text, color, background and enabled state from the
 * contact's status. Tapping an enabled button sends an invite request with the calendar id, the
 * event sync id and the contact's user id. A successful reply marks the contact invited and
 * redraws the list. The host calls onActivityDestroy so that a success reply arriving after that
 * no longer touches the UI.
 */
package com.velberia.calendar.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.calendar.InviteMemberActivity;
import com.google.common.collect.Maps;
import com.velberia.calendar.R;
import com.velberia.calendar.model.Contact;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.statistic.KSOStatistics;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.Utility;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContactAdapter extends RecyclerView.Adapter<ContactViewHolder>
    implements InviteMemberActivity.ActivityMonitorListener {
    Context mContext;
    /**
     * This is the same list object the caller passes in; rows read it by position, and a
     * successful invite changes statuses in it directly.
     */
    private List<Contact> mList;
    /**
     * The calendar and event ids are sent with every invite request; an empty event sync id blocks
     * the request and triggers a sync instead.
     */
    String mCalendarId;
    String mEventSyncId;
    /**
     * Set once the host activity is destroyed and checked in the invite success callback before
     * any toast or refresh.
     */
    private boolean mActivityDestory = false;

    public ContactAdapter(Context context, List<Contact> list, String calendarId
        , String eventSyncId) {
        mContext = context;
        mList = list;
        mCalendarId = calendarId;
        mEventSyncId = eventSyncId;
    }

    /**
     * Only swaps the reference; the RecyclerView shows the new list after one of the notify
     * methods runs.
     */
    public void setList(List<Contact> list) {
        mList = list;
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_event_set_member_item,
            parent, false);
        ContactViewHolder viewHolder = new ContactViewHolder(view);
        // Rows share the member-item layout, so the delete control is hidden and the creator text
        // view is reused as the invite/status button.
        viewHolder.mDeleteBtn.setVisibility(View.GONE);
        viewHolder.mCreatorTV.setVisibility(View.VISIBLE);

        return viewHolder;
    }

    private Contact getItemInPosition(int position) {
        return mList.get(position);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        Contact user = getItemInPosition(position);

        // A contact with no avatar URL gets the bundled default image; any other contact's avatar
        // is loaded through the shared ImageLoader.
        if (TextUtils.isEmpty(user.getUserAvatar())) {
            holder.mIcon.setImageResource(R.drawable.default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(user.getUserAvatar(), holder.mIcon,
                CommonUtil.getAvatarDisplayOptions());
        }

        holder.mName.setText(user.getUserName());

        // These defaults stay in place for a status other than 0, 1 or 2: disabled, null text,
        // color 0 and no background.
        boolean btnEnable = false;
        String btnDesc = null;
        int btnTextColor = 0;
        int btnBgResource = 0;
        // status: 0 = not invited, 1 = invited, 2 = joined
        if (user.getUserStatus() == 0) {
            holder.mName.setTextColor(mContext.getResources().getColor(R
                .color.title_color_normal));
            btnEnable = true;
            btnDesc = mContext.getString(R.string.invite_btn);
            btnTextColor = mContext.getResources().getColor(R.color.white);
            btnBgResource = R.drawable.btn_invite_bg;
            // Only the not-invited state attaches a click listener; the other states disable the
            // view, and a disabled view does not fire a listener left over from an earlier bind of
            // a recycled holder.
            initInviteBtnListener(holder, user);
        } else if (user.getUserStatus() == 1) {
            holder.mName.setTextColor(mContext.getResources().getColor(R
                .color.title_color_normal));
            btnEnable = false;
            btnDesc = mContext.getString(R.string.invited);
            btnTextColor = mContext.getResources().getColor(R.color.assist_text_color);
            btnBgResource = 0;
        } else if (user.getUserStatus() == 2) {
            holder.mName.setTextColor(mContext.getResources().getColor(R
                .color.assist_text_color));
            btnEnable = false;
            btnDesc = mContext.getString(R.string.joined);
            btnTextColor = mContext.getResources().getColor(R.color.assist_text_color);
            btnBgResource = 0;
        }
        initInviteBtnStatus(holder, btnEnable, btnDesc, btnTextColor, btnBgResource);
    }

    /**
     * A background resource of 0 removes any background, which is how invited and joined rows
     * appear as plain text.
     */
    void initInviteBtnStatus(ContactViewHolder holder, boolean btnEnable
        , String btnDesc, int btnTextColor, int btnBgResource) {

        holder.mCreatorTV.setEnabled(btnEnable);
        holder.mCreatorTV.setText(btnDesc);
        holder.mCreatorTV.setTextColor(btnTextColor);
        holder.mCreatorTV.setBackgroundResource(btnBgResource);
    }

    /**
     * The captured user is the contact object from the list, so changing its status on success is
     * seen by the next bind.
     */
    private void initInviteBtnListener(final ContactViewHolder holder, final Contact user) {
        holder.mCreatorTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KSOStatistics.onEvent(mContext, "EVENT-VIEW_EVENT_INFO-14");
                // Without a network connection only a toast is shown and no request is made.
                if (!Utility.isNetworkAvailable(mContext)) {
                    Utility.showToast(mContext, R.string.network_unavailable);
                    return;
                }

                // An empty event sync id leaves nothing to send, so a sync is requested and a
                // toast shown instead of the invite.
                if (TextUtils.isEmpty(mEventSyncId)) {
                    AccountUtils.requestSync(mContext, false);
                    Utility.showToast(mContext, R.string.no_sync_data);
                } else {
                    Map<String, Object> map = Maps.newHashMap();
                    map.put("calendarId", mCalendarId);
                    map.put("eventId", mEventSyncId);
                    // userIds carries the single user id of this contact.
                    map.put("userIds", user.getUserId());

                    CalendarApiClient.getInstance(mContext).getInviteResponse(map, new Callback<Result
                        >() {
                        @Override
                        public void success(Result result, Response response) {
                            // Replies arriving after onActivityDestroy are dropped, so no toast or
                            // refresh runs on a finished screen.
                            if (!mActivityDestory) {
                                // A null result or any nonzero code counts as failure; only code 0
                                // is success.
                                if (result == null || result.getCode() != 0) {
                                    Utility.showToast(mContext, mContext.getString(R.string
                                        .invite_fail));
                                } else {
                                    // The contact keeps its new status, and the rebind restyles
                                    // whichever row shows it now.
                                    user.setUserStatus(1);
                                    notifyDataSetChanged();
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // Network and HTTP errors show the Retrofit error message as a toast.
                            Utility.showToast(mContext, error.getMessage());
                        }
                    });
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public void onActivityDestroy() {
        // The flag is read by the invite success callback.
        mActivityDestory = true;
    }
}
