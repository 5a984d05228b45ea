/*
 * Checks that the search screen matches typed words against an event's title, location and
 * description, and that picking a hit opens that event's details. Three events are inserted
 * straight into the provider on days 1, 3 and 5, the search activity is started with a search
 * intent, and each query's hits are read as the titles in the list's cursor rows. The last query
 * matches two events, and clicking the first hit must open the details with that event's id as the
 * last segment of the URI.
 */
package com.android.calendar;

import static com.android.calendar.testing.EventScreens.day;
import static com.android.calendar.testing.EventScreens.type;
import static com.android.calendar.testing.MainScreenData.insertCalendar;
import static com.android.calendar.testing.MainScreenData.resolver;
import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.ListView;

import com.velberia.calendar.R;
import com.velberia.calendar.provider.CalendarContract2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Inserts one timed event on the given day from 09:00 to 10:00 in the default zone, storing a
     * null location or description as null, and returns the new row id parsed from the URI the
     * provider returns.
     */
    private static long insert(long calendarId, String title, String location, String description, int days) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", calendarId);
        values.put("title", title);
        values.put("eventLocation", location);
        values.put("description", description);
        values.put("dtstart", day(days, 9, 0));
        values.put("dtend", day(days, 10, 0));
        values.put("allDay", 0);
        values.put("eventTimezone", java.util.TimeZone.getDefault().getID());
        return ContentUris.parseId(resolver().insert(CalendarContract2.CalendarColumns2.contentUri, values));
    }

    private static List<String> hits(SearchActivity search) {
        ListView list = (ListView) search.findViewById(R.id.search_list);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each item is read as a cursor row whose column 1 holds the title.
            titles.add(((Cursor) list.getAdapter().getItem(i)).getString(1));
        }
        return titles;
    }

    @Test
    public void findsEventsByWordsOfTitlePlaceOrDescription() {
        long calendarId = insertCalendar("我的日历", 0xff43a4ef);
        long meeting = insert(calendarId, "项目周会", "三楼会议室", null, 1);
        insert(calendarId, "体检", "医院", "带上体检表", 3);
        insert(calendarId, "读书会", null, "读完第三章", 5);

        Intent intent = new Intent(Intent.ACTION_SEARCH);
        intent.putExtra("beginTime", System.currentTimeMillis());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

        // Matches only the day 1 event, through its location.
        type(search, R.id.search_input, "会议室");
        settle();
        assertEquals(Arrays.asList("项目周会"), hits(search));
        // Matches only the day 3 event, through its description.
        type(search, R.id.search_input, "体检表");
        settle();
        assertEquals(Arrays.asList("体检"), hits(search));
        // Matches the titles of the day 1 and day 5 events, expected in that order; the day 3
        // event holds the character in none of its fields.
        type(search, R.id.search_input, "会");
        settle();
        assertEquals(Arrays.asList("项目周会", "读书会"), hits(search));

        ListView list = (ListView) search.findViewById(R.id.search_list);
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
        // Clicks the first hit, using its child view and the adapter's id for position 0.
        list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
        Intent opened = shadowOf(search).getNextStartedActivity();
        assertEquals(EventInfoActivity.class.getName(), opened.getComponent().getClassName());
        // The first hit is the day 1 event, so its id must end the opened URI.
        assertEquals(String.valueOf(meeting), opened.getData().getLastPathSegment());
    }
}
