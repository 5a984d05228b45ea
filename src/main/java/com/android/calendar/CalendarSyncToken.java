/*
 * Reads and writes the sync token kept for each calendar in the app provider's calendar rules
 * table, keyed by the calendar's local id. queryByLocalId returns an object holding the first
 * matching row, or null. saveSyncToken updates the calendar's row and inserts a new one only when
 * the update changed nothing.
 */
package com.android.calendar;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.velberia.calendar.provider.CalendarContract2;

/**
 * The sync token of a calendar's rules (a row of calendar_rules, one per calendar).
 */
public class CalendarSyncToken {
    private long calendarLocalId;
    private String syncToken;

    public static CalendarSyncToken queryByLocalId(Context context, long calendarLocalId) {
        Cursor cursor = context.getContentResolver().query(CalendarContract2.CalendarRules.contentUri,
                new String[]{"calendarLocalId", "syncToken"}, "calendarLocalId=?",
                new String[]{String.valueOf(calendarLocalId)}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // A calendar with no row also yields null, the same as a query that returned no
            // cursor, so callers cannot tell the two cases apart.
            if (!cursor.moveToFirst()) {
                return null;
            }
            CalendarSyncToken token = new CalendarSyncToken();
            token.calendarLocalId = cursor.getLong(0);
            token.syncToken = cursor.getString(1);
            return token;
        } finally {
            // The cursor is closed on every path, including the early return for an empty result.
            cursor.close();
        }
    }

    /**
     * Stores the token, replacing the calendar's old one.
     */
    public static void saveSyncToken(Context context, String syncToken, long calendarLocalId) {
        ContentValues values = new ContentValues();
        values.put("syncToken", syncToken);
        // update returns the number of rows changed, so zero means the calendar has no row yet.
        // The local id is added to the values only for the insert, because the update already
        // selects the row by it.
        if (context.getContentResolver().update(CalendarContract2.CalendarRules.contentUri, values,
                "calendarLocalId=?", new String[]{String.valueOf(calendarLocalId)}) == 0) {
            values.put("calendarLocalId", calendarLocalId);
            context.getContentResolver().insert(CalendarContract2.CalendarRules.contentUri, values);
        }
    }

    public long getCalendarLocalId() {
        return calendarLocalId;
    }

    public String getSyncToken() {
        return syncToken;
    }
}
