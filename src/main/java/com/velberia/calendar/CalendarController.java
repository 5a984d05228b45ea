package com.velberia.calendar;

import android.content.Context;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The older home's controller: the event sets shown (the filter) and the handlers that hear about
 * changes. One per application context.
 */
public class CalendarController {
    /**
     * Weak keys, so a controller goes away with its context. Instances are keyed by the exact
     * context passed, so an activity and its application get different controllers.
     */
    private static final WeakHashMap<Context, CalendarController> sInstances =
            new WeakHashMap<Context, CalendarController>();

    private final Set<Long> mEventSetFilter = new HashSet<Long>();
    /**
     * Insertion order, so handlers hear events in registration order. Registering again under a
     * key replaces the handler but keeps its place.
     */
    private final Map<Integer, EventHandler> mEventHandlers = new LinkedHashMap<Integer, EventHandler>();

    public interface EventHandler {
        /** Bit mask of the event types the handler hears. */
        long getSupportedEventTypes();

        void handleEvent(EventInfo event);
    }

    public static class EventInfo {
        public long eventType;
    }

    private CalendarController() {
    }

    public static CalendarController getInstance(Context context) {
        // The lock makes two callers with one context get the same controller.
        synchronized (sInstances) {
            CalendarController controller = sInstances.get(context);
            if (controller == null) {
                controller = new CalendarController();
                sInstances.put(context, controller);
            }
            return controller;
        }
    }

    /** The ids of the event sets shown; the live set. */
    public Set<Long> getEventSetFilter() {
        // Changes made through this set change the filter directly.
        return mEventSetFilter;
    }

    /**
     * null clears the filter.
     */
    public void setEventSetFilter(Set<Long> filter) {
        mEventSetFilter.clear();
        if (filter != null) {
            mEventSetFilter.addAll(filter);
        }
    }

    public void registerEventHandler(int key, EventHandler handler) {
        mEventHandlers.put(key, handler);
    }

    public void deregisterEventHandler(int key) {
        mEventHandlers.remove(key);
    }

    /** Hands the event to every handler that hears its type. */
    public void sendEvent(Object sender, EventInfo event) {
        // A copy, so a handler may register or deregister during delivery without
        // ConcurrentModificationException.
        for (EventHandler handler : mEventHandlers.values().toArray(new EventHandler[0])) {
            // The sender never hears its own event. A handler with mask 0x3 hears type 0x2 but not
            // 0x4.
            if (handler != sender && (handler.getSupportedEventTypes() & event.eventType) != 0) {
                handler.handleEvent(event);
            }
        }
    }
}
