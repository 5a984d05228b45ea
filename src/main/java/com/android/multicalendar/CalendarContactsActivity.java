/*
 * Lets the user pick contacts to invite to a calendar and hands the picks back to the caller.
 * onCreate reads the calendar's local id and any members already chosen from the intent. When the
 * id is positive, QueryHandler reads that calendar's row, and its sync id leads to
 * requestShareInfo, which fills the share URL and app path the share button needs. When signed in
 * and online, contacts are fetched from the server, shown through ContactsAdapter, and their ids
 * passed to SyncService. Checkbox clicks add to or remove from selectedUsers, and finish returns
 * that list with the calendar id.
 */
package com.android.multicalendar;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.calendar.share.ShareManager;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.velberia.analytics.Analytics;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.analytics.CalendarEvents;
import com.velberia.calendar.R;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.Contact;
import com.velberia.calendar.model.ContactResponse;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.ShareResult;
import com.velberia.calendar.model.User;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.service.CalendarException;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.widget.swipe.app.SwipeBaseActivity;
import com.velberia.log.LogUtils;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;
import com.velberia.calendar.utils.ActivityHelper;
import com.velberia.util.ViewUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CalendarContactsActivity extends SwipeBaseActivity {

	/**
	 * QueryHandler reads index 1 as the sync id and index 3 as the display name, so the column
	 * order here must stay as is.
	 */
	static final String[] calendarProjection = new String[] {
            "_id",                   // 0
            "_sync_id",              // 1
            "ownerAccount",          // 2
            "calendar_displayName"   // 3
    };

	private LinearLayout backContainer;
	private ImageView statusBar;
	private TextView navigatorTitle;

	private TextView rightButton;
	private int color;
	private TextView titleView;
	private ImageView backImage;
	/**
	 * Replaced wholesale by the server response; the adapter reads this list directly for its item
	 * count and rows.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	/**
	 * String forms of the fetched contacts' user ids, joined with commas for SyncService.
	 */
	private List<String> contactIds = new ArrayList<String>();
	private RecyclerView contactsList;
	private ContactsAdapter contactsAdapter;
	private LinearLayout emptyContactView;
	/**
	 * Users checked so far, both those passed in and those the user clicks; finish returns this
	 * list.
	 */
	private ArrayList<User> selectedUsers = new ArrayList<User>();
	/**
	 * Ids of the members passed in only; bindContact shows their rows checked and disabled, so
	 * they cannot be unchecked here.
	 */
	private ArrayList<Long> selectedUserIds = new ArrayList<Long>();
	/**
	 * Stays -1 when the extra is absent; only a positive id triggers the calendar query and shows
	 * the share button.
	 */
	private long calendarLocalId;
	private QueryHandler queryHandler;

	private String syncId = null; // 后台同步ID String类型
	private String calendarName = null; // 日程表名称

	private TextView shareWeixinButton;
	/**
	 * Stays null until requestShareInfo succeeds, so a share click before then shows the
	 * share_failed toast.
	 */
	private String shareUrl = null; // 分享URL
	private String wxAppPath = null; // 小程序路径
	private String shareDescription = ""; // 日程描述

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendar_contacts);
		initNavigationBar();
		shareWeixinButton = (TextView) findViewById(R.id.calendar_share_weixin);
		View weixinbottomLine = findViewById(R.id.weixin_bottom_line);

		// Must exist before the calendar query below is started.
		queryHandler = new QueryHandler(this.getContentResolver());
		// Both selection lists are filled only from the intent that follows.
		selectedUsers.clear();
		selectedUserIds.clear();

		backContainer = (LinearLayout)findViewById(R.id.navigator_back_container);
		statusBar = (ImageView)findViewById(R.id.status_bar);
		navigatorTitle = (TextView)findViewById(R.id.navigator_title);

		Intent intent = getIntent();
		if (intent != null) {
			calendarLocalId = intent.getLongExtra("calendar_local_id", -1);
			ArrayList<User> users = intent.getParcelableArrayListExtra("member_list");
			if(users != null && users.size() > 0) {
				// Each passed-in user goes into both lists, so its row is locked and it is still
				// returned by finish.
				for (User user : users) {
					selectedUserIds.add(user.getUserId());
					selectedUsers.add(user);
				}
			}
			// When the key is absent the color stays 0, and onAttachedToWindow then leaves the
			// default navigation theme.
			if(intent.hasExtra("preview_edit_current_color_value_key")) {
				this.color = intent.getIntExtra("preview_edit_current_color_value_key", 0);
			}
		}

		if (calendarLocalId > 0) {
			// Token 1 is the case onQueryComplete handles; the selection matches the single
			// calendar by its _id.
			queryHandler.startQuery(1, null, CalendarContract2.CalendarColumns.contentUri,
					calendarProjection, "_id=?",
					new String[] {String.valueOf(calendarLocalId)}, null);
			shareWeixinButton.setVisibility(View.VISIBLE);
			ViewUtils.setViewVisibility(weixinbottomLine, View.VISIBLE);
		} else {
			shareWeixinButton.setVisibility(View.GONE);
			ViewUtils.setViewVisibility(weixinbottomLine, View.GONE);
		}
		contactsList = (RecyclerView) findViewById(R.id.calendar_contacts_list);
		emptyContactView = (LinearLayout) findViewById(R.id.empty_contact_view);
		contactsAdapter = new ContactsAdapter();

		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		layoutManager.setReverseLayout(false);
		contactsList.setHasFixedSize(true);
		contactsList.setLayoutManager(layoutManager);
		contactsList.setAdapter(contactsAdapter);

		// When signed out, no contacts are fetched and the share button gets no click listener.
		if (!WpsCalendarPrefs.isLoggedIn(this)) {
			contactsList.setVisibility(View.GONE);
			emptyContactView.setVisibility(View.VISIBLE);
		} else {
			contactsList.setVisibility(View.VISIBLE);
			emptyContactView.setVisibility(View.GONE);
			// Offline: a toast is shown and neither the fetch nor the share listener is set up.
			if (!AppUtils.isNetworkAvailable(this)) {
				AppUtils.showToast(this, R.string.network_unavailable);
				ActivityHelper.dismissDialog();
			} else {
				// The progress dialog is dismissed in both the success and failure callbacks.
				ActivityHelper.showProgressDialog(this, getString(R.string.get_contacts_list), true);
                HashMap<String, Object> map = Maps.newHashMap();
				CalendarApiClient.getInstance(getApplicationContext()).getContacts(map, new Callback<Result<ContactResponse>>() {
					@Override
					public void success(Result<ContactResponse> contactsRet, Response response) {
						ActivityHelper.dismissDialog();
						// The reply can arrive after the activity has closed; the dialog is
						// dismissed first either way, then nothing else is touched.
						if (isFinishing() || isDestroyed()) {
							return;
						}
						try {
							// An invalid response returns silently, while a thrown
							// CalendarException is reported through doError with its error code.
							if(!com.velberia.calendar.model.Response.isResponseValid(contactsRet)){
								return;
							}
						} catch (CalendarException e) {
							com.velberia.calendar.model.Response.doError(getApplicationContext(), e.getErrorCode());
							e.printStackTrace();
							return;
						}
						contacts = contactsRet.getData().getContactsList();
						if (contacts != null && contacts.size() > 0) {
							contactsList.setVisibility(View.VISIBLE);
							emptyContactView.setVisibility(View.GONE);
							contactsAdapter.notifyDataSetChanged();

							// Null contacts are skipped, so only real ids are collected.
							for(int i = 0; i < contacts.size(); i++){
								Contact contact = contacts.get(i);
								if(contact!=null){
                                    contactIds.add(String.valueOf(contact.getUserId()));
								}
							}
							if(contactIds.size() > 0) {
								// For contacts with ids 12 and 34 the sync service receives
								// "12,34".
								SyncService.startUserSync(CalendarContactsActivity.this, Joiner.on(",").skipNulls().join(contactIds));
							}
						} else {
							contactsList.setVisibility(View.GONE);
							emptyContactView.setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void failure(RetrofitError retrofitError) {
						LogUtils.warn("CalendarContactsActivity", retrofitError.getMessage());
						ActivityHelper.dismissDialog();
					}
				});
				shareWeixinButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AnalyticsSender.sendEvent(CalendarContactsActivity.this, "CALENDAR-CALENDAR_INVITE_MEMBER-00");
						// Checks run in order: network first, then a missing sync id (calendar not
						// on the server, so sharing is unsupported), then a missing share URL.
						if (!AppUtils.isNetworkAvailable(CalendarContactsActivity.this)) {
                            AppUtils.showToast(CalendarContactsActivity.this, R.string.network_unavailable);
						} else if (TextUtils.isEmpty(syncId)) {
							AppUtils.showToast(getApplicationContext(),
									getString(R.string.no_support_share));
						} else if (TextUtils.isEmpty(shareUrl)) {
							AppUtils.showToast(getApplicationContext(),
									getString(R.string.share_failed));
						} else if (!TextUtils.isEmpty(syncId)
								&& !TextUtils.isEmpty(shareUrl)) {
							ShareManager shareManger = ShareManager.getInstance(CalendarContactsActivity.this);
							boolean isInstalled = shareManger.isWxInstalled();
							// The toast only warns; the share call below still runs.
							if (!isInstalled) {
                                AppUtils.showToast(CalendarContactsActivity.this, R.string.wx_not_installed);
							}
							// Falls back to the app's calendar name string when the calendar has
							// no display name.
							String title = calendarName;
							if (TextUtils.isEmpty(calendarName)) {
								title = getString(R.string.wps_calendar);
							}
							String description = getString(R.string.wps_calendar_share_calendar);

							// A description longer than 20 characters is cut to 20 characters
							// plus "...", so 25 characters become 23.
							if (description != null) {
								shareDescription = description;
								if (description.length() > 20) {
									shareDescription = description.substring(0, 20)
											+ "...";
								}
								ShareManager.getInstance(CalendarContactsActivity.this).share(shareUrl, wxAppPath, title,
										shareDescription, null, 0);
							}
						}
					}
				});
			}
		}

	}

	/**
	 * Paints the navigation bar and status bar in the passed-in color and switches the title and
	 * back icon to white; it needs the views bound in onCreate and initNavigationBar.
	 */
	private void applyThemeColor() {
		backContainer.setBackgroundColor(this.color);
		statusBar.setImageDrawable(new ColorDrawable(this.color));
		navigatorTitle.setTextColor(getResources().getColor(R.color.white));
		backImage.setImageResource(R.drawable.back_white);
	}

	/**
	 * Asks the server for share info of the synced calendar as type "calendar"; on success it
	 * stores the URL and app path that the share click reads. Only onQueryComplete calls it, after
	 * a sync id is found.
	 */
	private void requestShareInfo() {
		if (!TextUtils.isEmpty(syncId)) {
			CalendarApiClient.getInstance(CalendarContactsActivity.this).shareCalendar(syncId, null, "calendar", new Callback<Result<ShareResult>>() {
				@Override
				public void success(Result<ShareResult> result, Response response) {
					try {
						if(!com.velberia.calendar.model.Response.isResponseValid(result)){
							return;
						}
					} catch (CalendarException e) {
						com.velberia.calendar.model.Response.doError(getApplicationContext(), e.getErrorCode());
						e.printStackTrace();
						return;
					}
					// Overwrites both values, so a later success replaces an earlier one.
					ShareResult rText = result.getData();
					shareUrl = rText.getShareUrl();
					wxAppPath = rText.getWxAppPath();
				}

				@Override
				public void failure(RetrofitError retrofitError) {
                    // A failed request shows the error message as a toast and leaves shareUrl
                    // unset.
                    AppUtils.showToast(getApplicationContext(), retrofitError != null ? retrofitError.getMessage(): retrofitError.toString());
				}
			});
		}

	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(this.color != 0) {
			applyThemeColor();
		}
	}

	/**
	 * Hides the left button, turns the right button into an OK button that sends analytics and
	 * ends picking, and sets the invite title.
	 */
	private void initNavigationBar() {
		findViewById(R.id.left_button).setVisibility(View.GONE);
		rightButton = (TextView) findViewById(R.id.right_button);
		rightButton.setText(R.string.fm_OK);
		rightButton.setTextColor(getResources().getColor(R.color.white));
		backImage = (ImageView) findViewById(R.id.navigator_back_image);
		backImage.setVisibility(View.VISIBLE);
		titleView = (TextView) findViewById(R.id.navigator_title);
		titleView.setText(R.string.calendar_invite_member);
		rightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AnalyticsSender.sendEvent(CalendarContactsActivity.this, "CALENDAR-CALENDAR_INVITE_MEMBER-01");
				// Size is never negative, so the suffix is just the count; three selected users
				// give "3". The shared suffix is set before the event that uses it is sent.
				int userCount = selectedUsers.size();
				CalendarEvents.CalendarInviteEvents.inviteSuffix = String.valueOf(userCount>0?userCount:0);
				AnalyticsSender.sendEvent(CalendarContactsActivity.this, CalendarEvents.CalendarInviteEvents.inviteMemberEvent);
				Analytics.sendEventWithParam(CalendarContactsActivity.this, CalendarEvents.CalendarInviteEvents.inviteMemberEvent,
						"member_count", "" + selectedUsers.size());
				CalendarContactsActivity.this.finish();
			}
		});
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		intent.putParcelableArrayListExtra("selected_contacts_list", selectedUsers);
		intent.putExtra("calendar_id", calendarLocalId);
		setResult(RESULT_OK, intent);
		super.finish();
	}

	/**
	 * Called after each checkbox click while at least one user remains selected.
	 */
	private void enableConfirmButton() {
		rightButton.setEnabled(true);
		rightButton.setTextColor(getResources().getColor(R.color.encode_view));
	}

	/**
	 * Called after a checkbox click leaves the selection empty.
	 */
	private void disableConfirmButton() {
		rightButton.setEnabled(false);
		rightButton.setTextColor(getResources().getColor(R.color.encode_view));
	}

	/**
	 * Holds one row's avatar, name and checkbox from the contact item layout.
	 */
	public static class ContactViewHolder extends RecyclerView.ViewHolder {
		public ImageView avatar;
		public TextView nameView;
		private CheckBox checkBox;
		public ContactViewHolder(View view) {
			super(view);
			avatar = (ImageView) view.findViewById(R.id.calendar_contacts_avatar);
			nameView = (TextView) view.findViewById(R.id.calendar_contacts_name);
			checkBox = (CheckBox) view.findViewById(R.id.calendar_contacts_status);
		}

	}
	/**
	 * Row positions map one-to-one to entries of contacts.
	 */
	private class ContactsAdapter extends RecyclerView.Adapter {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			return createItemViewHolder(viewGroup, viewType);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			bindContact((ContactViewHolder) viewHolder, position);
		}

		public ContactViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
			LayoutInflater inflate = LayoutInflater.from(parent.getContext());
			View view = inflate.inflate(R.layout.layout_calendar_contacts_item, parent, false);
			return new ContactViewHolder(view);
		}

		/**
		 * The position comes from the RecyclerView and lies within getItemCount.
		 */
		private Contact getContact(int i) {
			return contacts.get(i);
		}

		/**
		 * Linear scan matching by user id; null entries are skipped.
		 */
		private boolean isUserSelected(long userId) {
			for (User user : selectedUsers) {
				if (user != null && user.getUserId() == userId) {
					return true;
				}
			}
			return false;
		}

		public void bindContact(final CalendarContactsActivity.ContactViewHolder holder, int i) {
			final Contact contact = getContact(i);
			if (contact == null) {
				return;
			}
			// Every bind takes the status from the current selection, so the status kept on the
			// contact matches the row. Rows for members passed in are then locked by the checkbox
			// state below, not by this status.
			contact.setUserStatus(isUserSelected(contact.getUserId()) ? 1 : 0); // 未选 默认未选择
			// An empty avatar URL uses the bundled default image; otherwise the image loader
			// fetches it with the default avatar options.
			if(TextUtils.isEmpty(contact.getUserAvatar())) {
				holder.avatar.setImageResource(R.drawable.default_avatar);
			} else {
				ImageLoader.getInstance().displayImage(contact.getUserAvatar(),
						holder.avatar, CommonUtil.getDefaultAvatarOptions());
			}
			holder.nameView.setText(contact.getUserName());
			// Passed-in members are always shown checked and cannot be toggled.
			if (selectedUserIds.contains(contact.getUserId())) {
				holder.checkBox.setChecked(true);
				holder.checkBox.setEnabled(false);
			} else {
				holder.checkBox.setChecked(contact.getUserStatus() == 1);
				holder.checkBox.setEnabled(true);
			}
			// The listener is replaced on every bind because holders are recycled, and it captures
			// this row's contact and holder.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Status 0 checks the box and adds a new User copied from the contact; status
					// 1 unchecks it and removes a freshly built User with the same fields, so
					// removal depends on how User defines equality.
					if (contact.getUserStatus() == 0) { // 未勾选状态
						holder.checkBox.setChecked(true);
						contact.setUserStatus(1);
						User user = new User();
						user.setUserId(contact.getUserId());
						user.setUserName(contact.getUserName());
						user.setUserAvatar(contact.getUserAvatar());
						selectedUsers.add(user);
					} else if(contact.getUserStatus() == 1){ // 已勾选
						holder.checkBox.setChecked(false);
						contact.setUserStatus(0);
						User user = new User();
						user.setUserId(contact.getUserId());
						user.setUserName(contact.getUserName());
						user.setUserAvatar(contact.getUserAvatar());
						selectedUsers.remove(user);
					}
					// The confirm button is enabled exactly when the selection is non-empty after
					// the click.
					if (selectedUsers.size() > 0) {
						enableConfirmButton();
					} else {
						disableConfirmButton();
					}
				}
			});
		}

		@Override
		public int getItemCount() {
			return contacts.size();
		}
	}

	/**
	 * Runs the calendar query off the main thread and delivers the cursor back on the thread that
	 * created the handler, here the main thread from onCreate.
	 */
	private class QueryHandler extends AsyncQueryHandler {
		public QueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			super.onQueryComplete(token, cookie, cursor);
			final Cursor cur = cursor;
			if (cur != null) {
				// If the activity is closing, the cursor is closed and the fields are left
				// untouched.
				if (isFinishing() || isDestroyed()) {
					cursor.close();
					return;
				}
				switch (token) {
					case 1:
						try {
							// If several rows matched, the last row's values would win; the _id
							// selection normally yields one.
							while (cur.moveToNext()) {
								syncId = cur.getString(1);
								calendarName = cur.getString(3);
							}
						} finally {
							// The finally block closes the cursor even when reading a column
							// throws.
							if (cur != null && !cur.isClosed()) {
								cur.close();
							}
						}
						// Share info is requested only for calendars that have a server sync id.
						if (!TextUtils.isEmpty(syncId)) {
							requestShareInfo();
						}
						break;
				}
			}
		}
	}
}
