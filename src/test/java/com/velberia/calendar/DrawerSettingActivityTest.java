/*
 * Walks from the main screen's drawer into settings, changes three options on their sub-screens,
 * and checks the summaries, the stored settings and the month page. Robolectric does not start
 * activities, so each screen is built by hand from the intent its caller started. open and close
 * share the settings controller and the pending request: open records the request, and close hands
 * the finished screen's result back for it. The order pause, build the next screen, finish it,
 * return the result, resume mirrors a real screen on top of the settings.
 */
package com.velberia.calendar;

import static com.android.calendar.testing.MainScreenData.currentMonthView;
import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.calendar.AllInOneActivity;
import com.android.calendar.CalendarApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DrawerSettingActivityTest {
    private ActivityController<DrawerSettingActivity> settings;
    private ShadowActivity.IntentForResult request;

    @Test
    public void settingsChosenFromTheDrawerAreKeptAndTheMonthStartsOnTheChosenDay() {
        ActivityController<AllInOneActivity> main = Robolectric.buildActivity(AllInOneActivity.class).setup();
        settle();
        main.get().findViewById(R.id.toolbar_menu).performClick();
        settle();
        main.get().findViewById(R.id.draw_setting_id).performClick();
        // The main screen is covered by settings, and it is restarted after settings close.
        main.pause().stop();
        settings = Robolectric.buildActivity(DrawerSettingActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();

        // default reminders: 15 minutes before timed events, 17:00 the day before all-day events
        Activity reminders = open(R.id.default_reminder_item, DefaultReminderActivity.class);
        ((ViewGroup) reminders.findViewById(R.id.default_not_all_day_container)).getChildAt(3).performClick();
        ((ViewGroup) reminders.findViewById(R.id.default_all_day_container)).getChildAt(2).performClick();
        // Going back finishes the screen with its result. close then checks both.
        reminders.onBackPressed();
        close(reminders);
        // the reminder type: a notification instead of the alarm
        Activity type = open(R.id.reminder_type_item, DefaultReminderTypeActivity.class);
        type.findViewById(R.id.default_reminder_type_notification).performClick();
        type.onBackPressed();
        close(type);
        // the week starts on Monday
        Activity weekStart = open(R.id.week_start_item, StartWeekdaySetActivity.class);
        weekStart.findViewById(R.id.set_monday).performClick();
        // Picking a day finishes this screen without a back press.
        close(weekStart);

        assertEquals("15分钟前,全天1天前 17:00", text(R.id.default_reminder_value));
        assertEquals("通知", text(R.id.reminder_type_value));
        assertEquals("周一", text(R.id.week_start_value));
        CalendarApplication app = CalendarApplication.getInstance();
        assertEquals(15, app.getSetting("remindTimeOfEvent"));
        // 420 matches the minutes from 17:00 to midnight (1440 − 1020), consistent with 17:00 the
        // day before.
        assertEquals(420, app.getSetting("remindTimeOfAllDayEvent"));
        assertEquals(1, app.getSetting("reminderMethod"));

        settings.get().onBackPressed();
        settings.pause().stop().destroy();
        main.restart().start().resume();
        settle();
        // Time.weekDay counts Sunday as 0, so 1 means the month grid now starts on Monday.
        assertEquals(1, currentMonthView(main.get()).getBaseCellDate().weekDay);
    }

    private Activity open(int row, Class<? extends Activity> screen) {
        settings.get().findViewById(row).performClick();
        // Paused as if the new screen covered it. close resumes it.
        settings.pause();
        request = shadowOf(settings.get()).getNextStartedActivityForResult();
        // Fails unless the row started exactly the expected screen for a result.
        assertEquals(screen.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, request.intent).setup().get();
    }

    /** The screen has finished: its result goes back to the settings, which come to the front. */
    private void close(Activity screen) {
        assertEquals(true, screen.isFinishing());
        // Delivers the result with the original request intent, which identifies the request.
        shadowOf(settings.get()).receiveResult(request.intent, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        settings.resume();
    }

    private String text(int id) {
        return ((TextView) settings.get().findViewById(id)).getText().toString();
    }
}
