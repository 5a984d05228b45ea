/*
 * Computes lunar calendar data for ranges of days off the UI thread and keeps it in a static
 * LruCache keyed by day number. loadLunarInBackground queues a request, which is handed to the
 * LoaderThread created in startBackgroundThread. processRequest fills in only the days missing
 * from the cache and then posts the UI callback to the loader's handler. startBackgroundThread
 * must run before requests can be processed.
 */
package com.android.calendar;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.util.LruCache;

import com.velberia.calendar.utils.Lunar;
import com.velberia.mail.utils.LogUtils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 农历加载类
 */
public class LunarInfoLoader extends BaseLoader{

    /**
     * LruCache without an overridden sizeOf counts entries, so this keeps up to 0x80000 days of
     * lunar data.
     */
    private static final int LUNAR_CACHE_SIZE = 0x80000;
    public static LruCache<Integer,Lunar> sLunarCache = new LruCache<Integer, Lunar>(LUNAR_CACHE_SIZE);


    public LunarInfoLoader(Context context) {
        mContext = context.getApplicationContext();
        mLoaderQueue = new LinkedBlockingQueue<>();
    }

    public void startBackgroundThread() {
        mLoaderThread = new LoaderThread(mLoaderQueue,this);
        mLoaderThread.start();
    }

    public void stopBackgroundThread() {
        if (mLoaderThread != null) {
            mLoaderThread.shutdown();
            // Also drops callbacks already posted to the handler so none run after the loader is
            // stopped.
            mHandler.removeCallbacksAndMessages(null);
        }
    }


    public void loadLunarInBackground(int startDay,int numDays,Runnable uiCallback) {
        // A start day of 0 is rejected with a warning, and its callback never runs.
        if (startDay == 0) {
            LogUtils.w ("LunarInfoLoader","startDay is 0");
        } else {
            // Copies the week-start setting into Lunar's static field before queuing the request.
            Lunar.sFirstDayOfWeek = (Integer) CalendarApplication.getInstance().getSetting("weekStart");
            LoadLunarRequest request = new LoadLunarRequest(startDay,numDays,uiCallback);
            try {
                // The queue is an unbounded LinkedBlockingQueue, so put does not wait for space;
                // the catch only covers an interrupt.
                mLoaderQueue.put(request);
            } catch (InterruptedException ex) {
                Log.e("Cal", "loadEventDaysInBackground() interrupted!");
            }
        }
    }

    private static class LoadLunarRequest implements LoadRequest {
        public int startDay;
        public int numDays;
        public Runnable uiCallback;

        public LoadLunarRequest(int startDay, int days,Runnable uiCallback) {
            this.startDay = startDay;
            this.numDays = days;
            this.uiCallback = uiCallback;
        }

        @Override
        public void processRequest(BaseLoader lunarLoader) {
            final Handler handler = lunarLoader.mHandler;
            for (int i = 0; i < numDays; i++) {
                // Days already cached are skipped, so repeated requests for the same range only
                // post the callback.
                if (sLunarCache.get(startDay+i) == null) {
                    Lunar lunar = new Lunar(startDay+i);
                    lunar.isFestival();
                    sLunarCache.put(startDay+i,lunar);
                }
            }
            // Posted only after every day in the range is cached, so the callback can read all of
            // them from sLunarCache.
            handler.post(uiCallback);
        }

        @Override
        public void skipRequest(BaseLoader lunarLoader) {

        }

        @Override
        public String toString() {
            return startDay + ":" + numDays + ":" + uiCallback;
        }

    }
}
