/*
 * Runs calendar, message, user and attachment sync jobs one at a time on a background
 * HandlerThread. The static start helpers send explicit Intents whose msgType extra picks a job.
 * onStartCommand wraps the payload extras in an EventRequest as Message.obj, puts flags in arg1,
 * and queues the message on SyncHandler. For each job, handleMessage prepares re-uploads, drops
 * the job when offline, refreshes the login token when a day has passed, then dispatches to
 * private methods that call CalendarApiClient and write results through the content resolver. Some
 * jobs queue follow-up jobs through the same helpers, such as a user sync after messages are saved
 * or a message check after a full calendar sync.
 */
package com.velberia.calendar.service;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.calendar.CalendarApplication;
import com.velberia.calendar.GeneralPreferences;
import com.android.calendar.attachment.Attachment;
import com.android.calendar.attachment.AttachmentInfo;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.velberia.crypto.StringUtils2;
import com.velberia.device.DeviceId;
import com.velberia.calendar.R;
import com.velberia.calendar.common.SyncPrefs;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.AcceptRequest;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.model.BindRequest;
import com.velberia.calendar.model.BindResult;
import com.velberia.calendar.model.EventRequest;
import com.velberia.calendar.model.GoogleCalendarNormalResponse;
import com.velberia.calendar.model.Message;
import com.velberia.calendar.model.MessageResponse;
import com.velberia.calendar.model.PushMessage;
import com.velberia.calendar.model.RefreshTokenResponse;
import com.velberia.calendar.model.Response;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.UploadAttachmentRequest;
import com.velberia.calendar.model.User;
import com.velberia.calendar.resultBean.CalendarListResult;
import com.velberia.calendar.resultBean.model.Colors;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.sync.AttachmentSyncHandler;
import com.velberia.calendar.sync.CalendarListSyncHandler;
import com.velberia.calendar.sync.CalendarSetSyncer;
import com.velberia.calendar.sync.EventSyncHandler;
import com.velberia.calendar.sync.MemoSyncHandler;
import com.velberia.calendar.sync.MoveSyncHandler;
import com.velberia.calendar.sync.RuleSyncHandler;
import com.velberia.calendar.sync.SettingsSyncHandler;
import com.velberia.calendar.syncHandler.ColorSyncHandler;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.log.LogUtils;
import com.velberia.calendar.provider.MessageContract;
import com.velberia.calendar.provider.UserContract;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;
import com.velberia.util2.PerformanceTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.velberia.calendar.provider.CalendarContract2;

/**
 * Runs only as a started service: onBind throws, so callers reach it only through the static start
 * helpers, which send explicit Intents.
 */
public class SyncService extends Service {
	/**
	 * Single background thread whose Looper serializes every sync job, so two jobs never overlap
	 * and each waits for the one before it.
	 */
	private HandlerThread syncThread;
	private SyncHandler syncHandler;
	/**
	 * Guards the setup in onCreate; no other member of this class takes it.
	 */
	private Object lock = new Object();
	/**
	 * Shared API client obtained once in onCreate and used by most server calls; refreshLoginToken
	 * fetches the instance again through CalendarApiClient.getInstance.
	 */
	private CalendarApiClient apiClient;

	public SyncService() {
	}

	@Override
	public IBinder onBind(Intent intent){
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onCreate(){
		super.onCreate();
		synchronized (lock) {
			// THREAD_PRIORITY_BACKGROUND keeps network and database work below UI priority. The
			// thread must be started before getLooper, which blocks until the Looper exists.
			syncThread = new HandlerThread("SyncThread", Process.THREAD_PRIORITY_BACKGROUND);
			syncThread.start();
			syncHandler = new SyncHandler(syncThread.getLooper());
			apiClient = CalendarApiClient.getInstance(getApplicationContext());
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// A null Intent, as the system delivers on a sticky restart with no pending start, queues
		// nothing.
		if (intent != null) {
			// A missing msgType extra falls back to MSG_SYNC_ALL, so a bare start Intent refreshes
			// the user.
			int msgType = intent.getIntExtra("msgType", MSG_SYNC_ALL);
			// The Message is obtained before the switch so that flag cases can fill arg1. It is
			// only enqueued afterwards, which also keeps it out of the removeCallbacksAndMessages
			// purge in the account-switch case.
			android.os.Message msg = syncHandler.obtainMessage(msgType);
			// Every job carries an EventRequest in obj, even when no extra is read. The handler
			// casts obj back and reads getBody, whose type depends on msgType as set below.
			EventRequest request = new EventRequest();
			LogUtils.verbose("SyncService", "MSG_EVENT: " + msgType);
			switch (msgType) {
				case MSG_EVENT_UPDATE:
					request.setBody(intent.getParcelableExtra("event"));
					request.setEventIds(intent.getStringExtra("eventIds"));
					break;
				case MSG_EVENT_DELETE:
					request.setEventIds(intent.getStringExtra("eventIds"));
					break;
				case MSG_MESSAGE_SYNC_FLAG: {
					int flag = intent.getIntExtra("sync_flag", 0);
					msg.arg1 = flag;
				}
				break;
				case MSG_USER_SYNC:
					request.setBody(intent.getStringExtra("user_ids"));
					break;
				case MSG_ACCEPT_INVITATION:
					request.setBody(intent.getParcelableExtra("accept_invitation"));
					break;
				case MSG_EVENT_SET_SYNC:
					request.setBody(intent.getLongArrayExtra("event_set_id"));
					break;
				case MSG_EVENT_SET_UPDATE:
					request.setBody(intent.getParcelableExtra("event_set"));
					break;
				case MSG_EVENT_SET_RECEIPT:
					request.setBody(intent.getParcelableExtra("event"));
					// The flag travels in arg1, so the handler can read it without unpacking the
					// request.
					msg.arg1 = intent.getIntExtra("extra_state_flag", 0);
					break;
				case MSG_EVENT_SET_DELETE: {
					int flag = intent.getIntExtra("extra_state_flag", 0);
					msg.arg1 = flag;
					request.setBody(intent.getParcelableExtra("event_set"));
				}
				break;
				case MSG_MESSAGE_UPDATE:
				case MSG_EVENT_SET_CLEAR: {
					int flag = intent.getIntExtra("extra_state_flag", 0);
					msg.arg1 = flag;
				}
				break;
				case MSG_EVENT_SET_CLEAR_STATE:
					// Falls back to 0 when the extra is missing.
					request.setBody(intent.getLongExtra("event_set_id", 0));
					break;
				case MSG_PUSH_MESSAGE:
					request.setBody(intent.getParcelableExtra("push_message"));
					break;
				case MSG_BIND:
					request.setBody(intent.getParcelableExtra("bind_param"));
					break;
				case MSG_WEATHER:
					request.setBody(intent.getParcelableExtra("weather"));
					break;
				case MSG_UPLOAD_ATTACHMENTS:
					request.setBody(intent.getParcelableExtra("extra_upload_attachment"));
					break;
				case MSG_DOWNLOAD_ATTACHMENT:
					// Falls back to -1 when missing; startDownloadAttachment only sends ids above
					// 0.
					request.setBody(intent.getLongExtra("extra_download_attachment", -1));
					break;
				case MSG_UPLOAD_ATTACHMENT:
					request.setBody(intent.getLongExtra("extra_attachment_id", -1));
					break;
				case MSG_ATTACHMENT_RE_UPLOAD:
					// Reads the same extra as a plain upload; the extra re-upload step happens in
					// reUploadAttachment.
					request.setBody(intent.getLongExtra("extra_attachment_id", -1));
					break;
				case MSG_CALENDAR_SYNC:
					// The Bundle that startCalendarSync puts under extra_calendar becomes the
					// body. It may be null and is later passed to both performFullSync and
					// syncGoogleCalendar.
					request.setBody(intent.getBundleExtra("extra_calendar"));
					break;
				case MSG_CALENDAR_SYNC_BY_ID:
					// For the three calendar-id types, the Bundle itself travels under
					// EXTRA_CALENDAR_ID and must hold a String under the same key, which the
					// handler reads back.
					request.setBody(intent.getBundleExtra("extra_calendar_id"));
					break;
				case MSG_CALENDAR_CLEAR:
					request.setBody(intent.getBundleExtra("extra_calendar_id"));
					break;
				case MSG_CALENDAR_QUIT:
					request.setBody(intent.getBundleExtra("extra_calendar_id"));
					break;
				case MSG_SWITCH_ACCOUNT:
					// jobs queued for the account being left are dropped
					syncHandler.removeCallbacksAndMessages(null);
					// Only queued messages are removed; a job already running on the sync thread
					// finishes. The switch message itself then reaches handleMessage and ends in
					// its default branch.
					break;
				default:
					break;
			}
			msg.obj = request;
			msg.sendToTarget();
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	/**
	 * Runs on syncThread's Looper and calls outer-class methods directly, so all their provider
	 * and network I/O happens off the main thread.
	 */
	private final class SyncHandler extends Handler {
		public SyncHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Runs for every message but acts only on MSG_ATTACHMENT_RE_UPLOAD. It sets the attachment
		 * row's status to 2, then rewrites msg.what so the switch in handleMessage treats the job
		 * as MSG_UPLOAD_ATTACHMENT with the same id body. If no attachment has that id, msg.what
		 * stays unchanged and the job ends in the default branch.
		 */
		private void reUploadAttachment(android.os.Message msg) {
			switch (msg.what) {
				case MSG_ATTACHMENT_RE_UPLOAD:
					long attachmentId = (long) ((EventRequest) msg.obj).getBody();
					Attachment attachment = Attachment.restoreWithId(getApplicationContext(), attachmentId);
					if (attachment == null) {
						LogUtils.debug(TAG, "reUpload attachment failed: " + attachmentId);
						return;
					}
					ContentValues values = new ContentValues();
					// This row update happens even offline, because handleMessage checks the
					// network only after this method returns; the upload itself is then dropped.
					values.put("status", 2);
					Uri uri = ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri,
							attachment.getId());
					getContentResolver().update(uri, values, null, null);
					// continue as a normal upload
					msg.what = MSG_UPLOAD_ATTACHMENT;
					break;
			}
		}

		@Override
		public void handleMessage(final android.os.Message msg) {
			Log.d(TAG, "msg.what: " + msg.what + ":" + msg.obj);
			reUploadAttachment(msg);

			// Offline, the job is discarded rather than requeued, so callers must start it again
			// later.
			if (!AppUtils.isNetworkAvailable(getApplicationContext())) {
				return;
			}

			// refresh login token daily
			refreshLoginToken();

			// Dispatches on msg.what. Bodies are cast from the EventRequest in obj, so a body of
			// the wrong type or a missing Bundle raises an exception that is caught below.
			try {
				switch (msg.what) {
					// Fetches the user and, only if one was found, ensures a primary calendar.
					case MSG_SYNC_ALL:
						syncUserInfo();
						break;
					case MSG_SYNC_EVENT_SETS:
						syncEventSets();
						break;
					// syncMessages(1) pages forward from the saved cursor; syncMessages(0) checks
					// against the saved version.
					case MSG_MESSAGE_SYNC:
						syncMessages(1);
						break;
					case MSG_MESSAGE_CONFIRM:
						syncMessages(0);
						break;
					case MSG_MESSAGE_UPDATE:
						updateMessageState(msg.arg1);
						break;
					case MSG_MESSAGE_UPLOAD:
						uploadUnsyncedMessages();
						break;
					// Duplicate ids in the body are merged, and ids already stored locally are
					// skipped before the server is asked.
					case MSG_USER_SYNC: {
						EventRequest request = (EventRequest) msg.obj;
						syncUsersByIds((String) request.getBody());
					}
					break;
					case MSG_ACCEPT_INVITATION: {
						AcceptRequest request = (AcceptRequest) ((EventRequest) msg.obj).getBody();
						acceptInvitation(request);
					}
					break;
					// nothing to do for these types
					case 26:
					case 109:
						break;
					case MSG_PUSH_MESSAGE:
						// A push only triggers a version-based message check through
						// handlePushMessage.
						handlePushMessage((PushMessage) ((EventRequest) msg.obj).getBody());
						break;
					case MSG_BIND: {
						BindRequest request = (BindRequest) ((EventRequest) msg.obj).getBody();
						bindDevice(request.getRegId(), request.getDeviceId());
					}
					break;
					case MSG_LOGIN_REFRESH: {
						// Same fetch-and-upsert as MSG_SYNC_ALL, but without the primary-calendar
						// step.
						refreshUserInfo();
					}
					break;
					case MSG_UPLOAD_ATTACHMENT:
						uploadAttachment(msg);
						break;
					case MSG_DOWNLOAD_ATTACHMENT: {
						// Each attachment job looks up the account by BasicContent.ACCOUNT_TYPE
						// and builds a fresh AttachmentSyncHandler with no Bundle.
						Account account = GenericAccountService.getAccount(SyncService.this,
								BasicContent.ACCOUNT_TYPE);
						long attachmentId = (long) ((EventRequest) msg.obj).getBody();
						new AttachmentSyncHandler(getApplicationContext(), account, null).downloadAttachment(attachmentId);
					}
					break;
					case MSG_SYNC_ATTACHMENT: {
						Account account = GenericAccountService.getAccount(SyncService.this,
								BasicContent.ACCOUNT_TYPE);
						// Downloads every attachment that the handler considers pending.
						new AttachmentSyncHandler(getApplicationContext(), account, null).downloadPendingAttachments();
					}
					break;
					case MSG_CALENDAR_SYNC: {
						EventRequest request = (EventRequest) msg.obj;
						Account account = GenericAccountService.getAccount(SyncService.this,
								BasicContent.ACCOUNT_TYPE);
						// Steps run in order: settings rules, colors with calendars and events,
						// memos, attachments, then the forced third-party unbind check.
						// performFullSync catches its own exceptions, so its failure does not stop
						// the later steps; an exception from any other step ends the job.
						syncCalendarRules();
						// 获取颜色信息，执行日历全量同步
						performFullSync(account, (Bundle) request.getBody());
						syncMemoData();
						syncEvents(account, null);
						syncGoogleCalendar((Bundle) request.getBody());
					}
					break;
					case MSG_CALENDAR_SYNC_BY_ID: {
						EventRequest request = (EventRequest) msg.obj;
						Account account = GenericAccountService.getAccount(SyncService.this,
								BasicContent.ACCOUNT_TYPE);
						syncCalendarById(account, (Bundle) request.getBody());
					}
					break;
					case MSG_CALENDAR_CLEAR: {
						EventRequest request = (EventRequest) msg.obj;
						Bundle body = (Bundle) request.getBody();
						// A null body throws here, and the generic catch below swallows it.
						String calendarId = body.getString(EXTRA_CALENDAR_ID);
						Account account = GenericAccountService.getAccount(SyncService.this,
								BasicContent.ACCOUNT_TYPE);
						// Clears the primary calendar named by that sync id string.
						new CalendarListSyncHandler(SyncService.this, account, null).clearPrimary(calendarId);
					}
					break;
					case MSG_CALENDAR_QUIT: {
						EventRequest request = (EventRequest) msg.obj;
						Bundle body = (Bundle) request.getBody();
						String calendarId = body.getString(EXTRA_CALENDAR_ID);
						Account account = GenericAccountService.getAccount(SyncService.this,
								BasicContent.ACCOUNT_TYPE);
						// Removes the local calendar whose sync id matches.
						new CalendarListSyncHandler(SyncService.this, account, null).deleteBySyncId(calendarId);

					}
					break;
					case MSG_UPLOAD_ATTACHMENTS: {
						Account account = GenericAccountService.getAccount(SyncService.this,
								BasicContent.ACCOUNT_TYPE);
						// Syncs attachments for the whole account, because syncEvents passes a
						// null Bundle.
						syncEvents(account, null);
					}
					break;
					case MSG_MEMO_SYNC: {
						syncMemoData();
					}
					break;
					case MSG_SETTINGS_SYNC:
						syncCalendarRules();
						break;
					case MSG_UPLOAD_SETTINGS: {
						Account account = GenericAccountService.getAccount(SyncService.this,
								BasicContent.ACCOUNT_TYPE);
						// Pushes local rules through RuleSyncHandler with no Bundle.
						syncAllCalendars(account, null);
					}
					break;
					default:
						// Types with no case here, including ones that onStartCommand fills such
						// as MSG_EVENT_UPDATE, reach Handler's default handleMessage, which does
						// nothing.
						super.handleMessage(msg);
						break;
				}
			} catch (CalendarException e) {
				// The error code goes to Response.doError only when a user server id is saved, so
				// errors while no user is signed in are only logged.
				LogUtils.error(TAG, e.getMessage());
				if (!TextUtils.isEmpty(WpsCalendarPrefs.getInstance(getApplicationContext()).getLatestUserServerId())) {
					Response.doError(getApplicationContext(), e.getErrorCode());
				}
			} catch (Exception e) {
				// Any other exception, including a ClassCastException or NullPointerException from
				// a mismatched body, is printed, and the thread keeps serving later jobs.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fetches the current user from the server and upserts it locally, keyed by wps id. Returns
	 * null when there is no saved token, on an invalid response, or on any exception. Although
	 * declared, CalendarException is caught here and never thrown.
	 */
	private User refreshUserInfo() throws CalendarException {
		try {
			if (TextUtils.isEmpty(WpsCalendarPrefs.getInstance(this).getLatestUserToken())) {
				return null;
			}
			Map<String, Object> params = Maps.newHashMap();
			Result result = apiClient.getUser(params);
			LogUtils.debug(TAG, "result: " + result);
			if (Response.isResponseValid(result)) {
				User wpsUser = (User) result.getData();
				if (wpsUser != null) {
					// Finds the local row by wps id. The server object is then written whole
					// through toContentValues onto the row with that _id, or inserted if no row
					// matches.
					User user = User.restoreContentWithWpsId(getApplicationContext(),
							wpsUser.getWpsId());
					if (user != null) {
						getContentResolver().update(UserContract.Users.contentUri, wpsUser.toContentValues(),
								"_id=?",
								new String[]{String.valueOf(user.getId())});
					} else {
						getContentResolver().insert(UserContract.Users.contentUri, wpsUser.toContentValues());
					}
					return wpsUser;
				}
			}
		} catch (Exception e) {
			LogUtils.error(TAG, e.getMessage());
		}
		return null;
	}

	private void syncUsersByIds(String ids) throws CalendarException {
		// ids must be a comma-separated list of longs. An empty or non-numeric item makes
		// Long.valueOf throw NumberFormatException, which ends the job in handleMessage's generic
		// catch.
		Set<Long> idSet = new HashSet<>();
		for (String id : ids.split(",")) {
			idSet.add(Long.valueOf(id));
		}
		// Remove the existed user ids
		Context context = getApplicationContext();
		Cursor cursor = context.getContentResolver().query(UserContract.Users.contentUri, new String[]{"user_id"}, null, null, null);
		if (cursor != null) {
			try {
				// Example: ids "5,7,5" give {5,7}; if user 7 is stored, only "5" is requested. Ids
				// already present are never fetched again by this path.
				while (cursor.moveToNext()) {
					long userId = cursor.getLong(0);
					if (idSet.contains(userId)) {
						idSet.remove(userId);
					}
				}
			} finally {
				cursor.close();
			}
		}
		if (idSet.isEmpty()) {
			LogUtils.verbose(TAG, "No new or updated user!");
		} else {
			ids = Joiner.on(",").skipNulls().join(idSet);
			Map<String, Object> params = Maps.newHashMap();
			Result<List<User>> result = apiClient.getUsersByIds(params, ids);
			if (Response.isResponseValid(result)) {
				if (result.getData() != null) {
					// updateUsers uses update type 10, so the avatar is written as well.
					updateUsers(context, result.getData());
				}
			}
		}
	}

	/**
	 * 登录Token日后刷新
	 */
	private void refreshLoginToken() {
		// The last-refresh stamp lives in GeneralPreferences; its default of 0 makes the first
		// call refresh.
		SharedPreferences preferences = GeneralPreferences.getSharedPreferences(this);
		long lastTime = preferences.getLong("saved_last_login_calendar",
				0);
		long curTime = System.currentTimeMillis();
		// 86400000 ms is 24 hours. Example: a stamp of 1,000,000 allows a refresh once the clock
		// reaches 87,400,000. A negative difference, from a clock set back, also refreshes, so the
		// stamp cannot block refreshes indefinitely.
		if (curTime - lastTime >= 86400000L || curTime - lastTime < 0) {
			long user = WpsCalendarPrefs.getInstance(this).getLatestUserIdLong();
			// Nothing is refreshed when the saved user id is 0 or below.
			if (user > 0) {
				String token = WpsCalendarPrefs.getInstance(this).getLatestUserToken();
				Map<String, Object> map = Maps.newHashMap();
				map.put("token", token);
				try {
					Result<RefreshTokenResponse> refreshToken = CalendarApiClient.getInstance(this).refreshToken(map);
					if (refreshToken != null && refreshToken.getData() != null) {
						RefreshTokenResponse refreshTokenResponse = refreshToken.getData();
						if (refreshTokenResponse != null) {
							String newToken = refreshTokenResponse.getNewToken();
							// The stamp moves only after a non-null response body, so a failed or
							// empty call is retried on the next job instead of waiting a day.
							preferences.edit().putLong("saved_last_login_calendar", curTime).apply();
							WpsCalendarPrefs.getInstance(getApplicationContext())
									.setLatestUserToken(newToken);
						}
					}
				} catch (Exception e) {
					LogUtils.error(TAG, e.getMessage());
				}
			}
		}
	}

	/**
	 * Always passes update type 10, so the avatar column is written.
	 */
	private void updateUsers(Context context, List<User> users) {
		applyUserUpdates(context, users, 10);
	}

	private void applyUserUpdates(Context context, List<User> users,
								  int updateType) {
		ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
		for (User user : users) {
			LogUtils.debug(TAG, "update user: " + user);

			User oldUser = null;
			// Matches existing users by server user id, not by wps id as refreshUserInfo does.
			oldUser = User.restoreContentWithServerId(context, user.getUserId());
			ContentProviderOperation.Builder builder = null;

			if (oldUser == null) {
				builder = ContentProviderOperation.newInsert(CommonUtil
						.appendNotificationType(UserContract.Users.contentUri, 1));
			} else if (oldUser.equals(user)) {
				// An unchanged user, as judged by User.equals, adds no operation.
				continue;
			} else {
				builder = ContentProviderOperation.newUpdate(CommonUtil
						.appendNotificationType(ContentUris.withAppendedId(
								UserContract.Users.contentUri, oldUser.mId), 1));
			}
			// Only these columns, plus the avatar below, are written; other columns of an existing
			// row keep their values.
			builder.withValue("user_id", user.getUserId());
			builder.withValue("user_name", user.getUserName());
			builder.withValue("wps_id", user.getWpsId());
			// the avatar is only written for this update type
			if (updateType == 10) {
				builder.withValue("user_avatar", user.getUserAvatar());
			}
			ops.add(builder.build());
		}
		if (!ops.isEmpty()) {
			try {
				// All inserts and updates go in one batch under BasicContent.AUTHORITY. A failure
				// is printed and not rethrown, so the job ends normally.
				getApplication().getContentResolver().applyBatch(BasicContent.AUTHORITY, ops);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void syncUserInfo() {
		try {
			User user = refreshUserInfo();
			if (user != null) {
				// The primary calendar is ensured only after a user was fetched and stored.
				AccountUtils.ensurePrimaryCalendar(getApplicationContext());
			}
		} catch (CalendarException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Also reached from a re-upload after msg.what is rewritten; the body must be a long
	 * attachment id.
	 */
	private void uploadAttachment(android.os.Message msg) {
		Account account = GenericAccountService.getAccount(SyncService.this,
				BasicContent.ACCOUNT_TYPE);
		long attachmentId = (long) ((EventRequest) msg.obj).getBody();
		Attachment attachment = Attachment.restoreWithId(getApplicationContext(), attachmentId);
		if (attachment == null) {
			LogUtils.debug(TAG, "upload attachment failed: " + attachmentId);
			return;
		}
		// Uploads the AttachmentInfo found under the restored attachment's id.
		new AttachmentSyncHandler(getApplicationContext(), account, null).uploadAttachment(
				AttachmentInfo.queryById(getApplicationContext(), attachment.getId()));
	}

	private void syncGoogleCalendar(Bundle args) {
		// Acts only for a forced sync whose google_calendar_is_bind setting is true. It then asks
		// the server to unbind the third-party link for the saved user id.
		if (null != args && args.getBoolean("force", false)) {
			Boolean bound = (Boolean) CalendarApplication.getInstance().getSetting("google_calendar_is_bind");
			if (bound) {
				Map<String, Object> headers = CalendarApiClient.signParams(getApplicationContext(), null);
				GoogleCalendarNormalResponse<String> response = apiClient.unbindThirdParty(headers, String.valueOf(WpsCalendarPrefs.getInstance(SyncService.this).getLatestUserIdLong()));
				if (null != response) {
					// Only a non-blank success value of "false" is logged as a failure; other
					// replies are ignored.
					if (StringUtils2.isNotBlank(response.getSuccess()) && response.getSuccess().equals("false")) {
						LogUtils.error(TAG, "syncGoogleCalendar failed");
					}
				}
			}
		}
	}

	private void syncCalendarById(Account account, Bundle bundle) {
		// The Bundle must hold the calendar id under EXTRA_CALENDAR_ID; a null Bundle throws up to
		// handleMessage.
		String calendarId = bundle.getString(EXTRA_CALENDAR_ID);
		new RuleSyncHandler(this, account, bundle).pullRules(calendarId);
	}

	private void syncAllCalendars(Account account, Bundle bundle) {
		RuleSyncHandler ruleSyncHandler = new RuleSyncHandler(this, account, bundle);
		ruleSyncHandler.pushLocalRules();
	}

	private void syncEvents(Account account, Bundle bundle) {
		new AttachmentSyncHandler(this, account, bundle).syncAttachments();
	}

	/**
	 * Syncs colors first and then events, because colorMap feeds every EventSyncHandler. It then
	 * resyncs moved calendars, queues a message check, and records the sync time. Every exception
	 * is caught here and reported through notifySyncFailed.
	 */
	private void performFullSync(Account account, Bundle bundle) {
		BasicContent.init(this);
		try {
			HashMap<String, Integer> colorMap = new HashMap<>();
			// Requires login and an account whose name is not "WpsCalendar" in any case; otherwise
			// only the local color step with mode 1 runs. A null account throws here and is
			// reported through notifySyncFailed.
			if (WpsCalendarPrefs.isLoggedIn(this) && !"WpsCalendar".equalsIgnoreCase(account.name)) {
				ColorSyncHandler syncTask = new ColorSyncHandler(this, account, null);
				Colors colors = syncTask.handleSync(colorMap);
				// Events are synced only when the colors came from the server; a null result or
				// local-only colors fail the sync.
				if (colors != null && colors.isFromServer()) {
					long eventId = -1, calendarId = -1;
					if (null != bundle) {
						eventId = bundle.getLong("event_id", -1);
						calendarId = bundle.getLong("calendar_id", -1);
					}
					// Both ids above 0 select the single-event path, for example event_id 42 with
					// calendar_id 3. If either id is -1, the full calendar list is synced instead.
					if ((eventId > 0) && (calendarId > 0)) {
						EventSyncHandler handler = new EventSyncHandler(SyncService.this, account, calendarId, eventId, colorMap, null);
						handler.syncCalendar();
					} else {
						CalendarListSyncHandler handler = new CalendarListSyncHandler(SyncService.this, account, null);
						CalendarListResult result;
						try {
							result = handler.syncCalendars();
							LogUtils.error(TAG, "result:" + result);
						} catch (Exception e) {
							e.printStackTrace();
							notifySyncFailed(bundle);
							return;
						}
						if (result == null) {
							LogUtils.error(TAG, "failed to sync CalendarList");
							notifySyncFailed(bundle);
							return;
						}

						// After the list sync, events are pulled for every calendar id stored
						// locally.
						Set<Long> calendarIds = handler.queryLocalIds();
						syncCalendarEvents(account, calendarIds, colorMap);
					}

					MoveSyncHandler moveSyncHandler = new MoveSyncHandler(getApplicationContext(), apiClient);
					// Calendars that MoveSyncHandler reports as moved get their events synced
					// again, which may repeat calendars that were just synced.
					Set<Long> calendarIds = moveSyncHandler.getMovedCalendarIds();
					if (calendarIds != null && !calendarIds.isEmpty()) {
						syncCalendarEvents(account, calendarIds, colorMap);
					}

					// Queues a version-based message check as a separate job that runs after this
					// one.
					startMessageSync(SyncService.this, MSG_MESSAGE_CONFIRM);

					LogUtils.error(TAG, "Network synchronization complete");

					notifySyncComplete(bundle);

					// The last sync time is stored only on success; notifySyncFailed writes -1 for
					// forced syncs.
					long curTime = System.currentTimeMillis();
					GeneralPreferences.getSharedPreferences(this).edit().putLong("preferences_last_sync_time",
							curTime).apply();
				} else {
					LogUtils.error(TAG, "failed to sync colors");
					notifySyncFailed(bundle);
				}
			} else {
				LogUtils.error(TAG, "not login, quit sync");
				ColorSyncHandler syncTask = new ColorSyncHandler(this, account, null);
				syncTask.handleSync(colorMap, 1);
			}
		} catch (Exception e) {
			notifySyncFailed(bundle);
			e.printStackTrace();
			Log.e(TAG, e.getMessage());
		}
	}

	private void syncMemoData() {
		MemoSyncHandler handler = new MemoSyncHandler(getApplicationContext(), apiClient);
		handler.sync();
	}

	private void syncCalendarRules() {
		SettingsSyncHandler handler = new SettingsSyncHandler(getApplicationContext(), apiClient);
		// Pulls settings through SettingsSyncHandler; both MSG_SETTINGS_SYNC and MSG_CALENDAR_SYNC
		// call it.
		handler.syncSettings();
	}

	private void syncCalendarEvents(Account account, Set<Long> calendarIds, HashMap<String, Integer> colorMap) throws
			RemoteException, OperationApplicationException {
		PerformanceTimer.startTiming("sync_cals", "sync_cals");
		// The first calendar that throws stops the loop, and the exception reaches
		// performFullSync, which reports the failure; endTiming is then skipped.
		for (Long calendarId : calendarIds) {
			EventSyncHandler handler = new EventSyncHandler(this, account, calendarId, colorMap, null);
			handler.syncCalendar();
		}
		PerformanceTimer.endTiming("sync_cals", "sync_cals");
	}

	private void notifySyncFailed(Bundle bundle) {
		// Only forced syncs, with force true, show a toast and reset the last sync time to -1;
		// background failures stay silent.
		if (bundle != null && bundle.getBoolean("force", false)) {
			AppUtils.showToast(this, R.string.sync_fail);
			GeneralPreferences.getSharedPreferences(this).edit().putLong("preferences_last_sync_time",
					-1).apply();
		}
	}

	private void notifySyncComplete(Bundle bundle) {
		if (bundle != null && bundle.getBoolean("force", false)) {
			// The success toast is shown only for forced syncs.
			AppUtils.showToast(this, R.string.sync_over);
		}
	}

	/**
	 * direction 1 sends the saved cursor with version -1; direction 0 sends the saved version with
	 * no cursor; any other value sends both defaults.
	 */
	private void syncMessages(int direction) throws CalendarException {
		String cursor = null;
		long version = -1;
		if (direction == 1) {
			cursor = SyncPrefs.getInstance(getApplicationContext()).getMessageCursor();
		} else if (direction == 0) {
			version = SyncPrefs.getInstance(getApplicationContext()).getMessageVersion();
		}
		// At most 250 messages come per call and there is no loop, so a larger backlog continues
		// on a later call from the stored cursor.
		int limit = 250;
		Result<MessageResponse> result = apiClient.getMessages(cursor, limit, version);
		if (Response.isResponseValid(result)) {
			// An unchanged version means nothing new. Example: a saved version of 7 and a server
			// reply of 7 is skipped; a reply of 9 saves the messages and stores the new cursor and
			// version 9. With direction 1 the version sent is -1, so any other server version is
			// saved.
			if (version != result.getData().getVersion()) {
				List<Message> messages = result.getData().getMessages();
				if (messages != null && !messages.isEmpty()) {
					saveMessages(messages);
				}
				cursor = result.getData().getCursor();
				SyncPrefs.getInstance(getApplicationContext()).setMessageCursor(cursor);
				version = result.getData().getVersion();
				SyncPrefs.getInstance(getApplicationContext()).setMessageVersion(version);
			}
		}
	}

	/**
	 * The server delete must succeed first. Only then are the local rows set to state 0 and
	 * sync_flag 0, so a
	 * failed call leaves local state unchanged for a later retry.
	 */
	private void markMessagesSynced(List<String> messageIds) throws CalendarException {
		if (messageIds == null || messageIds.isEmpty()) {
			return;
		}
		if (Response.isResponseValid(apiClient.deleteMessages(messageIds))) {
			List<String> list = Lists.newArrayList();
			for (String id : messageIds) {
				// quote each id as an SQL string literal for the IN clause
				list.add(DatabaseUtils.sqlEscapeString(id));
			}
			// Example: ids a and b'c become 'a','b''c' inside the IN clause.
			String str = Joiner.on(",").join(list);
			ContentValues values = new ContentValues();
			values.put("state", 0);
			values.put("sync_flag", 0);
			getApplicationContext().getContentResolver().update(MessageContract.Message.CONTENT_URI,
					values,
					"message_id IN (" + str + ")",
					null);
		}
	}

	/**
	 * Uploads every message whose sync_flag is not 0 by sending its id to markMessagesSynced.
	 * Column 1 of MessageContract.Message.CONTENT_PROJECTION must be the message id.
	 */
	private void uploadUnsyncedMessages() throws CalendarException {
		// Matches rows with any nonzero sync_flag, such as the 2 that updateMessageState sets.
		String selection = "sync_flag!=?";
		String[] selectionArgs = new String[]{String.valueOf(0)};
		Cursor cursor = getApplicationContext().getContentResolver().query(
				MessageContract.Message.CONTENT_URI,
				MessageContract.Message.CONTENT_PROJECTION,
				selection, selectionArgs, null);
		List<String> messageIds = Lists.newArrayList();
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					// String.valueOf turns a null id into the text "null".
					String id = cursor.getString(1);
					messageIds.add(String.valueOf(id));
				}
			} finally {
				cursor.close();
			}

			if (!messageIds.isEmpty()) {
				markMessagesSynced(messageIds);
			}
		}
	}

	/**
	 * Writes every message column and sets sync_flag to 0, so rows from the server count as
	 * already synced; always returns true.
	 */
	private boolean fillMessageValues(Message message,
									  ContentProviderOperation.Builder builder) {
		builder.withValue("message_id", message.getMessageId());
		builder.withValue("receiver_id", message.getReceiverId());
		builder.withValue("user_id", message.getUserId());
		builder.withValue("display_name", message.getDisplayName());
		builder.withValue("eventUid", message.getEventUid());
		builder.withValue("eventTitle", message.getEventTitle());
		builder.withValue("subEventUid", message.getSubEventUid());
		builder.withValue("subEventTitle", message.getSubEventTitle());
		builder.withValue("action", message.getAction());
		builder.withValue("create_time", message.getCreateTime());
		builder.withValue("state", message.getState());
		builder.withValue("version", message.getVersion());
		builder.withValue("url", message.getUrl());
		builder.withValue("sync_flag", 0);
		builder.withValue("event_sync_id", message.getEventSyncId());
		builder.withValue("sub_event_sync_id", message.getSubEventSyncId());
		builder.withValue("calendar_id", message.getCalendarId());
		builder.withValue("calendar_summary", message.getCalendarSummary());
		builder.withValue("type", message.getType());
		builder.withValue("title", message.getTitle());
		builder.withValue("content", message.getContent());
		return true;
	}

	/**
	 * Upserts each message by message_id in one batch, queues a user sync for the senders, then
	 * issues a notify insert. Returns false only when the batch throws. The user sync is queued
	 * before the batch runs, whatever its result.
	 */
	private boolean saveMessages(List<Message> messages) {
		Context context = getApplicationContext();
		ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
		ContentProviderOperation.Builder builder;
		Message old;
		boolean success;
		List<Long> userIds = new ArrayList<>();
		userIds.clear();

		if ((messages != null) && !messages.isEmpty()) {
			for (Message message : messages) {
				success = false;

				long userId = message.getUserId();
				// Ids of 0 or below are skipped; duplicates are kept here and merged later by
				// syncUsersByIds.
				if (userId > 0) {
					userIds.add(userId);
				}

				// Runs one provider query per message to choose between insert and update.
				old = Message.restoreWithMessageId(context, message.getMessageId());
				if (old == null) {
					builder = ContentProviderOperation.newInsert(CommonUtil.appendNotificationType(MessageContract.Message.CONTENT_URI, 1));
					success = fillMessageValues(message, builder);
				} else {
					builder = ContentProviderOperation.newUpdate(CommonUtil.appendNotificationType(MessageContract.Message.CONTENT_URI, 1))
							.withSelection("message_id=?", new String[]{message.getMessageId()});
					success = fillMessageValues(message, builder);
				}

				if (success) {
					builder.withValue("sync_flag", 0);
					ops.add(builder.build());
				}
			}
		}

		if (userIds.size() > 0) {
			// Sent as a separate MSG_USER_SYNC job that runs after this one on the same thread.
			startUserSync(this, Joiner.on(",").skipNulls().join(userIds));
		}

		if (!ops.isEmpty()) {
			try {
				getApplication().getContentResolver().applyBatch(BasicContent.AUTHORITY, ops);
				ContentValues v = new ContentValues();
				// After the batch applies, an empty insert is made on the message URI tagged with
				// notification type 2.
				Uri uri = CommonUtil.appendNotificationType(MessageContract.Message.CONTENT_URI, 2);
				getApplicationContext().getContentResolver().insert(uri, v);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public void syncEventSets() throws CalendarException {
		// Delegates to CalendarSetSyncer with no account or Bundle; when offline,
		// startSyncIfNeeded calls syncLocal on it instead.
		CalendarSetSyncer syncer = new CalendarSetSyncer(this, null, null);
		syncer.sync();
	}

	private void handlePushMessage(PushMessage pushMessage) throws CalendarException {
		syncMessages(0);
	}

	private void updateMessageState(int state) throws CalendarException {
		// Acts only if the bit with value 2 is set: 2 or 3 proceed, 1 does nothing. Rows in state
		// 1 get state 0 and sync_flag 2; uploadUnsyncedMessages then sends them to the server, and
		// on success markMessagesSynced resets sync_flag to 0.
		if ((state & 2) != 0) {
			ContentValues values = new ContentValues();
			values.put("state", 0);
			values.put("sync_flag", 2);
			getContentResolver().update(MessageContract.Message.CONTENT_URI, values,
					"state=?",
					new String[]{String.valueOf(1)});
			uploadUnsyncedMessages();
		}
	}

	private void bindDevice(String regId, String deviceId) throws CalendarException {
		Map<String, Object> params = Maps.newHashMap();
		// signParams adds signing fields to the map before the registration and device ids are
		// added; the response is only logged.
		params = CalendarApiClient.signParams(getApplicationContext(), params);
		params.put("reg_id", regId);
		params.put("device_id", deviceId);
		Result<BindResult> result = apiClient.bindAccount(params);
		if (Response.isResponseValid(result)) {
			LogUtils.debug(TAG, result.toString());
		}
	}

	private void acceptInvitation(AcceptRequest request) throws CalendarException {
		// A null request does nothing.
		if (request != null) {
			int action = request.getAction();
			String messageId = request.getMessageId();
			Map<String, Object> parameters = CalendarApiClient.signParams(getApplicationContext(), null);
			parameters.put("action", action);
			parameters.put("msgId", messageId);
			Result<String> result = apiClient.checkUpdate(parameters);
			if (!Response.isResponseValid(result)) {
				// Failure code 40203 shows the joined toast and still continues. Any other
				// failure, including a null result, shows the failure toast and stops.
				if ((result != null) && (result.getCode() == 40203)) {
					AppUtils.showToast(getApplicationContext(), getString(R.string.joined));
				} else {
					AppUtils.showToast(getApplicationContext(), getString(R.string.accept_invitation_failed));
					return;
				}
			}
			// Requests a sync, refreshes messages by version, then writes the chosen action onto
			// the local message row if one exists.
			AccountUtils.requestSync(getApplicationContext(), false);
			syncMessages(0);
			Message message = Message.restoreWithMessageId(getApplicationContext(), messageId);
			if (message != null) {
				ContentValues values = new ContentValues();
				values.put("action", action);
				getContentResolver().update(MessageContract.Message.CONTENT_URI, values,
						"message_id=?",
						new String[]{messageId});
			}
		}
	}

	/**
	 * Message type codes. onStartCommand reads the payload extras by these values and
	 * handleMessage dispatches on them, so a new type with a payload needs a case in both.
	 */
	private static final String TAG = "SyncService";
	private static final int MSG_SYNC_ALL = 1;
	private static final int MSG_EVENT_UPDATE = 2;
	private static final int MSG_EVENT_DELETE = 3;
	private static final int MSG_MESSAGE_SYNC_FLAG = 10;
	private static final int MSG_EVENT_SET_SYNC = 18;
	private static final int MSG_EVENT_SET_UPDATE = 19;
	private static final int MSG_EVENT_SET_CLEAR_STATE = 20;
	private static final int MSG_SYNC_EVENT_SETS = 23;
	private static final int MSG_UPLOAD_ATTACHMENTS = 24;
	private static final int MSG_SYNC_ATTACHMENT = 25;
	private static final int MSG_DOWNLOAD_ATTACHMENT = 27;
	private static final int MSG_UPLOAD_ATTACHMENT = 28;
	private static final int MSG_ATTACHMENT_RE_UPLOAD = 29;
	private static final int MSG_WEATHER = 100;
	private static final int MSG_LOGIN_REFRESH = 101;
	private static final int MSG_BIND = 102;
	private static final int MSG_MESSAGE_SYNC = 103;
	private static final int MSG_MESSAGE_CONFIRM = 104;
	private static final int MSG_MESSAGE_UPLOAD = 107;
	private static final int MSG_PUSH_MESSAGE = 110;
	private static final int MSG_EVENT_SET_DELETE = 111;
	private static final int MSG_EVENT_SET_RECEIPT = 112;
	private static final int MSG_ACCEPT_INVITATION = 113;
	private static final int MSG_MESSAGE_UPDATE = 114;
	private static final int MSG_EVENT_SET_CLEAR = 115;
	private static final int MSG_USER_SYNC = 116;
	private static final int MSG_CALENDAR_SYNC = 2000;
	private static final int MSG_CALENDAR_SYNC_BY_ID = 2001;
	private static final int MSG_CALENDAR_CLEAR = 2002;
	private static final int MSG_CALENDAR_QUIT = 2003;
	private static final int MSG_MEMO_SYNC = 2004;
	private static final int MSG_SETTINGS_SYNC = 2005;
	private static final int MSG_UPLOAD_SETTINGS = 2006;
	private static final int MSG_SWITCH_ACCOUNT = 2007;
	/**
	 * Extra key read by onStartCommand; a missing extra means MSG_SYNC_ALL.
	 */
	public static final String EXTRA_MESSAGE_TYPE = "msgType";

	/**
	 * Pairs with syncMessages: MSG_MESSAGE_SYNC pages by cursor, MSG_MESSAGE_CONFIRM checks by
	 * version.
	 */
	public static void startMessageSync(Context context, int msgType) {
		if (context == null) {
			LogUtils.debug(TAG, "Invalid parameter when call syncMessage");
		} else {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, msgType);
			context.startService(intent);
		}
	}

	/**
	 * Flag 2 reaches updateMessageState as arg1, which moves rows in state 1 to state 0 and
	 * uploads them.
	 */
	public static void clearNotificationState(Context context) {
		if (context == null) {
			LogUtils.debug(TAG, "Invalid parameter when call clearNotificationState");
		} else {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_MESSAGE_UPDATE);
			intent.putExtra("extra_state_flag", 2);
			context.startService(intent);
		}
	}

	/**
	 * The Bundle may carry force, event_id and calendar_id, which performFullSync,
	 * notifySyncFailed and syncGoogleCalendar read; it may be null.
	 */
	public static void startCalendarSync(Context context, Bundle bundle) {
		if (context == null) {
			LogUtils.debug(TAG, "Invalid parameter when call syncCalendar!");
		} else {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_CALENDAR_SYNC);
			intent.putExtra("extra_calendar", bundle);
			context.startService(intent);
		}
	}

	public static void startMemoSync(Context context, Bundle bundle) {
		// Sends nothing unless a user is logged in.
		if (WpsCalendarPrefs.isLoggedIn(context)) {
			if (context == null) {
				LogUtils.debug(TAG, "Invalid parameter when call syncMemo");
			} else {
				Intent intent = new Intent(context, SyncService.class);
				intent.setPackage(context.getPackageName());
				intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_MEMO_SYNC);
				intent.putExtra("extra_memo", bundle);
				context.startService(intent);
			}
		}
	}

	public static void startRulesSync(Context context, Bundle bundle) {
		if (context == null) {
			LogUtils.debug(TAG, "Invalid parameter ");
		} else {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getPackageName());
			// Queues a settings pull through SettingsSyncHandler.
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_SETTINGS_SYNC);
			context.startService(intent);
		}
	}

	public static void startUploadRules(Context context, Bundle bundle) {
		if (context == null) {
			LogUtils.debug(TAG, "Invalid parameter when call uploadRules!");
		} else {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getPackageName());
			// Queues MSG_UPLOAD_SETTINGS, whose handler pushes local rules.
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_UPLOAD_SETTINGS);
			intent.putExtra("extra_calendar_id", bundle);
			context.startService(intent);
		}
	}

	public static void startSyncIfNeeded(Context context) {
		if (context == null) {
			LogUtils.debug(TAG, "invalid context");
		} else if (!AppUtils.isNetworkAvailable(context)) {
			CalendarSetSyncer syncer = new CalendarSetSyncer(context, null, null);
			syncer.syncLocal();
		} else {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_SYNC_EVENT_SETS);
			context.startService(intent);
		}
	}

	/**
	 * Key for both the Intent extra and the String inside the Bundle for the quit and clear jobs.
	 */
	public static final String EXTRA_CALENDAR_ID = "extra_calendar_id";

	public static void startQuitCalendar(Context context, Bundle bundle) {
		if (context == null) {
			LogUtils.debug(TAG, "quitCalendar parameter is invalid");
		} else {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_CALENDAR_QUIT);
			// The Bundle must hold the calendar's sync id under EXTRA_CALENDAR_ID.
			intent.putExtra(EXTRA_CALENDAR_ID, bundle);
			context.startService(intent);
		}
	}

	public static void startClearCalendar(Context context, Bundle bundle) {
		if (context == null) {
			LogUtils.debug(TAG, "clearCalendar parameter is invalid: " + context);
		} else {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_CALENDAR_CLEAR);
			intent.putExtra(EXTRA_CALENDAR_ID, bundle);
			context.startService(intent);
		}
	}

	public static final String EXTRA_DOWNLOAD_ATTACHMENT = "extra_download_attachment";
	public static final String EXTRA_ATTACHMENT_ID = "extra_attachment_id";

	public static void startDownloadAttachment(Context context, long attachmentId) {
		// Ids of 0 or below are rejected here, which also keeps out the -1 default used in
		// onStartCommand.
		if ((context == null) || (attachmentId <= 0)) {
			LogUtils.debug(TAG, "download attachment failed: " + context + ":" + attachmentId);
		} else {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_DOWNLOAD_ATTACHMENT);
			intent.putExtra(EXTRA_DOWNLOAD_ATTACHMENT, attachmentId);
			context.startService(intent);
		}
	}


	public static void startUploadAttachment(Context context, long attachmentId) {
		if ((context == null) || (attachmentId <= 0)) {
			LogUtils.debug(TAG, "upload attachment failed: " + context + ":" + attachmentId);
		} else {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_UPLOAD_ATTACHMENT);
			intent.putExtra(EXTRA_ATTACHMENT_ID, attachmentId);
			context.startService(intent);
		}
	}

	/**
	 * Unlike startUploadAttachment, this job first sets the attachment's status to 2 and then
	 * uploads it.
	 */
	public static void startReUploadAttachment(Context context, long attachmentId) {
		if ((context == null) || (attachmentId <= 0)) {
			LogUtils.debug(TAG, "upload attachment failed: " + context + ":" + attachmentId);
		} else {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_ATTACHMENT_RE_UPLOAD);
			intent.putExtra(EXTRA_ATTACHMENT_ID, attachmentId);
			context.startService(intent);
		}
	}

	public static void startUploadAttachments(Context context, String calendarId, String eventId) {
		// Both ids must be non-empty, or nothing is sent.
		if ((context == null) || TextUtils.isEmpty(calendarId) || TextUtils.isEmpty(eventId)) {
			LogUtils.debug(TAG, "syncAttachments failed: " + context + ":" + calendarId + ":" + eventId);
		} else {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_UPLOAD_ATTACHMENTS);
			UploadAttachmentRequest request = new UploadAttachmentRequest();
			request.setCalendarId(calendarId);
			request.setEventId(eventId);
			intent.putExtra("extra_upload_attachment", request);
			context.startService(intent);
		}
	}

	public static void startBindDevice(Context context, String regId) {
		String deviceId = DeviceId.createDeviceInstance(context).getDeviceId();
		// An empty device id sends nothing.
		if ((context == null) || TextUtils.isEmpty(deviceId)) {
			// no-op
		} else {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_BIND);

			BindRequest request = new BindRequest();
			request.setRegId(regId);
			request.setDeviceId(deviceId);
			intent.putExtra("bind_param", request);
			context.startService(intent);
		}
	}

	/**
	 * Queues a user refresh without the primary-calendar step of startSyncAll.
	 */
	public static void startLoginRefresh(Context context) {
		if (context != null) {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getApplicationContext().getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_LOGIN_REFRESH);
			context.startService(intent);
		}
	}

	public static void startUserSync(Context context, String userIds) {
		if (context != null) {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getApplicationContext().getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_USER_SYNC);
			// userIds is a comma-separated list of longs, as syncUsersByIds expects.
			intent.putExtra("user_ids", userIds);
			context.startService(intent);
		}
	}

	/**
	 * Drops the sync jobs still queued for the current account before it changes to userId ("" when
	 * the user logs out).
	 */
	public static void switchAccount(Context context, String userId) {
		// Only the type is sent; the purge happens in onStartCommand, before the new message is
		// queued.
		if (context != null) {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getApplicationContext().getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_SWITCH_ACCOUNT);
			context.startService(intent);
		}
	}

	public static void startSyncAll(Context context) {
		if (context != null) {
			Intent intent = new Intent(context, SyncService.class);
			intent.setPackage(context.getApplicationContext().getPackageName());
			intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_SYNC_ALL);
			context.startService(intent);
		}
	}

	/**
	 * Requires a non-null context; the action and message id travel in an AcceptRequest parcel.
	 */
	public static void startAcceptInvitation(Context context, int action, String msgId) {
		Intent intent = new Intent(context, SyncService.class);
		intent.setPackage(context.getPackageName());

		AcceptRequest request = new AcceptRequest();
		request.setAction(action);
		request.setMessageId(msgId);
		intent.putExtra(EXTRA_MESSAGE_TYPE, MSG_ACCEPT_INVITATION);
		intent.putExtra("accept_invitation", request);
		context.startService(intent);
	}
}
