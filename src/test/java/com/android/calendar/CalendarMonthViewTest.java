/*
 * Builds month views for May 2024 in a fixed time zone. It checks where the grid starts for each
 * week-start setting and how a multi-day event splits across week rows.
 */
package com.android.calendar;

import static com.android.calendar.testing.MainScreenData.insertCalendar;
import static com.android.calendar.testing.MainScreenData.insertEvent;
import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.format.Time;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarMonthViewTest {

    private TimeZone savedZone;
    private Activity activity;
    private long calendarId;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // A fixed zone keeps the hours built by at() on the same days on every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        calendarId = insertCalendar("我的日历", 0xff43a4ef);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Clearing settings undoes putSetting, so later tests start with the default week start.
        CalendarApplication.getInstance().clearSettings();
        TimeZone.setDefault(savedZone);
    }

    private static long at(int month, int day, int hour) {
        Calendar c = new GregorianCalendar();
        c.clear();
        c.set(2024, month - 1, day, hour, 0);
        return c.getTimeInMillis();
    }

    private CalendarMonthView monthOf(int month, int day) {
        Time time = new Time();
        time.set(at(month, day, 12));
        CalendarMonthView view = new CalendarMonthView(activity, time, CalendarController.getInstance(activity));
        // An exact 700 by 1000 size gives the view its cell geometry before events are loaded and
        // placed.
        view.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 700, 1000);
        view.reloadEvents();
        settle();
        return view;
    }

    @Test
    public void weekStartDecidesTheFirstCell() {
        // May 2024 begins on a Wednesday.
        assertEquals(28, monthOf(5, 15).getBaseCellDate().monthDay);
        // By default the first cell is Sunday April 28. weekStart "1" moves it to Monday April 29,
        // which Time reports as month 3 because its months are 0-based, with weekDay 1.
        CalendarApplication.getInstance().putSetting("weekStart", "1");
        Time first = monthOf(5, 15).getBaseCellDate();
        assertEquals(3, first.month);
        assertEquals(29, first.monthDay);
        assertEquals(1, first.weekDay);
    }

    @Test
    public void eventOverAWeekendIsSplitAtTheRowEnd() {
        CalendarApplication.getInstance().putSetting("weekStart", "1");
        // The event runs from Friday May 3 09:00 to Monday May 6 18:00.
        insertEvent(calendarId, "出差", at(5, 3, 9), at(5, 6, 18), false);
        CalendarMonthView view = monthOf(5, 15);
        ArrayList<ArrayList<EventItem>> rows = view.getEventArray();
        // Monday-first rows: April 29 - May 5, then May 6 - 12.
        assertEquals(1, rows.get(0).size());
        assertEquals(1, rows.get(1).size());
        // Cells count from 0 across rows, so April 29 is 0, May 3 is 4, May 5 is 6 and May 6 is 7.
        // The 2-pixel insets keep each probe inside its piece's cell.
        CalendarMonthView.MonthMetrics metrics = view.getHelper();
        EventItem first = rows.get(0).get(0);
        EventItem second = rows.get(1).get(0);
        // Friday May 3 to Sunday May 5 in the first row, Monday May 6 in the second.
        assertEquals(4, metrics.getCellIndexAt((int) first.left + 2, (int) first.top));
        assertEquals(6, metrics.getCellIndexAt((int) first.right - 2, (int) first.top));
        assertEquals(7, metrics.getCellIndexAt((int) second.left + 2, (int) second.top));
        assertEquals(7, metrics.getCellIndexAt((int) second.right - 2, (int) second.top));
        // The two drawn pieces still count as one event.
        assertEquals(1, view.getEventTotals());
    }
}
