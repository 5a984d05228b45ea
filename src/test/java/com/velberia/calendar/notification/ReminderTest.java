/*
 * Robolectric tests that insert an event with a 10-minute reminder through the content resolver
 * and then act as the system would. They take the next alarm from the shadow AlarmManager, check
 * its trigger time and hand its intent to the receiver the manifest declares. With setting
 * reminderMethod "1" a notification must appear. With "4" ReminderActivity must start; its defer
 * button schedules an alarm about 15 minutes later, and its finish button sets the event's finish
 * column to 1. settle() follows each step that can post work, so the main looper has run before
 * the asserts.
 */
package com.velberia.calendar.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Looper;

import com.android.calendar.CalendarApplication;
import com.velberia.calendar.R;
import com.velberia.calendar.provider.CalendarContract2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    /**
     * One minute in milliseconds, the unit in which every time here is built and compared.
     */
    private static final long MINUTE = 60000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the real AlarmManager service, used to inspect the alarms the app schedules
     * without ever waiting for them.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));

    /** An event at begin with a reminder 10 min before, as the editor saves it: its id. */
    private long eventWithReminder(long begin) {
        // Inserts three rows in order: a calendar, an event in it (one hour long, in the default
        // zone), and a 10-minute reminder on that event. Each later row needs the id parsed from
        // the URI the previous insert returned.
        ContentValues values = new ContentValues();
        values.put("account_name", "local");
        values.put("name", "我的日历");
        values.put("calendar_displayName", "我的日历");
        values.put("visible", 1);
        long calendar = ContentUris.parseId(resolver().insert(CalendarContract2.CalendarColumns.contentUri, values));
        // A fresh ContentValues keeps the calendar's columns out of the event row, and the event's
        // out of the reminder row.
        values = new ContentValues();
        values.put("calendar_id", calendar);
        values.put("title", "项目周会");
        values.put("dtstart", begin);
        values.put("dtend", begin + 60 * MINUTE);
        values.put("eventTimezone", TimeZone.getDefault().getID());
        long event = ContentUris.parseId(resolver().insert(CalendarContract2.CalendarColumns2.contentUri, values));
        values = new ContentValues();
        values.put("event_id", event);
        values.put("minutes", 10);
        values.put("method", 1);
        resolver().insert(CalendarContract2.Reminders.contentUri, values);
        // Scheduling may happen on posted work after the reminder insert, so the looper is drained
        // before callers peek at alarms.
        settle();
        return event;
    }

    private ContentResolver resolver() {
        return app.getContentResolver();
    }

    /**
     * Idles the main looper 20 times with 10 ms sleeps in between, about 200 ms in all, so work
     * that other threads post late still runs. An interrupt only restores the thread's flag and
     * the loop goes on.
     */
    private static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Reads the finish column of the event row. The finally block closes the cursor even when the
     * read throws.
     */
    private long finished(long event) {
        Cursor cursor = resolver().query(ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, event),
                new String[] {"finish"}, null, null, null);
        try {
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Lets the next alarm go off at its time: the system hands its intent to the receiver the
     * manifest declares for it.
     */
    private void fireNextAlarm(long expectedTime) throws Exception {
        // Takes the earliest scheduled alarm and requires it to fire exactly at expectedTime. It
        // cancels the alarm so a later peek sees the next one, such as a snooze. Exactly one
        // manifest receiver must match the saved intent; that receiver is instantiated by
        // reflection, called directly, and the looper is then drained.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(expectedTime, alarm.getTriggerAtMs());
        ((AlarmManager) app.getSystemService(AlarmManager.class)).cancel(alarm.operation);
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, receivers.size());
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance();
        receiver.onReceive(app, intent);
        settle();
    }

    /**
     * Plain notification path: one notification must exist when the reminder fires, with the event
     * title as its text and the app's notification title.
     */
    @Test
    public void reminderShowsNotificationAtItsTime() throws Exception {
        ((CalendarApplication) app).putSetting("reminderMethod", "1");
        // Floors the current time to a whole minute and adds 120 minutes, e.g. 10:03:27 gives
        // 12:03:00. The reminder is then due at 11:53:00, still in the future, and that is the
        // time fireNextAlarm must see.
        long begin = (System.currentTimeMillis() / MINUTE + 120) * MINUTE;
        eventWithReminder(begin);

        fireNextAlarm(begin - 10 * MINUTE);

        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("项目周会", shadowOf(shown).getContentText());
        assertEquals(app.getString(R.string.notification_title), shadowOf(shown).getContentTitle());
    }

    /**
     * Full-screen path: the reminder opens ReminderActivity, which shows the title in a dialog and
     * plays a sound. Deferring re-arms the reminder, and finishing closes the screen and marks the
     * event done.
     */
    @Test
    public void alarmMethodShowsFullScreenThatSnoozesAndMarksDone() throws Exception {
        ((CalendarApplication) app).putSetting("reminderMethod", "4");
        long begin = (System.currentTimeMillis() / MINUTE + 120) * MINUTE;
        long event = eventWithReminder(begin);
        fireNextAlarm(begin - 10 * MINUTE);
        // The host plays any sound it is given; a missing asset never reaches the player.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            // Returning an empty MediaInfo for every data source lets the shadow player accept
            // whatever the screen loads. It is installed before the activity is built, which is
            // when the asserted playback begins.
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });

        // The fired alarm must have started an activity rather than only posting a notification;
        // getNextStartedActivity also removes that intent from the queue.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), started.getComponent().getClassName());
        // setup() drives create, start and resume; the dialog the screen shows is then the latest
        // one known to ShadowDialog.
        ReminderActivity screen = Robolectric.buildActivity(ReminderActivity.class, started).setup().get();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("项目周会", ((android.widget.TextView) dialog.findViewById(R.id.content)).getText().toString());
        assertTrue(screen.mediaplayer.isPlaying());

        // The snooze is bounded by clock readings taken before and after the click. For example,
        // with before = 1,000,000 and the check at 1,000,050, the trigger must fall between
        // 1,900,000 and 1,900,050.
        long before = System.currentTimeMillis();
        dialog.findViewById(R.id.defer_btn).performClick();
        assertEquals(app.getString(R.string.defer_toast), ShadowToast.getTextOfLatestToast());
        long snooze = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(snooze >= before + 15 * MINUTE && snooze <= System.currentTimeMillis() + 15 * MINUTE);
        // Firing the snooze at its own time must start the screen a second time.
        fireNextAlarm(snooze);

        ReminderActivity again = Robolectric.buildActivity(ReminderActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // The finish button's write may be posted, so settle runs before the activity state and
        // the stored finish value are checked.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.finish_btn).performClick();
        settle();
        assertTrue(again.isFinishing());
        assertEquals(1, finished(event));
    }
}
