/*
 * Tracks app sessions from activity resume and pause events. Both callbacks run on one
 * single-thread executor, so their database work happens in order and off the calling thread. A
 * pause updates the current usage row's end time and schedules an exit runnable mInterval ms
 * later. A resume cancels that runnable and, if the session had ended, starts a new usage row.
 * Switching activities within the interval therefore keeps one session.
 */
package com.velberia.KSO.stat;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.velberia.KSO.stat.Utils.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class KSOStatActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private Handler mHandler = new Handler();
    /**
     * The default exit delay is 2000 ms; the interval constructor replaces it, and 0 is accepted.
     */
    private long mInterval = 2000;
    private boolean isNewSession =  true;
    /**
     * Static so KSOStat can read the current row id; it is -1 until the first session row is
     * inserted.
     */
    private static long mUsageHistoryId = -1;
    private ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();
    private StatisticsDatabaseHelper statisticsDatabaseHelper;

    /**
     * Posted on pause and removed on resume; if it runs, the next resume opens a new session.
     */
    Runnable mExitRunnable = new Runnable() {
        @Override
        public void run() {
            onAppExit();
        }
    };

    public KSOStatActivityLifecycleCallbacks(Context context) {
        if (null == context) {
            throw new RuntimeException("Input context is illegal");
        }
        initDatabaseHelper(context);
    }

    public KSOStatActivityLifecycleCallbacks(Context context, long interval) {
        // The interval is checked before the context, so a negative interval throws even when the
        // context is null.
        if(interval < 0) {
            throw new RuntimeException("Input interval is illegal");
        }
        if (null == context) {
            throw new RuntimeException("Input context is illegal");
        }
        initDatabaseHelper(context);
        mInterval = interval;
    }

    public static long getUsageHistoryId() {
        return mUsageHistoryId;
    }

    public void sendExitMessage() {
        // The Handler is the one created with this object, so the runnable runs on that Handler's
        // looper thread.
        mHandler.postDelayed(mExitRunnable, mInterval);
    }

    public void removeExitMessage() {
        mHandler.removeCallbacks(mExitRunnable);
    }

    private void onAppStart() {
        if (isNewSession) {
            LogUtil.i(KSOStat.TAG, "Is a new start, update all status as done and insert a new session");
            statisticsDatabaseHelper.updateAllStatusAsDone();
            // The row starts with an end time 1500 ms after its start; each later pause replaces
            // it with the real time.
            mUsageHistoryId = statisticsDatabaseHelper.insertNewUsageHistory(System.currentTimeMillis(), System.currentTimeMillis() + 1500);
        }
    }

    private void onAppExit() {
        isNewSession = true;
        LogUtil.i(KSOStat.TAG, "App exit, update the end time and set all status as done");
        statisticsDatabaseHelper.updateAllStatusAsDone();
    }

    private void initDatabaseHelper(Context context) {
        statisticsDatabaseHelper =  StatisticsDatabaseHelper.getInstance(context);
        LogUtil.i(KSOStat.TAG, "Init KSOStatActivityLifecycleCallbacks success");
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        mSingleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                removeExitMessage();
                onAppStart();
            }
        });
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mSingleThreadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Cleared here so that a resume arriving before the exit runnable keeps the same
                // usage row.
                isNewSession = false;
                statisticsDatabaseHelper.updateUsageHistoryEndTime(mUsageHistoryId, System.currentTimeMillis());
                sendExitMessage();
            }
        });
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
