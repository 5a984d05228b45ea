package com.android.calendar;

import android.content.Context;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One event instance of the day pages: title, time, colour and done state.
 */
public class Event {
    public long id;
    public String title;
    public String location;
    public boolean allDay;
    public int color;
    public long startMillis;
    public long endMillis;
    public int startDay;
    public int endDay;
    public int startMinute;
    public int endMinute;
    public boolean isRepeating;
    /** 1 done, 0 not done, -1 not known yet. */
    public int done = -1;

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    /**
     * Fills events with the visible instances of the days from startDay (Julian day) on. A request
     * whose id is no longer the current sequence number is stale and loads nothing.
     */
    public static void loadEvents(Context context, ArrayList<Event> events, int startDay, int days,
            int requestId, AtomicInteger sequenceNumber) {
        // The list is cleared before the stale check, so a stale request leaves it empty.
        events.clear();
        // A newer request has changed the sequence number, so this one is dropped before any
        // query.
        if (requestId != sequenceNumber.get()) {
            return;
        }
        ArrayList<EventItem> items = new ArrayList<EventItem>();
        EventLoader.loadInstances(context, items, startDay, days);
        // Each EventItem field is copied one by one. A field added to EventItem and needed here
        // must be copied as well.
        for (EventItem item : items) {
            Event event = new Event();
            event.id = item.id;
            event.title = item.title;
            event.location = item.location;
            event.allDay = item.allDay;
            event.color = item.color;
            event.startMillis = item.startMillis;
            event.endMillis = item.endMillis;
            event.startDay = item.startDay;
            event.endDay = item.endDay;
            event.startMinute = item.startMinute;
            event.endMinute = item.endMinute;
            event.isRepeating = item.isRepeating;
            event.done = item.done;
            events.add(event);
        }
    }
}
