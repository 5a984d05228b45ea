/*
 * Wraps a Retrofit 1 HttpService client in a process-wide singleton, so callers reach the calendar
 * server through one configured RestAdapter. getInstance builds the adapter once, using the server
 * URL from AppConfig. After that, most methods pass the caller's map through
 * CommonUtil.buildHttpCommonParameters, add any method-specific keys and forward the call to the
 * matching mInner method. Overloads that take a Callback return at once and deliver the outcome
 * asynchronously; the others block and return the parsed body. Many blocking calls catch any
 * exception, log it and return null, while the rest let Retrofit's error propagate to the caller.
 */
package com.velberia.calendar.service;

import android.content.Context;
import android.text.TextUtils;

import com.android.calendar.DayInfo;
import com.android.calendar.RuleListResponse;
import com.android.calendar.RuleRequest;
import com.android.calendar.RuleResponse;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.velberia.calendar.filemanager.FileManagerUtils;
import com.velberia.calendar.model.BindResult;
import com.velberia.calendar.model.BugtagsResponse;
import com.velberia.calendar.model.ContactResponse;
import com.velberia.calendar.model.DiscoveryResult;
import com.velberia.calendar.model.EventImageResponse;
import com.velberia.calendar.model.EventSetResultItem;
import com.velberia.calendar.model.LoginResponse;
import com.velberia.calendar.model.MessageResponse;
import com.velberia.calendar.model.OperationData;
import com.velberia.calendar.model.RefreshTokenResponse;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.model.ShareInfoResult;
import com.velberia.calendar.model.ShareResult;
import com.velberia.calendar.model.User;
import com.velberia.calendar.model.WeChatGetAccessTokenResponse;
import com.velberia.calendar.model.WeChatLoginConfirm;
import com.velberia.calendar.model.WeChatLoginResponse;
import com.velberia.calendar.resultBean.CalendarListResult;
import com.velberia.calendar.resultBean.EventListResult;
import com.velberia.calendar.resultBean.model.AttachmentUploadResponse;
import com.velberia.calendar.resultBean.model.Calendar;
import com.velberia.calendar.resultBean.model.CalendarDeleteResponse;
import com.velberia.calendar.resultBean.model.CalendarListEntry;
import com.velberia.calendar.resultBean.model.Colors;
import com.velberia.calendar.resultBean.model.Event;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.crypto.AppConfig;
import com.velberia.calendar.utils.Utility;
import com.velberia.mail.utils.LogUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.http.Streaming;
import retrofit.mime.TypedFile;

public class HttpServiceProxy {
    private static final String TAG = "HttpServiceProxy";
    /**
     * Created on the first getInstance call and never reset, so the server URL read at that moment
     * stays in use for the life of the process.
     */
    private static HttpServiceProxy sInstance = null;

    /**
     * Retrofit-generated implementation of HttpService; every network request made by this class
     * goes through it.
     */
    private final HttpService mInner;
    /**
     * Holds the application context passed in by getInstance. Both providesRestAdapter and every
     * call to CommonUtil.buildHttpCommonParameters read it.
     */
    private Context mContext;

    private HttpServiceProxy(Context context, String host) {
        mContext = context;
        // mContext must already be assigned here, because providesRestAdapter reads it to decide
        // whether to turn on debug logging.
        RestAdapter restAdapter = providesRestAdapter(host);
        mInner = restAdapter.create(HttpService.class);
    }

    /**
     * Only the first call's context is used, both to read the server URL and to be stored; later
     * calls ignore their argument and return the existing instance. Storing the application
     * context keeps the long-lived singleton from referencing an Activity or another short-lived
     * context.
     */
    public static HttpServiceProxy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HttpServiceProxy(context.getApplicationContext(),
                    AppConfig.getServerUrl(context));
        }
        return sInstance;
    }

    /**
     * The OkHttp client waits up to 60 seconds to connect and 60 seconds on each read, so a
     * stalled blocking call fails only after about that long. When Utility.isDebug returns true,
     * FULL logging writes request and response headers and bodies to the log.
     */
    public RestAdapter providesRestAdapter(String host) {
        final OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(60, TimeUnit.SECONDS);
        final RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(host)
                .setClient(new OkClient(okHttpClient));
        if (Utility.isDebug(mContext)) {
            builder.setLogLevel(RestAdapter.LogLevel.FULL);
        }
        return builder.build();
    }

    /**
     * Asynchronous: it returns at once, and the result or failure arrives through callback. The
     * params argument is replaced by the map that CommonUtil.buildHttpCommonParameters returns,
     * and that map is what gets sent; most methods below follow the same pattern.
     */
    public void login(Map<String, Object> params, Callback<Result<LoginResponse>> callback) {
        params = CommonUtil.buildHttpCommonParameters(mContext, params);
        mInner.login(params, callback);
    }

    public void logout(Map<String, Object> params, Callback<Result<String>> callback) {
        params = CommonUtil.buildHttpCommonParameters(mContext, params);
        mInner.logout(params, callback);
    }

    /**
     * Blocking call: the request runs on the calling thread, so it must not be used on Android's
     * main thread. A network or HTTP failure is thrown as Retrofit's RetrofitError instead of
     * being returned.
     */
    public Result<User> getUserInfo(@QueryMap Map<String, Object> params) {
        params = CommonUtil.buildHttpCommonParameters(mContext, params);
        return mInner.getUserInfo(params);
    }

    /**
     * userIds is stored under user_ids after the common parameters are built, so it overrides any
     * user_ids entry already in the map. This relies on the map returned by
     * buildHttpCommonParameters accepting put.
     */
    public Result<List<User>> queryUser(Map<String, Object> parameters, String userIds) {
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        parameters.put("user_ids", userIds);
        return mInner.queryUser(parameters);
    }

    /**
     * Blocking; any failure propagates to the caller, as in getUserInfo.
     */
    public Result<RefreshTokenResponse> getRefreshToken(@QueryMap Map<String, Object> parameters) {
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        return mInner.getRefreshToken(parameters);
    }

    /**
     * Unlike most methods here, params reaches mInner unchanged, and code travels as its own code
     * query value; no common parameters are added.
     */
    public void getWeChatAccessToken(@QueryMap Map<String, Object> params, @Query("code") String code,
            Callback<Result<WeChatGetAccessTokenResponse>> callback) {
        mInner.getWeChatAccessToken(params, code, callback);
    }

    /**
     * Only a null or empty path is rejected: it logs a warning and returns without calling
     * callback, so the caller never hears success or failure. A non-empty path that names no file
     * is still handed to Retrofit. The parameters are forwarded without common parameters.
     */
    public void uploadAvatar(Map<String, Object> parameters, String avatarPath,
            Callback<Result<User>> callback) {
        if (TextUtils.isEmpty(avatarPath)) {
            LogUtils.w(TAG, "avatar doesn't exist!");
            return;
        }
        // The avatar is sent as generic binary data whatever its real image type.
        final String fileMimeType = "application/octet-stream";
        final TypedFile avatar = new TypedFile(fileMimeType, new File(avatarPath));
        mInner.uploadAvatar(parameters, avatar, callback);
    }

    /**
     * Requires a nickname key. A null map, or one without that key, only logs a warning, and
     * callback is never invoked. The map is forwarded without common parameters.
     */
    public void updateUserName(Map<String, Object> parameters, Callback<Result<String>> callback) {
        if (parameters != null && parameters.containsKey("nickname")) {
            mInner.updateUserName(parameters, callback);
        } else {
            LogUtils.w(TAG, "nickname doesn't exist!");
        }
    }

    /**
     * Blocking; parameters go to mInner as given, without common parameters, and errors propagate.
     */
    public Result<BindResult> bindMipush(Map<String, Object> parameters) {
        return mInner.bindMipush(parameters);
    }

    /**
     * Starts from a fresh map of common parameters. cursor and pageSize are sent together only
     * when cursor is non-empty, and version only when it is zero or more. For example, cursor
     * null, pageSize 20 and version -1 send only the common parameters, while cursor "c1",
     * pageSize 20 and version 5 add cursor=c1, pageSize=20 and version=5.
     */
    public Result<MessageResponse> queryMessage(String cursor, int pageSize, long version) {
        Map<String, Object> params = Maps.newHashMap();
        params = CommonUtil.buildHttpCommonParameters(mContext, params);
        if (!TextUtils.isEmpty(cursor)) {
            params.put("cursor", cursor);
            params.put("pageSize", pageSize);
        }
        if (version >= 0) {
            params.put("version", version);
        }
        return mInner.queryMessage(params);
    }

    /**
     * Sends all ids as one comma-separated msgIds value, dropping null elements: ["a", null, "b"]
     * becomes "a,b", and an empty list becomes an empty string. msgIds itself must not be null,
     * because Joiner.join iterates over it.
     */
    public Result<Object> markMessage(List<String> msgIds) {
        Map<String, Object> params = Maps.newHashMap();
        params = CommonUtil.buildHttpCommonParameters(mContext, params);
        params.put("msgIds", Joiner.on(",").skipNulls().join(msgIds));
        return mInner.markMessage(params);
    }

    /**
     * Asynchronous; the common parameters are built from the caller's map, and the contact data
     * arrives through callback.
     */
    public void getRecentContactsInfo(Map<String, Object> parameters,
            Callback<Result<ContactResponse>> callback) {
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        mInner.getRecentContactsInfo(parameters, callback);
    }

    /**
     * Asynchronous form; the blocking overload below sends the same parameters and returns the
     * result instead.
     */
    public void getCalendarList(Map<String, Object> params,
            Callback<CalendarListResult> callback) {
        params = CommonUtil.buildHttpCommonParameters(mContext, params);
        mInner.getCalendarList(params, callback);
    }

    /**
     * Blocking form; failures propagate from mInner rather than being caught.
     */
    public CalendarListResult getCalendarList(Map<String, Object> params) {
        params = CommonUtil.buildHttpCommonParameters(mContext, params);
        return mInner.getCalendarList(params);
    }

    /**
     * Blocking; calendarId is passed to mInner separately from the query map, and the whole list
     * comes back as one EventListResult, with errors thrown.
     */
    public EventListResult getCalendarEvents(String calendarId, Map<String, Object> params) {
        params = CommonUtil.buildHttpCommonParameters(mContext, params);
        return mInner.getCalendarEvents(calendarId, params);
    }

    /**
     * Blocking; event is passed as its own argument next to the query parameters, and the Event
     * parsed from the response is returned.
     */
    public Event createCalendarEvent(String calendarId, Event event, Map<String, Object> params) {
        params = CommonUtil.buildHttpCommonParameters(mContext, params);
        return mInner.createCalendarEvent(calendarId, event, params);
    }

    public void createCalendarEvent(String calendarId, Event event, Map<String, Object> params,
            Callback<Event> callback) {
        params = CommonUtil.buildHttpCommonParameters(mContext, params);
        mInner.createCalendarEvent(calendarId, event, params, callback);
    }

    /**
     * The event id is taken from event.getId() rather than from a separate argument, so event must
     * be non-null and carry the id of the event being updated.
     */
    public Event updateCalendarEvent(String calendarId, Event event, Map<String, Object> params) {
        params = CommonUtil.buildHttpCommonParameters(mContext, params);
        return mInner.updateCalendarEvent(calendarId, event.getId(), event, params);
    }

    /**
     * Asynchronous; the outcome reaches callback as a Result of String.
     */
    public void deleteCalendarEvent(String calendarId, String eventId, Map<String, Object> params,
            Callback<Result<String>> callback) {
        params = CommonUtil.buildHttpCommonParameters(mContext, params);
        mInner.deleteCalendarEvent(calendarId, eventId, params, callback);
    }

    /**
     * Blocking counterpart of the callback overload above, taking the same arguments; errors are
     * thrown, not caught.
     */
    public Result<String> deleteCalendarEvent(String calendarId, String eventId, Map<String, Object> params) {
        params = CommonUtil.buildHttpCommonParameters(mContext, params);
        return mInner.deleteCalendarEvent(calendarId, eventId, params);
    }

    /**
     * Blocking; returns the parsed Colors response and lets errors propagate.
     */
    public Colors getColors(Map<String, Object> params) {
        params = CommonUtil.buildHttpCommonParameters(mContext, params);
        return mInner.getColors(params);
    }

    /**
     * Blocking; params are forwarded without common parameters.
     */
    public Result<String> acceptInvitation(Map<String, Object> params) {
        return mInner.acceptInvitation(params);
    }

    /**
     * Forwards to mInner.getOperationImage with parameters unchanged; no common parameters are
     * added.
     */
    public void getOptionDate(Map<String, Object> parameters,
            Callback<Result<OperationData>> callback) {
        mInner.getOperationImage(parameters, callback);
    }

    /**
     * Forwards to mInner.getAllOperationImage with parameters unchanged, and the list arrives
     * through callback.
     */
    public void getAllOptionDate(Map<String, Object> parameters,
            Callback<Result<List<OperationData>>> callback) {
        mInner.getAllOperationImage(parameters, callback);
    }

    /**
     * Takes no map from the caller: the request carries the map built from null, plus calendarId,
     * eventId and type. The try/catch covers only exceptions thrown while starting the call;
     * network and HTTP failures still arrive through shareCallback's failure method.
     */
    public void createShare(String calendarId, String eventId, String type,
            Callback<Result<ShareResult>> shareCallback) {
        Map<String, Object> parameters = CommonUtil.buildHttpCommonParameters(mContext, null);
        try {
            mInner.createShare(parameters, calendarId, eventId, type, shareCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Variant that shares by eventSetId and title. Like the overload above, it builds its
     * parameters from null and reports request failures through the callback.
     */
    public void createShare(long eventSetId, String title, Callback<Result<ShareResult>> shareCallback) {
        Map<String, Object> parameters = CommonUtil.buildHttpCommonParameters(mContext, null);
        try {
            mInner.createShare(parameters, eventSetId, title, shareCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as createShare. If an exception is thrown while starting the call, it is
     * printed and swallowed, and callback is never called.
     */
    public void shareSubscribe(long eventSetId, Callback<Result<ShareInfoResult>> callback) {
        Map<String, Object> parameters = CommonUtil.buildHttpCommonParameters(mContext, null);
        try {
            mInner.shareSubscribe(parameters, eventSetId, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asynchronous; the common parameters are built from the caller's map before forwarding.
     */
    public void getDiscovery(Map<String, Object> parameters, Callback<Result<DiscoveryResult>> callback) {
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        mInner.getDiscovery(parameters, callback);
    }

    /**
     * eventSetId is passed next to the query map, and the deleted item's result arrives through
     * callback.
     */
    public void deleteEventSet(Map<String, Object> parameters, long eventSetId,
            Callback<Result<EventSetResultItem>> callback) {
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        mInner.deleteEventSet(parameters, eventSetId, callback);
    }

    /**
     * Builds its parameters from null and passes code and type through. If an exception is thrown
     * while starting the call, it is printed and objectCallback is never told.
     */
    public void subscribe(String code, String type, Callback<Result<Object>> objectCallback) {
        Map<String, Object> parameters = CommonUtil.buildHttpCommonParameters(mContext, null);
        try {
            mInner.subscribe(parameters, code, type, objectCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The callback uses the raw Result type, so the caller receives an untyped payload.
     */
    public void getInviteResponse(Map<String, Object> parameters, Callback<Result> callback) {
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        mInner.getInviteResponse(parameters, callback);
    }

    /**
     * Asynchronous; the common parameters are built from the caller's map, and the image data
     * arrives through objectCallback.
     */
    public void getEventSetImageUrl(@QueryMap Map<String, Object> parameters,
            Callback<Result<EventImageResponse>> objectCallback) {
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        mInner.getEventSetImageUrl(parameters, objectCallback);
    }

    /**
     * Asynchronous; the common parameters are built from the caller's map before forwarding.
     */
    public void getBugtagsInfo(Map<String, Object> parameters,
            Callback<Result<BugtagsResponse>> callback) {
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        mInner.getBugtagsInfo(parameters, callback);
    }

    /**
     * Builds its parameters from null and passes code through. If an exception is thrown while
     * starting the call, it is printed and objectCallback is left uncalled.
     */
    public void createCalendar(String code, Callback<Result<Calendar>> objectCallback) {
        Map<String, Object> parameters = CommonUtil.buildHttpCommonParameters(mContext, null);
        try {
            mInner.createCalendar(parameters, code, objectCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking; any exception, including Retrofit's network and HTTP errors, is logged and turned
     * into a null return, so callers must treat null as failure.
     */
    public Calendar createCalendar(@Body Calendar calendar, @QueryMap Map<String, Object> parameters) {
        Calendar result = null;
        parameters = CommonUtil.buildHttpCommonParameters(mContext, null);
        try {
            result = mInner.createCalendar(calendar, parameters);
        } catch (Exception e) {
            LogUtils.w(TAG, "create calendar error!: " + e.getMessage());
        }
        return result;
    }

    /**
     * Callback form; request failures reach callback, while the catch only logs exceptions thrown
     * while starting the call.
     */
    public void createCalendar(@Body Calendar calendar, @QueryMap Map<String, Object> parameters,
            Callback<Calendar> callback) {
        parameters = CommonUtil.buildHttpCommonParameters(mContext, null);
        try {
            mInner.createCalendar(calendar, parameters, callback);
        } catch (Exception e) {
            LogUtils.w(TAG, "create calendar error!: " + e.getMessage());
        }
    }

    /**
     * Returns the updated Calendar, or null after logging if the call throws.
     */
    public Calendar updateCalendar(@Path("calendarId") java.lang.String calendarId,@Body Calendar calendar, @QueryMap Map<String, Object> parameters) {
        Calendar result = null;
        parameters = CommonUtil.buildHttpCommonParameters(mContext, null);
        try {
            result = mInner.updateCalendar(calendarId, calendar, parameters);
        } catch (Exception e) {
            LogUtils.w(TAG, "update calendar error!: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the parsed CalendarDeleteResponse, or null after logging if the call throws.
     */
    public CalendarDeleteResponse deleteCalendar(@Path("calendarId") java.lang.String calendarId, @QueryMap Map<String, Object> parameters){
        CalendarDeleteResponse result = null;
        parameters = CommonUtil.buildHttpCommonParameters(mContext, null);
        try {
            result = mInner.deleteCalendar(calendarId, parameters);
        } catch (Exception e) {
            LogUtils.w(TAG, "delete calendar error!: " + e.getMessage());
        }
        return result;
    }

    /**
     * Logs the calendar id at warning level before sending, then returns the created rule, or null
     * if the call throws.
     */
    public RuleResponse createRule(java.lang.String calendarId,RuleRequest RuleRequest, Map<String, Object> parameters) {
        RuleResponse result = null;
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        try {
            LogUtils.w(TAG, "create ruleId for: " + calendarId);
            result = mInner.createRule(calendarId, RuleRequest, parameters);
        } catch (Exception e) {
            LogUtils.w(TAG, "create rule error!: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the response as a String, or null after logging if the call throws.
     */
    public String deleteRule(java.lang.String calendarId, java.lang.String ruleId, Map<String, Object> parameters) {
        String result = null;
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        try {
            LogUtils.w(TAG, "delete ruleId: " + ruleId);
            result = mInner.deleteRule(calendarId, ruleId, parameters);
        } catch (Exception e) {
            LogUtils.w(TAG, "delete rule error!: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the rule list; null means the call threw and the error was logged.
     */
    public RuleListResponse getRules(java.lang.String calendarId, Map<String, Object> parameters) {
        RuleListResponse result = null;
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        try {
            result = mInner.getRules(calendarId, parameters);
        } catch (Exception e) {
            LogUtils.w(TAG, "get rules error!: " + e.getMessage());
        }
        return result;
    }

    /**
     * Blocking form; it passes the same fixed second argument as the callback overload below, and
     * any exception yields a logged null.
     */
    public CalendarDeleteResponse clearPrimaryCalendar(@Path("calendarId") java.lang.String calendarId, @QueryMap Map<String, Object> parameters){
        CalendarDeleteResponse result = null;
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        try {
            java.lang.String placeHolder = "placeHolder";
            result = mInner.clearPrimaryCalendar(calendarId, placeHolder, parameters);
        } catch (Exception e) {
            LogUtils.w(TAG, "clear primary calendar error!: " + e.getMessage());
        }
        return result;
    }

    /**
     * Callback form; request failures reach callback, and the catch only logs exceptions thrown
     * while starting the call.
     */
    public void clearPrimaryCalendar(@Path("calendarId") java.lang.String calendarId, @QueryMap Map<String, Object> parameters, Callback<CalendarDeleteResponse> callback){
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        try {
            mInner.clearPrimaryCalendar(calendarId, "placeHolder", parameters, callback);
        } catch (Exception e) {
            LogUtils.w(TAG, "clear primary calendar error!: " + e.getMessage());
        }
    }

    /**
     * Returns the response as a String, or null once an exception has been logged.
     */
    public java.lang.String quitCalendar(@Path("calendarId") java.lang.String calendarId, @QueryMap Map<String, Object> parameters){
        java.lang.String result = null;
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        try {
            result = mInner.quitCalendar(calendarId, parameters);
        } catch (Exception e) {
            LogUtils.w(TAG, "clear primary calendar error!: " + e.getMessage());
        }
        return result;
    }

    /**
     * The body is a plain map, so callers choose exactly which keys are sent; the updated entry
     * arrives through callback.
     */
    public void patchCalendarListEntry(@Path("calendarId") java.lang.String calendarId, @Body Map<String, Object> calendarListEntry, @QueryMap Map<String, Object> parameters, Callback<CalendarListEntry> callback){
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        try {
            mInner.patchCalendarListEntry(calendarId, calendarListEntry, parameters, callback);
        } catch (Exception e) {
            LogUtils.w(TAG, "clear primary calendar error!: " + e.getMessage());
        }
    }

    /**
     * Blocking form of the call above; returns the parsed CalendarListEntry, or null if the call
     * throws.
     */
    public CalendarListEntry patchCalendarListEntry(@Path("calendarId") java.lang.String calendarId, @Body Map<String, Object> calendarListEntry, @QueryMap Map<String, Object> parameters){
        CalendarListEntry result = null;
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        try {
            result = mInner.patchCalendarListEntry(calendarId, calendarListEntry, parameters);
        } catch (Exception e) {
            LogUtils.w(TAG, "clear primary calendar error!: " + e.getMessage());
        }
        return result;
    }

    /**
     * Asynchronous; exceptions thrown while starting the call are printed and swallowed, leaving
     * callback uncalled.
     */
    public void downloadDayInfo(Map<String, Object> parameters, Callback<Result<List<DayInfo>>> callback) {
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        try {
            mInner.downloadDayInfo(parameters, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocking form: code is passed only as its own argument and is not added to the map. Returns
     * null if the call throws.
     */
    public Result<WeChatLoginResponse> loginWithWechat(java.lang.String code, Map<String, Object> parameters) {
        Result<WeChatLoginResponse> result = null;
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        try {
            result = mInner.loginWithWechat(code, parameters);
        } catch (Exception e) {
            LogUtils.w(TAG, "login with wechat!: " + e.getMessage());
        }
        return result;
    }

    /**
     * Unlike the blocking form, code is also stored under the code key in the parameter map before
     * forwarding.
     */
    public void loginWithWechat(java.lang.String code, Map<String, Object> parameters, Callback<Result<WeChatLoginResponse>> callback) {
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        parameters.put("code", code);
        try {
            mInner.loginWithWechat(code, parameters, callback);
        } catch (Exception e) {
            LogUtils.w(TAG, "login with wechat!: " + e.getMessage());
        }
    }

    /**
     * Takes only a map and forwards the fixed string placeHolder in the position where the
     * callback overload passes userCode. Returns null if the call throws.
     */
    public Result<WeChatLoginConfirm> loginWithWechatConfirm(Map<String, Object> parameters) {
        Result<WeChatLoginConfirm> result = null;
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        try {
            result = mInner.loginWithWechatConfirm("placeHolder", parameters);
        } catch (Exception e) {
            LogUtils.w(TAG, "login with wechat!: " + e.getMessage());
        }
        return result;
    }

    /**
     * ticket, directLogin and userCode are written into the map after the common parameters are
     * built, overriding any entries with those keys. userCode is also passed as mInner's first
     * argument.
     */
    public void loginWithWechatConfirm(java.lang.String ticket,
                                       boolean directLogin,
                                       java.lang.String userCode, Map<String, Object> parameters,
                                       Callback<Result<WeChatLoginConfirm>> callback) {
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        parameters.put("ticket", ticket);
        parameters.put("directLogin", directLogin);
        parameters.put("userCode", userCode);
        try {
            mInner.loginWithWechatConfirm(userCode, parameters, callback);
        } catch (Exception e) {
            LogUtils.w(TAG, "login with wechat!: " + e.getMessage());
        }
    }

    /**
     * Returns null without sending any request when attachmentFile is null or does not exist. The
     * MIME type comes from FileManagerUtils.inferMimeType applied to the file name. Upload errors
     * are logged and also give null, so null cannot tell a missing file apart from a failed
     * upload.
     */
    @Multipart
    @POST("/calendar-v2/calendars/{calendarId}/events/{eventId}/attachments")
    public Result<AttachmentUploadResponse> uploadAttachment(Map<String, Object> parameters, String calendarId, String eventId,
                                    File attachmentFile) {
        Result<AttachmentUploadResponse> result = null;
        if (attachmentFile == null || !attachmentFile.exists()) {
            return result;
        }
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        try {
            result = mInner.uploadAttachment(parameters, calendarId, eventId,
                    new TypedFile(FileManagerUtils.inferMimeType(attachmentFile.getName(), null),
                            attachmentFile));
        } catch (Exception e) {
            LogUtils.w(TAG, "upload file failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Blocking; returns the parsed Result, or null after logging an exception.
     */
    @DELETE("/calendar-v2/calendars/{calendarId}/events/{eventId}/attachments/{fileId}")
    public Result<AttachmentUploadResponse> deleteAttachment(@QueryMap Map<String, Object> parameters,
                                    @Path("calendarId") String calendarId,
                                    @Path("eventId") String eventId,
                                    @Path("fileId") String fileId) {
        Result<AttachmentUploadResponse> result = null;
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        try {
            result = mInner.deleteAttachment(parameters, calendarId, eventId, fileId);
        } catch (Exception e) {
            LogUtils.w(TAG, "deleteAttachment failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * Returns the raw Retrofit Response, so the caller reads the file body itself; null means the
     * call threw and the error was logged.
     */
    @GET("/calendar-v2/calendars/{calendarId}/events/{eventId}/attachments/{fileId}")
    @Streaming
    public Response downloadAttachment(@QueryMap Map<String, Object> parameters,
                                    @Path("calendarId") String calendarId,
                                    @Path("eventId") String eventId,
                                    @Path("fileId") String fileId) {
        Response result = null;
        parameters = CommonUtil.buildHttpCommonParameters(mContext, parameters);
        try {
            result = mInner.downloadAttachment(parameters, calendarId, eventId, fileId);
        } catch (Exception e) {
            LogUtils.w(TAG, "downloadAttachment: " + e.getMessage());
        }
        return result;
    }
}
