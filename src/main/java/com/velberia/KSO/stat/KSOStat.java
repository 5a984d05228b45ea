/*
 * Collects app usage statistics through one static entry point. KSOStatInit must run first: it
 * stores the application context and the database helper, installs a crash handler, and registers
 * activity lifecycle callbacks. KSOStatUploaderInit comes next and stores the identity fields
 * (cid, subCID, UUID, UUID type). It then starts a base-data upload thread and a repeating Timer
 * that hands uploads to KSODataUtil. The event methods write rows through the shared
 * StatisticsDatabaseHelper, mostly on short-lived background threads, and the uploads later read
 * those rows.
 */
package com.velberia.KSO.stat;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.velberia.KSO.stat.CustomEvent.ClientDefinedCustomEvent;
import com.velberia.KSO.stat.CustomEvent.CustomEvent;
import com.velberia.KSO.stat.Events.KSODataUtil;
import com.velberia.KSO.stat.Events.UserClickEventInfo;
import com.velberia.KSO.stat.Utils.AppDeviceInfo;
import com.velberia.KSO.stat.Utils.LogUtil;
import com.velberia.KSO.stat.Utils.Utility;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class KSOStat {
    public static String sSubCID;
    /**
     * Stored exactly as given; both may be set, and only a null type together with an empty UUID
     * is rejected.
     */
    public static UUID_TYPE sUUIDType;
    public static String sUUID;
    public static int sCid;
    private static Context mContext = null;
    private static StatisticsDatabaseHelper mStatisticsDatabaseHelper = null;
    public static String TAG = "KSO_STAT";
    private static List<String> mCompetingProductNameList = null;
    /**
     * One-time guards for the two init paths; each is set only after its body succeeds, so a call
     * that throws can be retried.
     */
    private static boolean isKSOStatInit = false;
    private static boolean isUploaderInit = false;
    /**
     * Pause between base-data upload attempts: 10000 ms is 10 s.
     */
    private static final long BASE_DATA_UPLOAD_DELAY_TIME = 10000;

    /**
     * Created lazily by setCustomEventCallback, so it stays null until a callback is added.
     */
    public static List<ClientDefinedCustomEvent> mClientDefinedCustomEventList = null;

    public enum UUID_TYPE {
        ANDROID_ID,
        MAC_ADDRESS,
    }

    /**
     * Throws if KSOStatInit has not set mContext, if subCID is null, or if both UUID and UUID type
     * are missing. Later calls do nothing once the first call has succeeded.
     */
    public static synchronized void KSOStatUploaderInit(boolean isOKToUpload,
                                   int cid, String subCID,
                                   String UUID,
                                   UUID_TYPE UUIDType,
                                   String channelName) {
        if (!isUploaderInit) {
            if (null == mContext) {
                LogUtil.e(TAG, "Not init yet. Throw runtime exception.");
                throw new RuntimeException("Please init KSOStat first.");
            }

            if (null == subCID) {
                throw new RuntimeException("Invalidate subCID");
            }

            if (UUIDType == null && TextUtils.isEmpty(UUID)) {
                throw new RuntimeException("Please input uuid or uuid type, if you " +
                        "passed in both of them, uuid will be used");
            }

            // Init AppDeviceInfo
            AppDeviceInfo appDeviceInfo = AppDeviceInfo.getInstance(mContext);
            appDeviceInfo.setAppChannelName(channelName);

            // Save extra info
            sSubCID = subCID;
            sUUIDType = UUIDType;
            sUUID = UUID;
            sCid = cid;

            // Upload base info
            uploadBaseData(isOKToUpload);

            // Upload other event data
            initKSODataUploader(isOKToUpload);

            // Set last so a thrown validation error leaves the uploader uninitialized.
            isUploaderInit = true;
        }
    }

    /**
     * Uses the callbacks' default exit interval; any second call, including one to the interval
     * overload, is ignored.
     */
    public static synchronized void KSOStatInit(Application application) {
        if (!isKSOStatInit) {
            if (null == application) {
                LogUtil.e(TAG, "The input application is null, init fail");
                throw new RuntimeException("The input application is null.");
            }
            KSOStatActivityLifecycleCallbacks ksoStatActivityLifecycleCallbacks =
                    new KSOStatActivityLifecycleCallbacks(application.getApplicationContext());
            init(application, ksoStatActivityLifecycleCallbacks);
            isKSOStatInit = true;
        }
    }

    /**
     * The interval is the delay in ms after a pause before the session counts as ended; a negative
     * value makes the callbacks constructor throw.
     */
    public static synchronized void KSOStatInit(Application application, long interval) {
        if (!isKSOStatInit) {
            if (null == application) {
                LogUtil.e(TAG, "The input application is null, init fail");
                throw new RuntimeException("The input application is null.");
            }
            KSOStatActivityLifecycleCallbacks ksoStatActivityLifecycleCallbacks =
                    new KSOStatActivityLifecycleCallbacks(application.getApplicationContext(), interval);
            init(application, ksoStatActivityLifecycleCallbacks);
            isKSOStatInit = true;
        }
    }

    /**
     * mContext and the helper must be assigned before initCrashDataCollector, because its
     * background thread reads both.
     */
    private static void init(Application application,
                             KSOStatActivityLifecycleCallbacks ksoStatActivityLifecycleCallbacks) {
        mContext = application.getApplicationContext();
        mStatisticsDatabaseHelper = StatisticsDatabaseHelper.getInstance(mContext);

        initCrashDataCollector();
        application.registerActivityLifecycleCallbacks(ksoStatActivityLifecycleCallbacks);
        LogUtil.i(TAG, "Init kso stat success!");
    }

    private static void initKSODataUploader(final boolean isOKToUpload) {
        LogUtil.i(TAG, "Start init KSODataUploader");

        // The first Timer run is delayed by the stored next-upload time from KSODataUtil.
        long nextUploadTime = KSODataUtil.getNextUploadDelayTime(mContext);
        long uploadInterval;
        // The period is 2*60*1000 = 120,000 ms in manual debug, otherwise 8*60*60*1000 =
        // 28,800,000 ms.
        if (Utility.isManualDebug()) {
            uploadInterval = 2 * 60 * 1000;
        } else {
            // next start after 8 hour.
            uploadInterval = 8 * 60 * 60 * 1000;
        }

        // Timer.schedule with a period runs at fixed delay: each run starts one interval after the
        // previous run started, shifted if a run is late.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                KSODataUtil ksoDataUtil = KSODataUtil.getInstance(mContext);
                ksoDataUtil.tryToUploadData(isOKToUpload);
            }
        }, nextUploadTime, uploadInterval);

        LogUtil.i(TAG, "Init kso data uploader success!");
    }

    /**
     * Runs only when KSODataUtil.isUploadBaseDataToday returns true; otherwise nothing is started.
     */
    public static void uploadBaseData(final boolean isOKToUpload) {
        if (KSODataUtil.isUploadBaseDataToday(mContext)) {
            final KSODataUtil ksoDataUtil = KSODataUtil.getInstance(mContext);
            Thread thread = new Thread() {
                @Override
                public void run() {
                    int maxTryTime = 3;
                    // Up to three attempts; a success breaks out before the sleep.
                    for(int i = 0; i < maxTryTime; i++) {
                        LogUtil.i(TAG, "Start to upload base data...");
                        boolean isBaseDataUpload = ksoDataUtil.tryToUploadData(isOKToUpload);
                        if (isBaseDataUpload) {
                            LogUtil.i(TAG, "Upload base data success, stop try");
                            break;
                        } else {
                            LogUtil.e(TAG, "Upload base data failed, wait for 10s");
                        }
                        // The 10 s sleep also follows the third failed attempt before the thread
                        // ends.
                        try {
                            sleep(BASE_DATA_UPLOAD_DELAY_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Throws if KSOStat is not initialized; a null or empty eventID is only logged and nothing is
     * stored.
     */
    public static void onEventHappened(final String eventID, final String account) throws RuntimeException {
        if (null == mContext) {
            LogUtil.e(TAG, "Not init yet. Throw runtime exception.");
            throw new RuntimeException("Please init KSOStat first.");
        }
        if(null == eventID || eventID.isEmpty()) {
            LogUtil.w(TAG, "Invalidate eventID");
        } else {
            // The database insert runs on its own named thread, so the caller returns before the
            // row is written.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UserClickEventInfo userClickEventInfo = new UserClickEventInfo(account, eventID);
                    mStatisticsDatabaseHelper.insertUserClickEvent(userClickEventInfo);
                }
            },"OnEventHappenedInsertDBThread").start();
        }
    }

    /**
     * The same init check as onEventHappened; a null event is logged and skipped.
     */
    public static void saveCustomEvent(final CustomEvent customEvent) throws RuntimeException {
        if (null == mContext) {
            LogUtil.e(TAG, "Not init yet. Throw runtime exception.");
            throw new RuntimeException("Please init KSOStat first.");
        }
        if(null == customEvent) {
            LogUtil.w(TAG, "Invalidate customEvent");
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (mStatisticsDatabaseHelper != null) {
                        mStatisticsDatabaseHelper.insertCustomEvent(customEvent);
                    }
                }
            },"customEventInsertDBThread").start();
        }
    }

    /**
     * Stores the caller's list reference itself; later changes the caller makes to that list are
     * seen by getCompetingProductNameList.
     */
    public static void setCompetingProductNameList(List<String> competingProductNameList) {
        mCompetingProductNameList = competingProductNameList;
    }

    public static List<String> getCompetingProductNameList() {
        return mCompetingProductNameList;
    }

    /**
     * The previous default handler is passed to KSUncaughtExceptionHandler, which makes it
     * available for chaining. Saved crash files are then imported on a background thread.
     */
    private static void initCrashDataCollector() {
        Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        KSUncaughtExceptionHandler ksUncaughtExceptionHandler = new KSUncaughtExceptionHandler(mContext,
                defaultUncaughtExceptionHandler);
        Thread.setDefaultUncaughtExceptionHandler(ksUncaughtExceptionHandler);

        // Move crash files left by earlier runs into the database.
        Thread unPushCrashInfoCollectorThread = new Thread(){
            public void run() {
                collectUnPushedCrashInfoToDataBase();
            }
        };
        unPushCrashInfoCollectorThread.start();
    }

    /**
     * Each crash file is loaded as Properties, turned into a MailError row, and deleted after the
     * insert.
     */
    private static void collectUnPushedCrashInfoToDataBase() {
        String[] crashFiles = KSUncaughtExceptionHandler.getCrashFiles(mContext);
        if (crashFiles != null) {
             for (String crashFilename : crashFiles) {
                 Properties properties = new Properties();
                 try {
                     InputStream inputStream = mContext.openFileInput(crashFilename);
                     properties.load(inputStream);
                     MailError mailError = new MailError(properties);
                     // The version recorded is the app version running now, when the file is
                     // imported.
                     mailError.setCrashVersion(AppDeviceInfo.getInstance(mContext).getAppVersionName());
                     mStatisticsDatabaseHelper.insertCrashInfo(mailError);

                     // The file is deleted only after the insert call returns, so a failure before
                     // this point leaves the file for the next start.
                     File crashFile = new File(mContext.getFilesDir(), crashFilename);
                     crashFile.delete();
                     inputStream.close();
                 } catch (Exception e) {
                     e.printStackTrace();
                 }
             }
        }
    }

    /**
     * Null is ignored; the same callback can be added more than once.
     */
    public static void setCustomEventCallback(ClientDefinedCustomEvent clientDefinedCustomEvent) {
        if (null != clientDefinedCustomEvent) {
            if (null == mClientDefinedCustomEventList) {
                mClientDefinedCustomEventList = new ArrayList<ClientDefinedCustomEvent>();
            }
            mClientDefinedCustomEventList.add(clientDefinedCustomEvent);
        }
    }

    /**
     * Checks the same things as KSOStatUploaderInit but logs and returns false instead of
     * throwing. It does not mark the uploader as initialized.
     */
    public static boolean manualUploadData(int cid, String subCID,
                                  String UUID, UUID_TYPE UUIDType, String channelName) {
        boolean result = false;
        if (null == mContext) {
            LogUtil.e(TAG, "Not init yet. context is null.");
        } else if (null == subCID) {
            LogUtil.e(TAG, "Invalidate subCID");
        } else if (UUIDType == null && TextUtils.isEmpty(UUID)) {
            LogUtil.e(TAG, "Please input uuid or uuid type, if you " +
                    "passed in both of them, uuid will be used");
        } else {
            // Init AppDeviceInfo
            AppDeviceInfo appDeviceInfo = AppDeviceInfo.getInstance(mContext);
            appDeviceInfo.setAppChannelName(channelName);

            // Save extra info
            sSubCID = subCID;
            sUUIDType = UUIDType;
            sUUID = UUID;
            sCid = cid;

            KSODataUtil ksoDataUtil = KSODataUtil.getInstance(mContext);
            // Runs on the caller's thread; the method returns whatever startUploadData reports.
            result = ksoDataUtil.startUploadData();
        }
        return result;
    }

    /**
     * Writes on the calling thread through the helper set by KSOStatInit. An empty name or a count
     * of 0 or less is skipped, and a null account is stored as an empty string.
     */
    public static void setCountEvent(String eventName, int eventCount, String account){
        if (!TextUtils.isEmpty(eventName) && eventCount > 0) {
            if (null == account) {
                account = "";
            }
            mStatisticsDatabaseHelper.insertCountEvent(eventName, eventCount, account);
        }
    }

    /**
     * Closes the current usage row with the present time; the id is -1 if no activity has been
     * resumed since the class was loaded.
     */
    public static void saveAppExitTimeWhenProcessExit() {
        long id = KSOStatActivityLifecycleCallbacks.getUsageHistoryId();
        mStatisticsDatabaseHelper.updateUsageHistoryEndTime(id, System.currentTimeMillis());
        mStatisticsDatabaseHelper.updateAllStatusAsDone();
    }

    public static void setLoggable(boolean isEnable) {
        LogUtil.setLoggable(isEnable);
    }

    /**
     * eventJson must be non-null; an empty JSON object, or an empty name, means nothing is stored.
     */
    public static void insertType3Event(String eventAccount, String eventName, JSONObject eventJson) {
        if (!TextUtils.isEmpty(eventName) && eventJson.length() > 0) {
            if (null == eventAccount) {
                eventAccount = "";
            }
            mStatisticsDatabaseHelper.insertType3Event(eventName, eventJson.toString(), eventAccount);
        }
    }
}
