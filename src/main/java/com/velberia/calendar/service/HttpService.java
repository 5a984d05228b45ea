/*
 * Declares the Retrofit 1 interface through which the app reaches its remote calendar backend.
 * Retrofit builds an implementation at runtime and turns each annotated method into an HTTP
 * request under the /calendar-v2 prefix. Every method takes a map of shared parameters, sent in
 * the query string or, on form-encoded posts, as form fields, next to the path, query and body
 * values of that call. Methods ending in a Callback return void, run asynchronously and hand the
 * parsed reply to the callback. Methods with a return type block the calling thread and throw
 * RetrofitError when the request fails.
 */
package com.velberia.calendar.service;

import com.android.calendar.DayInfo;
import com.android.calendar.RuleListResponse;
import com.android.calendar.RuleRequest;
import com.android.calendar.RuleResponse;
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

import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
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
 * An instance comes from a Retrofit RestAdapter's create method, and that adapter's endpoint
 * supplies the host these relative paths are resolved against.
 */
public interface HttpService {

    /**
     * The reply body is parsed into a Result wrapping one OperationData, and the callback's
     * failure method receives a RetrofitError on network errors or non-2xx statuses.
     */
    @GET("/calendar-v2/traditionalfestiva")
    public void getOperationImage(@QueryMap Map<String, Object> param, Callback<Result<OperationData>> cb);

    /**
     * The same path with dispAll=y fixed into the relative URL, so Retrofit appends the map's
     * entries after it, and the reply is parsed as a list rather than a single item.
     */
    @GET("/calendar-v2/traditionalfestiva?dispAll=y")
    public void getAllOperationImage(@QueryMap Map<String, Object> param, Callback<Result<List<OperationData>>> cb);

    /**
     * A blocking form-encoded POST where each map entry becomes a form field in the body, so it
     * must be called off the main thread.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/operations/mark")
    public Result<Object> markUpdate(@FieldMap Map<String, Object> param);

    /**
     * Posts form fields to the notification path, while queryMessage below reads from that area
     * with query parameters only.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/notification/mark")
    public Result<Object> markMessage(@FieldMap Map<String, Object> param);

    @GET("/calendar-v2/notification/query")
    public Result<MessageResponse> queryMessage(@QueryMap Map<String, Object> param);

    /**
     * No input besides the map, so any filtering comes only from its entries, and the reply is
     * parsed as a list of users inside Result.
     */
    @GET("/calendar-v2/users/query")
    public Result<List<User>> queryUser(@QueryMap Map<String, Object> param);

    /**
     * 和服务端同步节假日，并返回相应的数据
     */
    @GET("/calendar-v2/date/query_latest")
    public void downloadDayInfo(@QueryMap Map<String, Object> param, Callback<Result<List<DayInfo>>> cb);

    /**
     * 获取Token刷新结果
     */
    @GET("/calendar-v2/token/refresh")
    public Result<RefreshTokenResponse> getRefreshToken(@QueryMap Map<String, Object> param);

    /**
     * 读取最近联系人信息
     */
    @GET("/calendar-v2/contacts/latest")
    public void getRecentContactsInfo(@QueryMap Map<String, Object> param, Callback<Result<ContactResponse>> cb);

    /**
     * 用户登出
     */
    @SuppressWarnings("rawtypes")
    @GET("/calendar-v2/wps/logout")
    public void logout(@QueryMap Map<String, Object> param, Callback<Result<String>> cb);

    /**
     * 更新用户昵称
     */
    @SuppressWarnings("rawtypes")
    @FormUrlEncoded
    @POST("/calendar-v2/users/update")
    public void updateUserName(@FieldMap Map<String, Object> param, Callback<Result<String>> cb);

    /**
     * 上传用户头像
     */
    @Multipart
    @POST("/calendar-v2/users/avatar")
    public void uploadAvatar(@QueryMap Map<String, Object> param, @Part("avatar") TypedFile file,
            Callback<Result<User>> cb);

    /**
     * The map still goes into the query string and both ids are URL-encoded into the path, so only
     * the file travels in the multipart body, as the part named attachment with the TypedFile's
     * mime type.
     */
    @Multipart
    @POST("/calendar-v2/calendars/{calendarId}/events/{eventId}/attachments")
    public Result<AttachmentUploadResponse> uploadAttachment(@QueryMap Map<String, Object> param,
            @Path("calendarId") String calendarId, @Path("eventId") String eventId, @Part("attachment") TypedFile file);

    /**
     * Streaming stops Retrofit from reading the body into memory, so the caller gets the raw
     * Response and must read and close its body stream itself; the ids fill calendar, event and
     * file in that order.
     */
    @Streaming
    @GET("/calendar-v2/calendars/{calendarId}/events/{eventId}/attachments/{fileId}")
    public Response downloadAttachment(@QueryMap Map<String, Object> param, @Path("calendarId") String calendarId,
            @Path("eventId") String eventId, @Path("fileId") String fileId);

    /**
     * A DELETE carries no body here, so everything apart from the three ids goes in the query
     * string, and the reply reuses the upload response type.
     */
    @DELETE("/calendar-v2/calendars/{calendarId}/events/{eventId}/attachments/{fileId}")
    public Result<AttachmentUploadResponse> deleteAttachment(@QueryMap Map<String, Object> param,
            @Path("calendarId") String calendarId, @Path("eventId") String eventId, @Path("fileId") String fileId);

    /**
     * A blocking form post whose reply carries a BindResult, so it belongs on a background thread.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/mipush/bind")
    public Result<BindResult> bindMipush(@FieldMap Map<String, Object> param);

    /**
     * The code goes into the query string as its own parameter beside the map's entries.
     */
    @GET("/calendar-v2/wps/wechat/access_token")
    public void getWeChatAccessToken(@QueryMap Map<String, Object> param, @Query("code") String code,
            Callback<Result<WeChatGetAccessTokenResponse>> cb);

    /**
     * The callback is typed with a raw Result, so the reply's payload has no declared type at this
     * call.
     */
    @GET("/calendar-v2/share/invite")
    public void getInviteResponse(@QueryMap Map<String, Object> param, Callback<Result> cb);

    @GET("/calendar-v2/share/image")
    public void getEventSetImageUrl(@QueryMap Map<String, Object> param, Callback<Result<EventImageResponse>> cb);

    /**
     * Both createShare overloads post the map as form fields to the same path. This one names a
     * single event by calendarId, eventId and type in the query string, while the next names an
     * event set.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/share/create")
    public void createShare(@FieldMap Map<String, Object> param, @Query("calendarId") String calendarId,
            @Query("eventId") String eventId, @Query("type") String type, Callback<Result<ShareResult>> cb);

    /**
     * The share of a whole event set, under the title the user gave it.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/share/create")
    public void createShare(@FieldMap Map<String, Object> param, @Query("eventSetId") long eventSetId,
            @Query("title") String title, Callback<Result<ShareResult>> cb);

    /**
     * The long id is written as decimal text in the query string, for example 42 becomes
     * eventSetId=42.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/share/subscribe")
    public void shareSubscribe(@FieldMap Map<String, Object> param, @Query("eventSetId") long eventSetId,
            Callback<Result<ShareInfoResult>> cb);

    /**
     * A page of public event sets; offset and page_size travel in the map.
     */
    @GET("/calendar-v2/discovery")
    public void getDiscovery(@QueryMap Map<String, Object> param, Callback<Result<DiscoveryResult>> cb);

    /**
     * The long id is written in decimal into the path, and the reply is one EventSetResultItem
     * inside Result.
     */
    @DELETE("/calendar-v2/event_sets/{eventSetId}")
    public void deleteEventSet(@QueryMap Map<String, Object> param, @Path("eventSetId") long eventSetId,
            Callback<Result<EventSetResultItem>> cb);

    @GET("/calendar-v2/share/accept")
    public Result<String> acceptInvitation(@QueryMap Map<String, Object> param);

    /**
     * Posts to the same path as shareSubscribe, but picks the target by code and type rather than
     * an event set id, and takes an untyped Result<Object> reply.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/share/subscribe")
    public void subscribe(@FieldMap Map<String, Object> param, @Query("code") String code, @Query("type") String type,
            Callback<Result<Object>> cb);

    /**
     * This blocking overload takes a Body parameter, like the callback form below, so it follows
     * the placeholder convention the other POSTs to this path use.
     */
    @POST("/calendar-v2/wechat/confirm")
    public Result<WeChatLoginConfirm> loginWithWechatConfirm(@Body String emptyBodyPlaceHolder,
            @QueryMap Map<String, Object> param);

    /**
     * The asynchronous twin of the blocking form above, with the same path, body and query map,
     * delivering the parsed reply to the callback.
     */
    @POST("/calendar-v2/wechat/confirm")
    public void loginWithWechatConfirm(@Body String emptyBodyPlaceHolder, @QueryMap Map<String, Object> param,
            Callback<Result<WeChatLoginConfirm>> cb);

    /**
     * The login pair mirrors the confirm pair: both forms send a placeholder body and carry the
     * shared map as query parameters.
     */
    @POST("/calendar-v2/wechat/login")
    public void loginWithWechat(@Body String emptyBodyPlaceHolder, @QueryMap Map<String, Object> param,
            Callback<Result<WeChatLoginResponse>> cb);

    @POST("/calendar-v2/wechat/login")
    public Result<WeChatLoginResponse> loginWithWechat(@Body String emptyBodyPlaceHolder,
            @QueryMap Map<String, Object> param);

    /**
     * A GET, so every input to this login travels in the query map and nothing is sent in a body.
     */
    @GET("/calendar-v2/wps/login")
    public void login(@QueryMap Map<String, Object> param, Callback<Result<LoginResponse>> cb);

    @GET("/calendar-v2/wps/user/get")
    public Result<User> getUserInfo(@QueryMap Map<String, Object> param);

    /**
     * From here on the calendar endpoints parse replies into bare models such as EventListResult
     * rather than a Result wrapper, and the calendar id is URL-encoded into the path.
     */
    @GET("/calendar-v2/calendars/{calendarId}/events")
    public EventListResult getCalendarEvents(@Path("calendarId") String calendarId, @QueryMap Map<String, Object> param);

    /**
     * The JSON-body forms of calendar creation: the adapter's converter turns the Calendar into
     * the body, the map goes into the query string, and the reply is read back as a Calendar.
     */
    @POST("/calendar-v2/calendars")
    public Calendar createCalendar(@Body Calendar calendar, @QueryMap Map<String, Object> param);

    @POST("/calendar-v2/calendars")
    public void createCalendar(@Body Calendar calendar, @QueryMap Map<String, Object> param,
            Callback<Calendar> callback);

    /**
     * The third overload, told apart by its Map first parameter, sends form fields instead of a
     * Calendar body, adds code to the query string and expects the reply wrapped in
     * Result<Calendar>.
     */
    @FormUrlEncoded
    @POST("/calendar-v2/calendars")
    public void createCalendar(@FieldMap Map<String, Object> param, @Query("code") String code,
            Callback<Result<Calendar>> cb);

    /**
     * The Event is converted into the body and the created event is parsed from the reply, either
     * returned directly or passed to the callback in the overload below.
     */
    @POST("/calendar-v2/calendars/{calendarId}/events")
    public Event createCalendarEvent(@Path("calendarId") String calendarId, @Body Event event,
            @QueryMap Map<String, Object> param);

    @POST("/calendar-v2/calendars/{calendarId}/events")
    public void createCalendarEvent(@Path("calendarId") String calendarId, @Body Event event,
            @QueryMap Map<String, Object> param, Callback<Event> callback);

    /**
     * PUT sends the whole Calendar as the body, and the reply is parsed as the updated Calendar.
     */
    @PUT("/calendar-v2/calendars/{calendarId}")
    public Calendar updateCalendar(@Path("calendarId") String calendarId, @Body Calendar calendar,
            @QueryMap Map<String, Object> param);

    /**
     * Both ids go into the path and the full Event replaces the stored one, with the reply parsed
     * back into an Event.
     */
    @PUT("/calendar-v2/calendars/{calendarId}/events/{eventId}")
    public Event updateCalendarEvent(@Path("calendarId") String calendarId, @Path("eventId") String eventId,
            @Body Event event, @QueryMap Map<String, Object> param);

    /**
     * Two overloads of the same DELETE; both parse the reply as Result<String>.
     */
    @DELETE("/calendar-v2/calendars/{calendarId}/events/{eventId}")
    public Result<String> deleteCalendarEvent(@Path("calendarId") String calendarId, @Path("eventId") String eventId,
            @QueryMap Map<String, Object> param);

    @DELETE("/calendar-v2/calendars/{calendarId}/events/{eventId}")
    public void deleteCalendarEvent(@Path("calendarId") String calendarId, @Path("eventId") String eventId,
            @QueryMap Map<String, Object> param, Callback<Result<String>> callback);

    /**
     * The reply is parsed into a BugtagsResponse inside Result and delivered to the callback.
     */
    @SuppressWarnings("rawtypes")
    @GET("/calendar-v2/report/bugtags")
    public void getBugtagsInfo(@QueryMap Map<String, Object> param, Callback<Result<BugtagsResponse>> cb);

    /**
     * Both forms read the same path and parse a bare CalendarListResult, not a Result wrapper.
     */
    @GET("/calendar-v2/users/me/calendarList")
    public CalendarListResult getCalendarList(@QueryMap Map<String, Object> param);

    @GET("/calendar-v2/users/me/calendarList")
    public void getCalendarList(@QueryMap Map<String, Object> param, Callback<CalendarListResult> callback);

    /**
     * The placeholder body exists only so Retrofit accepts the POST; the asynchronous overload
     * below takes one too, so the two forms build the same request.
     */
    @POST("/calendar-v2/calendars/{calendarId}/clear")
    public CalendarDeleteResponse clearPrimaryCalendar(@Path("calendarId") String calendarId, @Body String placeHolder,
            @QueryMap Map<String, Object> param);

    @POST("/calendar-v2/calendars/{calendarId}/clear")
    public void clearPrimaryCalendar(@Path("calendarId") String calendarId, @Body String placeHolder,
            @QueryMap Map<String, Object> param, Callback<CalendarDeleteResponse> callback);

    /**
     * The two maps have different roles: param is converted into the request body as the partial
     * update, while commonParam goes into the query string. The reply is the updated
     * CalendarListEntry.
     */
    @PATCH("/calendar-v2/users/me/calendarList/{calendarId}")
    public CalendarListEntry patchCalendarListEntry(@Path("calendarId") String calendarId,
            @Body Map<String, Object> param, @QueryMap Map<String, Object> commonParam);

    @PATCH("/calendar-v2/users/me/calendarList/{calendarId}")
    public void patchCalendarListEntry(@Path("calendarId") String calendarId, @Body Map<String, Object> param,
            @QueryMap Map<String, Object> commonParam, Callback<CalendarListEntry> callback);

    /**
     * Deletes the calendar's entry under the user's own list, unlike deleteCalendar below, which
     * targets the calendar resource itself. The reply is declared as a String.
     */
    @DELETE("/calendar-v2/users/me/calendarList/{calendarId}")
    public String quitCalendar(@Path("calendarId") String calendarId, @QueryMap Map<String, Object> param);

    /**
     * Deletes the calendar resource and parses the reply into CalendarDeleteResponse, the same
     * type the clear call returns.
     */
    @DELETE("/calendar-v2/calendars/{calendarId}")
    public CalendarDeleteResponse deleteCalendar(@Path("calendarId") String calendarId, @QueryMap Map<String, Object> param);

    /**
     * Reads the access rules of one calendar into a RuleListResponse, used here without type
     * arguments.
     */
    @SuppressWarnings("rawtypes")
    @GET("/calendar-v2/calendars/{calendarId}/acl")
    public RuleListResponse getRules(@Path("calendarId") String calendarId, @QueryMap Map<String, Object> param);

    /**
     * Sends the RuleRequest as the body and returns the created rule as a RuleResponse.
     */
    @SuppressWarnings("rawtypes")
    @POST("/calendar-v2/calendars/{calendarId}/acl")
    public RuleResponse createRule(@Path("calendarId") String calendarId,
                                   @Body RuleRequest ruleRequest, @QueryMap Map<String, Object> param);

    /**
     * Both ids are URL-encoded into the path, and, as with quitCalendar, the reply is declared as
     * a String.
     */
    @SuppressWarnings("rawtypes")
    @DELETE("/calendar-v2/calendars/{calendarId}/acl/{ruleId}")
    public String deleteRule(@Path("calendarId") String calendarId, @Path("ruleId") String ruleId,
                                   @QueryMap Map<String, Object> param);
    
    /**
     * A blocking GET for the color table whose only input is the shared map.
     */
    @GET("/calendar-v2/colors")
    public Colors getColors(@QueryMap Map<String, Object> param);
}
