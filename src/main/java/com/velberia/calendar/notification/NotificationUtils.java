/*
 * Posts the app's notifications and keeps event reminders scheduled. Message notifications share
 * one notification id, while reminders use the event id, so each event gets its own notification.
 * Reminder alarms are exact AlarmManager broadcasts to AlarmReceiver, keyed by event id and remind
 * time in the intent data. startReminders registers content observers once and calls
 * scheduleReminders, which rebuilds future calendar alerts from the next eight days of instances
 * and arms the next alarm.
 */
package com.velberia.calendar.notification;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.android.calendar.CalendarApplication;
import com.android.calendar.EventInfoActivity;
import com.velberia.calendar.MessageActivity;
import com.velberia.calendar.R;
import com.velberia.calendar.model.Event;
import com.velberia.calendar.provider.CalendarContract2;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtils {
    public static void showMessageNotification(Context context, int iconResId, String tickerText,
            String title, String text, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (intent == null) {
            intent = new Intent(context, MessageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(context.getPackageName());
        }
        // R.string.app_name serves as the request code here and as the notification id below, so a
        // new message replaces the one shown and FLAG_UPDATE_CURRENT swaps in its intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.app_name, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(title);
        // JSON payloads are not shown as notification text
        try {
            JSONObject jsonObject = new JSONObject(text);
            builder.setContentText("");
        } catch (JSONException e) {
            e.printStackTrace();
            builder.setContentText(text);
        }
        builder.setSmallIcon(iconResId);
        builder.setTicker(tickerText);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);
        // getNotification is the way to build before API 16; from 16 on, build replaces it.
        if (Build.VERSION.SDK_INT >= 16) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        // These assignments come after building, so they replace the builder's settings, and the
        // flags value leaves only auto-cancel, which dismisses the notification on tap. The
        // vibrate pattern waits 0 ms, buzzes for 100, pauses for 200 and buzzes for 100.
        notification.defaults = Notification.DEFAULT_ALL;
        notification.vibrate = new long[] {
                0, 100, 200, 100
        };
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(R.string.app_name, notification);
    }


    /**
     * Channel id for reminders; on API 26 and later the channel is created, or refreshed, on every
     * send.
     */
    private static final String REMINDER_CHANNEL = "reminder";
    /** Reminders are looked for in the events that begin within this time from now. */
    private static final long LOOK_AHEAD = 8 * AlarmManager.INTERVAL_DAY;
    /**
     * Application context whose observers are registered; a later startReminders with the same
     * application context skips registering again.
     */
    private static Context sReminderContext;

    /**
     * Shows the reminder of one event; a null intent opens the event. Each event has its own
     * notification, so reminders of several events stand side by side.
     */
    public static void sendNotificationNow(Context context, int iconResId, String tickerText,
            String title, String content, Intent intent, long id) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, id));
            intent.setClass(context, EventInfoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // The event id, cast to int, is both the request code and the notification id, so a second
        // reminder of the same event replaces the first.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, (int) id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(REMINDER_CHANNEL,
                    context.getString(R.string.notification_title), NotificationManager.IMPORTANCE_HIGH));
            builder.setChannelId(REMINDER_CHANNEL);
        }
        builder.setSmallIcon(iconResId);
        builder.setTicker(tickerText);
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_SOUND);
        notificationManager.notify((int) id, builder.build());
    }

    /** Reminds of the event again after delay milliseconds. */
    public static void deferAlarm(Context context, Event event, long delay) {
        if (event == null) {
            return;
        }
        // Example: a delay of 300000 sets the remind time five minutes from now; because that time
        // is part of the intent data, the snooze alarm is a new PendingIntent rather than the one
        // already fired.
        event.setRemindTime(System.currentTimeMillis() + delay);
        setAlarmService(context, event);
    }

    /** Sets the alarm that makes AlarmReceiver remind of the event at its remind time. */
    public static void setAlarmService(Context context, Event event) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // PendingIntents match on intent data, not extras, and the data holds the event id and
        // remind time, so request code 0 can serve every event: event 12 at remind time 5000 gets
        // Event.CONTENT_URI/12/5000.
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, alarmIntent(context, event),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setExactAndAllowWhileIdle lets the alarm fire on time during Doze on API 23 and
            // later.
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, event.getRemindTime(), operation);
        } else {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, event.getRemindTime(), operation);
        }
    }

    public static void cancelAlarmService(Context context, Event event) {
        if (event == null) {
            return;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancels only if the event's remind time is still the one the alarm was set with, because
        // the rebuilt intent must carry the same data. A changed reminderMethod setting does not
        // matter, since it only alters the extras.
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, alarmIntent(context, event),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * The reminder AlarmReceiver takes: a notification, or the full-screen alarm when the
     * reminderMethod setting is 4.
     */
    static Intent alarmIntent(Context context, Event event) {
        // The two boolean extras below are always opposite.
        boolean alarm = (Integer) CalendarApplication.getInstance().getSetting("reminderMethod") == 4;
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setData(ContentUris.withAppendedId(
                ContentUris.withAppendedId(Event.CONTENT_URI, event.getId()), event.getRemindTime()));
        intent.putExtra("_id", event.getId());
        intent.putExtra("remind_time", event.getRemindTime());
        intent.putExtra("content", event.getContent());
        intent.putExtra("notification_enable", !alarm);
        intent.putExtra("widget_enable", alarm);
        return intent;
    }

    /**
     * Keeps the reminder alarms up to date: now, and whenever events or reminders change.
     */
    public static void startReminders(Context context) {
        // The application context keeps the static field from holding an activity and makes
        // repeated calls compare equal.
        final Context app = context.getApplicationContext();
        if (sReminderContext != app) {
            sReminderContext = app;
            // A main-looper handler makes onChange run on the main thread, so each change
            // reschedules there.
            ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    scheduleReminders(app);
                }
            };
            ContentResolver cr = app.getContentResolver();
            // true also watches descendant URIs, so a change to a single row triggers a full
            // reschedule.
            cr.registerContentObserver(CalendarContract2.CalendarColumns2.contentUri, true, observer);
            cr.registerContentObserver(CalendarContract2.Reminders.contentUri, true, observer);
        }
        scheduleReminders(app);
    }

    /**
     * Writes the calendar alerts of the reminders of the events to come, afresh, and sets the
     * alarm for the next one; alerts missed within the last day are set again too.
     */
    public static void scheduleReminders(Context context) {
        ContentResolver cr = context.getContentResolver();
        long now = System.currentTimeMillis();
        // Alerts of state 0 timed now or later are cleared; alerts in other states and past ones
        // stay, and hasAlert below keeps the rebuild from writing a second copy of any that
        // remain.
        cr.delete(CalendarContract2.CalendarAlerts.contentUri, "state=0 AND alarmTime>=?",
                new String[] {String.valueOf(now)});
        // The window runs from now to now + 8 days, given as two path segments: whenUri/<now>/<now
        // + LOOK_AHEAD>.
        Uri window = CalendarContract2.Instances.whenUri.buildUpon()
                .appendPath(String.valueOf(now)).appendPath(String.valueOf(now + LOOK_AHEAD)).build();
        Cursor instances = cr.query(window, new String[] {"event_id", "begin", "end"},
                "deleted=0", null, "begin ASC");
        if (instances != null) {
            try {
                while (instances.moveToNext()) {
                    long eventId = instances.getLong(0);
                    long begin = instances.getLong(1);
                    long end = instances.getLong(2);
                    Cursor reminders = cr.query(CalendarContract2.Reminders.contentUri,
                            new String[] {"minutes", "method"}, "event_id=?",
                            new String[] {String.valueOf(eventId)}, null);
                    if (reminders == null) {
                        continue;
                    }
                    try {
                        while (reminders.moveToNext()) {
                            int minutes = reminders.getInt(0);
                            // The long literal keeps the product in 64 bits: begin 36000000 with a
                            // 15-minute reminder gives 36000000 - 900000 = 35100000.
                            long alarmTime = begin - minutes * 60000L;
                            // Reminders already due are skipped, as are alarm times that already
                            // have an alert for this instance.
                            if (alarmTime >= now && !CalendarContract2.CalendarAlerts.hasAlert(cr, eventId, begin, alarmTime)) {
                                CalendarContract2.CalendarAlerts.insertAlert(cr, eventId, begin, end,
                                        alarmTime, minutes, reminders.getInt(1));
                            }
                        }
                    } finally {
                        reminders.close();
                    }
                }
            } finally {
                instances.close();
            }
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Alarm arming is left to CalendarAlerts once the table is rebuilt; -1 from
        // getNextAlarmTime means no alert lies ahead, so none is scheduled.
        CalendarContract2.CalendarAlerts.scheduleUpcomingAlarms(cr, context, alarmManager);
        long next = CalendarContract2.CalendarAlerts.getNextAlarmTime(cr, now);
        if (next != -1) {
            CalendarContract2.CalendarAlerts.scheduleAlarm(context, alarmManager, next);
        }
    }
}
