package com.android.calendar.event;

import static com.android.calendar.testing.EventScreens.click;
import static com.android.calendar.testing.EventScreens.openNewEventEditor;
import static com.android.calendar.testing.EventScreens.returnResult;
import static com.android.calendar.testing.EventScreens.startedForResult;
import static com.android.calendar.testing.EventScreens.type;
import static com.android.calendar.testing.MainScreenData.insertCalendar;
import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;

import com.android.calendar.AllInOneActivity;
import com.android.calendar.EventDetailRecurrenceActivity;
import com.android.calendar.EventDetailReminderActivity;
import com.android.calendar.testing.EventScreens;
import com.android.calendar.testing.MainScreenData;
import com.velberia.calendar.R;
import com.velberia.calendar.provider.CalendarContract2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditEventFragmentTest {

    @Test
    public void createEvent() {
        insertCalendar("我的日历", 0xff43a4ef);
        AllInOneActivity main = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        settle();
        Fragment editor = openNewEventEditor(main);
        assertNotNull(editor);
        type(main, R.id.title, "项目周会");
        click(main, R.id.button_recurrence);
        EventDetailRecurrenceActivity repeat = startedForResult(main, EventDetailRecurrenceActivity.class).get();
        repeat.findViewById(R.id.recur_daily).performClick();
        repeat.findViewById(R.id.right_button).performClick();
        returnResult(main, repeat);
        click(main, R.id.save);
        settle();
        System.out.println("TITLES " + EventScreens.eventTitles());
        System.out.println("RRULE " + EventScreens.column(CalendarContract2.CalendarColumns2.contentUri, "rrule", null));
        System.out.println("MONTH " + MainScreenData.titles(MainScreenData.currentMonthView(main)));
    }
}
