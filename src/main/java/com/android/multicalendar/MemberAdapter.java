/*
 * Lists calendar members in a RecyclerView with each member's avatar and name, and lets the user
 * remove members or open the contacts picker. The members and removedMembers lists are held by
 * reference, so a delete tap moves a User from one caller-owned list into the other and then
 * rebinds. The signed-in user's row shows the owner label and no delete button. The last row, when
 * it isn't the first, becomes an add-member tile that opens the contacts screen with the current
 * list. Both static launchers check the network and sign-in before starting that screen for a
 * result with request code 1.
 */
package com.android.multicalendar;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velberia.calendar.R;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.User;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class MemberAdapter extends RecyclerView.Adapter {

	/**
	 * Shared with the caller and changed by delete taps; the add tile casts it to ArrayList, so
	 * the list passed in must be one.
	 */
	private List<User> members;
	private List<User> removedMembers;
	private Context context;
	private MemberRemoveListener listener;
	/**
	 * The signed-in user's id; that member's row gets the owner label instead of a delete button.
	 */
	private String currentUserId;
	private long calendarId;

	public MemberAdapter(Context context, List<User> members,
			List<User> removedMembers, long calendarId) {
		this.context = context;
		this.members = members;
		this.removedMembers = removedMembers;
		this.calendarId = calendarId;
		// Read once here, so a later change of signed-in user is not seen by this adapter.
		this.currentUserId = WpsCalendarPrefs.getInstance(context).getLatestUserServerId();
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		return createMemberViewHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		bindMemberViewHolder((MemberViewHolder) viewHolder, position);
	}

	public MemberAdapter.MemberViewHolder createMemberViewHolder(
			ViewGroup parent, int position) {
		View v = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.layout_calendar_member_item, parent, false);
		return new MemberAdapter.MemberViewHolder(v);
	}

	public void bindMemberViewHolder(MemberAdapter.MemberViewHolder viewHolder,
			int position) {
		final User member = members.get(position);
		if (member != null) {
			String avatar = member.getUserAvatar();
			String name = member.getUserName();
			if (!TextUtils.isEmpty(avatar)) {
				ImageLoader.getInstance().displayImage(avatar, viewHolder.avatarView,
						CommonUtil.getAvatarOptions());
			} else {
				viewHolder.avatarView
						.setImageResource(R.drawable.default_avatar);
			}

			viewHolder.nameView.setText(name);

			// The member's id is turned into a string before it is compared with the stored server
			// id; a null stored id leaves every row deletable.
			if (currentUserId != null
					&& currentUserId.equals(String.valueOf(member.getUserId()))) {
				viewHolder.itemLayout.setClickable(false);
				viewHolder.ownerView.setVisibility(View.VISIBLE);
				viewHolder.deleteButton.setVisibility(View.GONE);
			} else {
				viewHolder.itemLayout.setClickable(false);
				viewHolder.ownerView.setVisibility(View.GONE);
				viewHolder.deleteButton.setVisibility(View.VISIBLE);
				viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (listener != null) {
							listener.onMemberRemoved(member);
						}
						// The listener runs before the move, so it still finds the member in
						// members; the rebind that follows can change which row is last.
						members.remove(member);
						removedMembers.add(member);
						notifyDataSetChanged();
					}
				});
			}

			// This overrides the settings above. With four members, position 3 gets the add-member
			// image, no owner label and no delete button, and it opens the contacts screen; a list
			// of one member leaves its single row as it is.
			if (position > 0 && position == members.size() - 1) {
				viewHolder.itemLayout.setClickable(true);
				viewHolder.ownerView.setVisibility(View.GONE);
				viewHolder.deleteButton.setVisibility(View.GONE);
				viewHolder.avatarView
						.setImageResource(R.drawable.calendar_create_new_member);
				viewHolder.itemLayout
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								startContactsActivity(context, calendarId,
										(ArrayList<User>) members);
							}
						});
			}
		}
	}

	/**
	 * Fragment form of startContactsActivity that also sends the current color, so the result
	 * reaches the fragment's onActivityResult.
	 */
	public static void startContactsActivityForResult(
			Context context,
			Fragment fragment,
			long calendarId,
			int color,
			ArrayList<? extends Parcelable> members) {
		if (!AppUtils.isNetworkAvailable(context)) {
			AppUtils.showToast(context, R.string.network_unavailable);
			return;
		}

		if (WpsCalendarPrefs.ensureLoggedIn(context)) {
			Intent intent = new Intent(context, CalendarContactsActivity.class);
			intent.putExtra("calendar_local_id", calendarId);
			intent.putParcelableArrayListExtra("member_list", members);
			intent.putExtra("preview_edit_current_color_value_key", color);
			fragment.startActivityForResult(intent, 1);
		}
	}

	public static void startContactsActivity(
			Context context,
			long calendarId,
			ArrayList<? extends Parcelable> members) {
		if (!AppUtils.isNetworkAvailable(context)) {
			AppUtils.showToast(context, R.string.network_unavailable);
			return;
		}

		// If ensureLoggedIn returns false nothing is started; the context is cast to Activity to
		// start the screen for a result, so it must be one.
		if (WpsCalendarPrefs.ensureLoggedIn(context)) {
			Intent intent = new Intent(context, CalendarContactsActivity.class);
			intent.putExtra("calendar_local_id", calendarId);
			intent.putParcelableArrayListExtra("member_list", members);
			((Activity) context).startActivityForResult(intent, 1);
		}
	}

	@Override
	public int getItemCount() {
		return members.size();
	}

	public static class MemberViewHolder extends RecyclerView.ViewHolder {
		public RelativeLayout itemLayout;
		public ImageView avatarView;
		public TextView nameView;
		public TextView ownerView;
		public ImageView deleteButton;

		public MemberViewHolder(View v) {
			super(v);
			itemLayout = (RelativeLayout) v
					.findViewById(R.id.calendar_member_item);
			avatarView = (ImageView) v.findViewById(R.id.calendar_member_avatar);
			nameView = (TextView) v.findViewById(R.id.calendar_member_name);
			ownerView = (TextView) v.findViewById(R.id.calendar_owner);
			deleteButton = (ImageView) v.findViewById(R.id.calendar_delete_btn);
		}
	}

}
