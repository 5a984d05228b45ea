/*
 * Handles a reminder alarm broadcast: it checks the event id and remind time extras, reloads the
 * event and vibrates. It then shows a notification, opens ReminderActivity, or both, as the extras
 * request.
 */
package com.velberia.calendar.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.velberia.calendar.R;
import com.velberia.calendar.model.Event;
import com.velberia.calendar.utils.CommonUtil;

public class AlarmReceiver extends BroadcastReceiver {
    private final String TAG = "AlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a valid id or a positive remind time, nothing is shown and the event is not
        // loaded.
        long taskId = intent.getLongExtra("_id", -1);
        if (taskId == -1) {
            Log.e(TAG, "AlarmReceiver task id is -1");
            return;
        }
        long reminderTime = intent.getLongExtra("remind_time", -1);
        if(reminderTime <= 0) {
            Log.e(TAG, "AlarmReceiver task reminder time is -1 or 0");
            return;
        }
        String content = intent.getStringExtra("content");
        String title = context.getString(R.string.notification_title);

        // When these flags are absent, a notification is shown but the reminder screen is not
        // opened.
        boolean enableNotification = intent.getBooleanExtra("notification_enable", true);
        boolean enableWidget = intent.getBooleanExtra("widget_enable", false);

        Event event = Event.restoreContentWithId(context, taskId);

        // skip events that no longer exist or whose status is not 1
        if (event == null || event.getStatus() != 1) return;

        // Added to the incoming intent before its extras are copied into the widget intent below,
        // so ReminderActivity receives the owner id as well.
        intent.putExtra("user_id", event.getUserId());

        long[] vibratePattern = new long[] { 500, 400, 500, 400 };
        CommonUtil.startVibrate(context, vibratePattern, -1); // -1: not repeat

        // notification remind
        if (enableNotification) {

            // An empty body falls back to the title, so the notification still has text.
            if (TextUtils.isEmpty(content))
                content = title;

            NotificationUtils.sendNotificationNow(context, R.drawable.ic_launcher, title, title,
                    content, null, taskId);
        }

        // widget reminder
        if (enableWidget) {
            Intent widgetReminder = new Intent();
            widgetReminder.setClass(context, ReminderActivity.class);
            // NEW_TASK is needed because a receiver's context is not an activity.
            widgetReminder.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            widgetReminder.putExtras(intent.getExtras());
            context.startActivity(widgetReminder);
        }
    }
}
