package com.android.calendar.sms;

import com.android.calendar.CalendarSettings;

/**
 * Supplies the current CalendarSettings to whoever holds it.
 */
public interface SettingsProvider {
    CalendarSettings getSettings();
}
