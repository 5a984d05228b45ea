/*
 * Shows the members of one event set passed in the launching intent and lets the viewer manage
 * that set. onCreate works out ownership, draws the header and member list, asks SyncService to
 * refresh the set from the server, and then starts two cursor loaders. The detail loader rewrites
 * the shared mEventSet and redraws the header with an animated toggle. The member loader collects
 * distinct user ids, loads each User and hands them to the adapter. Owners can open the set for
 * editing, switch the allow-add permission, remove members and delete the set. Other users get the
 * same bottom button, relabelled as a cancel-attention action. Clicks on the header and the bottom
 * button need a network connection.
 */
package com.velberia.calendar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.dialog.AskDialog;
import com.velberia.calendar.eventSet.EventSetView;
import com.velberia.calendar.model.EventSet;
import com.velberia.calendar.model.EventSetAsyncHandler;
import com.velberia.calendar.model.User;
import com.velberia.calendar.provider.EventContract;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.utils.AnalyzeUtil;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.UiUtilities;
import com.velberia.calendar.utils.Utility;
import com.velberia.mail.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class EventSetMemberActivity extends BaseActivity implements OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "EventSetMemberActivity";

    /**
     * Slide duration in milliseconds for the allow-add toggle indicator when the header is redrawn
     * with animation.
     */
    private static final int TOGGLE_DURATION = 300;

    /**
     * Loader ids that onCreateLoader and onLoadFinished branch on, so the two values must stay
     * distinct.
     */
    private static final int LOADER_EVENTSET_DETAIL = 1108;
    private static final int LOADER_EVENTSET_MEMBER = 1109;

    /**
     * One mutable instance is shared by the header, the adapter, the loaders and the checkbox
     * handler. The detail loader and the allow-add checkbox change it in place.
     */
    private EventSet mEventSet;
    private boolean mIsOwner = false;

    private EventSetMemberAdapter mAdapter;
    private RecyclerView mMemberList;

    private CheckBox mAllowAdd;
    private ImageView mToggleIndicator;
    private View mMemberPermission;
    private View mSep1;
    private View mSep2;

    private Button mDeletedBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_set_member);

        // Without an event set extra there is nothing to show, so the activity shows a toast and
        // finishes.
        if (getIntent().getParcelableExtra("event_set") != null) {
            mEventSet = getIntent().getParcelableExtra("event_set");

            // A creator id of zero or below counts as owned by the current user, so userId 0 gives
            // owner. Otherwise the id must equal the signed-in user id from CalendarPreference.
            mIsOwner = mEventSet.getUserId() <= 0
                    || mEventSet.getUserId() == CalendarPreference.get(this).getUserId();

            mAllowAdd = (CheckBox) findViewById(R.id.allow_member_edit);
            mToggleIndicator = (ImageView) findViewById(R.id.toggle_indicator);

            mMemberPermission = findViewById(R.id.member_permission);
            mSep1 = findViewById(R.id.sep1);
            mSep2 = findViewById(R.id.sep2);

            // The header is first drawn from the intent copy without animation. The permission
            // row, separators, toggle and checkbox must already be looked up, or this call would
            // reach null views.
            updateTitleLayout(false);

            mMemberList = (RecyclerView) findViewById(R.id.member_list);
            mMemberList.setLayoutManager(new LinearLayoutManager(this));
            mAdapter = new EventSetMemberAdapter();
            mMemberList.setAdapter(mAdapter);

            // The count reads 0 until the member loader reports.
            setTitle(String.format(getString(R.string.event_set_member_title_format), 0));

            mDeletedBtn = (Button) findViewById(R.id.delete_btn);
            // Both branches attach the same listener. onClick picks the dialog title from
            // mIsOwner.
            if (mIsOwner) {
                mDeletedBtn.setText(R.string.delete_tag);
                mDeletedBtn.setOnClickListener(this);
            } else {
                mDeletedBtn.setText(R.string.cancel_attention);
                mDeletedBtn.setOnClickListener(this);
            }

            AnalyzeUtil.onEvent(this, "EVENT-VIEW_EVENT_SET_MEMBER_MANAGE-01");

            // Only a set with a positive server id can be fetched. The service receives that id
            // and a fixed msgType of 20.
            if (mEventSet.getEventSetId() > 0) {
                // 从服务器拉取最新的群信息
                Intent intent = new Intent(mContext, SyncService.class);
                intent.putExtra("event_set_id", mEventSet.getEventSetId());
                intent.putExtra("msgType", 20);
                startService(intent);
            }

            // The loaders start last because their callbacks read mEventSet and mAdapter, which
            // must exist by then.
            initEventSetLoader();

        } else {
            Utility.showToast(this, getString(R.string.no_event_set));
            finish();
        }
    }

    /**
     * Handles the allow-add checkbox. Any other view id falls through the switch untouched.
     */
    public void onCheckBoxClicked(View view) {
        boolean checked = ((CheckBox) view).isChecked();
        switch (view.getId()) {
            case R.id.allow_member_edit:
                // Stores 1 or 0 into the shared set and saves the whole set asynchronously. The
                // header is not redrawn here.
                mEventSet.setAllowAdd(checked ? 1 : 0);
                EventSetAsyncHandler.getInstance(EventSetMemberActivity.this).startUpdate(mEventSet);

                AnalyzeUtil.onEvent(EventSetMemberActivity.this, "EVENT-VIEW_EVENT_SET_MEMBER_MANAGE-03",
                        "Allow add", checked ? "True" : "False");
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Both loaders are torn down before the base class finishes destroying the activity.
        getLoaderManager().destroyLoader(LOADER_EVENTSET_DETAIL);
        getLoaderManager().destroyLoader(LOADER_EVENTSET_MEMBER);
        super.onDestroy();
    }

    private void initEventSetLoader() {
        getLoaderManager().initLoader(LOADER_EVENTSET_MEMBER, null, this);
        getLoaderManager().initLoader(LOADER_EVENTSET_DETAIL, null, this);
    }

    /**
     * Fills the header icon and title from mEventSet. It shows or hides the owner-only permission
     * controls and places the toggle indicator, sliding it when animation is true.
     */
    private void updateTitleLayout(boolean animation) {
        View layout = findViewById(R.id.event_set_title_layout);

        EventSetView icon = (EventSetView) layout.findViewById(R.id.event_set_icon);
        icon.setAttributes(mEventSet.getColor(), 0, mEventSet.getTitle(), mEventSet.getIsPublic());

        TextView title = (TextView) layout.findViewById(R.id.event_set_title);
        title.setText(mEventSet.getTitle());

        if (mIsOwner) {
            // Only owners get a click listener on the header, so onClick handles
            // event_set_title_layout for owners alone.
            UiUtilities.setOnClickListenerSafe(layout, this);
            layout.setBackgroundResource(R.drawable.common_item_bg);
            mMemberPermission.setVisibility(View.VISIBLE);
            mSep1.setVisibility(View.VISIBLE);
            mSep2.setVisibility(View.VISIBLE);

            // When allow-add is off the indicator sits at x 0. When it is on, the indicator moves
            // to the checkbox width minus the toggle width, in pixels. For example, 120 − 48 = 72,
            // which puts its right edge on the checkbox's right edge.
            float toX;
            if (mEventSet.getAllowAdd() == 1) {
                toX = getResources().getDimensionPixelSize(R.dimen.allow_add_check_box_width)
                        - getResources().getDimensionPixelSize(R.dimen.allow_add_toggle_width);
            } else {
                toX = 0;
            }

            // In the animated path the checkbox is checked only once the slide ends, so the check
            // state follows the indicator.
            if (animation) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(mToggleIndicator, "x", toX);
                animator.setDuration(TOGGLE_DURATION);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        mAllowAdd.setChecked(mEventSet.getAllowAdd() == 1);
                    }
                });
                animator.start();
            } else {
                mToggleIndicator.setX(toX);
                mAllowAdd.setChecked(mEventSet.getAllowAdd() == 1);
            }
        } else {
            // Non-owners get a plain, unclickable header and no permission row.
            layout.setClickable(false);
            layout.setBackgroundColor(Color.WHITE);
            mMemberPermission.setVisibility(View.GONE);
            mSep1.setVisibility(View.GONE);
            mSep2.setVisibility(View.GONE);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // Details are matched by the local row id mId. The member query below is keyed by the
        // server event set id instead.
        if (id == LOADER_EVENTSET_DETAIL) {
            return new CursorLoader(this, EventContract.EventSetUsedView.CONTENT_URI, null, "_id=?",
                    new String[]{String.valueOf(mEventSet.mId)}, null);
        } else if (id == LOADER_EVENTSET_MEMBER) {
            // Only the user_id column is read, and rows whose sync_flag equals 3 are left out.
            return new CursorLoader(this, EventContract.EventSetMember.CONTENT_URI, new String[]{"user_id"},
                    "event_set_id = ? AND sync_flag != ?",
                    new String[]{String.valueOf(mEventSet.getEventSetId()),
                            String.valueOf(3)}, null);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A null cursor leaves the screen as it is.
        if (data == null) {
            return;
        }
        if (loader.getId() == LOADER_EVENTSET_DETAIL) {
            // restore copies the first row into the shared set before the animated redraw. An
            // empty cursor means the set no longer exists locally, so the activity shows a toast
            // and closes.
            if (data.moveToFirst()) {
                mEventSet.restore(data);
                updateTitleLayout(true);
            } else {
                Utility.showToast(this, R.string.no_event_set);
                finish();
            }
        } else if (loader.getId() == LOADER_EVENTSET_MEMBER) {
            List<User> members = new ArrayList<User>();
            List<Long> userIds = new ArrayList<Long>();
            // The userIds list removes duplicates. For example, ids 7, 9, 7 give two users. The
            // contains call scans the whole list, so the cost grows with the square of the row
            // count.
            while (data != null && data.moveToNext()) {
                long userId = data.getLong(0);
                if (!userIds.contains(userId)) {
                    // Each new id adds one entry even if the lookup yields null. updateData skips
                    // null entries, but the title count includes them.
                    User user = User.restoreContentWithServerId(this, userId);
                    members.add(user);
                    userIds.add(userId);
                }
            }

            // With no rows, the adapter keeps whatever it held. The placeholder user for the
            // current account only makes the title count 1 and is never shown in the list.
            if (!members.isEmpty()) {
                mAdapter.updateData(members);
            } else {
                // 没有成员时以当前用户计数
                User user = new User();
                user.setUserName("我");
                user.setUserId(CalendarPreference.get(this).getUserId());
                members.add(user);
            }

            setTitle(String.format(getString(R.string.event_set_member_title_format), members.size()));
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        loader.reset();
    }

    @Override
    public void onClick(View view) {
        // The base class sees every click first. A null view is then ignored.
        super.onClick(view);
        if (view == null) {
            return;
        }

        // The network check covers both the header and the bottom button, so neither acts while
        // offline.
        if (!Utility.isNetworkAvailable(this)) {
            Utility.showToast(this, R.string.network_unavailable);
            return;
        }

        switch (view.getId()) {
            case R.id.event_set_title_layout: {
                // Hands the shared set to the edit screen. Only owners can reach this case.
                Intent intent = new Intent(this, EditTagActivity.class);
                intent.putExtra("event_set", mEventSet);
                startActivity(intent);

                AnalyzeUtil.onEvent(this, "EVENT-VIEW_EVENT_SET_MEMBER_MANAGE-02");
                break;
            }
            case R.id.delete_btn: {
                // The dialog has the same buttons for both roles. Only its title depends on
                // ownership.
                final AskDialog dialog = new AskDialog(this);
                dialog.setNoButtonText(R.string.cancel);
                dialog.setYseButtonText(R.string.OK);

                if (mIsOwner) {
                    dialog.setTitle(R.string.delete_tag_confirm);
                } else {
                    dialog.setTitle(R.string.cancel_attention_confirm);
                }

                dialog.setNoButtonListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.setYseButtonListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                        // Confirming deletes the set through CommonUtil, logs an analytics event
                        // that depends on the role, and closes this screen.
                        CommonUtil.deleteEventSet(EventSetMemberActivity.this, mEventSet);

                        AnalyzeUtil.onEvent(EventSetMemberActivity.this, mIsOwner ?
                                "EVENT-VIEW_EVENT_SET_MEMBER_MANAGE-04" : "EVENT-VIEW_EVENT_SET_MEMBER_MANAGE-05");
                        EventSetMemberActivity.this.finish();
                    }
                });
                dialog.show();
            }
            default:
                break;
        }
    }

    /**
     * Asks for confirmation before removing a member. On yes, the server-side delete is queued
     * asynchronously and the row is dropped from the list at once, without waiting for the result.
     */
    private void deleteMember(final User user) {
        final AskDialog dialog = new AskDialog(this);
        dialog.setNoButtonText(R.string.cancel);
        dialog.setYseButtonText(R.string.OK);
        dialog.setTitle(R.string.delete_member_confirm);

        dialog.setNoButtonListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setYseButtonListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                EventSetAsyncHandler.getInstance(EventSetMemberActivity.this).startDeleteMember(mEventSet, user);
                mAdapter.removeMember(user);
            }
        });
        dialog.show();
    }

    /**
     * Caches the views of one member row so binding does no repeated lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public EventSetView mIcon;
        public TextView mName;
        public View mCreatorTV;
        public View mDeleteBtn;
        public View mSeparator;

        public ViewHolder(View itemView) {
            super(itemView);

            mIcon = (EventSetView) itemView.findViewById(R.id.member_icon);
            mName = (TextView) itemView.findViewById(R.id.member_name);
            mCreatorTV = itemView.findViewById(R.id.creator);
            mDeleteBtn = itemView.findViewById(R.id.delete_btn);
            mSeparator = itemView.findViewById(R.id.member_item_separator);
        }
    }

    /**
     * Holds the displayed members, with the set's creator first. It shows delete buttons only to
     * owners and finds the row to delete from the position stored in each button's tag.
     */
    class EventSetMemberAdapter extends RecyclerView.Adapter<ViewHolder> {
        private static final String TAG = "EventSetMemberAdapter";

        private List<User> mMembers = Lists.newArrayList();

        /**
         * indexOf relies on User equality. If the user is not in the list, nothing changes.
         */
        public void removeMember(User user) {
            int index = mMembers.indexOf(user);
            if (index >= 0) {
                mMembers.remove(index);
                notifyItemRemoved(index);
                // 重新绑定后续条目，刷新其位置标记
                notifyItemRangeChanged(index, mMembers.size() - index);
            }
        }

        /**
         * Replaces the list and skips null users. Each user whose id matches the set's creator id
         * is moved to the front, so [A, B, C] with creator C becomes [C, A, B].
         */
        public void updateData(List<User> members) {
            mMembers.clear();
            for (User user : members) {
                if (user == null) {
                    continue;
                }
                if (user.getUserId() == mEventSet.getUserId()) {
                    // 置顶创建者
                    mMembers.add(0, user);
                } else {
                    mMembers.add(user);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(EventSetMemberActivity.this).
                    inflate(R.layout.layout_event_set_member_item, parent, false);
            ViewHolder vh = new ViewHolder(itemView);
            // One listener is made per holder and reads the row position from the button's tag at
            // click time. A tag is set only on rows where the button is visible.
            vh.mDeleteBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtils.d(TAG, "click: " + v);

                    int position = (Integer) v.getTag();
                    User user = getItemInPosition(position);
                    deleteMember(user);
                }
            });
            return vh;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            User user = getItemInPosition(position);

            // The avatar colour comes from the user name, so a given name gets the same colour
            // each time it is bound.
            int color = EventSet.getColorForTitle(user.getUserName());
            holder.mIcon.setAttributes(color, 0, user.getUserName(), 0);
            holder.mName.setText(user.getUserName());

            // The creator row shows the creator label and never offers a delete button. Other rows
            // offer delete only when the viewer owns the set.
            if (user.getUserId() == mEventSet.getUserId()) {
                holder.mDeleteBtn.setVisibility(View.GONE);
                holder.mCreatorTV.setVisibility(View.VISIBLE);
            } else {
                if (mIsOwner) {
                    holder.mDeleteBtn.setVisibility(View.VISIBLE);
                    holder.mDeleteBtn.setTag(position);
                    UiUtilities.setBtnTouchColorFade(holder.mDeleteBtn);
                } else {
                    holder.mDeleteBtn.setVisibility(View.GONE);
                }
                holder.mCreatorTV.setVisibility(View.GONE);
            }

            // Every row except the last gets a separator line.
            holder.mSeparator.setVisibility(position != getItemCount() - 1 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() {
            return mMembers.size();
        }

        @Override
        public long getItemId(int position) {
            // The item id is the user's id.
            User user = getItemInPosition(position);
            return user.getUserId();
        }

        private User getItemInPosition(int position) {
            return mMembers.get(position);
        }
    }
}
