package com.android.calendar.agenda;

import android.database.Cursor;

/**
 * The instances query of the agenda list; the adapters read the columns by index.
 */
class AgendaQuery {

    /**
     * Adapters read these by index, so new columns belong at the end. Some names repeat so each
     * use has its own index.
     */
    static final String[] PROJECTION = {
            "_id",                  // 0 instance
            "title",                // 1
            "eventLocation",        // 2
            "allDay",               // 3
            "hasAlarm",             // 4
            "displayColor",         // 5
            "rrule",                // 6
            "begin",                // 7
            "end",                  // 8
            "event_id",             // 9
            "startDay",             // 10
            "endDay",               // 11
            "selfAttendeeStatus",   // 12 details flags
            "ownerAccount",         // 13
            "hasAttendeeData",      // 14
            "calendar_id",          // 15
            "eventTimezone",        // 16
            "calendar_color",       // 17
            "organizer",            // 18
            "allDay",               // 19 all-day flag of the list items
            "rdate",                // 20
            "finish",               // 21 finished flag of the list items
            "deleted",              // 22 "1" would make a title row
            "organizer"             // 23
    };

    static final String SELECTION = "visible=?";
    static final String[] SELECTION_ARGS = {"1"};
    /**
     * Within a day, all-day entries come before timed ones.
     */
    static final String SORT_ORDER = "startDay ASC, allDay DESC, begin ASC, title ASC";

    /**
     * A cursor of instances with the range of days it was queried for.
     */
    static class QueryResult {
        /**
         * Null until the query completes, then set by the fragment.
         */
        Cursor cursor;
        int firstJulianDay;
        int lastJulianDay;

        QueryResult(int firstJulianDay, int lastJulianDay) {
            this.firstJulianDay = firstJulianDay;
            this.lastJulianDay = lastJulianDay;
        }
    }
}
