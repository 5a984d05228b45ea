package com.android.calendar.sms;

import com.android.calendar.AsyncQueryService;

/**
 * Supplies the current AsyncQueryService to whoever holds it.
 */
public interface SettingsProvider {
    AsyncQueryService getSettings();
}
