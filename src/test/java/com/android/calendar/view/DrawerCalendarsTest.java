/*
 * Checks that the drawer lists each calendar and that unticking one removes only its events from
 * the month page. setUp pins the zone to Asia/Shanghai before startClock and the inserts, so the
 * event times from today() and the month shown are computed in the same zone. It inserts two
 * calendars with one event each before building AllInOneActivity, so the first load already finds
 * them. tearDown restores the saved zone.
 */
package com.android.calendar.view;

import static com.android.calendar.testing.MainScreenData.currentMonthView;
import static com.android.calendar.testing.MainScreenData.insertCalendar;
import static com.android.calendar.testing.MainScreenData.insertEvent;
import static com.android.calendar.testing.MainScreenData.settle;
import static com.android.calendar.testing.MainScreenData.startClock;
import static com.android.calendar.testing.MainScreenData.titles;
import static com.android.calendar.testing.MainScreenData.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.AllInOneActivity;
import com.velberia.calendar.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DrawerCalendarsTest {

    private TimeZone savedZone;
    private AllInOneActivity activity;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // Must come before startClock and today(), which read the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        startClock();
        long mine = insertCalendar("我的日历", 0xff43a4ef);
        long work = insertCalendar("工作", 0xffe5534b);
        insertEvent(mine, "周会", today(10, 0), today(11, 0), false);
        insertEvent(work, "项目评审", today(14, 0), today(15, 0), false);
        activity = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        // Waits for the month page to load the inserted events before any test reads them.
        settle();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void drawerListsCalendarsAndHidingOneHidesItsEvents() {
        assertTrue(titles(currentMonthView(activity)).contains("项目评审"));
        // Opens the drawer; the settle call lets the calendar list fill.
        activity.findViewById(R.id.toolbar_menu).performClick();
        settle();

        ListView calendars = (ListView) activity.findViewById(R.id.draw_calendar_list_id);
        // the two and the guest's own calendar, which the main screen made
        assertEquals(3, calendars.getChildCount());
        View work = null;
        // Finds the row by its visible name. If no row matches, work stays null and the click
        // below throws.
        for (int i = 0; i < calendars.getChildCount(); i++) {
            View row = calendars.getChildAt(i);
            if ("工作".equals(((TextView) row.findViewById(R.id.calendar_text_content_id)).getText().toString())) {
                work = row;
            }
        }
        // Unticking the box hides that calendar. The events of the other calendar must stay on the
        // month page.
        work.findViewById(R.id.calendar_check_box_id).performClick();
        settle();

        assertFalse(titles(currentMonthView(activity)).contains("项目评审"));
        assertTrue(titles(currentMonthView(activity)).contains("周会"));
    }
}
