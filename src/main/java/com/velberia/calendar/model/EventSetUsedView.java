/*
 * Extends EventSet with a usage count read from the used-view content URI. Static lookups query
 * that URI by title, by owner with the most used first, by row id, or by event set id. Each lookup
 * builds at most one instance from the first row, closes its cursor before returning, and gives
 * null when nothing matches.
 */
package com.velberia.calendar.model;

import android.content.Context;
import android.database.Cursor;

import com.velberia.calendar.provider.EventContract;

public class EventSetUsedView extends EventSet {
    private static final String TAG = "EventSetUsedView";

    private int mUsedTimes = 0;

    /**
     * Drops the last character of the parent's text, expected to be its closing brace, and appends
     * the count, so "...}" becomes "..., usedTimes=3\n}".
     */
    @Override
    public String toString() {
        String result = super.toString();
        return result.substring(0, result.length() - 1) + ", usedTimes=" + mUsedTimes + "\n}";
    }

    public int getUsedTimes() {
        return mUsedTimes;
    }

    public void setUsedTimes(int usedTimes) {
        this.mUsedTimes = usedTimes;
    }

    @Override
    public void restore(Cursor cursor) {
        super.restore(cursor);
        // The count is read by position, so every query feeding this method must return used_times
        // at column 7.
        mUsedTimes = cursor.getInt(7);
    }

    /**
     * Returns the first row whose title matches exactly, or null. Any query failure is printed and
     * also ends in null.
     */
    public static EventSetUsedView getEventSetByTitle(Context context, String title) {

        EventSetUsedView eventSet = null;

        Cursor cursor = null;
        try {
            String eventSetSelection = "title =?";

            cursor = context.getContentResolver().query(EventContract.EventSetUsedView.CONTENT_URI,
                    EventContract.EventSetUsedView.CONTENT_PROJECTION, eventSetSelection,
                    new String[]{title}, null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    eventSet = new EventSetUsedView();
                    eventSet.restore(cursor);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return eventSet;
    }

    /**
     * Rows are sorted by used_times descending, so the first row is the set this owner picks most.
     * The userId is bound as the argument in both selection forms: userId 0 gives "(user_id =? or
     * user_id is null)" with "0", while 42 gives "user_id =?" with "42".
     */
    public static EventSetUsedView getMostUsedEventSetsByUserId(Context context, long userId) {

        EventSetUsedView eventSet = null;

        String eventSetSelection = "user_id";
        // Without an account, rows stored with the given id or with no user_id are both
        // accepted.
        if (userId <= 0) { // no account
            eventSetSelection = "(user_id =? or user_id is null)";
        } else {
            eventSetSelection += " =?";
        }

        // Unlike the title lookup, a failing query here is not caught and reaches the caller.
        Cursor cursor = context.getContentResolver().query(EventContract.EventSetUsedView.CONTENT_URI,
                EventContract.EventSetUsedView.CONTENT_PROJECTION, eventSetSelection,
                new String[]{String.valueOf(userId)}, "used_times DESC");
        try {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    eventSet = new EventSetUsedView();
                    eventSet.restore(cursor);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return eventSet;
    }

    public static EventSetUsedView restoreContentWithId(Context context, long id) {
        return BasicContent.restoreContentWithId(context, EventSetUsedView.class,
                EventContract.EventSetUsedView.CONTENT_URI, EventContract.EventSetUsedView.CONTENT_PROJECTION,
                id);
    }

    public static EventSetUsedView restoreContentWithEventSetId(Context context, long eventSetId) {
        // A null projection asks for every column, so restore's fixed index 7 relies on the view's
        // own column order.
        Cursor cursor = context.getContentResolver().query(EventContract.EventSetUsedView.CONTENT_URI, null,
                "event_set_id=?", new String[]{String.valueOf(eventSetId)}, null);
        if (cursor != null) {
            EventSetUsedView view = null;
            try {
                if (cursor.moveToFirst()) {
                    view = new EventSetUsedView();
                    view.restore(cursor);
                }
            } finally {
                cursor.close();
            }
            return view;
        }
        return null;
    }

}
