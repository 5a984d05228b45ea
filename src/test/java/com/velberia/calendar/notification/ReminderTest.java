package com.velberia.calendar.notification;

import static com.android.calendar.testing.MainScreenData.insertCalendar;
import static com.android.calendar.testing.MainScreenData.insertEvent;
import static com.android.calendar.testing.MainScreenData.queryLong;
import static com.android.calendar.testing.MainScreenData.resolver;
import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;

import com.android.calendar.CalendarApplication;
import com.velberia.calendar.R;
import com.velberia.calendar.provider.CalendarContract2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private static final long MINUTE = 60000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));

    /** An event 2 h ahead with a reminder 10 min before: returns the event id. */
    private long eventWithReminder(long begin) {
        long event = insertEvent(insertCalendar("我的日历", 0xff43a4ef), "项目周会", begin, begin + 60 * MINUTE, false);
        ContentValues reminder = new ContentValues();
        reminder.put("event_id", event);
        reminder.put("minutes", 10);
        reminder.put("method", 1);
        resolver().insert(CalendarContract2.Reminders.contentUri, reminder);
        settle();
        return event;
    }

    /** Lets the next alarm go off, as AlarmManager does at its time. */
    private void fireNextAlarm(long expectedTime) throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(expectedTime, alarm.getTriggerAtMs());
        alarms.getScheduledAlarms().remove(alarm);
        alarm.getOperation().send();
        settle();
    }

    @Test
    public void reminderShowsNotificationAtItsTime() throws Exception {
        ((CalendarApplication) app).putSetting("reminderMethod", "1");
        long begin = (System.currentTimeMillis() / MINUTE + 120) * MINUTE;
        eventWithReminder(begin);

        fireNextAlarm(begin - 10 * MINUTE);

        NotificationManager manager = (NotificationManager) app.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("项目周会", shadowOf(shown).getContentText());
        assertEquals(app.getString(R.string.notification_title), shadowOf(shown).getContentTitle());
    }

    @Test
    public void alarmMethodShowsFullScreenThatSnoozesAndMarksDone() throws Exception {
        ((CalendarApplication) app).putSetting("reminderMethod", "4");
        long begin = (System.currentTimeMillis() / MINUTE + 120) * MINUTE;
        long event = eventWithReminder(begin);
        fireNextAlarm(begin - 10 * MINUTE);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ReminderActivity.class.getName(), started.getComponent().getClassName());
        ReminderActivity screen = Robolectric.buildActivity(ReminderActivity.class, started).setup().get();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("项目周会", ((android.widget.TextView) dialog.findViewById(R.id.content)).getText().toString());

        long before = System.currentTimeMillis();
        dialog.findViewById(R.id.defer_btn).performClick();
        assertEquals(app.getString(R.string.defer_toast), ShadowToast.getTextOfLatestToast());
        long snooze = alarms.getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(snooze >= before + 15 * MINUTE && snooze <= System.currentTimeMillis() + 15 * MINUTE);
        fireNextAlarm(snooze);

        ReminderActivity again = Robolectric.buildActivity(ReminderActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.finish_btn).performClick();
        settle();
        assertTrue(again.isFinishing());
        assertEquals(1, queryLong(event, "finish"));
    }
}
