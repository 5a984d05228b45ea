/*
 * Application object that starts the app's services at launch: crash reporting, analytics, usage
 * statistics, push, the SMS-parsing SDK, image loading, speech and clipboard monitoring. It keeps
 * one static instance for the rest of the app. Through getInstance() it also holds process-wide
 * state: a lazily loaded string cache of UI settings that getSetting turns into typed values, a
 * dragging flag, and the selected event (id, start and index). getInstance() returns null until
 * onAppCreate has run.
 */
package com.android.calendar;

import com.android.calendar.utils.CalendarColorUtils;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import cn.com.xy.sms.sdk.action.AbsSdkDoAction;
import cn.com.xy.sms.util.ParseManager;
import cn.norvavio.note.base.AppContext;
import cn.norvavio.note.base.ThemeColors;
import com.velberia.calendar.theme.ThemeResources;

import com.android.calendar.utils.PermissionHelper;
import com.android.calendar.state.CollectionUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.bugtags.library.Bugtags;
import com.bugtags.library.BugtagsOptions;
import com.google.common.collect.Maps;
import com.umeng.analytics.MobclickAgent;
import com.velberia.KSO.stat.KSOStat;
import com.velberia.calendar.R;
import com.velberia.calendar.GeneralPreferences;
import com.velberia.calendar.common.UISetting;
import com.velberia.calendar.common.UISettingsManager;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.notification.NotificationUtils;
import com.velberia.calendar.push.MipushMessageReceiver;
import com.velberia.calendar.service.ClipboardService;
import com.velberia.calendar.speechlib.SpeechFacade;
import com.velberia.calendar.statistic.EventID;
import com.velberia.crypto.AppConfig;
import com.velberia.device.AppInfo;

import java.util.HashMap;
import java.util.Map;

public class CalendarApplication extends AppContext {

    /**
     * Assigned in onAppCreate. It is static so any code can reach the application without holding
     * a Context.
     */
    private static CalendarApplication instance;

    /**
     * Maps each setting key to its stored string value. It is created empty in onAppCreate and
     * filled by loadSettings on first use.
     */
    private Map<String, String> settingsCache = null;

    /**
     * Returns null, as getExtraValue, getExtraLabel and getExtraTag also do.
     */
    @Override
    public String getExtraString() {
        return null;
    }

    private void initBugtags() {
        // Every tracking switch is read from a boolean resource, so builds can change this
        // behaviour through resources alone.
        BugtagsOptions options = new BugtagsOptions.Builder().
                trackingLocation(getResources().getBoolean(R.bool.location)).
                trackingCrashLog(getResources().getBoolean(R.bool.crash_log)).
                trackingConsoleLog(getResources().getBoolean(R.bool.console_log)).
                trackingUserSteps(getResources().getBoolean(R.bool.user_steps)).
                crashWithScreenshot(getResources().getBoolean(R.bool.screenshot)).
                trackingAnr(getResources().getBoolean(R.bool.anr)).
                trackingBackgroundCrash(getResources().getBoolean(R.bool.background_crash)).
                enableUserSignIn(getResources().getBoolean(R.bool.user_sign_in)).
                startAsync(getResources().getBoolean(R.bool.async)).
                enableCapturePlus(getResources().getBoolean(R.bool.capture_plus)).
                build();

        // Debug channels start reporting with the beta key and live builds with the live key; the
        // numeric argument also differs, 2 versus 1.
        if (AppConfig.isDebugChannel(this)) {
            Bugtags.start(getResources().getString(R.string.beta_app_key), this, 2, options);
        } else {
            Bugtags.start(getResources().getString(R.string.live_app_key), this, 1, options);
        }
    }

    @Override
    public String getExtraValue() {
        return null;
    }

    @Override
    public String getExtraLabel() {
        return null;
    }

    @Override
    public String getExtraTag() {
        return null;
    }

    @Override
    public void onAppCreate() {
        // Assigned before anything else, so code run from the initializers below can already reach
        // the instance.
        instance = this;
        ThemeColors.setProvider(new ThemeResources());

        initBugtags();
        BasicContent.init(this);
        PermissionHelper.initOpMap();
        initAnalytics();
        initKSOStat();
        MipushMessageReceiver.registerMipush(getApplicationContext());
        GeneralPreferences.init(this);
        // Stores the current version code under preferences_version on every launch.
        CalendarColorUtils.setSharedPreference(this, "preferences_version", CalendarColorUtils.getVersionCode(this));
        AssetLoader.init(getAssets());
        initImageLoader();

        // Only creates the empty map; the entries load on the first getSetting or putSetting.
        initSettingsCache();
        NotificationUtils.startReminders(this);
        SpeechFacade.getInstance().init(this, "YOUR_SPEECH_APP_ID");
        // Any exception from clipboard monitoring is printed, and start-up continues with the SDK
        // set-up below.
        try {
            ClipboardService.startMonitoring(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initParseSdk();
    }

    private void initParseSdk() {
        // The channel id comes from resources, and every key and value in the extension map is a
        // string resource.
        String channelId = getResources().getString(R.string.channel);
        String channelName = "";
        boolean isOpenLog = true;

        HashMap<String,String> extendsMap = new HashMap<>();
        extendsMap.put(getString(R.string.extend_online_update_sdk), getString(R.string.online_update_sdk));
        extendsMap.put(getString(R.string.extend_support_network_type), getString(R.string.support_network_type));
        extendsMap.put(getString(R.string.extend_secret_key), getString(R.string.secret_key));
        extendsMap.put(getString(R.string.extend_rsa_pv_key), getString(R.string.rsaprv_key));

        ParseManager.initSdk(this, channelId, channelName, isOpenLog, true,extendsMap);
        // The callbacks for sending, opening, marking and deleting messages do nothing, and
        // contact lookup returns null; only the event callback has any effect, which is logging.
        ParseManager.setSdkDoAction(new AbsSdkDoAction() {
            @Override
            public void sendSms(Context arg0, String arg1, String arg2, int arg3, Map<String, String> arg4) {

            }

            @Override
            public void openSms(Context arg0, String arg1, Map<String, String> arg2) {

            }

            @Override
            public String getContactName(Context arg0, String arg1) {
                return null;
            }

            @Override
            public void markAsReadForDatabase(Context arg0, String arg1) {

            }

            @Override
            public void deleteMsgForDatabase(Context arg0, String arg1) {

            }
            @Override
            public void onEventCallback(int eventType, Map<String, Object> extend) {
                super.onEventCallback(eventType, extend);

                // Event type 0 is logged as initialization done and 11 as load done; all other
                // types pass without a log line.
                switch (eventType) {
                    case 0:
                        Log.e("CalendarApplication", "SDK initialized successfully");
                        break;
                    case 11:
                        Log.e("CalendarApplication", "SDK load successfully");
                        break;
                }
            }

        });

    }

    private void initSettingsCache() {
        settingsCache = Maps.newHashMap();
    }

    public static CalendarApplication getInstance() {
        return instance;
    }

    /**
     * Reads the analytics app key from this package's manifest meta-data.
     */
    public String getUmengAppKey() {
        ApplicationInfo info;
        String umengAppKey = null;
        try {
            info = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Returns null when the package lookup fails or the manifest has no meta-data.
            if (info.metaData != null) {
                umengAppKey = info.metaData.getString("UMENG_APPKEY");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return umengAppKey;
    }

    /**
     * Starts the analytics agent with the manifest key and the device channel. Activity-duration
     * tracking is off, encryption is on, debug output is enabled only on debug channels, and
     * uncaught exceptions are not caught by the agent.
     */
    private void initAnalytics() {
        String channelID = AppInfo.getInstance(this).getChannel();
        MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(this, getUmengAppKey(), channelID));
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.enableEncrypt(true);
        MobclickAgent.setDebugMode(AppConfig.isDebugChannel(this));
        MobclickAgent.setCatchUncaughtExceptions(false);
    }

    /**
     * Usage statistics and crash reports: sessions and crashes are recorded from here on, and
     * uploaded to the app's server once a day and every 8 hours; the device is known by its
     * ANDROID_ID.
     */
    private void initKSOStat() {
        KSOStat.KSOStatInit(this);
        KSOStat.KSOStatUploaderInit(true, EventID.CLIENT_ID, EventID.APP_NAME, null,
                KSOStat.UUID_TYPE.ANDROID_ID, AppInfo.getInstance(this).getChannel());
    }

    /**
     * Initializes the process-wide ImageLoader, which displays through ImageLoader need to have
     * run first.
     */
    private void initImageLoader() {
        // The options every display without its own options uses.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new FadeInBitmapDisplayer(100))
                .considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(100))
                .displayer(new RoundedBitmapDisplayer(1))
                .build();

        // The memory cache is 4194304 bytes (4 × 1024 × 1024), three threads run two steps below
        // normal priority, and only one size of each image is kept in memory.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .threadPoolSize(3)
                .memoryCacheSize(4194304)
                .imageDownloader(new BaseImageDownloader(this, 10000, 30000)) // connectTimeout (10 s), readTimeout (30 s)
                .denyCacheImageMultipleSizesInMemory()
                .defaultDisplayImageOptions(options)
                .build();

        ImageLoader.getInstance().init(config);
    }

    /**
     * Loads the cache when it is empty, then converts the stored string for known keys. Boolean
     * keys default to false, weekStart to 0 and reminderMethod to 4, and the two reminder-time
     * keys go through UISettingsManager helpers. Any other key returns the raw string, or null.
     * Example: with no stored weekStart the result is Integer 0, and with "2" it is 2.
     */
    public Object getSetting(String key) {
        // Reloads whenever the cache is empty, so the first read after clearSettings fetches the
        // stored values again.
        if (CollectionUtils.isEmpty(settingsCache)) {
            loadSettings();
        }
        String temp = settingsCache.get(key);
        Object result;
        switch (key) {
            case "google_calendar_is_bind":
            case "showLunar":
            case "showWeekOfYear":
                result = temp == null ? false : Boolean.valueOf(temp);
                break;
            case "weekStart":
                // Integer.valueOf throws NumberFormatException for a stored string that is not a
                // number.
                result = temp != null ? Integer.valueOf(temp) : 0;
                break;
            case "hideCompletedEvents":
            case "hideDeclinedEvents":
                result = temp == null ? false : Boolean.valueOf(temp);
                break;
            case "remindTimeOfEvent":
                result = UISettingsManager.getInstance(this).getZeroDefaultIntSetting(temp);
                break;
            case "remindTimeOfAllDayEvent":
                result = UISettingsManager.getInstance(this).getDefaultedIntSetting(temp);
                break;
            case "reminderMethod":
                result = temp == null ? 4 : Integer.valueOf(temp);
                break;
            case "allDay":
                result = temp == null ? false : Boolean.valueOf(temp);
                break;
            default:
                result = settingsCache.get(key);
                break;
        }
        return result;
    }

    public void clearSettings() {
        settingsCache.clear();
    }

    public void putSetting(String key, String value) {
        // An empty cache is filled from the stored settings first; otherwise this one entry would
        // keep getSetting from ever loading the others.
        if (CollectionUtils.isEmpty(settingsCache)) {
            loadSettings();
        }
        settingsCache.put(key, value);
    }

    /**
     * Copies the stored value of each known key. Keys with no stored setting are left out, so
     * getSetting uses its defaults for them.
     */
    private void loadSettings() {
        for (String key : UISettingsManager.getInstance(this).settingKeys) {
            UISetting result = UISettingsManager.getInstance(this).getSetting(key);
            if (result != null) {
                settingsCache.put(key, result.getValue());
            }
        }

    }

    /**
     * Process-wide drag flag that callers set through setDragging.
     */
    private boolean dragging = false;

    public boolean isDragging() {
        return dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /**
     * State of the selected event. An id of -2, start 0 and index -1 mean nothing is selected, and
     * these are the values clearSelection restores.
     */
    private long selectedEventId = -2L;
    private long selectedStart = 0L;
    private int selectedIndex = -1;

    public long getSelectedEventId() {
        return selectedEventId;
    }

    public long getSelectedStart() {
        return selectedStart;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Changes only the id; the start and index keep their earlier values.
     */
    public void setSelectedEventId(long id){
        selectedEventId = id;
    }

    public void clearSelection() {
        selectedEventId = -2;
        selectedStart = 0;
        selectedIndex = -1;
    }

    public void setSelection(long eventId, long start, int index) {
        selectedEventId = eventId;
        selectedStart = start;
        selectedIndex = index;
    }

    @Override
    public void onTerminate() {
        // Unregisters push and drops the cached settings before the base call runs.
        MipushMessageReceiver.unregisterMipush(getApplicationContext());
        settingsCache.clear();
        super.onTerminate();

    }
}
