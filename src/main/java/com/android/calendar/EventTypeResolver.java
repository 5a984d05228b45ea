package com.android.calendar;

import android.content.ContentProviderClient;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Tells the agenda list what to do with an event instance while a swiped-away deletion waits for
 * its undo window (EventStore): the waiting instance is held back (2), an instance already
 * deleted but still in the old cursor is dropped (1), any other is listed (0).
 */
public class EventTypeResolver {
    public static final int SHOW = 0;
    public static final int DROP = 1;
    public static final int PENDING = 2;

    /**
     * Long.MIN_VALUE marks that no deletion is waiting. Only an instance whose id equals it and
     * whose begin matches pendingBegin would be held back.
     */
    private static long pendingId = Long.MIN_VALUE;
    private static long pendingBegin;
    /**
     * Keys are "id:begin" for one instance and "id:all" for every instance of an event. For
     * example, event 42 beginning at 1000 gives "42:1000".
     */
    private static final Set<String> deleted = new HashSet<String>();

    /**
     * hasDetails is not used for the decision; every kind of event is treated the same.
     */
    public static synchronized int resolve(long id, long beginMillis, boolean hasDetails) {
        // The waiting check comes first, so an instance that is both waiting and marked deleted is
        // reported PENDING.
        if (id == pendingId && beginMillis == pendingBegin) {
            return PENDING;
        }
        // The "all" key drops every instance of the event, whatever its begin time.
        if (deleted.contains(id + ":" + beginMillis) || deleted.contains(id + ":all")) {
            return DROP;
        }
        return SHOW;
    }

    /**
     * Only one deletion waits at a time; a new call replaces the previous one.
     */
    static synchronized void setPending(long id, long beginMillis) {
        pendingId = id;
        pendingBegin = beginMillis;
    }

    static synchronized boolean isPending(long id, long beginMillis) {
        return id == pendingId && beginMillis == pendingBegin;
    }

    /**
     * Only the id is reset; the old pendingBegin stays but matches nothing without its id.
     */
    static synchronized void clearPending() {
        pendingId = Long.MIN_VALUE;
    }

    /**
     * Remembers a deletion until the list has reloaded; a whole event is marked for all its
     * instances.
     */
    static synchronized void markDeleted(long id, long beginMillis, boolean wholeEvent) {
        deleted.add(wholeEvent ? id + ":all" : id + ":" + beginMillis);
    }

    /**
     * True when the app's calendar provider can be reached, so calendars can be written.
     */
    public static boolean isEnabled(Context context) {
        // A null client means no provider answers for the authority. A non-null client is released
        // at once because only its presence is checked.
        ContentProviderClient client = context.getContentResolver()
                .acquireContentProviderClient("com.velberia.calendar");
        if (client == null) {
            return false;
        }
        client.release();
        return true;
    }
}
