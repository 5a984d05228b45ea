/*
 * Checks the event details screen for a daily repeating event: the title, repeat and calendar
 * labels, marking one occurrence done, and the three choices of the delete dialog. Each step opens
 * the details of one occurrence by its start and end, acts on it, waits with settle, and reads the
 * day lists through occurrences(n) to see which days changed. The last test opens the screen from
 * a view intent whose URI ends in the event id.
 */
package com.android.calendar;

import static com.android.calendar.testing.EventScreens.click;
import static com.android.calendar.testing.EventScreens.day;
import static com.android.calendar.testing.EventScreens.insertRepeating;
import static com.android.calendar.testing.EventScreens.occurrences;
import static com.android.calendar.testing.EventScreens.openEventInfo;
import static com.android.calendar.testing.MainScreenData.insertCalendar;
import static com.android.calendar.testing.MainScreenData.insertEvent;
import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.velberia.calendar.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EventInfoActivityTest {
    private TimeZone savedZone;
    private long calendarId;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        calendarId = insertCalendar("我的日历", 0xff43a4ef);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Reads the text of a TextView by id; a missing view or one of another type fails the test
     * with an exception.
     */
    private static String text(EventInfoActivity info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    @Test
    public void showsAnOccurrenceMarksItDoneAndDeletesOnlyIt() {
        // Starts at 07:00 on day 0 and repeats every day, so each day n holds one 07:00 occurrence
        // until a delete ends it.
        long id = insertRepeating(calendarId, "晨跑", day(0, 7, 0), "FREQ=DAILY");

        EventInfoActivity info = openEventInfo(id, day(1, 7, 0), day(1, 8, 0)).get();
        assertEquals("晨跑", text(info, R.id.event_title_text));
        // The FREQ=DAILY rule is shown with this label.
        assertEquals("每天", text(info, R.id.event_recurrence_text));
        assertEquals("我的日历", text(info, R.id.event_calendar_text));
        click(info, R.id.event_done);
        settle();
        // Only the opened occurrence, day 1, is marked done; day 2 keeps its plain entry.
        assertEquals(Arrays.asList("晨跑 07:00 done"), occurrences(1));
        assertEquals(Arrays.asList("晨跑 07:00"), occurrences(2));

        info = openEventInfo(id, day(2, 7, 0), day(2, 8, 0)).get();
        click(info, R.id.event_delete);
        // Choice 0 removes only this occurrence: day 2 becomes empty while days 0 and 3 keep
        // theirs.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        assertTrue(info.isFinishing());
        assertEquals(Collections.emptyList(), occurrences(2));
        assertEquals(Arrays.asList("晨跑 07:00"), occurrences(3));
        assertEquals(Arrays.asList("晨跑 07:00"), occurrences(0));
    }

    @Test
    public void deletesTheFollowingOccurrencesThenAll() {
        long id = insertRepeating(calendarId, "晨跑", day(0, 7, 0), "FREQ=DAILY");

        EventInfoActivity info = openEventInfo(id, day(2, 7, 0), day(2, 8, 0)).get();
        click(info, R.id.event_delete);
        // Choice 1 removes this occurrence and all later ones: day 1 stays, days 2 and 5 become
        // empty.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        settle();
        assertEquals(Arrays.asList("晨跑 07:00"), occurrences(1));
        assertEquals(Collections.emptyList(), occurrences(2));
        assertEquals(Collections.emptyList(), occurrences(5));

        info = openEventInfo(id, day(1, 7, 0), day(1, 8, 0)).get();
        click(info, R.id.event_delete);
        // Choice 2 deletes the whole series, so the earlier days 0 and 1 lose their occurrence as
        // well.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle();
        assertEquals(Collections.emptyList(), occurrences(0));
        assertEquals(Collections.emptyList(), occurrences(1));
    }

    /** The day view opens details with the system calendar's events URI; the id is what counts. */
    @Test
    public void opensTheEventNamedByTheLastPathSegment() {
        long id = insertEvent(calendarId, "牙医", day(1, 9, 0), day(1, 10, 0), false);
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("content://com.android.calendar/events/" + id));
        EventInfoActivity info = Robolectric.buildActivity(EventInfoActivity.class, intent).setup().get();
        // Lets the details load before the title is read.
        settle();
        assertEquals("牙医", text(info, R.id.event_title_text));
    }
}
