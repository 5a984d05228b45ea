package com.android.calendar.agenda;

/**
 * Data the agenda rows fetch in the background.
 */
class AgendaData {

    /**
     * The attendee count of an event row; -1 until it was counted. Local events are counted in
     * the app's provider, others (negative ids) in the system calendar.
     */
    static class Attendees {
        /**
         * Negative ids belong to the system calendar, where isLocal is false.
         */
        long eventId;
        int attendeeCount = -1;
        boolean isLocal = true;
    }
}
