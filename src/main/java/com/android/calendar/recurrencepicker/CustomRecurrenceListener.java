/*
 * Callback that receives a custom recurrence as a frequency and an interval.
 */
package com.android.calendar.recurrencepicker;

public interface CustomRecurrenceListener {
    public void onAddCustomRecurrence(int freq, int interval);
}
