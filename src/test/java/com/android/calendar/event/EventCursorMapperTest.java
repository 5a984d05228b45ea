/*
 * Exercises EventCursorMapper.EventSaver directly against the Robolectric content resolver, with
 * no screen involved. setUp inserts a bare calendar and creates a mapper. newWeeklySeries saves a
 * new series with MODIFY_ALL, load reads it back through the mapper's projection, and save blocks
 * until the provider reports a change. The test then saves an edited copy as "this and following"
 * and reads June's instances to see where the split falls.
 */
package com.android.calendar.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.android.calendar.CalendarConstants;
import com.velberia.calendar.provider.CalendarContract2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The editor's saver on a weekly series (Mondays 10:00-11:00 in June 2024): "this and following",
 * checked through the instances the provider then gives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventCursorMapperTest {
    /**
     * Used as the default zone and also explicitly in at() and juneInstances, so stored times and
     * rendered hours agree.
     */
    private static final TimeZone SHANGHAI = TimeZone.getTimeZone("Asia/Shanghai");
    private ContentResolver cr;
    private TimeZone savedZone;
    private long calendarId;
    private EventCursorMapper mapper;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(SHANGHAI);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues calendar = new ContentValues();
        calendar.put("account_name", "u1");
        calendar.put("account_type", "com.velberia.calendar.account");
        calendar.put("calendar_displayName", "我的日历");
        calendar.put("ownerAccount", "u1");
        // A minimal calendar row; its id becomes the events' calendarId.
        calendarId = ContentUris.parseId(cr.insert(CalendarContract2.CalendarColumns.contentUri, calendar));
        mapper = new EventCursorMapper(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Epoch millis of June day at hour:00 in Shanghai; clear() zeroes the minutes, seconds and
     * millis first, so at(3, 10) is June 3 2024 10:00:00.000.
     */
    private static long at(int day, int hour) {
        Calendar c = new GregorianCalendar(SHANGHAI);
        c.clear();
        c.set(2024, Calendar.JUNE, day, hour, 0);
        return c.getTimeInMillis();
    }

    private void save(CalendarConstants event, CalendarConstants original, int which) {
        // Each call builds its own saver; the event, the scope and the mode are all set before
        // run, with original null for a brand-new event.
        EventCursorMapper.EventSaver saver = new EventCursorMapper.EventSaver(null, mapper);
        saver.setEvent(event, original);
        saver.setModifyWhich(which);
        saver.setMode(EventCursorMapper.DONE_SAVE);
        // the batch runs on a background thread; the provider tells when it has been applied
        final AtomicBoolean changed = new AtomicBoolean();
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed.set(true);
            }
        };
        // Registered before run with descendants on, so a change notified under any path below the
        // authority is caught.
        cr.registerContentObserver(CalendarContract2.authorityUri, true, observer);
        saver.run();
        // Polls up to 500 times 10 ms, about five seconds, idling the main looper each round so
        // work the saver posts back runs; it stops early once the observer fires.
        for (int i = 0; i < 500 && !changed.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Unregistered, then one more idle so main-thread work queued by the final notification
        // runs before the caller queries.
        cr.unregisterContentObserver(observer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private CalendarConstants load(long id) {
        Cursor c = cr.query(ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, id),
                EventCursorMapper.EVENT_PROJECTION, null, null, null);
        try {
            CalendarConstants event = new CalendarConstants();
            c.moveToFirst();
            EventCursorMapper.readEvent(event, c);
            // Gives the loaded copy the same 15-minute reminder the series was saved with.
            event.reminders.add(CalendarConstants.EventReminder.create(15, 1));
            return event;
        } finally {
            c.close();
        }
    }

    /** "title day hour:00" of each instance in June, by begin. */
    private List<String> juneInstances() {
        // Instances between June 1 00:00 and June 30 23:00, passed as begin and end path segments.
        Uri uri = CalendarContract2.Instances.whenUri.buildUpon()
                .appendPath(String.valueOf(at(1, 0))).appendPath(String.valueOf(at(30, 23))).build();
        Cursor c = cr.query(uri, new String[]{"title", "begin"}, null, null, "begin ASC");
        List<String> result = new ArrayList<String>();
        try {
            while (c.moveToNext()) {
                Calendar begin = new GregorianCalendar(SHANGHAI);
                begin.setTimeInMillis(c.getLong(1));
                // An instance beginning June 10 10:00, for example, becomes "例会 10 10:00".
                result.add(c.getString(0) + " " + begin.get(Calendar.DAY_OF_MONTH) + " "
                        + begin.get(Calendar.HOUR_OF_DAY) + ":00");
            }
        } finally {
            c.close();
        }
        return result;
    }

    private long newWeeklySeries() {
        CalendarConstants event = new CalendarConstants();
        event.calendarId = calendarId;
        event.title = "例会";
        event.timezone = SHANGHAI.getID();
        event.startMillis = at(3, 10);
        event.endMillis = at(3, 11);
        // Every Monday from June 3 on, so June has instances on the 3rd, 10th, 17th and 24th.
        event.rrule = "FREQ=WEEKLY;BYDAY=MO";
        event.reminders.add(CalendarConstants.EventReminder.create(15, 1));
        // No original and MODIFY_ALL: saved as a new event.
        save(event, null, EventCursorMapper.MODIFY_ALL);
        // The series is found again by its title, which no other row in this test has.
        Cursor c = cr.query(CalendarContract2.CalendarColumns2.contentUri, new String[]{"_id"},
                "title=?", new String[]{"例会"}, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void thisAndFollowingSplitsTheSeries() {
        long id = newWeeklySeries();

        // from June 17 on, a new title
        CalendarConstants original = load(id);
        // The occurrence being edited is June 17's; these mark the point where the series splits.
        original.originalStart = at(17, 10);
        original.originalEnd = at(17, 11);
        // The edited copy keeps everything else from the loaded series.
        CalendarConstants following = original.copy();
        following.title = "周会";
        following.startMillis = at(17, 10);
        following.endMillis = at(17, 11);
        save(following, original, EventCursorMapper.MODIFY_ALL_FOLLOWING);
        // Instances before June 17 keep the old title and those from it on carry the new one, with
        // no instance lost or doubled.
        assertEquals("[例会 3 10:00, 例会 10 10:00, 周会 17 10:00, 周会 24 10:00]", juneInstances().toString());
    }
}
