/*
 * Callback receiving the values CustomReminderDialog collects when its confirm button is tapped.
 */
package com.android.calendar.dialogs;

public interface ReminderListener{
    void onReminderSet(int count, int selectedIndex, int hour, int minute, String reminder,int method,boolean isAllday);
}
