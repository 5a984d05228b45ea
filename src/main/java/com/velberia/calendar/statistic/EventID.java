/*
 * Holds constants that name statistics events. Each name starts with APP_NAME, and grouped names
 * also carry their group's TAG, so Agenda.OPEN_DRAWER is "Calendar_AGENDA_OPEN_DRAWER".
 */
package com.velberia.calendar.statistic;

public class EventID {
    /**
     * A numeric client identifier; none of the event names below use it.
     */
    public static final int CLIENT_ID = 34;
    public static final String APP_NAME = "Calendar_";

    public static final String APP_START = APP_NAME + "START";
    public static final String APP_EXIT = APP_NAME + "EXIT";

    /**
     * Fields declared in an interface are implicitly public, static and final, so these group
     * constants can be read from anywhere as plain constants.
     */
    public interface Basic {
        static final String TAG = APP_NAME + "BASIC_";

        static final String LOG_IN = TAG + "LOG_IN";
    }

    public interface Agenda {
        static final String TAG = APP_NAME + "AGENDA_";

        static final String OPEN_DRAWER = TAG + "OPEN_DRAWER";
        static final String PUSH_TO_REFRESH = TAG + "PUSH_TO_REFRESH";
        static final String PULL_TO_REFRESH = TAG + "PULL_TO_REFRESH";
        static final String NO_EVENT_TODAY = TAG + "NO_EVENT_TODAY";
        static final String CREATE_EVENT_BY_ASR = TAG + "CREATE_EVENT_BY_ASR";
        static final String CREATE_EVENT = TAG + "CREATE_EVENT";
        static final String OPEN_MESSAGE_CENTER = TAG + "OPEN_MESSAGE_CENTER";
    }

    public interface Speech {
        static final String TAG = APP_NAME + "SPEECH_";
    }
}
