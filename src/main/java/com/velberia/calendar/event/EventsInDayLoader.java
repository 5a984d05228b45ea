package com.velberia.calendar.event;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.android.calendar.Event;
import com.android.utils.CalendarDateUtils;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loads the app's events of days days from millis for the older lists. The events table keeps no
 * event set, so the event-set filter the lists pass selects nothing out.
 */
public class EventsInDayLoader extends AsyncTaskLoader<ArrayList<EventView>> {
    private final long mMillis;
    private final int mDays;
    private ArrayList<EventView> mEvents;

    public EventsInDayLoader(Context context, long millis, int days, Set<Long> eventSetFilter) {
        super(context);
        mMillis = millis;
        mDays = days;
    }

    @Override
    protected void onStartLoading() {
        if (mEvents != null) {
            deliverResult(mEvents);
        }
        if (takeContentChanged() || mEvents == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(ArrayList<EventView> data) {
        mEvents = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public ArrayList<EventView> loadInBackground() {
        ArrayList<Event> events = new ArrayList<Event>();
        Event.loadEvents(getContext(), events, CalendarDateUtils.toJuliaDay(mMillis), mDays, 0,
                new AtomicInteger(0));
        ArrayList<EventView> views = new ArrayList<EventView>();
        for (Event event : events) {
            EventView view = new EventView();
            view.setId(event.id);
            view.setType(1);
            view.setContent(event.title);
            view.setLocation(event.location);
            view.setStartTime(event.startMillis);
            view.setEndTime(event.endMillis);
            view.setStatus(event.done == 1 ? 2 : 1);
            views.add(view);
        }
        return views;
    }
}
