package com.android.calendar;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;

import com.android.calendar.event.EventCursorMapper;
import com.velberia.calendar.provider.CalendarContract2;

/**
 * Deletes event instances from the agenda list with an undo window: while switched off
 * (setEnabled(false)) a scheduled deletion only waits, and its instance is held out of the list
 * (EventTypeResolver); once switched on, scheduling deletes for good. which: 0 only this
 * instance of a repeating event, -1 what the waiting deletion asked for (else the whole event),
 * any other value the whole event.
 */
public class EventStore {
    private final Context context;
    private final Activity activity;
    private final boolean exitWhenDone;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean enabled = true;
    /**
     * Only the which of the last waiting deletion is kept.
     */
    private int pendingWhich = 0;

    public EventStore(Context context, Activity activity, boolean exitWhenDone) {
        this.context = context;
        this.activity = activity;
        this.exitWhenDone = exitWhenDone;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * onRestore runs at once (the swiped row goes back to its place); onDone runs when the
     * deletion is waiting or done, so the list can reload.
     */
    public void scheduleDelete(long begin, long end, long eventId, int which, Runnable onRestore,
            Runnable onDone) {
        if (onRestore != null) {
            // Posted, so it runs after this method returns, on the main thread.
            handler.post(onRestore);
        }
        // While switched off nothing is deleted: the instance is only marked as waiting and its
        // choice stored.
        if (!enabled) {
            EventTypeResolver.setPending(eventId, begin);
            pendingWhich = which;
        } else {
            // Queries and deletes on the calling thread.
            delete(begin, end, eventId, which);
        }
        if (onDone != null) {
            handler.post(onDone);
        }
    }

    public void scheduleDelete(long begin, long end, long eventId, int which, boolean exit) {
        scheduleDelete(begin, end, eventId, which, null, null);
        // Closes only when both this call and the constructor ask for it and the activity is not
        // already finishing.
        if (exit && exitWhenDone && activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    private void delete(long begin, long end, long eventId, int which) {
        if (which == -1) {
            // -1 takes the stored choice only if this same event and begin are the ones waiting;
            // otherwise the whole event goes.
            which = EventTypeResolver.isPending(eventId, begin) ? pendingWhich : EventCursorMapper.MODIFY_ALL;
        }
        // Cleared before the lookup, so the wait ends even when the event no longer exists.
        EventTypeResolver.clearPending();
        CalendarConstants event = new CalendarConstants();
        Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, eventId),
                EventCursorMapper.EVENT_PROJECTION, null, null, null);
        // With no cursor or no row, nothing is deleted or marked.
        if (cursor == null) {
            return;
        }
        try {
            if (!cursor.moveToFirst()) {
                return;
            }
            EventCursorMapper.readEvent(event, cursor);
        } finally {
            cursor.close();
        }
        event.originalStart = begin;
        event.originalEnd = end;
        // which 0 on an event that does not repeat deletes the whole event.
        boolean onlyThis = which == 0 && EventCursorMapper.isRecurringEvent(event);
        new EventCursorMapper(context).deleteEvent(event,
                onlyThis ? EventCursorMapper.MODIFY_SELECTED : EventCursorMapper.MODIFY_ALL);
        EventTypeResolver.markDeleted(eventId, begin, !onlyThis);
    }
}
