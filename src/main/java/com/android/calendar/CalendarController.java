/*
 * Keeps one controller per Context, found through getInstance, with the time the screen shows and
 * the observers registered under integer keys. A send method builds an EventUpdate and passes it
 * to dispatch, which first moves the stored time for a go-to request, then copies the observer
 * list under its lock and calls each observer whose supported-type mask shares a bit with the
 * request's type. updateEventInfo also writes an event's description through the content resolver
 * before announcing the change. The static syncDayInfo runs on its own thread and touches neither
 * the observers nor the time.
 */
package com.android.calendar;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import com.velberia.calendar.common.CalendarPreference;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.service.CalendarApiClient;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Event bus of one screen: views send requests (create 1, view 2, edit 8, go to 32, events
 * changed 128, title/time 1024) and the registered observers whose supported types match handle
 * them. It also keeps the time the screen shows.
 */
public class CalendarController {

    /**
     * Each type is a separate bit, so an observer can return several ORed together; a mask of 160
     * (32 | 128) receives go-to and events-changed requests but not view (2).
     */
    public static final long EVENT_CREATE = 1L;
    public static final long EVENT_VIEW = 2L;
    public static final long EVENT_EDIT = 8L;
    public static final long GO_TO = 32L;
    public static final long EVENTS_CHANGED = 128L;
    public static final long UPDATE_TITLE = 1024L;

    /** Bit of extraLong that asks for an all-day event. */
    public static final long EXTRA_ALL_DAY = 32768L;

    /**
     * Both the key and the value are held weakly, so a controller nothing else references can be
     * collected; getInstance then builds a fresh one with the time reset to now.
     */
    private static final WeakHashMap<Context, WeakReference<CalendarController>> instances =
            new WeakHashMap<Context, WeakReference<CalendarController>>();

    private final Context context;
    /**
     * Insertion order is dispatch order; registering again under an existing key replaces that
     * observer in its old position.
     */
    private final LinkedHashMap<Integer, EventObserver> observers = new LinkedHashMap<Integer, EventObserver>();
    private final Time time = new Time();

    public interface EventObserver {
        long getSupportedEventTypes();

        void handleEvent(EventUpdate event);
    }

    public interface DrawerStateListener {
        void onDrawerStateChanged(boolean open);
    }

    /**
     * One request on the bus. Times are null where the sender gives none.
     */
    public static class EventUpdate {
        public long eventType;
        public long id = -1L;
        public Time startTime;
        public Time endTime;
        public Time selectedTime;
        public int x;
        public int y;
        public int viewType;
        public long extraLong;
        public String title;
        public String query;
        public ComponentName componentName;
        public long calendarId = -1L;
        public int color;
        public String location;
        public String rrule;
        public String rdate;
        public int action;
        public List<String> attachments;

        /**
         * True when bit 32768 is set, whatever other bits extraLong carries; for example 32769 is
         * all-day, 1 is not.
         */
        public boolean isAllDay() {
            return (extraLong & EXTRA_ALL_DAY) != 0;
        }
    }

    public static CalendarController getInstance(Context context) {
        // Locking the map makes two threads asking for the same context get the same controller.
        synchronized (instances) {
            CalendarController controller = null;
            WeakReference<CalendarController> ref = instances.get(context);
            if (ref != null) {
                controller = ref.get();
            }
            if (controller == null) {
                controller = new CalendarController(context);
                instances.put(context, new WeakReference<CalendarController>(controller));
            }
            return controller;
        }
    }

    private CalendarController(Context context) {
        this.context = context;
        time.setToNow();
    }

    /**
     * Downloads in the background the day infos (holidays, work days) the server changed since the
     * last sync and stores them in the DayInfos table: rows the server marks invalid are deleted,
     * changed ones replaced. The last sync time becomes the newest change received; the month
     * views then read the days again.
     */
    public static void syncDayInfo(Context context) {
        // The worker thread keeps only the application context, not the caller's activity.
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                CalendarPreference preference = CalendarPreference.get(appContext);
                long lastSync = preference.getDayInfoLastSyncTime();
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("last_update_time", lastSync);
                Result<List<DayInfo>> result = CalendarApiClient.getInstance(appContext).getDayInfos(params);
                // Any failure returns before the sync time is written, so the next call asks again
                // from the same point.
                if (result == null || result.getCode() != 0 || result.getData() == null) {
                    return;
                }
                // Maps each stored day id to the update time it was saved with.
                Map<Long, Long> stored = DayInfo.restoreIdAndLastUpdateTime(appContext);
                for (DayInfo info : result.getData()) {
                    Long storedTime = stored.get(info.getDateId());
                    // A day already stored with the same update time is skipped and does not move
                    // the sync time.
                    if (storedTime != null && storedTime == info.getLastUpdateTime()) {
                        continue;
                    }
                    // A changed day is deleted first and inserted again only when valid, so a day
                    // the server marks invalid leaves no row behind.
                    if (storedTime != null) {
                        DayInfo.deleteWithId(appContext, info.getDateId());
                    }
                    if (info.getInvalid() == DayInfo.STATUS_VALID) {
                        appContext.getContentResolver().insert(CalendarContract2.DayInfo.contentUri,
                                info.toContentValues());
                    }
                    // The newest time received wins: with a stored 100 and changes at 150 and 120,
                    // the next sync asks from 150.
                    lastSync = Math.max(lastSync, info.getLastUpdateTime());
                }
                preference.setDayInfoLastSyncTime(lastSync);
                // The cache is reloaded before the change is announced, so listeners reading after
                // the notification see the new rows.
                WorkStateCache.getInstance(appContext).reload();
                appContext.getContentResolver().notifyChange(CalendarContract2.DayInfo.contentUri, null);
            }
        }).start();
    }

    public void registerEventHandler(int key, EventObserver observer) {
        synchronized (observers) {
            observers.put(key, observer);
        }
    }

    public void deregisterEventHandler(int key) {
        synchronized (observers) {
            observers.remove(key);
        }
    }

    public void deregisterAllEventHandlers() {
        synchronized (observers) {
            observers.clear();
        }
    }

    public long getTime() {
        return time.toMillis(false);
    }

    public void setTime(long millis) {
        time.set(millis);
    }

    public void sendEvent(Object sender, long eventType, Time start, Time end, long eventId, int viewType) {
        // extraLong is 0, with no query and no component.
        sendEvent(sender, eventType, start, end, eventId, viewType, 0L, null, null);
    }

    public void sendEvent(Object sender, long eventType, Time start, Time end, long eventId, int viewType,
                          long extraLong, String query, ComponentName componentName) {
        EventUpdate event = new EventUpdate();
        event.eventType = eventType;
        event.startTime = start;
        event.endTime = end;
        // The selected time is the same Time object as the start, not a copy.
        event.selectedTime = start;
        event.id = eventId;
        event.viewType = viewType;
        event.extraLong = extraLong;
        event.query = query;
        event.componentName = componentName;
        dispatch(sender, event);
    }

    public void sendTimeEvent(Object sender, long eventType, Time start, Time end, Time selected, long eventId,
                              int viewType, long extraLong, String title, ComponentName componentName) {
        EventUpdate event = new EventUpdate();
        event.eventType = eventType;
        event.startTime = start;
        event.endTime = end;
        event.selectedTime = selected;
        event.id = eventId;
        event.viewType = viewType;
        event.extraLong = extraLong;
        event.title = title;
        event.componentName = componentName;
        dispatch(sender, event);
    }

    public void sendEventRelatedEvent(Object sender, long eventType, long eventId, long startMillis,
                                      long endMillis, int x, int y, long selectedMillis) {
        // The form without extraLong sends 0 for it.
        sendEventRelatedEvent(sender, eventType, eventId, startMillis, endMillis, x, y, 0L, selectedMillis);
    }

    public void sendEventRelatedEvent(Object sender, long eventType, long eventId, long startMillis,
                                      long endMillis, int x, int y, long extraLong, long selectedMillis) {
        dispatch(sender, buildEventUpdate(eventType, eventId, startMillis, endMillis, x, y, extraLong, selectedMillis));
    }

    public void createEvent(Object sender, long eventType, long eventId, long startMillis, long endMillis,
                            int x, int y, long selectedMillis) {
        sendEventRelatedEvent(sender, eventType, eventId, startMillis, endMillis, x, y, selectedMillis);
    }

    /**
     * A create request that carries the fields of a draft (speech): title, calendar, colour,
     * location and repeat rule go to the editor with the times.
     */
    public void createEvent(Object sender, long eventType, long eventId, long startMillis, long endMillis,
                            int x, int y, long extraLong, long selectedMillis, String title, long calendarId,
                            int color, String location, String rrule) {
        // The draft fields are set after the common fields, on the same update object that is
        // dispatched.
        EventUpdate event = buildEventUpdate(eventType, eventId, startMillis, endMillis, x, y, extraLong,
                selectedMillis);
        event.title = title;
        event.calendarId = calendarId;
        event.color = color;
        event.location = location;
        event.rrule = rrule;
        dispatch(sender, event);
    }

    /**
     * Writes the note an event info page edited (action 5: the first text is the event's
     * description) and tells the observers the events changed.
     */
    public void updateEventInfo(long eventId, long startMillis, long endMillis, String rrule, String rdate,
                                int x, int action, List<String> attachments) {
        // Only action 5 with a real id writes anything; with no texts the description is stored as
        // an empty string.
        if (action == 5 && eventId > 0) {
            String note = attachments == null || attachments.isEmpty() ? "" : attachments.get(0);
            ContentValues values = new ContentValues();
            values.put("description", note);
            context.getContentResolver().update(CalendarContract2.CalendarColumns2.contentUri, values,
                    "_id=?", new String[]{String.valueOf(eventId)});
        }
        // y is 0 and the selected time is -1, so the selected time becomes the start; the
        // controller itself is the sender.
        EventUpdate event = buildEventUpdate(EVENTS_CHANGED, eventId, startMillis, endMillis, x, 0, 0L, -1L);
        event.rrule = rrule;
        // An empty rdate is passed on as null.
        event.rdate = TextUtils.isEmpty(rdate) ? null : rdate;
        event.action = action;
        event.attachments = attachments;
        dispatch(this, event);
    }

    private EventUpdate buildEventUpdate(long eventType, long eventId, long startMillis, long endMillis,
                                         int x, int y, long extraLong, long selectedMillis) {
        EventUpdate event = new EventUpdate();
        event.eventType = eventType;
        event.id = eventId;
        event.startTime = new Time();
        event.startTime.set(startMillis);
        // -1 means no selected time: selectedTime then shares the start's Time object.
        if (selectedMillis != -1L) {
            event.selectedTime = new Time();
            event.selectedTime.set(selectedMillis);
        } else {
            event.selectedTime = event.startTime;
        }
        event.endTime = new Time();
        event.endTime.set(endMillis);
        event.x = x;
        event.y = y;
        event.extraLong = extraLong;
        return event;
    }

    private void dispatch(Object sender, EventUpdate event) {
        // The go-to time becomes the controller's time before the observers run.
        if (event.eventType == GO_TO && event.selectedTime != null) {
            time.set(event.selectedTime);
        }
        // Copying under the lock lets observers register or deregister from inside handleEvent
        // without changing the map being iterated, and the lock is not held while they run.
        List<EventObserver> targets = new ArrayList<EventObserver>();
        synchronized (observers) {
            for (Map.Entry<Integer, EventObserver> entry : observers.entrySet()) {
                targets.add(entry.getValue());
            }
        }
        for (EventObserver observer : targets) {
            // The test is a bitwise AND, so a request whose type holds several bits reaches every
            // observer sharing any one of them.
            if ((observer.getSupportedEventTypes() & event.eventType) != 0) {
                observer.handleEvent(event);
            }
        }
    }
}
