/*
 * Exposes the event reminder default from CalendarConstants as a nested constant that the settings
 * code reads.
 */
package com.velberia.calendar.common;

import com.android.calendar.CalendarConstants;

public class SettingConstants {
    public interface DefaultValues {
        public static final int defaultValue = CalendarConstants.EventReminder.DEFAULT_VALUE;
    }


}
