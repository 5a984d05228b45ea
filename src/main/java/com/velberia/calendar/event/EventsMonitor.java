/*
 * A process-wide singleton that, once started, schedules a single delayed update on the events
 * content provider: three seconds after start(), every event row whose sync_flag is 4 is reset to
 * 0. start() first cancels any pending run, so calling it again pushes the deadline back instead
 * of queuing a second update, and stop() cancels it outright. The events list starts empty and is
 * handed out as the live object; nothing here fills it.
 */
package com.velberia.calendar.event;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;

import com.google.common.collect.Lists;
import com.velberia.calendar.model.Event;
import com.velberia.calendar.provider.EventContract;

import java.util.List;

/**
 * @brief 事件监听
 */
public class EventsMonitor {
    private static final String TAG = "EventsMonitor";
    /**
     * 定时时间
     */
    private static final int DURATION = 3000;

    /**
     * 静态单例
     */
    private static EventsMonitor sInstance;

    /**
     * 上下文对象
     */
    private Context mContext;

    /**
     * 事件列表
     */
    private List<Event> mEvents;

    /**
     * 创建线程的Handler
     */
    private Handler mHandler;

    private Runnable mRunnable;

    /**
     * 构造
     * @param context 上下文
     */
    private EventsMonitor(Context context) {
        mEvents = Lists.newArrayList();
        mContext = context;
        // The no-argument Handler binds to the Looper of the thread that first calls getInstance,
        // so that thread needs a Looper and the delayed update runs on it.
        mHandler = new Handler();
    }

    /**
     * 单例模式
     * @param context 上下文
     * @return （单例）EventsMonitor
     */
    public static EventsMonitor getInstance(Context context) {
        if (sInstance == null) {
            // The first context passed in is kept for the singleton's whole life; later calls
            // ignore their argument.
            sInstance = new EventsMonitor(context);
        }
        return sInstance;
    }

    /**
     * 开启监听
     */
    public synchronized void start() {
        // Cancelling first keeps at most one update pending, e.g. start() at 0 s and again at 2 s
        // fires once, at 5 s.
        stop();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                // 将同步标志为4的事件重置为0
                ContentValues value = new ContentValues(1);
                value.put("sync_flag", Integer.valueOf(0));
                mContext.getContentResolver().update(
                        EventContract.Event.CONTENT_URI, value,
                        "sync_flag=?",
                        new String[]{String.valueOf(4)});
            }
        };
        // The runnable is posted once and does not re-post itself, so each start() yields at most
        // one update.
        mHandler.postDelayed(mRunnable, DURATION);
    }

    /**
     * 停止监听
     */
    public synchronized void stop() {
        if (mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
        }
    }


    /**
     * 获取事件列表
     * @return List<Event> 事件列表
     */
    public List<Event> getEvents() {
        return mEvents;
    }
}
