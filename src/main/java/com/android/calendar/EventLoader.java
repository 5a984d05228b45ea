/*
 * Loads the event instances of a range of Julian days from the app's instances provider, reading
 * through a single background thread and delivering on the main thread. loadEvents stamps each
 * request with an increasing sequence number and queues it. The loader thread skips all but the
 * last queued request, fills a fresh list, and posts to the main thread. There the caller's list
 * is replaced and successCallback runs, but only if no newer request has been made meanwhile.
 * Requests are handled only between startLoading and stopLoading, while loadInstances can also be
 * called directly, as Event.loadEvents does.
 */
package com.android.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.provider.CalendarContract2;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the event instances of a range of days on its own thread and hands them to the UI
 * thread. Only the newest request counts: a request that is overtaken runs its cancel callback.
 */
public class EventLoader {

    private static final String TAG = "EventLoader";

    /**
     * The index comments must match the getX(index) reads in loadInstances, so change both
     * together.
     */
    static final String[] PROJECTION = {
            "event_id",             // 0
            "title",                // 1
            "eventLocation",        // 2
            "allDay",               // 3
            "eventColor",           // 4
            "calendar_color",       // 5
            "begin",                // 6
            "end",                  // 7
            "startDay",             // 8
            "endDay",               // 9
            "startMinute",          // 10
            "endMinute",            // 11
            "rrule",                // 12
            "rdate",                // 13
            "finish",               // 14
            "calendar_access_level" // 15
    };

    private final Context context;
    /**
     * Bound to the main looper, so callbacks and list changes run on the UI thread whichever
     * thread calls loadEvents.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the id of the newest request. A result is delivered only while its request id still
     * equals this value.
     */
    private final AtomicInteger sequenceNumber = new AtomicInteger();
    private final LinkedBlockingQueue<LoadEventsRequest> loaderQueue = new LinkedBlockingQueue<LoadEventsRequest>();
    private LoaderThread loaderThread;

    public EventLoader(Context context) {
        this.context = context;
    }

    public void startLoading() {
        if (loaderThread == null) {
            loaderThread = new LoaderThread();
            loaderThread.start();
        }
    }

    public void stopLoading() {
        if (loaderThread != null) {
            // shutdown sets the flag and interrupts a waiting take. Requests still queued stay in
            // loaderQueue for the next thread.
            loaderThread.shutdown();
            loaderThread = null;
        }
    }

    /**
     * Fills events with the instances of numDays days from the Julian day startDay, then runs
     * successCallback on the UI thread; cancelCallback runs instead when a newer request came.
     */
    public void loadEvents(int numDays, ArrayList<EventItem> events, int startDay, Runnable successCallback,
                           Runnable cancelCallback) {
        // The first request gets id 1. Each call makes every earlier request stale.
        LoadEventsRequest request = new LoadEventsRequest(sequenceNumber.incrementAndGet(), startDay, numDays,
                events, successCallback, cancelCallback);
        try {
            // The queue has no capacity bound, so put never waits for space.
            loaderQueue.put(request);
        } catch (InterruptedException e) {
            Log.e(TAG, "loadEvents() interrupted");
        }
    }

    /**
     * Reads the visible instances between the two Julian days (inclusive).
     */
    public static void loadInstances(Context context, ArrayList<EventItem> events, int startDay, int numDays) {
        events.clear();
        Uri.Builder builder = CalendarContract2.Instances.whenByDayUri.buildUpon();
        // The end day is inclusive: startDay 2460000 with numDays 7 gives the path segments
        // 2460000 and 2460006.
        builder.appendPath(String.valueOf(startDay)).appendPath(String.valueOf(startDay + numDays - 1));
        if (WpsCalendarPrefs.getInstance(context).isShowSysCalendar()) {
            builder.appendQueryParameter(CalendarContract2.showSysCalendarParams, "true");
        }
        // Only a Boolean TRUE setting hides completed events; a missing value or another type
        // leaves them shown.
        boolean hideDone = Boolean.TRUE.equals(CalendarApplication.getInstance().getSetting("hideCompletedEvents"));
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(builder.build(), PROJECTION, "visible=?", new String[]{"1"},
                "startDay ASC, allDay DESC, begin ASC, end DESC, title ASC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                EventItem item = new EventItem();
                item.id = cursor.getLong(0);
                item.title = cursor.getString(1);
                item.location = cursor.getString(2);
                item.allDay = cursor.getInt(3) != 0;
                // A null or zero event colour falls back to the calendar's colour.
                item.color = cursor.isNull(4) || cursor.getInt(4) == 0 ? cursor.getInt(5) : cursor.getInt(4);
                item.startMillis = cursor.getLong(6);
                item.endMillis = cursor.getLong(7);
                item.startDay = cursor.getInt(8);
                item.endDay = cursor.getInt(9);
                item.startMinute = cursor.getInt(10);
                item.endMinute = cursor.getInt(11);
                // An event counts as repeating when either its rrule or its rdate is non-empty.
                item.isRepeating = !TextUtils.isEmpty(cursor.getString(12)) || !TextUtils.isEmpty(cursor.getString(13));
                // A finished event is known from its column; others are left to the extended
                // property check.
                item.done = cursor.getInt(14) == 1 ? 1 : -1;
                // A missing access level becomes 500, which canModify treats as modifiable because
                // it is above 200.
                item.accessLevel = cursor.isNull(15) ? 500 : cursor.getInt(15);
                // Events of the app's own calendars have positive ids, events of the system
                // calendar negative ones; the views save, convert and open the app's events
                // through the app's provider and screens.
                boolean local = item.id > 0;
                item.isMemo = local;
                item.isNewEvent = local;
                item.launchEventInfo = local;
                if (item.title == null) {
                    item.title = "";
                }
                // Done events are dropped here, so hidden events never reach the caller's list.
                if (hideDone && item.done == 1) {
                    continue;
                }
                events.add(item);
            }
        } finally {
            cursor.close();
        }
    }

    private class LoadEventsRequest {
        final int id;
        final int startDay;
        final int numDays;
        final ArrayList<EventItem> events;
        final Runnable successCallback;
        final Runnable cancelCallback;

        LoadEventsRequest(int id, int startDay, int numDays, ArrayList<EventItem> events,
                          Runnable successCallback, Runnable cancelCallback) {
            this.id = id;
            this.startDay = startDay;
            this.numDays = numDays;
            this.events = events;
            this.successCallback = successCallback;
            this.cancelCallback = cancelCallback;
        }

        void processRequest() {
            // The list is filled on a copy so the UI never sees it half done.
            final ArrayList<EventItem> loaded = new ArrayList<EventItem>();
            try {
                loadInstances(context, loaded, startDay, numDays);
            } catch (RuntimeException e) {
                // Rows read before the failure stay in loaded and are still delivered as a
                // success.
                Log.e(TAG, "loading events failed", e);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // This check runs on the main thread after loading. For example, if request 1
                    // is loading when request 2 is queued, the sequence number is already 2.
                    // Request 1's rows are then dropped and its cancel callback is posted instead.
                    if (id == sequenceNumber.get()) {
                        events.clear();
                        events.addAll(loaded);
                        if (successCallback != null) {
                            successCallback.run();
                        }
                    } else {
                        // The cancel callback is posted again, so it runs on a later turn of the
                        // main loop.
                        skipRequest();
                    }
                }
            });
        }

        void skipRequest() {
            if (cancelCallback != null) {
                handler.post(cancelCallback);
            }
        }
    }

    private class LoaderThread extends Thread {
        /**
         * volatile so the flag set by shutdown on the caller's thread is seen by this thread.
         */
        private volatile boolean done;

        LoaderThread() {
            super("EventLoader");
        }

        void shutdown() {
            done = true;
            interrupt();
        }

        @Override
        public void run() {
            while (!done) {
                try {
                    // take blocks until a request arrives. An interrupt from shutdown ends the
                    // wait with InterruptedException.
                    LoadEventsRequest request = loaderQueue.take();
                    // Older requests still queued are overtaken by the newest one.
                    while (!loaderQueue.isEmpty()) {
                        request.skipRequest();
                        request = loaderQueue.take();
                    }
                    request.processRequest();
                } catch (InterruptedException e) {
                    // After an interrupt the loop checks done again and exits once shutdown has
                    // set it.
                    Log.d(TAG, "loader thread stopped");
                }
            }
        }
    }
}
