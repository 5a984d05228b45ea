/*
 * Checks that the week view places a one-hour event at its hour and that a long press followed by
 * a one-hour drag moves the event an hour later in the provider. Setup fixes the zone, starts the
 * test clock, inserts one calendar and one event from 10:00 to 11:00 today, and brings up the main
 * screen. The test switches to week mode, finds the event's laid-out item, turns its position into
 * screen coordinates and sends touch events straight to the day view that is currently shown.
 */
package com.android.calendar;

import static com.android.calendar.testing.MainScreenData.insertCalendar;
import static com.android.calendar.testing.MainScreenData.insertEvent;
import static com.android.calendar.testing.MainScreenData.queryLong;
import static com.android.calendar.testing.MainScreenData.settle;
import static com.android.calendar.testing.MainScreenData.startClock;
import static com.android.calendar.testing.MainScreenData.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ViewSwitcher;

import com.velberia.calendar.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DayViewDragTest {

    private TimeZone savedZone;
    private AllInOneActivity activity;
    private long eventId;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        startClock();
        long calendarId = insertCalendar("我的日历", 0xff43a4ef);
        eventId = insertEvent(calendarId, "写周报", today(10, 0), today(11, 0), false);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the test reads them.
        activity = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        settle();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    private DayView currentDayView() {
        // A ViewSwitcher holds two children; only the one currently shown carries the laid-out
        // events.
        ViewSwitcher switcher = (ViewSwitcher) activity.findViewById(R.id.day_switcher);
        return (DayView) switcher.getCurrentView();
    }

    private static void send(DayView view, long downTime, int action, float x, float y) {
        // Every event of one gesture reuses the downTime of its ACTION_DOWN, which ties the moves
        // and the release to that press; each event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void weekViewShowsEventAndDragMovesItOneHourLater() {
        // The week view is picked in the view switch under the toolbar title.
        activity.findViewById(R.id.toolbar_title).performClick();
        activity.findViewById(R.id.top_mode_week).performClick();
        settle();
        assertEquals(AllInOneActivity.VIEW_WEEK, activity.getCurrentViewType());

        DayView dayView = currentDayView();
        EventItem event = null;
        for (EventItem item : dayView.getEvents()) {
            if ("写周报".equals(item.title)) {
                event = item;
            }
        }
        assertNotNull(event);
        float hour = dayView.getCellHeight();
        // Each hour takes one cell height, so a 10:00 start puts the top at ten cells, with half a
        // pixel of slack for rounding.
        assertEquals(10 * hour, event.top, 0.5f);

        // Long press on the event, move it down one hour and let go.
        dayView.setViewStartY((int) (9 * hour));
        float x = (event.left + event.right) / 2;
        // Screen y is the grid offset plus the event's top minus the scroll, plus a quarter hour
        // so the press lands inside the event. Example: cell height 100, top 1000 and scroll 900
        // give offset + 125.
        float y = dayView.getOffsetY() + event.top - dayView.getViewStartY() + hour / 4;
        long down = SystemClock.uptimeMillis();
        send(dayView, down, MotionEvent.ACTION_DOWN, x, y);
        // Advancing the main looper past the long-press timeout lets the long press fire, which
        // starts the drag.
        shadowOf(Looper.getMainLooper()).idleFor(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        // Six moves of a sixth of an hour each bring the finger down exactly one cell height,
        // where the release is then sent.
        for (int step = 1; step <= 6; step++) {
            send(dayView, down, MotionEvent.ACTION_MOVE, x, y + step * hour / 6);
        }
        send(dayView, down, MotionEvent.ACTION_UP, x, y + hour);
        settle();

        // Both ends move by one hour, so the one-hour length is kept.
        assertEquals(today(11, 0), queryLong(eventId, "dtstart"));
        assertEquals(today(12, 0), queryLong(eventId, "dtend"));
    }
}
