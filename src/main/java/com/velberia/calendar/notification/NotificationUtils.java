package com.velberia.calendar.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.velberia.calendar.MessageActivity;
import com.velberia.calendar.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtils {
    /**
     * A null intent is replaced by one that opens MessageActivity in a new task.
     */
    public static void showMessageNotification(Context context, int iconResId, String tickerText,
            String title, String text, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (intent == null) {
            intent = new Intent(context, MessageActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setPackage(context.getPackageName());
        }
        // The request code and notify id are both R.string.app_name, so each call replaces the
        // previous notification and its pending intent extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, R.string.app_name, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = null;

        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentTitle(title);
        // JSON payloads are not shown as notification text
        try {
            // Text that parses as a JSON object gets empty content text; anything else is shown as
            // given.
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
        // build() needs API 16; older versions fall back to getNotification().
        if (Build.VERSION.SDK_INT >= 16) {
            notification = builder.build();
        } else {
            notification = builder.getNotification();
        }

        // DEFAULT_ALL includes default vibration, yet an explicit pattern is also set: off 0 ms,
        // on 100, off 200, on 100.
        notification.defaults = Notification.DEFAULT_ALL;
        notification.vibrate = new long[] {
                0, 100, 200, 100
        };
        // Assigning rather than OR-ing replaces any flags the builder set.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(R.string.app_name, notification);
    }

}
