package cn.com.xy.sms.util;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

import cn.com.xy.sms.sdk.Iservice.XyCallBack;
import cn.com.xy.sms.sdk.action.AbsSdkDoAction;
import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.service.pubinfo.PubInfoService;
import cn.com.xy.sms.sdk.service.updateservice.MonitorWifiService;
import cn.com.xy.sms.sdk.util.KeyManager;
import cn.com.xy.sms.sdk.util.UpdateScheduler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SMS SDK: keeps the app's context, channel and options, and tells the app's
 * action handler (event 0) once the SDK is initialised.
 */
public class ParseManager {

    private static final int JOB_ID_WIFI_UPDATE = 0x5d0;

    private static AbsSdkDoAction sdkDoAction;
    private static final Map<String, String> extendParams = new HashMap<String, String>();
    private static boolean initialized;

    public static void initSdk(Context context, String channel, String simIccid, boolean preLoadEnable,
                               boolean smsLocateEnable, Map<String, String> extend) {
        Constant.initContext(context);
        KeyManager.channel = channel;
        if (extend != null) {
            // Values merge across calls: keys from an earlier init stay unless the new map
            // replaces them.
            extendParams.putAll(extend);
        }
        initialized = true;
        notifyInitialized();
    }

    public static void setSdkDoAction(AbsSdkDoAction action) {
        sdkDoAction = action;
        notifyInitialized();
    }

    /**
     * Called from both initSdk and setSdkDoAction, so event 0 fires once both are done, in either
     * order, and again on every later call of either.
     */
    private static void notifyInitialized() {
        if (initialized && sdkDoAction != null) {
            // The handler gets a copy, so changes it makes never reach extendParams.
            sdkDoAction.onEventCallback(0, new HashMap<String, Object>(extendParams));
        }
    }

    /** Schedules the check for new parse jars for the next time the device is on Wi-Fi. */
    public static void startJobScheduler(Context context, Map<String, String> extend) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler != null) {
            // The job id is fixed, so scheduling again replaces the pending job rather than adding
            // one.
            scheduler.schedule(new JobInfo.Builder(JOB_ID_WIFI_UPDATE,
                    new ComponentName(context, MonitorWifiService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED).build());
        }
    }

    public static void updateNow() {
        UpdateScheduler.runUpdate(true, false);
    }

    /** Asks the SDK server who the number belongs to; the answer goes to callBack. */
    public static void queryPublicInfo(Context context, String num, int type, String areaCode,
                                       Map<String, String> extend, final SdkCallBack callBack) {
        Constant.initContext(context);
        PubInfoService.queryPublicInfo(num, type, areaCode, extend, new XyCallBack() {
            @Override
            public void execute(Object... result) {
                // With no callback the answer is dropped.
                if (callBack != null) {
                    callBack.execute(result);
                }
            }
        });
    }

    /** The action of a recognised link, with the caller's extra values it does not set itself. */
    public static JSONObject getRecogniseActionConfig(JSONObject action, Map<String, String> extend) {
        if (action == null) {
            return null;
        }
        try {
            // Parsing the text makes a copy, so the caller's action object is never changed.
            JSONObject config = new JSONObject(action.toString());
            if (extend != null) {
                for (Map.Entry<String, String> entry : extend.entrySet()) {
                    // Keys already in the action win; extend only fills gaps.
                    if (!config.has(entry.getKey())) {
                        config.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return config;
        } catch (JSONException e) {
            // Bad JSON gives null, the same as a null action.
            return null;
        }
    }
}
