/*
 * Binds a cursor of calendar sharing rules to list rows with an avatar, a name, a writer/reader
 * switch and swipe-to-delete. Each getView reads the rule's id, sync id, role, scope key, name and
 * avatar from fixed cursor columns. It starts a user sync when the avatar is missing and attaches
 * a new swipe behavior whose dismissal opens a confirm dialog. Flipping the switch writes the new
 * role through a sync-adapter URI with an AsyncQueryHandler. Confirming a delete removes a
 * local-only rule or flags a synced one as deleted, and both paths then pass the rule id to the
 * RuleChangeListener.
 */
package com.android.multicalendar;

import android.accounts.Account;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.android.calendar.agenda.customitem.SwipeDismissBehavior;
import com.android.calendar.attachment.CustomSwipeDismissBehavior;
import com.android.calendar.utils.CalendarUtilities;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velberia.calendar.R;
import com.velberia.calendar.dialog.BottomActionDialog;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.log.LogUtils;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.util.CommonUtil;

public class RuleAdapter extends SimpleCursorAdapter {
	private final Context context;
	private final LayoutInflater inflater;
	private RuleChangeListener listener;

	public RuleAdapter(
			Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RuleViewHolder holder;
		if (convertView == null) {
			// Inflates its own layout, not the one passed to the constructor; views are reused
			// through the holder stored in the tag.
			convertView = inflater.inflate(R.layout.layout_edit_member, null);
			holder = new RuleViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (RuleViewHolder) convertView.getTag();
		}
		Cursor cursor = getCursor();
		// Column numbers must match the projection of the query behind this cursor: 0 rule id, 2
		// sync id, 3 role, 5 scope key, 9 name, 10 avatar.
		cursor.moveToPosition(position);
		final String scopeKey = cursor.getString(5);
		final long ruleId = cursor.getLong(0);
		final String syncId = cursor.getString(2);

		String avatar = cursor.getString(10);
		String name = cursor.getString(9);
		if (TextUtils.isEmpty(avatar)) {
			// A missing avatar starts a user sync for this scope key on each bind until an avatar
			// arrives.
			SyncService.startUserSync(context, scopeKey);
		}

		// Cleared before setChecked below, so setting a recycled switch to this row's role doesn't
		// fire the previous row's listener and write a role change.
		holder.permissionSwitch.setOnCheckedChangeListener(null);

		String role = cursor.getString(3);

		// A new behavior is made on each bind and replaces the recycled view's one, so its dismiss
		// callback captures this row's id and sync id.
		final CustomSwipeDismissBehavior<View> swipeDismissBehavior =
			new CustomSwipeDismissBehavior<>();
		swipeDismissBehavior.setSwipeDirection(0);
		swipeDismissBehavior.setStartAlphaSwipeDistance(0.5f);
		swipeDismissBehavior.setEndAlphaSwipeDistance(1.0f);
		swipeDismissBehavior.setListener(new SwipeDismissBehavior.OnDismissListener() {
			@Override
			public void onDismiss(View view, int swipeDirection) {
				showDeleteDialog(view, holder.deleteButton, ruleId, syncId);
			}

			@Override
			public void onDragStateChanged(int swipeDirection) {
				//ignore
			}

			// The fraction is negative for one direction, and its absolute value scales the delete
			// button so it grows as the row is dragged.
			@Override
			public void onSwipeProgress(float fraction, int swipeDirection) {
				if (fraction >= 0) {
					holder.deleteButton.setScaleX(fraction);
					holder.deleteButton.setScaleY(fraction);
				} else {
					holder.deleteButton.setScaleX(-fraction);
					holder.deleteButton.setScaleY(-fraction);
				}
			}
		});
		CoordinatorLayout.LayoutParams layoutParams =
			(CoordinatorLayout.LayoutParams)holder.itemLayout.getLayoutParams();
		layoutParams.setBehavior(swipeDismissBehavior);

		if (!TextUtils.isEmpty(avatar)) {
			ImageLoader.getInstance().displayImage(avatar, holder.avatarView,
					CommonUtil.getAvatarOptions());
		} else {
			holder.avatarView.setImageResource(R.drawable.default_avatar);
		}

		holder.nameView.setText(name);

		// Writer shows the switch on and reader shows it off, and both rows can be swiped; an
		// owner row is forced on, can't be toggled and can't be swiped away.
		if ("writer".equals(role)) {
			if (!holder.permissionSwitch.isChecked()) {
				holder.permissionSwitch.setChecked(true);
			}

			holder.permissionSwitch.setClickable(true);
			holder.permissionSwitch.setFocusable(true);

			swipeDismissBehavior.setSwipeEnabled(true);
		} else if ("reader".equals(role)) {
			if (holder.permissionSwitch.isChecked()) {
				holder.permissionSwitch.setChecked(false);
			}

			holder.permissionSwitch.setClickable(true);
			holder.permissionSwitch.setFocusable(true);

			swipeDismissBehavior.setSwipeEnabled(true);
		} else if ("owner".equals(role)) {
			holder.permissionSwitch.setClickable(false);
			holder.permissionSwitch.setFocusable(false);
			swipeDismissBehavior.setSwipeEnabled(false);

			if (!holder.permissionSwitch.isChecked()) {
				holder.permissionSwitch.setChecked(true);
			}
		} else {
			//shouldn't happen.
			LogUtils.warn("RuleAdapter", "unknown role: " + role);
		}

		if ("owner".equals(role)) {
			holder.permissionSwitch.setOnCheckedChangeListener(null);
		} else {
			holder.permissionSwitch.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// On maps to writer and off maps to reader.
							String role = isChecked ? "writer" : "reader";
							Account account = GenericAccountService.getAccount(context);
							Uri uri = ContentUris.withAppendedId(CalendarContract2.Rules.contentUri, ruleId);
							uri = CalendarUtilities.buildSyncAdapterUri(uri, account.name, account.type);

							ContentValues values = new ContentValues();
							values.put("role", role);
							//若是服务器已存在的Rule，更新role时标记dirty，否则dirty置0
							if (!TextUtils.isEmpty(syncId)) {
								values.put("dirty", 1);
							} else {
								values.put("dirty", 0);
							}
							// Runs asynchronously with token 0 and a null cookie; the handler's
							// completion callback adds nothing.
							new RuleUpdateHandler(context.getContentResolver()).startUpdate(
									0, null, uri, values, null, null);

							if (listener != null) {
								listener.onRuleChanged(ruleId);
							}
						}
					});
		}
		return convertView;
	}

	/**
	 * Cancel and dismissing the dialog both put the swiped row back in place; confirm picks
	 * between delete and flag.
	 */
	private void showDeleteDialog(
			final View itemView, final View deleteButton, final long ruleId, final String syncId) {
		final BottomActionDialog dialog = new BottomActionDialog(context);
		dialog.init();
		dialog.setMessage(R.string.delete_member_text);
		dialog.setCancelButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				//reset the swipe state of item.
				CustomSwipeDismissBehavior.resetSwipeState(itemView, deleteButton);
				dialog.dismiss();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				//reset the swipe state of item.
				CustomSwipeDismissBehavior.resetSwipeState(itemView, deleteButton);
			}
		});
		dialog.setConfirmButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Account account = GenericAccountService.getAccount(context);
				Uri uri = ContentUris.withAppendedId(CalendarContract2.Rules.contentUri, ruleId);
				uri = CalendarUtilities.buildSyncAdapterUri(uri, account.name, account.type);

				// A rule with no sync id is deleted outright; one with a sync id is kept with
				// deleted set to 1.
				if (TextUtils.isEmpty(syncId)) {
					new RuleUpdateHandler(context.getContentResolver()).startDelete(
							0, null, uri, null, null);
				} else {
					ContentValues values = new ContentValues();
					values.put("deleted", 1);
					new RuleUpdateHandler(context.getContentResolver()).startUpdate(
							0, null, uri, values, null, null);
				}

				dialog.dismiss();

				if (listener != null) {
					listener.onRuleChanged(ruleId);
				}
			}
		});
		dialog.show();
	}

	public class RuleViewHolder {
		public ImageView avatarView;
		public TextView nameView;
		public TextView ownerView;
		public LinearLayout itemLayout;
		public ImageView deleteButton;
		public LinearLayout menuLayout;
		SwitchCompat permissionSwitch;
		public boolean swiped = false;

		public RuleViewHolder(View itemView) {
			avatarView = (ImageView) itemView.findViewById(R.id.calendar_member_avatar);
			nameView = (TextView) itemView.findViewById(R.id.calendar_member_name);
			ownerView = (TextView) itemView.findViewById(R.id.calendar_owner);
			itemLayout = (LinearLayout) itemView.findViewById(R.id.calendar_member_item);

			deleteButton = (ImageView) itemView.findViewById(R.id.delete);
			menuLayout = (LinearLayout) itemView.findViewById(R.id.menu_layout);
			permissionSwitch = (SwitchCompat) itemView.findViewById(R.id.permission);
		}
	}

	/**
	 * Handler for rule writes whose update callback adds nothing to the base class.
	 */
	class RuleUpdateHandler extends AsyncQueryHandler {
		public RuleUpdateHandler(ContentResolver equal) {
			super(equal);
		}

		@Override
		protected void onUpdateComplete(int token, Object cookie, int result) {
			super.onUpdateComplete(token, cookie, result);
		}
	}

	/**
	 * Gets the id of a rule whose role changed or which was deleted or flagged as deleted.
	 */
	public interface RuleChangeListener{
		void onRuleChanged(long ruleId);
	}
}
