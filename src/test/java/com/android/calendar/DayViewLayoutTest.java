/*
 * Checks how the day view places timed events. Each test inserts events through the shared test
 * data helpers and builds a fixed-size view starting on 15 May 2024 whose loader reads them. It
 * then compares each event's rectangle against multiples of the hour cell height. The default time
 * zone is pinned for every test and put back afterwards, so the instants built by `at` fall on the
 * same days and hours the view lays out.
 */
package com.android.calendar;

import static com.android.calendar.testing.MainScreenData.insertCalendar;
import static com.android.calendar.testing.MainScreenData.insertEvent;
import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.format.Time;
import android.view.View;

import com.android.calendar.drag.DayViewDragController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DayViewLayoutTest {

    private TimeZone savedZone;

    @Before
    public void setUp() {
        // The JVM-wide default zone is saved here so tearDown can restore it; other tests in the
        // same process would otherwise run in the pinned zone.
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Returns an instant on 15 May 2024 in the current default zone. clear() zeroes seconds and
     * milliseconds so the value is exact. GregorianCalendar is lenient by default, so an hour of
     * 26 rolls over to 02:00 on 16 May.
     */
    private static long at(int hour, int minute) {
        Calendar c = new GregorianCalendar();
        c.clear();
        c.set(2024, Calendar.MAY, 15, hour, minute);
        return c.getTimeInMillis();
    }

    /** A day view of the days from 2024-05-15 on, laid out 500 by 800 with its events loaded. */
    private static DayView showDays(Activity activity, EventLoader loader, int days) {
        // The caller owns the loader and stops it at the end of the test; it is started before the
        // view that uses it is created.
        loader.startLoading();
        DayView view = new DayView(activity, CalendarController.getInstance(activity), loader,
                new DayViewDragController(activity), days);
        // An exact 500 by 800 measure and layout fixes the size the view lays out in, so the
        // asserted rectangles do not depend on the test screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 500, 800);
        Time day = new Time();
        day.set(at(0, 0));
        view.setFirstDay(day);
        // Runs pending work so that getEvents returns the loaded and laid-out items rather than an
        // empty list.
        settle();
        return view;
    }

    @Test
    public void overlappingEventsShareTheDayAndOthersTakeItWhole() {
        long calendarId = insertCalendar("我的日历", 0xff43a4ef);
        insertEvent(calendarId, "A", at(9, 0), at(10, 30), false);
        insertEvent(calendarId, "B", at(10, 0), at(11, 0), false);
        insertEvent(calendarId, "C", at(14, 0), at(15, 0), false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventLoader loader = new EventLoader(activity);
        DayView view = showDays(activity, loader, 1);

        EventItem a = null;
        EventItem b = null;
        EventItem c = null;
        for (EventItem item : view.getEvents()) {
            if ("A".equals(item.title)) a = item;
            if ("B".equals(item.title)) b = item;
            if ("C".equals(item.title)) c = item;
        }
        // Tops and bottoms are pixel offsets from midnight: 09:00 to 10:30 gives 9 and 10.5 cell
        // heights, with half a pixel allowed for rounding.
        float hour = view.getCellHeight();
        assertEquals(9 * hour, a.top, 0.5f);
        assertEquals(10.5f * hour, a.bottom, 0.5f);
        assertEquals(0, a.column);
        // A (09:00–10:30) and B (10:00–11:00) overlap for half an hour, so they take columns 0 and
        // 1 with equal widths. B starts where A ends, give or take 3 pixels of gap.
        assertEquals(1, b.column);
        assertEquals(a.right - a.left, b.right - b.left, 1f);
        assertEquals(a.right, b.left, 3f);
        // C overlaps nothing and spans the whole day column.
        assertEquals(1, c.maxColumns);
        // Without a neighbour, C gets roughly the width of both half columns together; 4 pixels
        // cover the gaps between them.
        assertEquals(2 * (a.right - a.left), c.right - c.left, 4f);
        loader.stopLoading();
    }

    @Test
    public void anEventPastMidnightIsLaidOutOnBothOfItsDays() {
        long calendarId = insertCalendar("我的日历", 0xff43a4ef);
        // at(26, 0) rolls over to 02:00 on the next day, so the event runs from 22:00 on the first
        // shown day to 02:00 on the second.
        insertEvent(calendarId, "夜班", at(22, 0), at(26, 0), false);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EventLoader loader = new EventLoader(activity);
        // Two days are shown so that both pieces of the event can appear in getEvents.
        DayView view = showDays(activity, loader, 2);

        java.util.List<EventItem> parts = new java.util.ArrayList<EventItem>();
        for (EventItem item : view.getEvents()) {
            if ("夜班".equals(item.title)) parts.add(item);
        }
        assertEquals(2, parts.size());
        // The pieces are told apart by their left edge, because the first day's column lies left
        // of the second's.
        EventItem first = parts.get(0).left < parts.get(1).left ? parts.get(0) : parts.get(1);
        EventItem second = first == parts.get(0) ? parts.get(1) : parts.get(0);
        float hour = view.getCellHeight();
        // The first piece starts 22 hours down its day. The second starts at the top of the next
        // day and ends 2 hours down.
        assertEquals(22 * hour, first.top, 0.5f);
        assertEquals(0, second.top, 0.5f);
        assertEquals(2 * hour, second.bottom, 0.5f);
        loader.stopLoading();
    }
}
