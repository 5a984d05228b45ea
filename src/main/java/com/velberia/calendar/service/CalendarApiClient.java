/*
 * Wraps a Retrofit CalendarApi proxy in a single, lazily built instance and signs the requests.
 * Most methods pass their query map through signParams, which adds client, device, time and token
 * fields and an MD5 sign. They then forward to one CalendarApi method. Some return the result on
 * the calling thread; others hand a Callback to the asynchronous form of the call. Synchronous
 * wrappers with a try/catch turn any failure into a null return, and the rest let Retrofit's
 * runtime error reach the caller. getInstance is the only way to get an instance, and the endpoint
 * and log level are fixed when that instance is first built.
 */
package com.velberia.calendar.service;

import android.content.Context;
import android.text.TextUtils;

import com.android.calendar.DayInfo;
import com.android.calendar.RuleListResponse;
import com.android.calendar.RuleRequest;
import com.android.calendar.RuleResponse;
import com.android.calendar.memo.MemoRequest;
import com.android.calendar.memo.MemoResponse;
import com.android.calendar.memo.MemosResponse;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.velberia.calendar.common.UISetting;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.BindResult;
import com.velberia.calendar.model.BugtagsResponse;
import com.velberia.calendar.model.ContactResponse;
import com.velberia.calendar.model.EventImageResponse;
import com.velberia.calendar.model.GoogleCalendarListResponse;
import com.velberia.calendar.model.GoogleCalendarNormalResponse;
import com.velberia.calendar.model.LoginResponse;
import com.velberia.calendar.model.MessageResponse;
import com.velberia.calendar.model.RefreshTokenResponse;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.ShareResult;
import com.velberia.calendar.model.User;
import com.velberia.calendar.model.WPSBindRequest;
import com.velberia.calendar.model.WeChatGetAccessTokenResponse;
import com.velberia.calendar.model.WeChatLoginConfirm;
import com.velberia.calendar.model.WeChatLoginResponse;
import com.velberia.calendar.model.WeChatSelectAccountRequest;
import com.velberia.calendar.resultBean.CalendarListResult;
import com.velberia.calendar.resultBean.EventListResult;
import com.velberia.calendar.resultBean.RecordUploadResult;
import com.velberia.calendar.resultBean.model.AttachmentUploadResponse;
import com.velberia.calendar.resultBean.model.Calendar;
import com.velberia.calendar.resultBean.model.CalendarDeleteResponse;
import com.velberia.calendar.resultBean.model.CalendarListEntry;
import com.velberia.calendar.resultBean.model.Colors;
import com.velberia.calendar.resultBean.model.Event;
import com.velberia.calendar.resultBean.model.SettingsResponse;
import com.velberia.crypto.AppConfig;
import com.velberia.crypto.FileUriUtils;
import com.velberia.log.LogUtils;
import com.velberia.util.CommonUtil;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.http.Body;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

public class CalendarApiClient {
	private static final String TAG = CalendarApiClient.class.getSimpleName();
	/**
	 * Retrofit proxy created once in the constructor; every request in this class goes through it,
	 * so the endpoint cannot change while the instance lives.
	 */
	private final CalendarApi api;
	/**
	 * Built on the first getInstance call and never reset, so the server URL read at that moment
	 * stays in effect for the rest of the process.
	 */
	private static CalendarApiClient instance;
	/**
	 * Holds the application context from getInstance; createRestAdapter reads it for the debug
	 * check, and signParams reads preferences and device values through it.
	 */
	private Context context;

	private CalendarApiClient(Context context, String path) {
		// Must be set before createRestAdapter runs on the next line, because that method reads
		// this field to choose the log level.
		this.context = context;
		api = createRestAdapter(path).create(CalendarApi.class);
	}

	public static CalendarApiClient getInstance(Context context) {
		// Only the first call builds the client; later calls return it whatever context they pass.
		// The application context is stored instead of the caller's, so an Activity passed here is
		// not held by the static field.
		if (null == instance) {
			instance = new CalendarApiClient(
					context.getApplicationContext(),
					AppConfig.getServerUrl(context));
		}
		return instance;
	}

	/**
	 * Uses OkHttp with 60-second connect and read timeouts, so a stalled synchronous call can
	 * block its thread for up to a minute in each phase. Full request and response logging is
	 * switched on only when AppConfig reports the debug channel.
	 */
	public RestAdapter createRestAdapter(String path) {
		OkHttpClient okHttpClient = new OkHttpClient();
		okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);
		okHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);
		RestAdapter.Builder restAdapter = new RestAdapter.Builder()
				.setEndpoint(path).setClient(new OkClient(okHttpClient));
		if (AppConfig.isDebugChannel(context)) {
			restAdapter.setLogLevel(RestAdapter.LogLevel.FULL);
		}
		return restAdapter.build();
	}

	public void login(Map<String, Object> options,
			Callback<Result<LoginResponse>> callback) {
		// signParams writes its fields into the caller's own options map and returns that same
		// object, so the map the caller passed in is the one sent.
		Map<String, Object> params = signParams(context, options);
		api.loginWpsAsync(params, callback);
	}

	public void logout(Map<String, Object> options,
			Callback<Result<String>> callback) {
		Map<String, Object> params = signParams(context, options);
		api.logoutWpsAsync(params, callback);
	}

	public Result<User> getUser(@QueryMap Map<String, Object> options) {
		Map<String, Object> params = signParams(context, options);
		// There is no try/catch here, so a failed request reaches the caller as Retrofit's runtime
		// error instead of a null result.
		return api.getWpsUser(params);
	}

	public Result<List<User>> getUsersByIds(Map<String, Object> options,
			String ids) {
		Map<String, Object> params = signParams(context, options);
		// user_ids is added after signing, so it is sent but not covered by sign, which hashes
		// only the fixed fields that signParams sets.
		params.put("user_ids", ids);
		return api.queryUsers(params);
	}

	public Result<RefreshTokenResponse> refreshToken(
			@QueryMap Map<String, Object> options) {
		Map<String, Object> params = signParams(context, options);
		return api.refreshToken(params);
	}

	public void getWeChatAccessToken(@QueryMap Map<String, Object> options,
			@Query("code") String code,
			Callback<Result<WeChatGetAccessTokenResponse>> callback) {
		// The options map is sent as given; none of the signing fields are added on this path.
		api.getWeChatAccessTokenAsync(options, code, callback);
	}

	public void uploadAvatar(Map<String, Object> options, String avatarPath,
			Callback<Result<User>> callback) {
		// A null or empty path logs a warning and returns without calling the callback, so the
		// caller gets neither success nor failure.
		if (TextUtils.isEmpty(avatarPath)) {
			LogUtils.warn(TAG, "avatar doesn't exist!");
			return;
		}

		// Only a non-empty path is checked, not whether the file exists. The file goes as a
		// generic binary body.
		TypedFile avatar = new TypedFile("application/octet-stream", new File(
				avatarPath));
		api.uploadAvatarAsync(options, avatar, callback);
	}

	public void updateNickname(Map<String, Object> options,
			Callback<Result<String>> callback) {
		// A null map, or one with no nickname key, is dropped in the same way, again without any
		// callback.
		if (options == null || !options.containsKey("nickname")) {
			LogUtils.warn(TAG, "nickname doesn't exist!");
			return;
		}
		api.updateUserAsync(options, callback);
	}

	public Result<BindResult> bindAccount(Map<String, Object> options) {
		return api.bindMiPush(options);
	}

	public Result<MessageResponse> getMessages(String cursorTime,
			int pageSize, long version) {
		HashMap<String, Object> options = Maps.newHashMap();
		Map<String, Object> params = signParams(context, options);
		// Paging fields go only with a non-empty cursor. For example, cursorTime null and pageSize
		// 20 sends neither cursor nor pageSize.
		if (!TextUtils.isEmpty(cursorTime)) {
			params.put("cursor", cursorTime);
			params.put("pageSize", pageSize);
		}
		// A negative version means it is left out: -1 sends nothing, while 0 is sent.
		if (version >= 0) {
			params.put("version", version);
		}
		return api.getNotifications(params);
	}

	public Result<Object> deleteMessages(List<String> ids) {
		HashMap<String, Object> options = Maps.newHashMap();
		Map<String, Object> params = signParams(context, options);
		// Ids become one comma-separated string with null entries skipped: ["a", null, "b"]
		// becomes "a,b", and an empty list gives an empty string.
		params.put("msgIds",
				Joiner.on(",").skipNulls().join(ids));
		return api.markNotifications(params);
	}

	public void getContacts(Map<String, Object> paramsOptions,
			Callback<Result<ContactResponse>> callback) {
		Map<String, Object> options = signParams(context, paramsOptions);
		api.getLatestContactsAsync(options, callback);
	}

	public CalendarListResult getCalendarList(Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		// Runs on the caller's thread and blocks until the response arrives or a timeout fires.
		return api.listCalendarList(options);
	}

	public EventListResult getEvents(String id, Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		return api.listEvents(id, options);
	}

	public void getEvent(String calendarId, String eventId, Map<String, Object> paramsOptions, Callback<Event> callback) {
		Map<String, Object> options = signParams(context, paramsOptions);
		api.getEventAsync(calendarId, eventId, options, callback);
	}

	public Event createEvent(String id, Event event, Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		return api.createEvent(id, event, options);
	}

	public void createEventAsync(String id, Event event, Map<String, Object> paramsOptions, Callback<Event> callback) {
		Map<String, Object> options = signParams(context, paramsOptions);
		api.createEventAsync(id, event, options, callback);
	} 

	public Event updateEvent(String id, Event event, Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		// The path id comes from event.getId(), so the event passed in must already carry its
		// server id.
		return api.updateEvent(id, event.getId(), event, options);
	}

	public Result<Event> queryEvents(String fromCalendarId, String eventId, String toCalendarId,
			boolean forceMove,Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		return api.moveEvent(fromCalendarId, eventId, toCalendarId, forceMove, options);
	}

	public Result<String> deleteEvent(String calendarId, String eventId, Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		return api.deleteEvent(calendarId, eventId, options);
	}

	public Colors getColors(Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		return api.getColors(options);
	}

	public Result<String> checkUpdate(Map<String, Object> paramsOptions) {
		return api.acceptShare(paramsOptions);
	}

	/**
	 * get Google Calendar
	 */
	public void getGoogleCalendars(Map<String, Object> paramsOptions, String userId,
								   Callback<GoogleCalendarNormalResponse<GoogleCalendarListResponse>> callback) {
		api.getGoogleCalendarListAsync(paramsOptions, userId, callback);
	}

	public void bindThirdParty(Map<String, Object> paramsOptions, String userId, String thirdUid,
			Callback<Result> callback) {
		api.unbindGoogleAccountAsync(paramsOptions, userId, thirdUid, callback);
	}

	public GoogleCalendarNormalResponse<String> unbindThirdParty(Map<String, Object> paramsOptions, String userId) {
		return api.syncGoogleCalendar(paramsOptions, userId);
	}

	public void shareCalendar(String toUserId, String calendarId, String selectedCalendarId,
			Callback<Result<ShareResult>> callback){
		// Signing starts from a fresh map because null is passed in.
		Map<String, Object> options = signParams(context, null);
		// The catch covers only errors raised while issuing the request; network and server
		// failures reach callback.failure instead.
		try {
			api.createShareAsync(options, toUserId, calendarId, selectedCalendarId, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Result<ShareResult> shareCalendar(String toUserId, String calendarId, String selectedCalendarId){
		// Stays null when the request throws, so callers must treat null as a failed share.
		Result<ShareResult> result = null;
		Map<String, Object> options = signParams(context, null);
		try {
			result = api.createShare(options, toUserId, calendarId, selectedCalendarId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public void unshareCalendar(String selectedCalendarId, String calendarId, Callback<Result<Object>> callback){
		Map<String, Object> options = signParams(context, null);
		try {
			api.subscribeShareAsync(options, selectedCalendarId, calendarId, callback);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void getInviteResponse(Map<String, Object> paramsOptions, Callback<Result> callback) {
		Map<String, Object> options = signParams(context, paramsOptions);
		api.getInviteResponse(options, callback);
	}

	public void getEventImages(@QueryMap Map<String, Object> paramsOptions,
			Callback<Result<EventImageResponse>> callback) {
		final Map<String, Object> options = signParams(context, paramsOptions);
		api.getShareImageAsync(options, callback);
	}

	public void uploadBugReport(final Map<String, Object> paramsOptions,
			final Callback<Result<BugtagsResponse>> responseCallback) {
		final Map<String, Object> options = signParams(context, paramsOptions);
		api.getBugtagsReportAsync(options, responseCallback);
	}

	public Calendar createCalendar(@Body Calendar calendar,
			@QueryMap Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, null);
		Calendar result = null;
		try {
			result = api.createCalendar(calendar, options);
		} catch (Exception e) {
			LogUtils.warn(TAG, "create calendar error!: " + e.getMessage());
		}
		return result;
	}
	
	public void createCalendarAsync(@Body Calendar calendar,
			@QueryMap Map<String, Object> paramsOptions, Callback<Calendar> callback) {
		Map<String, Object> options = signParams(context, null);
		try {
			 api.createCalendarAsync(calendar, options, callback);
		} catch (Exception e) {
			LogUtils.warn(TAG, "create calendar error!: " + e.getMessage());
		}
	}

	public CalendarDeleteResponse deleteCalendar(
			@Path("calendarId") String calendarId,
			@QueryMap Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, null);
		CalendarDeleteResponse result = null;
		try {
			result = api.deleteCalendar(calendarId, options);
		} catch (Exception e) {
			LogUtils.warn(TAG, "delete calendar error!: " + e.getMessage());
		}
		return result;
	}

	public RuleResponse createRule(
			String calendarId, RuleRequest ruleInfo,
			Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		RuleResponse result = null;
		try {
			// This is logged at warn level on the normal path too, before the request is sent.
			LogUtils.warn(TAG, "create ruleId for: " + calendarId);
			result = api.createRule(calendarId, ruleInfo, options);
		} catch (Exception e) {
			LogUtils.warn(TAG, "create rule error!: " + e.getMessage());
		}
		return result;
	}

	public Result<RuleResponse> updateRule(String calendarId,
			String ruleId,
			RuleRequest ruleInfo,
			Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		Result<RuleResponse> result = null;
		try {
			LogUtils.warn(TAG, "update ruleId for: " + calendarId);
			result = api.updateRule(calendarId, ruleId, ruleInfo, options);
		} catch (Exception e) {
			LogUtils.warn(TAG, "update rule error!: " + e.getMessage());
		}
		return result;
	}

	public String deleteRule(
			String calendarId,
			String ruleId, Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		String result = null;
		try {
			LogUtils.warn(TAG, "delete ruleId: " + ruleId);
			result = api.deleteRule(calendarId, ruleId, options);
		} catch (Exception e) {
			LogUtils.warn(TAG, "delete rule error!: " + e.getMessage());
		}
		return result;
	}

	public RuleListResponse getRules(String calendarId,
			Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		RuleListResponse result = null;
		try {
			result = api.listRules(calendarId, options);
		} catch (Exception e) {
			LogUtils.warn(TAG, "get rules error!: " + e.getMessage());
		}
		return result;
	}

	public CalendarDeleteResponse clearPrimaryCalendar(String calendarId, Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		CalendarDeleteResponse result = null;
		try {
			result = api.clearCalendar(calendarId, "placeHolder", options);
		} catch (Exception e) {
			LogUtils.warn(TAG, "clear primary calendar error!: " + e.getMessage());
		}
		return result;
	}

	public String clearCalendar(String userId, Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		String result = null;
		try {
			result = api.deleteCalendarListEntry(userId, options);
		} catch (Exception e) {
			LogUtils.warn(TAG, "clear primary calendar error!: " + e.getMessage());
		}
		return result;
	}

	public void subscribeCalendar(String calendarId,
			Map<String, Object> bodyParams,
			Map<String, Object> paramsOptions,
			Callback<CalendarListEntry> callback) {
		Map<String, Object> options = signParams(context, paramsOptions);
		try {
			// bodyParams becomes the request body, and the signed options supply the query fields.
			api.patchCalendarListEntryAsync(calendarId,
					bodyParams,
					options,
					callback);
		} catch (Exception e) {
			LogUtils.warn(TAG, "clear primary calendar error!: " + e.getMessage());
		}

	}

	public CalendarListEntry subscribeCalendar(String calendarId,
												Map<String, Object> bodyParams,
												Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		CalendarListEntry result = null;
		try {
			result = api.patchCalendarListEntry(calendarId, bodyParams, options);
		} catch (Exception e) {
			LogUtils.warn(TAG, "clear primary calendar error!: " + e.getMessage());
		}
		return result;
	}

	public Result<List<DayInfo>> getDayInfos(Map<String, Object> paramsOptions) {
		Map<String, Object> params = signParams(context, paramsOptions);
		Result<List<DayInfo>> response = null;
		try {
			response = api.queryLatestDayInfo(params);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}

	public void weChatLogin(String code, Map<String, Object> options, Callback<Result<WeChatLoginResponse>> callback) {
		Map<String, Object> params = signParams(context, options);
		// The code goes twice: as the first argument of loginWeChatAsync and as a "code" entry in
		// the signed map.
		params.put("code", code);
		try {
			api.loginWeChatAsync(code, params, callback);
		} catch (Exception e) {
			LogUtils.warn(TAG, "login with wechat!: " + e.getMessage());
		}
	}

	public void selectAccountAndLogin(WeChatSelectAccountRequest requestBean,
									  Map<String, Object> options, Callback<Result<WeChatLoginConfirm>> callback) {
		Map<String, Object> params = signParams(context, options);
		try {
			// The body is a plain map built from the bean's ticket, userId and delete flag. A null
			// requestBean throws inside the try, so it is only logged and the callback never
			// fires.
			Map<String, Object> myParams = Maps.newHashMap();
			myParams.put("ticket", requestBean.getTicket());
			myParams.put("userId", requestBean.getUserId());
			myParams.put("delete", requestBean.isDelete());
			api.confirmWeChatAccountLoginAsync(myParams, params, callback);
		} catch (Exception e) {
			LogUtils.warn(TAG, "select user and login: " + e.getMessage());
		}
	}

	public void bindWps(WPSBindRequest requestBody,
						Map<String, Object> options, Callback<Result<WeChatLoginResponse>> callback) {
		Map<String, Object> params = signParams(context, options);
		try {
			api.bindWpsWeChatAsync(requestBody, params, callback);
		} catch (Exception e) {
			LogUtils.warn(TAG, "select user and login: " + e.getMessage());
		}
	}

	public void loginWithTicket(@Body String ticket,
										 @QueryMap Map<String, Object> params,
										 Callback<Result<WeChatLoginResponse>> callback) {
		Map<String, Object> paramsOptions = signParams(context, params);
		try {
			Map<String, Object> myParams = Maps.newHashMap();
			// The ticket is wrapped as the single "ticket" entry of the body map, apart from the
			// signed query map.
			myParams.put("ticket", ticket);
			api.silentWeChatLoginAsync(myParams, paramsOptions, callback);
		} catch (Exception e) {
			LogUtils.warn(TAG, "select user and login: " + e.getMessage());
		}
	}


	/**
	 * Returns Retrofit's raw Response so the caller can read the body stream itself; null means
	 * the request threw and was logged.
	 */
	public retrofit.client.Response downloadAttachment(@QueryMap Map<String, Object> queryParams,
			@Path("calendarId") String calendarId, @Path("eventId") String emid, @Path("fileId") String attachmentId) {
		// The parameter is reassigned to the signed map, which is the same object unless the
		// caller passed null.
		queryParams = signParams(context, queryParams);
		retrofit.client.Response response = null;
		try {
			response = api.downloadAttachment(queryParams, calendarId, emid, attachmentId);
		} catch (Exception e) {
			LogUtils.warn(TAG, "downloadAttachment: " + e.getMessage());
		}
		return response;
	}

	public Result<AttachmentUploadResponse> deleteAttachment(@QueryMap Map<String, Object> queryParams,
			@Path("calendarId") String calendarId, @Path("eventId") String emid, @Path("fileId") String attachmentId) {
		queryParams = signParams(context, queryParams);
		Result<AttachmentUploadResponse> attachmentResponse = null;

		try {
			attachmentResponse = api.deleteAttachment(queryParams, calendarId, emid, attachmentId);
		} catch (Exception e) {
			LogUtils.warn(TAG, "deleteAttachment failed: " + e.getMessage());
		}
		return attachmentResponse;
	}

	public Result<AttachmentUploadResponse> uploadAttachment(Map<String, Object> queryParams, String calendarId,
			String emid, File fileForUpload) {
		// A null or missing file returns null before any signing or request, the same value a
		// failed upload yields.
		if (fileForUpload == null || !fileForUpload.exists()) {
			return null;
		}
		Result<AttachmentUploadResponse> attachment = null;
		Map<String, Object> signedParams = signParams(context, queryParams);
		try {
			// The content type comes from FileUriUtils.resolveMimeType on the file name. Because
			// this sits inside the try, a failure here is logged like a request failure.
			TypedFile file = new TypedFile(FileUriUtils.resolveMimeType(fileForUpload.getName(), null),
					fileForUpload);
			attachment = api.uploadAttachment(signedParams, calendarId, emid, file);
		} catch (Exception e) {
			LogUtils.warn(TAG, "upload file failed: " + e.getMessage());
		}
		return attachment;
	}

	public Result<MemoResponse> createMemo(MemoRequest memo, Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		Result<MemoResponse> result = null;
		try {
			result = api.createMemo(memo, options);
		} catch (Exception e) {
			LogUtils.warn(TAG, "createMemo: " + e.getMessage());
		}
		return result;
	}

	public Result<MemoResponse> updateMemo(String memoId, MemoRequest memo, Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		Result<MemoResponse> result = null;
		try {
			result = api.updateMemo(memoId, memo, options);
		} catch (Exception e) {
			LogUtils.warn(TAG, "updateMemo: " + e.getMessage());
		}
		return result;
	}

	public Result<String> deleteMemo(String memoId, Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		Result<String> result = null;
		try {
			result = api.deleteMemo(memoId, options);
		} catch (Exception e) {
			LogUtils.warn(TAG, "deleteMemo: " + e.getMessage());
		}
		return result;
	}

	public MemosResponse getMemos(@QueryMap Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		MemosResponse result = null;
		try {
			result = api.listMemos(options);
		} catch (Exception e) {
			LogUtils.warn(TAG, "getMemos: " + e.getMessage());
		}
		return result;
	}

	public SettingsResponse getSettings(Map<String, Object> paramsOptions) {
		Map<String, Object> options = signParams(context, paramsOptions);
		SettingsResponse result = null;
		try {
			result = api.getSettings(options);
		} catch (Exception e) {
			LogUtils.warn(TAG, "getSettings: " + e.getMessage());
		}
		return result;
	}

	public Result<String> saveSettings(Map<String, Object> paramsOptions, List<UISetting> settings) {
		Map<String, Object> options = signParams(context, paramsOptions);
		Result<String> result = null;
		try {
			// The settings list goes as the request body, and the signed map supplies the query
			// fields.
			result = api.updateSettingsBatch(options, settings);
		} catch (Exception e) {
			LogUtils.warn(TAG, "saveOrUpdateSettings: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Returns null when context is null. Otherwise it updates the caller's map in place, or a new
	 * HashMap when none is given, and returns that same object. The fields set here overwrite any
	 * caller entries with the same keys.
	 */
	public static Map<String, Object> signParams(Context context,
			Map<String, Object> options) {
		Map<String, Object> params = options;
		if (context == null) {
			LogUtils.warn(TAG, "Context is invalid!");
			return null;
		}
		if (null == params) {
			params = Maps.newHashMap();
		}

		// The token is added only when the stored token is non-empty; an empty one keeps the token
		// out of both the sent fields and the signature.
		String wpsToken = WpsCalendarPrefs.getInstance(context)
				.getLatestUserToken();
		if (!TextUtils.isEmpty(wpsToken)) {
			params.put("token", wpsToken);
		}
		// 当前UTC时间
		long now = System.currentTimeMillis();
		params.put("client", AppConfig.getScreenType(context));
		params.put("clientVersion", AppConfig.getUserId(context));
		params.put("uuid", AppConfig.getDeviceId(context));
		// The same Long object goes into the signature below, so the time sent and the time signed
		// always match.
		params.put("time", now);

		// TreeMap orders the signed keys alphabetically: client, clientVersion, time, token, uuid.
		// Only these keys are hashed; any other entry in params is sent but not signed.
		SortedMap<String, Object> sortedParams = new TreeMap<String, Object>();

		sortedParams.put("client", params.get("client"));
		sortedParams.put("clientVersion", params.get("clientVersion"));
		sortedParams.put("uuid", params.get("uuid"));
		sortedParams.put("time", params.get("time"));
		if (!TextUtils.isEmpty(wpsToken)) {
			sortedParams.put("token", params.get("token"));
		}

		// Each pair is written as key_value, pairs are joined with "|", and the app id is appended
		// with no separator. Example with time 5 and no token:
		// client_X|clientVersion_Y|time_5|uuid_Z, then the app id; the MD5 of that string becomes
		// sign.
		final String joinValue = Joiner.on("|")
				.withKeyValueSeparator("_").join(sortedParams)
				+ CommonUtil.getAppId(context);
		params.put("sign", CommonUtil.md5(joinValue));

		return params;
	}
	
	public Result<List<RecordUploadResult>> uploadRecord(String userId, String emid, long createTime, String recordPath){
		Result<List<RecordUploadResult>> attachment = null;
		// An empty path returns null with no request. Otherwise the file is sent unsigned, and any
		// error from the request reaches the caller.
		if(TextUtils.isEmpty(recordPath)){
			LogUtils.warn(TAG, "avatar doesn't exist!");
		}else{
			TypedFile recordFile = new TypedFile("application/octet-stream", new File(recordPath));
			attachment = api.uploadVoiceRecord(userId, emid, createTime, recordFile);
		}
		return attachment;
	}
}
