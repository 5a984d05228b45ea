package com.velberia.calendar.event;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.android.calendar.Event;

import java.util.ArrayList;
import java.util.Set;

/**
 * Loads the app's events of days days from millis (a negative millis: the days around today) for
 * the older lists, through the current lists' loader. That loader's events carry no event set, so
 * the event-set filter the lists pass selects nothing out.
 */
public class EventsInDayLoader extends AsyncTaskLoader<ArrayList<EventView>> {
    private final com.android.calendar.EventsInDayLoader mSource;
    private ArrayList<EventView> mEvents;

    public EventsInDayLoader(Context context, long millis, int days, Set<Long> eventSetFilter) {
        super(context);
        mSource = new com.android.calendar.EventsInDayLoader(context, millis, days);
    }

    @Override
    protected void onStartLoading() {
        // Hands back the cached list at once, so a restarted screen is not left empty while it
        // reloads.
        if (mEvents != null) {
            deliverResult(mEvents);
        }
        // Reloads only when content changed or nothing has been loaded yet.
        if (takeContentChanged() || mEvents == null) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(ArrayList<EventView> data) {
        // Cached even when stopped, so the next start can deliver it.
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
        ArrayList<EventView> views = new ArrayList<EventView>();
        for (Event event : mSource.loadInBackground()) {
            EventView view = new EventView();
            view.setId(event.id);
            // Every loaded event is marked as the app's own.
            view.setType(1);
            view.setContent(event.title);
            view.setLocation(event.location);
            view.setStartTime(event.startMillis);
            view.setEndTime(event.endMillis);
            // Source done 1 gives status 2. Any other value gives 1, so no view is ever 0.
            view.setStatus(event.done == 1 ? 2 : 1);
            views.add(view);
        }
        return views;
    }
}
