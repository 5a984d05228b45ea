package com.android.calendar.agenda;

/**
 * Rows of the agenda by day.
 */
class AgendaByDayAdapter {

    /**
     * One event row: its event, day and start, and what was looked up for it (done: -1 unknown,
     * 0 no, 1 yes; attendee count -1 unknown).
     */
    static class RowInfo {
        long mEventId;
        int mDay;
        long mEventStartTimeMilli;
        int done = -1;
        int attendeeCount = -1;
        /**
         * Decides whether the row's details are looked up in the app's provider or the system
         * calendar.
         */
        boolean isLocal = true;
        boolean hasExtendedPro;
    }
}
