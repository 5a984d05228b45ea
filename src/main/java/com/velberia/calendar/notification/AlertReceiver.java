/*
 * For the reminder action, it queries the alerts still in state 0 whose alarmTime is at or before
 * the intent's alarmTime, oldest first. Each such alert is set to state 1 with a receivedTime, and
 * its event is loaded by row id; if the event still exists, the alert's time is copied into it and
 * it is broadcast through NotificationUtils.alarmIntent. Any other action skips the loop. Every
 * path ends in NotificationUtils.scheduleReminders.
 */
package com.velberia.calendar.notification;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.velberia.calendar.model.Event;
import com.velberia.calendar.provider.CalendarContract2;

/**
 * Takes the calendar alerts' alarm (EVENT_REMINDER, extra alarmTime): every alert due by then is
 * marked fired and handed to AlarmReceiver; then the next alarm is set. After a restart the alarms
 * are set again.
 */
public class AlertReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("android.intent.action.EVENT_REMINDER".equals(intent.getAction())) {
            // With no extra, the current time is used, so every alert already due fires.
            long alarmTime = intent.getLongExtra("alarmTime", System.currentTimeMillis());
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(CalendarContract2.CalendarAlerts.contentUri,
                    new String[] {"_id", "event_id", "alarmTime"}, "state=0 AND alarmTime<=?",
                    new String[] {String.valueOf(alarmTime)}, "alarmTime ASC");
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        ContentValues values = new ContentValues();
                        values.put("state", 1);
                        values.put("receivedTime", System.currentTimeMillis());
                        // The alert is marked fired before its notice is sent, so a later query
                        // with state=0 no longer returns it.
                        cr.update(ContentUris.withAppendedId(CalendarContract2.CalendarAlerts.contentUri,
                                cursor.getLong(0)), values, null, null);
                        Event event = Event.restoreContentWithId(context, cursor.getLong(1));
                        // If the event row is gone, no notice is sent, but the alert stays marked
                        // as fired.
                        if (event != null) {
                            // Column 2 is the alert's own time, which becomes the event's remind
                            // time, since Event does not load one.
                            event.setRemindTime(cursor.getLong(2));
                            context.sendBroadcast(NotificationUtils.alarmIntent(context, event));
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // Runs for every intent this receiver gets, not only EVENT_REMINDER, and only after the
        // loop has updated the alerts.
        NotificationUtils.scheduleReminders(context);
    }
}
