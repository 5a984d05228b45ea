package com.velberia.crypto;

import java.util.Calendar;

/**
 * Fixed values shared by the calendar screens and the provider.
 */
public final class CalendarConfig {

    /** "source" of calendars that come from a bound Google account. */
    public static final String PROVIDER_GOOGLE = "google";
    /** "source" of calendars created in the app. */
    public static final String PROVIDER_SOURCE = "calendar";

    /** Message centre tabs: notifications and updates. */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_ALTERNATE = 1;

    /** The range of dates the pickers and the month pages cover. */
    public static final Calendar MIN_DATE = Calendar.getInstance();
    public static final Calendar MAX_DATE = Calendar.getInstance();

    static {
        // clear() first so the time-of-day fields are zero rather than the current time.
        MIN_DATE.clear();
        MIN_DATE.set(1970, Calendar.JANUARY, 1);
        MAX_DATE.clear();
        MAX_DATE.set(2070, Calendar.DECEMBER, 31);
    }

    private CalendarConfig() {
    }
}
