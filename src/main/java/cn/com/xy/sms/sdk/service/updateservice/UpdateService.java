/*
 * An IntentService that, for each start intent, loads SDK parameters when they are missing and
 * checks whether the update cycle has elapsed. It also keeps one repeating alarm that redelivers
 * the service. handleTask runs handleStartIntent first, runs checkUpdateDue only when that returns
 * false, then calls scheduleAlarm. Static flags keep parameter loading and alarm registration to
 * once per process. ALGORITHM_UPDATE_TIME, written by scheduleAlarm and updateNow, decides when
 * the next update is due.
 */
package cn.com.xy.sms.sdk.service.updateservice;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import cn.com.xy.sms.sdk.constant.Constant;
import cn.com.xy.sms.sdk.db.entity.SysParamEntityManager;
import cn.com.xy.sms.sdk.net.NetworkConfig;
import cn.com.xy.sms.sdk.util.FileUtils;
import cn.com.xy.sms.sdk.util.KeyManager;
import cn.com.xy.sms.sdk.util.StringUtils;
import cn.com.xy.sms.sdk.util.UpdateScheduler;
import cn.com.xy.sms.util.ParseManager;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateService extends IntentService {

    public static final String ACTION = "cn.com.xy.sms.sdk.service.updateservice.UpdateService";
    /**
     * Kept so cancelUpdateService can cancel the same alarm; it stays null until scheduleAlarm
     * runs in this process.
     */
    private static PendingIntent alarmIntent;
    public static long sFirstStartDelay = 60 * 1000L;
    /**
     * Static, so it resets only with the process or through cancelUpdateService.
     */
    private static boolean alarmScheduled = false;
    private static boolean paramsInitialized = false;
    private static Map<String, String> extendParams = new HashMap<String, String>();
    private static String channel = null;
    private static String simIccid = null;
    private static boolean preLoadEnable = false;
    private static boolean smsLocateEnable = false;

    public UpdateService() {
        super("UpdateService");
    }

    public UpdateService(String name) {
        super(name);
    }

    /**
     * Calls updateNow only when a time is stored and more than CONFIG_UPDATE_CYC (default 43 200
     * 000 ms, which is 12 h) has passed. For example, a stored 1 000 with now at 43 201 001 gives
     * a gap just over the cycle. A stored -1 skips the update.
     */
    private void checkUpdateDue() {

        boolean noJars = hasNoJars(this);
        if (noJars) {//如果没有安装jar包则不走检测是否更新的逻辑。
            return;
        }

        long lastUpateTime = SysParamEntityManager.getLongParam("ALGORITHM_UPDATE_TIME", -1, Constant.getContext());
        long cyc = SysParamEntityManager.getLongParam("CONFIG_UPDATE_CYC", 43200000L, Constant.getContext());
        long now = System.currentTimeMillis();
        new StringBuilder("UpdateService time=").append(lastUpateTime).append(" cyc=").append(cyc).append(" now=").append(now);
        if (lastUpateTime != -1 && now - lastUpateTime > cyc) {
            updateNow();
        }
    }

    /**
     * A null or empty file list for the parse path with "PU" and ".jar" counts as no jars.
     */
    private static boolean hasNoJars(Context context) {
        if (Constant.getContext() == null) {
            Constant.initContext(context);
        }
        List<File> list = FileUtils.getFileList(Constant.getPARSE_PATH(), "PU", ".jar");
        return list == null || list.size() <= 0;
    }

    /**
     * Returns true only for a non-reboot start while the channel, server URL or jars are missing.
     * In that case the SDK starts through initSdk and the due check is skipped. Otherwise it
     * starts the job scheduler and returns false, and any exception also yields false.
     */
    private boolean handleStartIntent(Intent intent) {
        try {
            // Intents built by getIntent carry isReboot=false, so alarm deliveries take the
            // non-reboot path.
            boolean isReboot = intent.getExtras().getBoolean("isReboot", false);
            if (Constant.getContext() == null) {
                Constant.initContext(this);
            }
            boolean noJars = hasNoJars(this);

            if (StringUtils.isNull(KeyManager.channel) || StringUtils.isNull(NetworkConfig.serverUrl) || noJars) {
                if (!paramsInitialized) {
                    String[] extend = (String[]) intent.getExtras().get("extend");

                    // extend holds flattened pairs [k1, v1, k2, v2, ...]. An odd length is
                    // rejected and leaves paramsInitialized false for the next intent.
                    if (extend == null || extend.length % 2 != 0) {
                        throw new Exception("extend is null or len %2 !=0");
                    }

                    channel = intent.getExtras().getString("channel");
                    simIccid = intent.getExtras().getString("simIccid");
                    preLoadEnable = intent.getExtras().getBoolean("preLoadEnable");
                    smsLocateEnable = intent.getExtras().getBoolean("smsLocateEnable");

                    for (int i = 0; i < extend.length; i += 2) {
                        extendParams.put(extend[i], extend[i + 1]);
                    }
                    SysParamEntityManager.initParams(this, channel, simIccid, preLoadEnable, smsLocateEnable, extendParams);
                    paramsInitialized = true;
                }
                if (!isReboot) {
                    // This entry stays in the static map, so later startJobScheduler calls also
                    // receive it.
                    extendParams.put("START_SERVICE", "false");
                    ParseManager.initSdk(this, channel, simIccid, preLoadEnable, smsLocateEnable, extendParams);
                    return true;
                }
                KeyManager.initAppKey();
                ParseManager.startJobScheduler(this, extendParams);
            } else {
                ParseManager.startJobScheduler(this, extendParams);
            }
        } catch (Throwable e) {
            new StringBuilder("UpdateService handleTask").append(e.getLocalizedMessage());
        }
        return false;
    }

    /**
     * On the very first run it stores now plus sFirstStartDelay. checkUpdateDue then sees a
     * negative gap and waits more than one full cycle beyond that time.
     */
    private void scheduleAlarm() {
        if (!alarmScheduled) {
            long lastUpateTime = SysParamEntityManager.getLongParam("ALGORITHM_UPDATE_TIME", -1, Constant.getContext());
            long cyc = SysParamEntityManager.getLongParam("CONFIG_UPDATE_CYC", 43200000L, Constant.getContext());

            if (lastUpateTime == -1) {
                SysParamEntityManager.setParam("ALGORITHM_UPDATE_TIME", String.valueOf(System.currentTimeMillis() + sFirstStartDelay));
                new StringBuilder("首次启动UpdateService 设置启动时间，并启动Alar ").append(sFirstStartDelay).append(" 后执行更新");
            }
            // FLAG_UPDATE_CURRENT reuses the matching PendingIntent, and setRepeating with an
            // equal one replaces the earlier alarm instead of adding one.
            alarmIntent = PendingIntent.getService(this, 0, UpdateService.getIntent(this),
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME counts from boot and does not wake the device. The alarm first
            // fires sFirstStartDelay from now and then repeats every cyc milliseconds.
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + sFirstStartDelay, cyc, alarmIntent);
            alarmScheduled = true;
            new StringBuilder("UpdateService 首次执行时间").append(UpdateService.sFirstStartDelay).append(" 后，周期").append(cyc);
        }
    }

    private void initParams(Intent intent) throws Exception {
        if (!paramsInitialized) {
            String[] extend = (String[]) intent.getExtras().get("extend");

            if (extend == null || extend.length % 2 != 0) {
                throw new Exception("extend is null or len %2 !=0");
            }

            channel = intent.getExtras().getString("channel");
            simIccid = intent.getExtras().getString("simIccid");
            preLoadEnable = intent.getExtras().getBoolean("preLoadEnable");
            smsLocateEnable = intent.getExtras().getBoolean("smsLocateEnable");

            for (int i = 0; i < extend.length; i += 2) {
                extendParams.put(extend[i], extend[i + 1]);
            }
            SysParamEntityManager.initParams(this, channel, simIccid, preLoadEnable, smsLocateEnable, extendParams);
            paramsInitialized = true;
        }
    }

    /**
     * Clears the flag so the next handled intent registers the alarm again, then cancels any
     * stored PendingIntent. A null context does nothing.
     */
    public static void cancelUpdateService(Context context) {
        if (context != null) {
            try {
                alarmScheduled = false;
                if (alarmIntent != null) {
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(alarmIntent);
                    new StringBuilder("cancelUpdateService sender=").append(alarmIntent);
                }
            } catch (Throwable e) {
                new StringBuilder(" cancelUpdateService error").append(e.getLocalizedMessage());
            }
        }
    }

    public static Intent getIntent(Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra("isReboot", false);
        return intent;
    }

    /**
     * Recording the time after the update restarts the cycle that checkUpdateDue measures.
     */
    public static void updateNow() {
        UpdateScheduler.runUpdate(true, false);
        SysParamEntityManager.setParam("ALGORITHM_UPDATE_TIME", String.valueOf(System.currentTimeMillis()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handleTask(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    public void handleTask(Intent intent) {
        try {
            boolean startByOther = handleStartIntent(intent);
            if (!startByOther) {
                checkUpdateDue();
            }
            scheduleAlarm();
        } catch (Throwable e) {
            new StringBuilder("UpdateService handleTask").append(e.getLocalizedMessage());
        }
    }
}
