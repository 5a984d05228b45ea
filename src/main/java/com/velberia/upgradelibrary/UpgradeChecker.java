/*
 * Tells from stored preferences whether a newer app version is known, and in passing starts at
 * most one background request per screen to refresh that knowledge. The request runs on the
 * AsyncTask thread pool, and its result goes to UpgradeManager.handleUpgrade, which updates the
 * stored latest version. hasNewVersion therefore sees a fresh answer only on a later call. Without
 * a network, the check waits on a connectivity receiver and retries.
 */
package com.velberia.upgradelibrary;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.velberia.device.AppInfo;
import com.velberia.log.LogUtils;
import com.velberia.upgradelibrary.utils.Utils;
import com.velberia.upgradelibrary.utils.VersionUpgradePref;
import com.velberia.util.AppUtils;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Tells whether a newer version than the installed one is known (UpgradeManager stores the
 * latest published version) and asks the server for it at most once a day; a screen that goes
 * away cancels its check with cleanUp.
 */
public class UpgradeChecker {
    private static final String TAG = "UpgradeChecker";
    private static final long CHECK_INTERVAL = 24 * 60 * 60 * 1000L;
    /**
     * Running checks keyed by screen. An entry makes checkIfCan skip that screen; it is removed
     * when the task finishes or by cleanUp.
     */
    private static final Map<Activity, CheckTask> tasks = new WeakHashMap<Activity, CheckTask>();

    public static boolean hasNewVersion(Activity activity) {
        checkIfCan(activity);
        int latest = VersionUpgradePref.get(activity).getLatestVersionCode();
        return latest > AppInfo.getInstance(activity).getVersionCode();
    }

    private static void checkIfCan(final Activity activity) {
        // The last check time is written only after a successful answer, so a failed request is
        // retried on the next call rather than a day later.
        long sinceLastCheck = System.currentTimeMillis() - VersionUpgradePref.get(activity).getLastCheckTime();
        if (tasks.containsKey(activity) || sinceLastCheck < CHECK_INTERVAL) {
            return;
        }
        if (!AppUtils.isNetworkAvailable(activity)) {
            // The retry runs from the receiver once a network connects and is dropped if the
            // screen is finishing; the interval and running-task tests are applied again at that
            // point.
            Utils.registConnectManager(activity, new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        checkIfCan(activity);
                    }
                }
            });
            return;
        }
        CheckTask task = new CheckTask(activity);
        tasks.put(activity, task);
        // THREAD_POOL_EXECUTOR lets the request run beside other AsyncTasks instead of queueing
        // behind them on the serial default.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Cancels the screen's running check and stops waiting for a network.
     */
    public static void cleanUp(Activity activity) {
        CheckTask task = tasks.remove(activity);
        if (task != null) {
            task.cancel(true);
        }
        // There is one network wait for the whole app, so this also drops a wait that another
        // screen registered.
        Utils.unregistConnectManager();
    }

    private static class CheckTask extends AsyncTask<Void, Void, UpgradeInfo> {
        private final Activity activity;
        private final Context context;

        CheckTask(Activity activity) {
            this.activity = activity;
            // The application context is used for the request and preferences, since it outlives
            // the screen.
            this.context = activity.getApplicationContext();
        }

        @Override
        protected UpgradeInfo doInBackground(Void... params) {
            try {
                return Utils.requestLatestVersion(context);
            } catch (Exception e) {
                LogUtils.warn(TAG, "upgrade check failed", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(UpgradeInfo info) {
            // Runs on the main thread, and is not called for a cancelled task, whose entry cleanUp
            // has already removed.
            tasks.remove(activity);
            if (info != null) {
                VersionUpgradePref.get(context).setLastCheckTime(System.currentTimeMillis());
                UpgradeManager.handleUpgrade(activity, info);
            }
        }
    }
}
