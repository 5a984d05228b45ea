/*
 * Robolectric tests of the main screen's month view, driven through the real AllInOneActivity with
 * data inserted through MainScreenData. Each test fixes the default time zone, inserts a calendar
 * and an event for today, builds the activity and settles. It then pages months, checks the
 * toolbar title, and taps today's cell to open the day view. tapToday turns today's date into a
 * grid cell by Julian-day distance, and the day-list helpers read EventItem titles out of the day
 * pager's pages.
 */
package com.android.calendar;

import static com.android.calendar.testing.MainScreenData.insertCalendar;
import static com.android.calendar.testing.MainScreenData.insertEvent;
import static com.android.calendar.testing.MainScreenData.settle;
import static com.android.calendar.testing.MainScreenData.startClock;
import static com.android.calendar.testing.MainScreenData.tap;
import static com.android.calendar.testing.MainScreenData.today;
import static com.android.calendar.testing.MainScreenData.currentMonthView;
import static com.android.calendar.testing.MainScreenData.titles;
import static com.android.calendar.testing.MainScreenData.now;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velberia.calendar.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainScreenMonthTest {

    /**
     * The zone in force before the test; tearDown restores it because TimeZone.setDefault changes
     * it for the whole JVM.
     */
    private TimeZone savedZone;
    private AllInOneActivity activity;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        startClock();
        long calendarId = insertCalendar("我的日历", 0xff43a4ef);
        // Inserted before the activity is built, so its first load already contains the event.
        insertEvent(calendarId, "周会", today(10, 0), today(11, 0), false);
        activity = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        settle();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString();
    }

    private static String monthTitle(int monthOffset) {
        Calendar c = Calendar.getInstance();
        // Starts from the test's now(), the time the title is expected to reflect.
        c.setTimeInMillis(now());
        // Moving to day 1 first keeps the arithmetic to whole months, and add carries into the
        // year; for example, month index 11 plus 1 gives the next year with month index 0.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, monthOffset);
        // Calendar months are zero-based, hence the +1, giving a title in the form year年month月.
        return c.get(Calendar.YEAR) + "年" + (c.get(Calendar.MONTH) + 1) + "月";
    }

    @Test
    public void monthShowsEventsMovesAndOpensADay() {
        assertEquals(monthTitle(0), title());
        assertTrue(titles(currentMonthView(activity)).contains("周会"));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.month_calendar_pager);
        // One page forward is next month; the step back by two that follows lands on the month
        // before the start.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        settle();
        assertEquals(monthTitle(1), title());
        pager.setCurrentItem(pager.getCurrentItem() - 2);
        settle();
        assertEquals(monthTitle(-1), title());

        // The today button must bring the pager back to the current month from whatever page it
        // shows.
        activity.findViewById(R.id.toolbar_today).performClick();
        settle();
        assertEquals(monthTitle(0), title());

        DayAgendaListFragment day = tapToday();
        assertTrue(dayListTitles(day).contains("周会"));
    }

    @Test
    public void westOfUtcTheDayViewOfTodayListsTodaysEvent() {
        // Set before the clock, the inserts and the new activity, so all of them run under the
        // western zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Los_Angeles"));
        // The month pager's range keeps the zone it was first made in, setUp's.
        String rangeZone = BaseCalendarViewFragment.minTime.timezone;
        BaseCalendarViewFragment.minTime.timezone = "America/Los_Angeles";
        BaseCalendarViewFragment.maxTime.timezone = "America/Los_Angeles";
        try {
            startClock();
            insertEvent(insertCalendar("工作", 0xff4caf50), "晨会", today(10, 0), today(11, 0), false);
            // A second activity is built after the one from setUp, this one under the western
            // zone.
            activity = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
            settle();

            DayAgendaListFragment day = tapToday();
            // Only the page on screen is checked, because the neighbouring pages the pager keeps
            // could otherwise let an event filed under the wrong day pass.
            assertTrue(pageOnScreenTitles(day).contains("晨会"));
        } finally {
            BaseCalendarViewFragment.minTime.timezone = rangeZone;
            BaseCalendarViewFragment.maxTime.timezone = rangeZone;
        }
    }

    /** A tap on today's cell (the selected day) opens the day view with its events. */
    private DayAgendaListFragment tapToday() {
        CalendarMonthView month = currentMonthView(activity);
        Time today = new Time();
        today.setToNow();
        // Today's index in the grid is its Julian-day distance from the first cell; for example, a
        // first cell on Julian day J and today on J+9 give cell 9.
        int index = Time.getJulianDay(today.toMillis(false), today.gmtoff)
                - Time.getJulianDay(month.getBaseCellDate().toMillis(false), month.getBaseCellDate().gmtoff);
        Rect cell = month.getHelper().getCellRect(index);
        View parent = activity.findViewById(R.id.calendar_parent_id);
        int toolbarHeight = activity.getResources().getDimensionPixelSize(R.dimen.all_in_one_actionbar_height);
        // Cell rects are relative to the month view, which sits below the toolbar inside the
        // parent, so the toolbar height is added; 4 px below the cell's top keeps the tap inside
        // the cell.
        tap(parent, cell.centerX(), toolbarHeight + cell.top + 4);
        settle();

        // Fails here if the tap opened anything but the day view.
        assertEquals(AllInOneActivity.VIEW_DAY, activity.getCurrentViewType());
        return (DayAgendaListFragment) activity.getFragmentManager().findFragmentById(R.id.main_pane);
    }

    private static List<String> dayListTitles(DayAgendaListFragment day) {
        ViewPager pager = (ViewPager) day.getView().findViewById(R.id.viewpager);
        List<String> titles = new ArrayList<String>();
        // Collects titles from every child page, including those kept beside the page on screen.
        for (int i = 0; i < pager.getChildCount(); i++) {
            titles.addAll(pageTitles(pager.getChildAt(i)));
        }
        return titles;
    }

    /** Titles listed on the day page the pager shows, not on the pages kept beside it. */
    private static List<String> pageOnScreenTitles(DayAgendaListFragment day) {
        ViewPager pager = (ViewPager) day.getView().findViewById(R.id.viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // A page is on screen when its left edge equals the pager's scroll position plus its
            // left padding.
            if (page.getLeft() == pager.getScrollX() + pager.getPaddingLeft()) {
                return pageTitles(page);
            }
        }
        throw new AssertionError("no day page on screen");
    }

    private static List<String> pageTitles(View page) {
        ListView list = (ListView) page.findViewById(R.id.day_agenda_list_view);
        List<String> titles = new ArrayList<String>();
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            // Every adapter item is cast to EventItem, so any other item type fails the test.
            titles.add(((EventItem) list.getAdapter().getItem(p)).title);
        }
        return titles;
    }
}
