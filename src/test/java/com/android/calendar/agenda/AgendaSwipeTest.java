/*
 * Checks that the agenda list shows today's timed and all-day events in their calendar's colour,
 * and that swiping the all-day row towards the start and confirming marks it finished. Setup fixes
 * the zone, starts the test clock, inserts one calendar with a one-hour event and an all-day
 * event, and brings up the main screen. The test switches to agenda mode, walks the adapter to
 * gather titles and find the all-day row, then sends a synthetic swipe to that row and presses the
 * dialog's positive button.
 */
package com.android.calendar.agenda;

import static com.android.calendar.testing.MainScreenData.insertCalendar;
import static com.android.calendar.testing.MainScreenData.insertEvent;
import static com.android.calendar.testing.MainScreenData.queryLong;
import static com.android.calendar.testing.MainScreenData.settle;
import static com.android.calendar.testing.MainScreenData.startClock;
import static com.android.calendar.testing.MainScreenData.today;
import static com.android.calendar.testing.MainScreenData.todayUtc;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.calendar.AllInOneActivity;
import com.velberia.calendar.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AgendaSwipeTest {

    private TimeZone savedZone;
    private AllInOneActivity activity;
    private long allDayId;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        startClock();
        long calendarId = insertCalendar("我的日历", 0xff43a4ef);
        insertEvent(calendarId, "周会", today(10, 0), today(11, 0), false);
        // The all-day event spans from today's UTC midnight to 86,400,000 ms, one day, later,
        // unlike the timed event, which uses local times.
        allDayId = insertEvent(calendarId, "交房租", todayUtc(), todayUtc() + 86400000L, true);
        activity = Robolectric.buildActivity(AllInOneActivity.class).setup().get();
        settle();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void agendaListsEventsAndASwipeMarksOneDone() {
        activity.findViewById(R.id.toolbar_title).performClick();
        activity.findViewById(R.id.top_mode_agenda).performClick();
        settle();

        ListView list = (ListView) activity.findViewById(R.id.agenda_list);
        List<String> titles = new ArrayList<String>();
        int allDayPosition = -1;
        // The adapter holds other entries besides event rows; only enabled items that are cursors
        // are taken as events.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Cursor && list.getAdapter().isEnabled(i)) {
                // In this cursor column 1 holds the title and column 5 the colour the card shows.
                String title = ((Cursor) item).getString(1);
                titles.add(title);
                // the card takes the colour the event shows, here its calendar's
                assertEquals(0xff43a4ef, ((Cursor) item).getInt(5));
                if ("交房租".equals(title)) {
                    allDayPosition = i;
                }
            }
        }
        assertTrue(titles.contains("周会"));
        assertTrue(allDayPosition >= 0);

        // Swipe the all-day row towards the start and confirm marking it done.
        View row = list.getChildAt(allDayPosition - list.getFirstVisiblePosition());
        // The touch events go to the parent of the row's content view rather than to the row
        // itself.
        ViewGroup coordinator = (ViewGroup) row.findViewById(R.id.agenda_content).getParent();
        swipeLeft(coordinator);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        // A finish value of 1 records the all-day event as done.
        assertEquals(1, queryLong(allDayId, "finish"));
    }

    /**
     * Sends a left swipe: down at 80% of the width, ten moves 7% apart ending at 10%, and up at
     * 10% 110 ms after the press, all sharing one downTime. Example: width 1000 gives down at 800,
     * moves 730 to 100, up at 100. The main looper then idles two seconds so the delayed work the
     * swipe started can run.
     */
    private static void swipeLeft(ViewGroup view) {
        float y = view.getHeight() / 2f;
        float x = view.getWidth() * 0.8f;
        // A fixed downTime is used; the event times only need to increase through the gesture.
        long down = 1000;
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    x - i * view.getWidth() * 0.07f, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP,
                x - view.getWidth() * 0.7f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
    }
}
