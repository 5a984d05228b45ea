/*
 * Callback for an operation that reports a success flag together with attendee information from
 * CalendarConstants.
 */
package com.velberia.calendar.listener;

import com.android.calendar.CalendarConstants;

public interface ResultCallback {
    public void onResult(boolean succuess, CalendarConstants.AttendeeInfo response);
}
