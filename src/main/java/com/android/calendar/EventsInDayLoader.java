/*
 * Loads events for a range of days on a background thread and keeps the last result so it can be
 * delivered again when the loader restarts. loadInBackground calls Event.loadEvents starting at
 * the Julian day of mMillis and covering mDays days. A negative mMillis switches to a window
 * running from 30 days before today's midnight to 30 days after it. That window is computed once
 * per loader instance and reused on later loads. Stopping cancels any load in flight, and
 * resetting clears the cached list in place.
 */
package com.android.calendar;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.android.utils.CalendarDateUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicInteger;

public class EventsInDayLoader extends AsyncTaskLoader<ArrayList<Event>> {

    public static final int EVENTS_IN_DAY_LOADER = 5;
    private static final String TAG = "EventInDayLoader";
    private ArrayList<Event> mEvents = null;
    private Context mContext;
    private long mMillis;
    /**
     * The default of 1 is always overwritten by the constructor.
     */
    private int mDays = 1;

    /**
     * Both stay 0 until the first load with a negative mMillis, which fills them in.
     */
    private long mMinTime;
    private long mMaxTime;

    public EventsInDayLoader (Context context,long millis ,int days) {
        super(context);
        mMillis = millis;
        mDays = days;
        mContext = context;
    }

    @Override
    protected void onStartLoading() {

        // Hands the cached list back at once so a restarted loader shows data without waiting for
        // a new query.
        if (mEvents != null) {
            deliverResult(mEvents);
        }
        // Loads when nothing is cached yet or the content has changed since the last load.
        if (takeContentChanged() || mEvents == null) {
            forceLoad();
        }
        super.onStartLoading();
    }

    @Override
    public void deliverResult(ArrayList<Event> data) {
        if (isReset() && data != null) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            data.clear();
        }
        // The list is cached even after a reset, when it has just been emptied.
        mEvents = data;
        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        // Cancels a load in progress; a result already cached in mEvents is kept.
        cancelLoad();
    }

    @Override
    protected boolean onCancelLoad() {
        return super.onCancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();

        if (mEvents != null) {
            // The list is cleared in place, so any consumer still holding the same list object
            // sees it become empty.
            mEvents.clear();
        }
    }

    @Override
    public ArrayList<Event> loadInBackground() {
        final ArrayList<Event> allEvents = Lists.newArrayList();

        loadAndroidEvents(allEvents);
        return allEvents;
    }

    private void loadAndroidEvents(final ArrayList<Event> allEvents) {
        final ArrayList<Event> events = Lists.newArrayList();
        // Julian day number of the requested start time, used as the first day to load.
        int mStartDay = CalendarDateUtils.toJuliaDay(mMillis);
        int numOfDay = mDays;
        // A negative start time means: load a window of days around today
        if (mMillis < 0) {
            // Both bounds being 0 means the window has not been computed yet.
            if (mMinTime == mMaxTime && mMinTime == 0L) {
                Calendar c = Calendar.getInstance();
                CalendarDateUtils.clearTime(c);
                c.add(Calendar.DATE, 30);
                mMaxTime = c.getTimeInMillis();

                c = Calendar.getInstance();
                CalendarDateUtils.clearTime(c);
                c.add(Calendar.DATE, -30);
                mMinTime = c.getTimeInMillis();
            }
            mStartDay = CalendarDateUtils.toJuliaDay(mMinTime);
            // With bounds 30 days on either side of today's midnight, the difference is about 60
            // days of milliseconds, so about 60 days are loaded starting 30 days back.
            numOfDay = (int) ((mMaxTime - mMinTime) / 86400000L);
        }
        Event.loadEvents(getContext(), events, mStartDay,
                numOfDay , 0, new AtomicInteger(0));
        allEvents.addAll(events);
    }
}
