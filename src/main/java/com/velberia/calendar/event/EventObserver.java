/*
 * Turns content-change notifications into a reload request for the time fixed at construction,
 * delivered to IEventObserver.reloadEvent. The Handler passed in decides which thread onChange
 * runs on.
 */
package com.velberia.calendar.event;

import android.database.ContentObserver;
import android.os.Handler;

import com.velberia.mail.utils.LogUtils;

public class EventObserver extends ContentObserver {
    private static final String TAG = "EventObserver";
    private long mMillis;
    private IEventObserver mCallback;

    public EventObserver(Handler handler, long millis, IEventObserver callback) {
        super(handler);
        mMillis = millis;
        mCallback = callback;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        LogUtils.w(TAG, "onChange");

        reloadEvents();
    }

    private void reloadEvents() {
        // With no callback, a change is only logged.
        if (mCallback != null) {
            mCallback.reloadEvent(mMillis);
        }
    }

    public interface IEventObserver {
        public void reloadEvent(long millis);
    }
}
