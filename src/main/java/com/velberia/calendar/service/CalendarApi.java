/*
 * Declares the HTTP endpoints the calendar client calls, as a Retrofit 1 interface whose generated
 * proxy builds each request from the annotations. Most methods take a parameter map that Retrofit
 * adds to the URL query string or, on form-encoded calls, to the body, alongside any path, field
 * or part arguments. Methods that return a value run synchronously on the calling thread and throw
 * RetrofitError on network or HTTP failure. Void methods with a trailing Callback run in the
 * background and report through success or failure. Several endpoints are declared both ways with
 * identical requests, and only the delivery of the result differs.
 */
package com.velberia.calendar.service;

import com.android.calendar.DayInfo;
import com.android.calendar.RuleListResponse;
import com.android.calendar.RuleRequest;
import com.android.calendar.RuleResponse;
import com.android.calendar.memo.MemoRequest;
import com.android.calendar.memo.MemoResponse;
import com.android.calendar.memo.MemosResponse;
import com.velberia.calendar.common.UISetting;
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

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FieldMap;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.PATCH;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;
import retrofit.http.Streaming;
import retrofit.mime.TypedFile;

/**
 * Only annotated signatures live here; a RestAdapter's create call supplies the implementation,
 * and the base URL it holds is put in front of each relative path below.
 */
public interface CalendarApi {

    /**
     * Blocks until the response arrives, so callers must run it off the Android main thread, where
     * network access throws.
     */
    @GET("/calendar-v2/token/refresh")
    Result<RefreshTokenResponse> refreshToken(@QueryMap Map<String, Object> paramsMap);

    /**
     * The parsed Result arrives in the callback's success method; transport and HTTP errors arrive
     * in failure instead, so both must be handled.
     */
    @GET("/calendar-v2/wps/login")
    void loginWpsAsync(@QueryMap Map<String, Object> paramsMap,
            Callback<Result<LoginResponse>> callback);

    @GET("/calendar-v2/wps/logout")
    void logoutWpsAsync(@QueryMap Map<String, Object> paramsMap, Callback<Result<String>> callback);

    /**
     * User is written fully qualified here and below, binding the response to the model package's
     * User type.
     */
    @GET("/calendar-v2/users/query")
    Result<List<com.velberia.calendar.model.User>>
            queryUsers(@QueryMap Map<String, Object> paramsMap);

    @GET("/calendar-v2/wps/user/get")
    Result<com.velberia.calendar.model.User> getWpsUser(@QueryMap Map<String, Object> paramsMap);

    /**
     * Multipart request: the file travels in a part named "avatar", with its MIME type and bytes
     * taken from the TypedFile, while the map still goes into the query string rather than into
     * parts.
     */
    @Multipart
    @POST("/calendar-v2/users/avatar")
    void uploadAvatarAsync(@QueryMap Map<String, Object> paramsMap,
            @Part("avatar") TypedFile file, Callback<Result<com.velberia.calendar.model.User>> callback);

    @GET("/calendar-v2/report/bugtags")
    void getBugtagsReportAsync(@QueryMap Map<String, Object> paramsMap, Callback<Result<BugtagsResponse>> callback);

    /**
     * Form-encoded: each map entry becomes a name=value pair in the request body, so these
     * parameters are not in the URL at all.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/users/update")
    void updateUserAsync(@FieldMap Map<String, Object> paramsMap, Callback<Result<String>> callback);

    /**
     * Parameters travel only in the form body; unlike most calls there is no query map here.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/mipush/bind")
    Result<BindResult> bindMiPush(@FieldMap Map<String, Object> paramsMap);

    /**
     * Two maps with separate destinations: the first fills the form body, the second the URL query
     * string.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/wechat/login/account_slt")
    void confirmWeChatAccountLoginAsync(@FieldMap Map<String, Object> paramsMap,
            @QueryMap Map<String, Object> paramsMap1, Callback<Result<WeChatLoginConfirm>> callback);

    /**
     * The code argument is added as a "code" query parameter next to the map's entries.
     */
    @GET("/calendar-v2/wps/wechat/access_token")
    void getWeChatAccessTokenAsync(@QueryMap Map<String, Object> paramsMap,
            @Query("code") String code, Callback<Result<WeChatGetAccessTokenResponse>> callback);

    /**
     * The WPSBindRequest is serialized as the request body by the adapter's converter, and the map
     * goes into the query string.
     */
    @POST("/calendar-v2/wechat/login/wps_bind")
    void bindWpsWeChatAsync(@Body WPSBindRequest request,
            @QueryMap Map<String, Object> paramsMap, Callback<Result<WeChatLoginResponse>> callback);

    /**
     * openId is sent as the whole request body, not as a named field, so its wire form depends on
     * the configured converter.
     */
    @POST("/calendar-v2/wechat/login")
    void loginWeChatAsync(@Body String openId, @QueryMap Map<String, Object> paramsMap,
            Callback<Result<WeChatLoginResponse>> callback);

    /**
     * Splits parameters the same way as the account confirmation call: field map into the form
     * body, second map into the query string.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/wechat/login/silent")
    void silentWeChatLoginAsync(@FieldMap Map<String, Object> paramsMap,
            @QueryMap Map<String, Object> paramsMapQuery,
            Callback<Result<WeChatLoginResponse>> callback);

    /**
     * Uses a different path root from the calendar-v2 calls and answers with
     * GoogleCalendarNormalResponse rather than Result; the userId argument replaces {userId} in
     * the path.
     */
    @GET("/calendar_collection/google/calendar/sync/{userId}")
    GoogleCalendarNormalResponse<String> syncGoogleCalendar(
            @QueryMap Map<String, Object> paramsMap, @Path("userId") String userId);

    @GET("/calendar_collection/google/oauth2/users/{wpsid}")
    void getGoogleCalendarListAsync(@QueryMap Map<String, Object> paramsMap,
            @Path("wpsid") String userId,
            Callback<GoogleCalendarNormalResponse<GoogleCalendarListResponse>> callback);

    /**
     * The email argument is sent as the "account" query parameter, and userId fills the path.
     */
    @GET("/calendar_collection/google/oauth2/auth/{userId}/unbind")
    void unbindGoogleAccountAsync(@QueryMap Map<String, Object> paramsMap,
            @Path("userId") String userId, @Query("account") String email,
            Callback<Result> callback);

    // Settings
    @GET("/calendar-v2/users/me/settings")
    SettingsResponse getSettings(@QueryMap Map<String, Object> paramsMap);

    /**
     * The UISetting list is serialized as one body, so several settings are sent in a single
     * request.
     */
    @POST("/calendar-v2/users/me/settings/batch")
    Result<String> updateSettingsBatch(@QueryMap Map<String, Object> paramsMap,
            @Body List<com.velberia.calendar.common.UISetting> body);

    // Calendar Metadata
    @GET("/calendar-v2/colors")
    Colors getColors(@QueryMap Map<String, Object> paramsMap);

    @GET("/calendar-v2/users/me/calendarList")
    CalendarListResult listCalendarList(@QueryMap Map<String, Object> paramsMap);
    /**
     * Only the keys placed in calendarBody are serialized, so any field not in the map is absent
     * from the request.
     */
    @PATCH("/calendar-v2/users/me/calendarList/{calendarId}")
    CalendarListEntry patchCalendarListEntry(@Path("calendarId") String calendarId,
            @Body Map<String, Object> calendarBody, @QueryMap Map<String, Object> params);

    /**
     * Same URL, body and query as patchCalendarListEntry, with the entry delivered to the
     * callback.
     */
    @PATCH("/calendar-v2/users/me/calendarList/{calendarId}")
    void patchCalendarListEntryAsync(@Path("calendarId") String calendarId,
            @Body Map<String, Object> calendarBody, @QueryMap Map<String, Object> params,
            Callback<CalendarListEntry> callback);

    /**
     * The response body is handed back as a String.
     */
    @DELETE("/calendar-v2/users/me/calendarList/{calendarId}")
    String deleteCalendarListEntry(@Path("calendarId") String calendarId,
            @QueryMap Map<String, Object> params);

    // Calendar
    @POST("/calendar-v2/calendars")
    Calendar createCalendar(@Body Calendar calendar, @QueryMap Map<String, Object> paramsMap);

    /**
     * Same request as createCalendar, delivered through the callback.
     */
    @POST("/calendar-v2/calendars")
    void createCalendarAsync(@Body Calendar calendar, @QueryMap Map<String, Object> paramsMap,
            Callback<Calendar> callback);

    @DELETE("/calendar-v2/calendars/{calendarId}")
    CalendarDeleteResponse deleteCalendar(@Path("calendarId") String calendarId,
            @QueryMap Map<String, Object> paramsMap);

    /**
     * A POST with a String body, answered with the same response type as deleteCalendar.
     */
    @POST("/calendar-v2/calendars/{calendarId}/clear")
    CalendarDeleteResponse clearCalendar(@Path("calendarId") String calendarId, @Body String body,
            @QueryMap Map<String, Object> paramsMap);

    // Event
    @GET("/calendar-v2/calendars/{calendarId}/events")
    EventListResult listEvents(@Path("calendarId") String calendarId,
            @QueryMap Map<String, Object> params);

    @GET("/calendar-v2/calendars/{calendarId}/events/{eventId}")
    void getEventAsync(@Path("calendarId") String calendarId, @Path("eventId") String eventId,
            @QueryMap Map<String, Object> params, Callback<Event> callback);

    @POST("/calendar-v2/calendars/{calendarId}/events")
    Event createEvent(@Path("calendarId") String calendarId, @Body Event event,
            @QueryMap Map<String, Object> params);

    /**
     * Same request as createEvent, delivered through the callback.
     */
    @POST("/calendar-v2/calendars/{calendarId}/events")
    void createEventAsync(@Path("calendarId") String calendarId, @Body Event event,
            @QueryMap Map<String, Object> params, Callback<Event> callback);

    /**
     * PUT sends the whole Event as the body.
     */
    @PUT("/calendar-v2/calendars/{calendarId}/events/{eventId}")
    Event updateEvent(@Path("calendarId") String calendarId, @Path("eventId") String eventId,
            @Body Event event, @QueryMap Map<String, Object> params);

    @DELETE("/calendar-v2/calendars/{calendarId}/events/{eventId}")
    Result<String> deleteEvent(@Path("calendarId") String calendarId,
            @Path("eventId") String eventId, @QueryMap Map<String, Object> params);

    /**
     * sendNotifications is written into the form body as text, so false is sent as
     * sendNotifications=false, next to the destination field.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/calendars/{calendarId}/events/{eventId}/move")
    Result<Event> moveEvent(@Path("calendarId") String calendarId, @Path("eventId") String eventId,
            @Field("destination") String destination,
            @Field("sendNotifications") boolean sendNotifications,
            @QueryMap Map<String, Object> params);

    /**
     * The file is sent in a part named "attachment", and the three path IDs select the event.
     */
    @Multipart
    @POST("/calendar-v2/calendars/{calendarId}/events/{eventId}/attachments")
    Result<AttachmentUploadResponse> uploadAttachment(@QueryMap Map<String, Object> paramsMap,
            @Path("calendarId") String calendarId, @Path("eventId") String eventId,
            @Part("attachment") TypedFile file);

    @Streaming
    @GET("/calendar-v2/calendars/{calendarId}/events/{eventId}/attachments/{fileId}")
    Response downloadAttachment(@QueryMap Map<String, Object> paramsMap,
            @Path("calendarId") String calendarId, @Path("eventId") String eventId,
            @Path("fileId") String fileId);

    /**
     * Deleting answers with the same AttachmentUploadResponse type that uploads use, wrapped in
     * Result.
     */
    @DELETE("/calendar-v2/calendars/{calendarId}/events/{eventId}/attachments/{fileId}")
    Result<AttachmentUploadResponse> deleteAttachment(@QueryMap Map<String, Object> paramsMap,
            @Path("calendarId") String calendarId, @Path("eventId") String eventId,
            @Path("fileId") String fileId);

    // ACL
    @GET("/calendar-v2/calendars/{calendarId}/acl")
    RuleListResponse listRules(@Path("calendarId") String calendarId,
            @QueryMap Map<String, Object> params);

    /**
     * Returns the rule bare, while updateRule below wraps it in Result, so the two responses are
     * parsed differently.
     */
    @POST("/calendar-v2/calendars/{calendarId}/acl")
    RuleResponse createRule(@Path("calendarId") String calendarId, @Body RuleRequest ruleRequest,
            @QueryMap Map<String, Object> params);

    @PUT("/calendar-v2/calendars/{calendarId}/acl/{ruleId}")
    Result<RuleResponse> updateRule(@Path("calendarId") String calendarId,
            @Path("ruleId") String ruleId, @Body RuleRequest ruleRequest,
            @QueryMap Map<String, Object> paramsMap);

    /**
     * The response body is handed back as a String.
     */
    @DELETE("/calendar-v2/calendars/{calendarId}/acl/{ruleId}")
    String deleteRule(@Path("calendarId") String calendarId, @Path("ruleId") String ruleId,
            @QueryMap Map<String, Object> params);

    // Memo
    @GET("/calendar-v2/memos")
    MemosResponse listMemos(@QueryMap Map<String, Object> paramsMap);

    /**
     * The MemoRequest becomes the JSON body and the reply is wrapped in Result.
     */
    @POST("/calendar-v2/memos")
    Result<MemoResponse> createMemo(@Body MemoRequest memoRequest,
            @QueryMap Map<String, Object> paramsMap);

    @PUT("/calendar-v2/memos/{memoId}")
    Result<MemoResponse> updateMemo(@Path("memoId") String memoId, @Body MemoRequest memoRequest,
            @QueryMap Map<String, Object> paramsMap);

    @DELETE("/calendar-v2/memos/{memoId}")
    Result<String> deleteMemo(@Path("memoId") String memoId, @QueryMap Map<String, Object> paramsMap);

    /**
     * Takes no parameter map: device, user and recording time are explicit query parameters, for
     * example recordingTime 1500 is sent as recordingTime=1500, and the audio goes in the "file"
     * part.
     */
    @Multipart
    @POST("/calendar-v2/voices/upload")
    Result<List<RecordUploadResult>> uploadVoiceRecord(@Query("deviceId") String deviceId, @Query("userId") String userId,
                                                       @Query("recordingTime") long recordingTime, @Part("file") TypedFile file);

    // 分享相关
    @FormUrlEncoded
    @POST("/calendar-v2/share/create")
    Result<ShareResult> createShare(@FieldMap Map<String, Object> paramsMap, @Query("calendarId") String calendarId,
            @Query("eventId") String eventId, @Query("type") String type);

    /**
     * Same request as createShare: the map is the form body, and calendarId, eventId and type go
     * in the query string.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/share/create")
    void createShareAsync(@FieldMap Map<String, Object> paramsMap, @Query("calendarId") String calendarId,
            @Query("eventId") String eventId, @Query("type") String type,
            Callback<Result<ShareResult>> callback);
    /**
     * The code and type go in the query string and the map in the form body; the data is typed as
     * Object, so its shape is left to the converter.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/share/subscribe")
    void subscribeShareAsync(@FieldMap Map<String, Object> paramsMap, @Query("code") String code,
            @Query("type") String type, Callback<Result<Object>> callback);

    /**
     * The image response arrives through the callback wrapped in Result.
     */
    @GET("/calendar-v2/share/image")
    void getShareImageAsync(@QueryMap Map<String, Object> paramsMap,
            Callback<Result<com.velberia.calendar.model.EventImageResponse>> callback);

    /**
     * Invites the users (comma-separated "userIds") to the event "eventId" of "calendarId".
     */
    @GET("/calendar-v2/share/invite")
    void getInviteResponse(@QueryMap Map<String, Object> paramsMap, Callback<Result> callback);

    /**
     * Runs synchronously, with all parameters taken from the query map.
     */
    @GET("/calendar-v2/share/accept")
    Result<String> acceptShare(@QueryMap Map<String, Object> paramsMap);

    // 通知
    @GET("/calendar-v2/notification/query")
    Result<MessageResponse> getNotifications(@QueryMap Map<String, Object> paramsMap);

    /**
     * Runs synchronously, with all parameters sent in the form body.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/notification/mark")
    Result<Object> markNotifications(@FieldMap Map<String, Object> paramsMap);

    // 联系人
    @GET("/calendar-v2/contacts/latest")
    void getLatestContactsAsync(@QueryMap Map<String, Object> paramsMap, Callback<Result<ContactResponse>> callback);

    // DayInfo
    @GET("/calendar-v2/date/query_latest")
    Result<List<DayInfo>> queryLatestDayInfo(@QueryMap Map<String, Object> paramsMap);
}
