/*
 * Test helpers for the main calendar screen under Robolectric: they write calendars and events
 * into the app's own provider, fix a shared notion of "now", and then drive and read the month
 * view. A test calls startClock first, because today and todayUtc read the stored now, which stays
 * 0 until then. It then inserts data and builds the activity. settle lets background loads reach
 * the main looper, and monthView, currentMonthView and titles read what the month page laid out.
 */
package com.android.calendar.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.app.Activity;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import com.android.calendar.CalendarMonthView;
import com.android.calendar.EventItem;
import com.velberia.calendar.R;
import com.velberia.calendar.provider.CalendarContract2;

import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Calendars and events put in through the provider for the main screen tests, and the waits and
 * touches the tests need.
 */
public final class MainScreenData {

    private MainScreenData() {
    }

    public static ContentResolver resolver() {
        // The application Robolectric creates for the current test, so every helper here reads and
        // writes the same provider.
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    public static long insertCalendar(String name, int color) {
        ContentValues values = new ContentValues();
        values.put("account_name", "local");
        values.put("account_type", "com.velberia.calendar.account");
        values.put("name", name);
        values.put("calendar_displayName", name);
        values.put("calendar_color", color);
        values.put("calendar_access_level", 700);
        values.put("visible", 1);
        values.put("sync_events", 1);
        values.put("deleted", 0);
        // The provider answers with the new row's URI, and parseId turns its last segment into the
        // calendar id that insertEvent expects.
        return ContentUris.parseId(resolver().insert(CalendarContract2.CalendarColumns.contentUri, values));
    }

    public static long insertEvent(long calendarId, String title, long start, long end, boolean allDay) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("dtstart", start);
        values.put("dtend", end);
        // All-day events get the UTC zone and timed events get the default zone, matching the
        // start values that todayUtc and today produce.
        values.put("allDay", allDay ? 1 : 0);
        values.put("eventTimezone", allDay ? "UTC" : java.util.TimeZone.getDefault().getID());
        return ContentUris.parseId(resolver().insert(CalendarContract2.CalendarColumns2.contentUri, values));
    }

    /**
     * Written only by startClock and read by today and todayUtc, so those give dates near the
     * epoch if startClock has not run.
     */
    private static long now;

    /**
     * Sets the emulator's clock (read by Time.setToNow) to the wall clock the app's
     * System.currentTimeMillis() reads, so both agree on today.
     */
    public static void startClock() {
        now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now);
    }

    public static long now() {
        return now;
    }

    /** Today (in the default zone) at the given time. */
    public static long today(int hour, int minute) {
        // Uses the default zone, so a test that changes it must do so before calling this; for
        // example, today(10, 0) gives 10:00:00.000 local time on the date of now.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now());
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Midnight UTC of today's date, the start of an all-day event today. */
    public static long todayUtc() {
        // The date is taken in the local zone and rebuilt at midnight UTC. At 07:00 in
        // Asia/Shanghai the UTC date is still the previous day, but the local date is kept.
        Calendar local = Calendar.getInstance();
        local.setTimeInMillis(now);
        Calendar c = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
        // clear drops the hour, minute, second and millisecond fields, so only the year, month and
        // day set next are left.
        c.clear();
        c.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
        return c.getTimeInMillis();
    }

    public static long queryLong(long eventId, String column) {
        // Queries the single event row by id and reads the one requested column.
        Cursor cursor = resolver().query(
                ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, eventId),
                new String[]{column}, null, null, null);
        try {
            // Expects the row to exist: getLong reads whatever row the cursor is on.
            cursor.moveToFirst();
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Runs the main looper while background loaders and query handlers finish.
     */
    public static void settle() {
        // 30 rounds advance the paused main looper by 20 ms each, about 600 ms of looper time. The
        // 15 ms real sleep between rounds gives loader and query threads time to post their
        // results.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(15);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs whatever the last sleep let background threads post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The month page on screen: the one showing the given month (0 = January). */
    public static CalendarMonthView monthView(Activity activity, int month) {
        ViewGroup pager = (ViewGroup) activity.findViewById(R.id.month_calendar_pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Each pager child wraps the month page, which is its first child.
            CalendarMonthView view = (CalendarMonthView) ((ViewGroup) pager.getChildAt(i)).getChildAt(0);
            // Matches on the month alone, so the page for the same month of another year would
            // also match. Null is returned when no page shows that month.
            if (view.getSelectedDate().month == month) {
                return view;
            }
        }
        return null;
    }

    public static CalendarMonthView currentMonthView(Activity activity) {
        Time now = new Time();
        // Time.setToNow reads the clock that startClock set, so this agrees with today().
        now.setToNow();
        return monthView(activity, now.month);
    }

    /** Titles of the events the month page laid out. */
    public static List<String> titles(CalendarMonthView month) {
        List<String> titles = new ArrayList<String>();
        // Flattens the rows in order and keeps duplicate titles.
        for (ArrayList<EventItem> row : month.getEventArray()) {
            for (EventItem item : row) {
                titles.add(item.title);
            }
        }
        return titles;
    }

    public static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        // Down and up land at the same point, with up 50 ms later. idle then runs any click
        // handlers the view posted.
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(down);
        view.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
