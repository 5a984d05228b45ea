/*
 * Gathers locally recorded statistics from the database helper and from the static client-defined
 * event list, packs them into one JSON payload and posts it as a form field. On success it clears
 * the stored data and writes upload timestamps to the default shared preferences. getInstance must
 * first be called with a non-null context, because it creates the shared KSOData and database
 * helper that uploadData fills. Control runs from tryToUploadData or startUploadData into
 * uploadData, then setMailUsageHistory, then getEvents, which appends count, flow, custom,
 * client-defined and type-3 events in that order. getNextUploadDelayTime and isUploadBaseDataToday
 * read back the timestamps that startUploadData writes.
 */
package com.velberia.KSO.stat.Events;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velberia.KSO.stat.CustomEvent.ClientDefinedCustomEvent;
import com.velberia.KSO.stat.KSOStat;
import com.velberia.KSO.stat.MailError;
import com.velberia.KSO.stat.StatisticsDatabaseHelper;
import com.velberia.KSO.stat.Utils.DESUtil;
import com.velberia.KSO.stat.Utils.KingsoftHttpUtils;
import com.velberia.KSO.stat.Utils.LogUtil;
import com.velberia.KSO.stat.Utils.Utility;
import com.velberia.crypto.AppConfig;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KSODataUtil {

    /**
     * Form field name under which the whole serialized KSOData payload is sent.
     */
    private static final String UPLOAD_PARAMETER = "q";
    /**
     * Preference key holding the full millisecond time of the last successful upload.
     */
    private static final String LAST_UPLOAD_TIME = "KSODataLastUploadTime";
    /**
     * Preference key holding the value DESUtil.convertTimestampToDateTimestamp derives from the
     * last successful upload time.
     */
    private static final String LAST_BASE_DATA_UPLOAD_TIME = "KSOBaseDataLastUploadTime";
    public static final long UPLOAD_INTERVAL_TIME_FOR_DEBUG = 2 * 60 * 1000;
    /**
     * 8 hours, which is 28,800,000 ms; the minimum spacing between non-debug uploads.
     */
    public static final long UPLOAD_INTERVAL_TIME = 1000 * 60 * 60 * 8;
    /**
     * Fixed 30 s delay used on the debug channel, whatever the last upload time.
     */
    private static final long DEBUG_UPLOAD_DELAY_TIME = 30 * 1000;
    private static final String MAIL_DATA_TAG = KSOStat.TAG;
    /**
     * HOUR, MIN and SEC are used only to format the delay in the log message.
     */
    private static final long HOUR = 1000 * 60 * 60;
    private static final long MIN = 1000 * 60;
    private static final long SEC = 1000;

    /**
     * These statics are set together once by getInstance and stay null if the first call had a
     * null context; uploadData checks the helper before any of them are used.
     */
    private static KSODataUtil sKSODataUtil = null;
    private static KSOData sKSOData = null;
    private static StatisticsDatabaseHelper mStatisticsDatabaseHelper = null;

    /**
     * Holds the application context, never the caller's context, so the singleton does not keep an
     * Activity alive.
     */
    public Context mContext = null;

    private KSODataUtil(Context context) {
        mContext = context;
    }

    /**
     * Double-checked locking creates the instance once. A null context logs an error and returns
     * null, but a later call with a non-null context can still create the instance. Once the
     * instance exists, the context argument is ignored.
     */
    public static KSODataUtil getInstance(Context context) {
        if (sKSODataUtil == null) {
            synchronized (KSODataUtil.class) {
                if (sKSODataUtil == null) {
                    if (context != null) {
                        sKSODataUtil = new KSODataUtil(
                                context.getApplicationContext());
                        sKSOData = new KSOData(context.getApplicationContext());
                        mStatisticsDatabaseHelper = StatisticsDatabaseHelper
                                .getInstance(context.getApplicationContext());
                    } else {
                        LogUtil.e(MAIL_DATA_TAG,
                                "Failed to init KSODataUtil because of the null context");
                    }
                }
            }
        }
        return sKSODataUtil;
    }

    /**
     * Worked example: if the last upload was 3 hours ago, intervalTime is 10,800,000 and the delay
     * is 28,800,000 − 10,800,000 = 18,000,000 ms, logged as 5H 0M 0S. If 8 hours or more have
     * passed, or nothing was ever stored (key defaults to 0), the delay stays at 5000 ms.
     */
    public static long getNextUploadDelayTime(Context context) {
        long lastUploadTime = getLastUploadTime(context, LAST_UPLOAD_TIME);
        // Math.abs keeps the interval positive even when the stored time lies in the future, for
        // example after the clock was set back.
        long intervalTime = Math.abs(System.currentTimeMillis()
                - lastUploadTime);
        long nextUploadDelayTime = 5000;
        if (Utility.isChannelDebug(context)) {
            nextUploadDelayTime = DEBUG_UPLOAD_DELAY_TIME;
        } else {
            if (intervalTime < UPLOAD_INTERVAL_TIME) {
                nextUploadDelayTime = UPLOAD_INTERVAL_TIME - intervalTime;
            }
        }

        LogUtil.i(KSOStat.TAG, "Next upload time is "
                + (nextUploadDelayTime / HOUR) + "H "
                + ((nextUploadDelayTime % HOUR) / MIN) + "M "
                + (nextUploadDelayTime % MIN / SEC) + "S later");

        return nextUploadDelayTime;
    }

    /**
     * Returns true when today's derived value exceeds the stored one; since the key defaults to 0,
     * it also returns true if no upload has ever succeeded.
     */
    public static boolean isUploadBaseDataToday(Context context) {
        long lastUploadDate = getLastUploadTime(context, LAST_BASE_DATA_UPLOAD_TIME);
        long todayTimestamp = DESUtil.convertTimestampToDateTimestamp(System.currentTimeMillis());
        return todayTimestamp > lastUploadDate;
    }

    private static long getLastUploadTime(Context context,
                                          String uploadTimeType) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(
                uploadTimeType, 0);
    }

    public boolean tryToUploadData(boolean isOKToUpload) {
        // The conditional operator binds looser than ||, so an upload runs when either the flag is
        // true or the channel is debug; otherwise false is returned without any network call.
        return isOKToUpload || Utility.isChannelDebug(mContext) ? startUploadData() : isOKToUpload;
    }

    /**
     * Timestamps are written only after a successful upload, so a failure leaves the delay
     * calculation based on the previous success. commit writes synchronously before returning.
     */
    public boolean startUploadData() {
        LogUtil.i(MAIL_DATA_TAG, "Start to upload data...");
        boolean isUploadSuccess = uploadData();
        if (isUploadSuccess) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            long timestamp = System.currentTimeMillis();
            editor.putLong(LAST_BASE_DATA_UPLOAD_TIME, DESUtil.convertTimestampToDateTimestamp(timestamp));
            editor.putLong(LAST_UPLOAD_TIME, timestamp);
            editor.commit();
        }

        return isUploadSuccess;
    }

    /**
     * Each source is read in its own step, so a JSONException while copying count events does not
     * stop flow, custom, client-defined or type-3 events from being appended.
     */
    private JSONArray getEvents() {
        JSONArray eventJsonArray = new JSONArray();
        try {
            JSONArray countEvents = getCountEvents();
            for (int i = 0; i < countEvents.length(); i++) {
                eventJsonArray.put(countEvents.getJSONObject(i));
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            JSONArray flowEventJsonArray = getFlowEvents();
            for (int i = 0; i < flowEventJsonArray.length(); i++) {
                eventJsonArray.put(flowEventJsonArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject mailCustomEvent = getCustomEvents();
        if (mailCustomEvent != null) {
            eventJsonArray.put(mailCustomEvent);
        }

        List<JSONObject> clientDefinedCustomEventList = getClientDefinedCustomEventList();
        for (JSONObject jsonObject : clientDefinedCustomEventList) {
            eventJsonArray.put(jsonObject);
        }

        List<JSONObject> type3EventList = getType3Event();
        for (JSONObject jsonObject : type3EventList) {
            eventJsonArray.put(jsonObject);
        }

        return eventJsonArray;
    }

    /**
     * Builds one object per account, holding type, account and one key per converted date. Each
     * date maps to an array of single-entry {name: count} objects, with one entry per stored
     * count, so a name repeats when it has several counts. Example: name "open" with counts [2,5]
     * gives [{"open":2},{"open":5}]. Any exception stops the loop; accounts already added are
     * kept, and the partly built one is dropped.
     */
    private JSONArray getCountEvents() {
        JSONArray countEventsJsonArray = new JSONArray();

        try {
            if (mStatisticsDatabaseHelper != null) {
                List<String> eventAccountList = mStatisticsDatabaseHelper
                        .getDistinctCountEventAccount();
                if (eventAccountList.size() > 0) {
                    for (String eventAccount : eventAccountList) {
                        JSONObject countEventJsonObject = new JSONObject();
                        countEventJsonObject.put("type",
                                KSOEvent.EventType.COUNT_EVENT.getValue());
                        countEventJsonObject.put("account", eventAccount);

                        List<String> eventDateList = mStatisticsDatabaseHelper
                                .getDistinctCountEventDateByAccount(eventAccount);
                        for (String eventDate : eventDateList) {
                            List<String> eventNameList = mStatisticsDatabaseHelper
                                    .getDistinctCountEventNamesByAccountAndDate(
                                            eventAccount, eventDate);
                            JSONArray eventNameArr = new JSONArray();
                            for (String eventName : eventNameList) {
                                List<Integer> eventCountList = mStatisticsDatabaseHelper
                                        .getEventCountsByAccountAndDateAndName(
                                                eventAccount, eventDate,
                                                eventName);
                                for (int eventCount : eventCountList) {
                                    JSONObject eventNameObj = new JSONObject();
                                    eventNameObj.put(eventName, eventCount);
                                    eventNameArr.put(eventNameObj);
                                }
                            }
                            countEventJsonObject.put(
                                    DESUtil.convertDateStringToDateTimestampString(eventDate),
                                    eventNameArr);
                        }
                        // The account object is added only after all of its dates are filled in.
                        countEventsJsonArray.put(countEventJsonObject);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return countEventsJsonArray;
    }

    /**
     * Builds one object per click-event user, holding type, account and a "flow" array with one
     * KSOEventFlow object per event ID, each carrying that event's recorded times.
     */
    private JSONArray getFlowEvents() {
        JSONArray followEventsJsonArray = new JSONArray();

        if (mStatisticsDatabaseHelper != null) {
            List<String> emailAccountList = mStatisticsDatabaseHelper
                    .getUserClickEventUsers();
            for (String emailAccount : emailAccountList) {
                JSONObject flowEventsJsonObject = new JSONObject();
                try {
                    flowEventsJsonObject.put("type",
                            KSOEvent.EventType.FLOW_EVENT.getValue());
                    flowEventsJsonObject.put("account", emailAccount);
                    List<String> eventIDList = mStatisticsDatabaseHelper
                            .getUserClickEventEventIDByUser(emailAccount);
                    JSONArray eventHappenedJsonArray = new JSONArray();
                    for (String eventID : eventIDList) {
                        KSOEventFlow eventFlow = new KSOEventFlow(eventID);
                        List<Long> eventTimeList = mStatisticsDatabaseHelper
                                .getUserClickEventTimesByUserAndEventID(
                                        emailAccount, eventID);
                        eventFlow.setEventHappenedTimeStampList(eventTimeList);
                        eventHappenedJsonArray.put(eventFlow
                                .getEventFlowJsonObject());
                    }
                    flowEventsJsonObject.put("flow", eventHappenedJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The object is added even after a JSONException, so it can hold only some of its
                // fields.
                followEventsJsonArray.put(flowEventsJsonObject);
            }
        }
        return followEventsJsonArray;
    }

    // Per account: payload grouped by event name, then by event time
    private List<JSONObject> getType3Event() {
        List<JSONObject> type3EventJsonList = new ArrayList<>();
        // mStatisticsDatabaseHelper is not checked here; the method relies on uploadData's null
        // check.
        List<String> accountList = mStatisticsDatabaseHelper.getDistinctType3EventUsers();
        for (String account : accountList) {
            JSONObject type3EventJson = new JSONObject();
            try {
                type3EventJson.put("type", KSOEvent.EventType.NEW_CUSTOM_EVENT.getValue());
                type3EventJson.put("account", account);

                List<String> eventNameList = mStatisticsDatabaseHelper.getDistinctType3EventNameByAccount(account);
                // An account with no event names is left out entirely.
                if (eventNameList.size() != 0) {
                    JSONObject eventNameJson = new JSONObject();
                    for (String eventName : eventNameList) {

                        List<String> eventTimeList = mStatisticsDatabaseHelper.getDistinctType3EventTimeByNameAndAccount(account, eventName);
                        // A name with no times is omitted. A name whose times all have empty event
                        // lists still gets an empty object at the put below.
                        if (eventTimeList.size() != 0) {
                            JSONObject eventTimeJson = new JSONObject();
                            for (String eventTime : eventTimeList) {

                                List<String> eventList = mStatisticsDatabaseHelper.getType3EventsByTimeAndNameAndAccount(account, eventName, eventTime);
                                if (eventList.size() != 0) {
                                    JSONArray eventJsonArray = new JSONArray();
                                    for (String event : eventList) {
                                        // Each stored event string is parsed as JSON. A malformed
                                        // string throws, so the whole account object is skipped,
                                        // because the add at 278 is never reached.
                                        JSONObject eventJson = new JSONObject(event);
                                        eventJsonArray.put(eventJson);
                                    }
                                    eventTimeJson.put(eventTime, eventJsonArray);
                                }
                            }
                            eventNameJson.put(eventName, eventTimeJson);
                        }
                    }
                    type3EventJson.put("payload", eventNameJson);
                    type3EventJsonList.add(type3EventJson);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return type3EventJsonList;
    }

    /**
     * Reads the static KSOStat list. Null entries and null or empty payloads are skipped, and a
     * null account is sent as an empty string. An exception stops the remaining entries, but those
     * already added are kept.
     */
    private List<JSONObject> getClientDefinedCustomEventList() {
        List<JSONObject> clientCustomEventList = new ArrayList<JSONObject>();
        if (KSOStat.mClientDefinedCustomEventList != null) {
            try {
                LogUtil.i(KSOStat.TAG, "Use client defined custom event");
                for (ClientDefinedCustomEvent clientCustomEvent : KSOStat.mClientDefinedCustomEventList) {
                    if (clientCustomEvent != null) {
                        JSONObject payloadJsonObject = clientCustomEvent.getCustomEventJsonObject();
                        if (payloadJsonObject != null && payloadJsonObject.length() > 0) {
                            String account = clientCustomEvent.getAccount();
                            if (account == null) {
                                account = "";
                            }

                            JSONObject clientDefinedCustomEventJsonObject = new JSONObject();

                            clientDefinedCustomEventJsonObject.put("type", KSOEvent.EventType.CUSTOM_EVENT.getValue());
                            clientDefinedCustomEventJsonObject.put("account", account);
                            clientDefinedCustomEventJsonObject.put("payload", payloadJsonObject);
                            clientCustomEventList.add(clientDefinedCustomEventJsonObject);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return clientCustomEventList;
    }

    /**
     * Returns null when no custom event name has a non-empty sub-event array. Otherwise it wraps
     * every such name into a single CUSTOM_EVENT object with an empty account and a payload that
     * also carries the overall version.
     */
    private JSONObject getCustomEvents() {
        JSONObject mailCustomEventOverallJsonObject = null;
        try {
            JSONArray customEventJsonArray = new JSONArray();
            if (mStatisticsDatabaseHelper != null) {
                List<String> customEventNameList = mStatisticsDatabaseHelper
                        .getDistinctCustomEventsNames();
                for (String customEventName : customEventNameList) {
                    JSONArray subCustomEventJsonArray = mStatisticsDatabaseHelper
                            .getSubCustomEventsByName(customEventName);
                    if (subCustomEventJsonArray != null
                            && subCustomEventJsonArray.length() > 0) {
                        JSONObject singleCustomEvent = new JSONObject();
                        try {
                            singleCustomEvent.put("customEventName",
                                    customEventName);
                            singleCustomEvent.put("customEventValueList",
                                    subCustomEventJsonArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        customEventJsonArray.put(singleCustomEvent);
                    }
                }

                if (customEventJsonArray.length() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("customEventOverallVersion",
                            mStatisticsDatabaseHelper
                                    .getCustomEventOverallVersion());
                    jsonObject.put("customEventList", customEventJsonArray);

                    mailCustomEventOverallJsonObject = new JSONObject();
                    mailCustomEventOverallJsonObject.put("type",
                            KSOEvent.EventType.CUSTOM_EVENT.getValue());
                    mailCustomEventOverallJsonObject.put("account", "");
                    mailCustomEventOverallJsonObject.put("payload", jsonObject);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mailCustomEventOverallJsonObject;
    }

    /**
     * Synchronized on the singleton, so uploads run one at a time. setMailUsageHistory must run
     * before setUploadInfo because its result is passed in. All events are then set on the shared
     * sKSOData and serialized into the single form field.
     */
    private synchronized boolean uploadData() {
        boolean uploadSuccess = false;
        if (mStatisticsDatabaseHelper != null) {
            int isBackgroundEventsOnly = setMailUsageHistory();
            sKSOData.setUploadInfo(mContext, isBackgroundEventsOnly);
            sKSOData.setEvents(getEvents());
            sKSOData.setErrorStackInfoList(MailError.getMailCrashInfo(mContext));

            if (Utility.isChannelDebug(mContext)) {
                LogUtil.i(KSOStat.TAG, "The upload data is: " + sKSOData.toString());
            }

            List<NameValuePair> requestParams = new ArrayList<NameValuePair>();
            requestParams.add(new BasicNameValuePair(UPLOAD_PARAMETER, sKSOData
                    .toString()));
            HttpEntity entity = null;
            try {
                entity = new UrlEncodedFormEntity(requestParams, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            KingsoftHttpUtils httpUtils = KingsoftHttpUtils.getInstance();
            String mailDataUploadURL = AppConfig.getServerUrl(mContext) + "/kso/index2.php";
            // The debug channel posts to a separate path on the same server.
            if (Utility.isChannelDebug(mContext))
                mailDataUploadURL = AppConfig.getServerUrl(mContext) + "/kso-debug/index2.php";
            boolean uploadResult = httpUtils.sentHttpPostRequest(
                    mailDataUploadURL, entity);
            // After a successful post, the database table and every client-defined event are
            // cleared so the same data is not sent again. On failure, everything stays stored for
            // the next attempt.
            if (uploadResult) {
                LogUtil.i(KSOStat.TAG, "Upload data success, delete them.");
                mStatisticsDatabaseHelper.deleteTable();
                if (KSOStat.mClientDefinedCustomEventList != null) {
                    for (ClientDefinedCustomEvent clientDefinedCustomEvent : KSOStat.mClientDefinedCustomEventList) {
                        if (clientDefinedCustomEvent != null)
                            clientDefinedCustomEvent.deleteCustomEvent();
                    }
                }
                uploadSuccess = true;
            } else {
                LogUtil.e(MAIL_DATA_TAG, "Error: Upload mail data failed");
            }
        }
        return uploadSuccess;
    }

    /**
     * Returns 0 and stores the list on sKSOData when usage-history rows exist, and returns 1
     * otherwise. In the empty case, sKSOData's usage history is not touched here.
     */
    private int setMailUsageHistory() {
        int result = 1;
        if (mStatisticsDatabaseHelper != null) {
            List<KSOHistory> ksoHistoryList = mStatisticsDatabaseHelper
                    .getUsageHistoryList();
            if (ksoHistoryList.size() != 0) {
                sKSOData.setUsageHistory(ksoHistoryList);
                result = 0;
            }
        }
        return result;
    }
}
