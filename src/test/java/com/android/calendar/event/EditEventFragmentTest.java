/*
 * Drives the calendar's event editor under Robolectric the way a user would, through the
 * EventScreens helpers, and checks what reaches the calendar provider afterwards. Each test starts
 * either the main screen or the details screen of one occurrence and fills in fields. It opens
 * sub-screens for reminders, repeats or places and hands their results back, then saves and reads
 * single columns or per-day occurrences from the provider. setUp fixes the default time zone and
 * inserts a calendar before each test, so day-relative times and the expected values line up. The
 * last test calls the editor's static reminder conversion directly, without any screen.
 */
package com.android.calendar.event;

import static com.android.calendar.testing.EventScreens.click;
import static com.android.calendar.testing.EventScreens.clickRow;
import static com.android.calendar.testing.EventScreens.clickShown;
import static com.android.calendar.testing.EventScreens.column;
import static com.android.calendar.testing.EventScreens.day;
import static com.android.calendar.testing.EventScreens.insertRepeating;
import static com.android.calendar.testing.EventScreens.occurrences;
import static com.android.calendar.testing.EventScreens.openEventInfo;
import static com.android.calendar.testing.EventScreens.openNewEventEditor;
import static com.android.calendar.testing.EventScreens.pickTime;
import static com.android.calendar.testing.EventScreens.returnResult;
import static com.android.calendar.testing.EventScreens.startMainScreen;
import static com.android.calendar.testing.EventScreens.startedForResult;
import static com.android.calendar.testing.EventScreens.type;
import static com.android.calendar.testing.EventScreens.utcDay;
import static com.android.calendar.testing.MainScreenData.insertCalendar;
import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.AllInOneActivity;
import com.android.calendar.CalendarConstants.EventReminder;
import com.android.calendar.EventDetailRecurrenceActivity;
import com.android.calendar.EventDetailReminderActivity;
import com.android.calendar.EventInfoActivity;
import com.android.calendar.LocationActivity;
import com.android.calendar.reminder.ReminderItem;
import com.android.calendar.testing.MainScreenData;
import com.velberia.calendar.R;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.place.PlaceSuggestService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class EditEventFragmentTest {
    /**
     * Default zone before the test; TimeZone.setDefault is JVM-wide, so tearDown puts it back.
     */
    private TimeZone savedZone;
    /**
     * Row id of the calendar setUp inserts; editAllOfTheSeriesThenOneOccurrence puts its series
     * there.
     */
    private long calendarId;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // A fixed zone, so day(), utcDay() and the expected times agree however the host machine
        // is set.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        calendarId = insertCalendar("我的日历", 0xff43a4ef);
    }

    @After
    public void tearDown() {
        // PlaceSuggestService is used statically, so what placeComesFromTheSuggestions feeds it is
        // cleared before the next test.
        PlaceSuggestService.clear();
        TimeZone.setDefault(savedZone);
    }

    @Test
    public void createAllDayWeeklyEventWithReminderShowsInTheMonth() {
        AllInOneActivity main = startMainScreen();
        openNewEventEditor(main);
        type(main, R.id.title, "项目周会");
        pickFromDialog(main, R.id.event_color_panel, "ActionDialogFragment", R.id.action_recycler_view, 2);

        click(main, R.id.panel_start_time);
        // Switching all-day on here is what makes the saved allDay 1 and dtstart the UTC midnight
        // of that date, both checked after saving.
        pickTime(main, day(2, 10, 0), true);

        // The reminder entry is reached through whichever of its two views the editor currently
        // shows.
        clickShown(main, R.id.panel_reminders, R.id.button_reminder);
        EventDetailReminderActivity reminders = startedForResult(main, EventDetailReminderActivity.class);
        // For an all-day event this row is expected as 420 minutes: 17:00 the day before is 24*60
        // - 17*60 = 420 minutes ahead of the day's midnight, as reminderItemsBecomeMinutes also
        // checks.
        clickRow(reminders, R.id.detail_remind_container, "1天前 17:00");
        click(reminders, R.id.right_button);
        // The reminder screen's result code and intent go back to the editor, which must happen
        // before anything else is clicked there.
        returnResult(main, reminders);

        clickShown(main, R.id.panel_recurrence, R.id.button_recurrence);
        EventDetailRecurrenceActivity repeat = startedForResult(main, EventDetailRecurrenceActivity.class);
        click(repeat, R.id.recur_every_week);
        click(repeat, R.id.right_button);
        returnResult(main, repeat);
        // The editor shows the chosen repeat before anything is saved.
        assertTrue(((TextView) main.findViewById(R.id.recurrence_text)).getText().toString().startsWith("每周"));

        click(main, R.id.save);
        // Lets the provider writes and the UI updates that follow the save finish before anything
        // is read.
        settle();

        // A successful save removes the editor fragment from the main screen.
        assertNull(main.getFragmentManager().findFragmentByTag("edit_event"));
        // Only one event exists, so each column query with no selection yields a one-element list.
        assertEquals(Arrays.asList("项目周会"), column(CalendarContract2.CalendarColumns2.contentUri, "title", null));
        assertEquals(Arrays.asList("1"), column(CalendarContract2.CalendarColumns2.contentUri, "allDay", null));
        assertEquals(Arrays.asList(String.valueOf(utcDay(2))),
                column(CalendarContract2.CalendarColumns2.contentUri, "dtstart", null));
        assertTrue(column(CalendarContract2.CalendarColumns2.contentUri, "rrule", null).get(0).startsWith("FREQ=WEEKLY"));
        assertTrue(column(CalendarContract2.Reminders.contentUri, "minutes", null).contains("420"));
        // Stored per event: the colour of row 2 in the colour dialog.
        assertEquals(Arrays.asList(String.valueOf(0xff5acc60)),
                column(CalendarContract2.CalendarColumns2.contentUri, "eventColor", null));
        // The month of the event's date two days on, which near a month's end can be the next
        // month.
        Calendar target = Calendar.getInstance();
        target.add(Calendar.DAY_OF_MONTH, 2);
        assertTrue(MainScreenData.titles(MainScreenData.monthView(main, target.get(Calendar.MONTH))).contains("项目周会"));
    }

    @Test
    public void editAllOfTheSeriesThenOneOccurrence() {
        // A daily series from today 10:00, one hour long, in the calendar setUp inserted.
        long id = insertRepeating(calendarId, "晨会", day(0, 10, 0), "FREQ=DAILY");
        startMainScreen();

        // Details of the day-2 occurrence, opened from an intent with its begin and end as a tap
        // on it would open them.
        EventInfoActivity info = openEventInfo(id, day(2, 10, 0), day(2, 11, 0)).get();
        click(info, R.id.event_edit);
        // Choice 2 of the edit-scope dialog; the asserts below show it edits the whole series,
        // since day 0 and day 2 both move to 08:00.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle();
        pickFromDialog(info, R.id.event_color_panel, "ActionDialogFragment", R.id.action_recycler_view, 2);
        click(info, R.id.panel_start_time);
        pickTime(info, day(2, 8, 0), false);
        click(info, R.id.save);

        assertEquals(Arrays.asList("晨会 08:00"), occurrences(0));
        assertEquals(Arrays.asList("晨会 08:00"), occurrences(2));
        // The colour is checked on the series row itself, selected by its id.
        assertEquals(Arrays.asList(String.valueOf(0xff5acc60)),
                column(CalendarContract2.CalendarColumns2.contentUri, "eventColor", "_id=?", String.valueOf(id)));

        // Day 1 is opened at 08:00, its time after the first edit.
        info = openEventInfo(id, day(1, 8, 0), day(1, 9, 0)).get();
        click(info, R.id.event_edit);
        // Choice 0 edits this occurrence alone: the asserts show day 1 moving to 15:00 while days
        // 0 and 2 stay at 08:00.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        settle();
        click(info, R.id.panel_start_time);
        pickTime(info, day(1, 15, 0), false);
        click(info, R.id.save);

        assertEquals(Arrays.asList("晨会 08:00"), occurrences(0));
        assertEquals(Arrays.asList("晨会 15:00"), occurrences(1));
        assertEquals(Arrays.asList("晨会 08:00"), occurrences(2));
    }

    @Test
    public void placeComesFromTheSuggestions() {
        // The only place the suggestion service holds, so typing 国贸 below yields exactly one
        // suggestion.
        PlaceSuggestService.feed(new PlaceSuggestService.Place("国贸大厦", "北京市", "朝阳区", "131", 39.91, 116.46));
        // A second calendar, whose colour is the displayColor the saved event is expected to
        // carry.
        insertCalendar("家庭", 0xff5acc60);
        AllInOneActivity main = startMainScreen();
        openNewEventEditor(main);
        type(main, R.id.title, "见客户");
        // Row 1 of the calendar picker is expected to be this second calendar, as the displayColor
        // check confirms.
        pickFromDialog(main, R.id.panel_calendars, "CalendarPickerDialog", R.id.calendar_list, 1);

        clickShown(main, R.id.panel_location, R.id.button_location);
        LocationActivity place = startedForResult(main, LocationActivity.class);
        type(place, R.id.edit_text, "国贸");
        ListView suggestions = (ListView) place.findViewById(R.id.suggest_list);
        assertEquals(1, suggestions.getAdapter().getCount());
        suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
        click(place, R.id.right_button);
        returnResult(main, place);
        assertEquals("国贸大厦", ((TextView) main.findViewById(R.id.location_text)).getText().toString());

        click(main, R.id.save);
        settle();
        assertEquals(Arrays.asList("国贸大厦"), column(CalendarContract2.CalendarColumns2.contentUri, "eventLocation", null));
        // Coordinates are stored longitude first: the Place was fed 39.91 then 116.46 and comes
        // back as 116.46,39.91.
        assertEquals(Arrays.asList("116.46,39.91"), column(CalendarContract2.CalendarColumns2.contentUri, "geo_coordinate", null));
        assertEquals(Arrays.asList(String.valueOf(0xff5acc60)),
                column(CalendarContract2.CalendarColumns2.contentUri, "displayColor", null));
    }

    @Test
    public void savingWithoutATitleIsRefused() {
        AllInOneActivity main = startMainScreen();
        openNewEventEditor(main);
        // Typing a title and then clearing it leaves it empty after a real edit; save stays
        // enabled, so the refusal has to come from the save itself.
        type(main, R.id.title, "周");
        type(main, R.id.title, "");
        assertTrue(main.findViewById(R.id.save).isEnabled());
        click(main, R.id.save);

        assertEquals("请输入日程标题", ShadowToast.getTextOfLatestToast());
        // After the refusal the editor is still open and nothing was written.
        assertNotNull(main.getFragmentManager().findFragmentByTag("edit_event"));
        assertTrue(column(CalendarContract2.CalendarColumns2.contentUri, "title", null).isEmpty());
    }

    /** What the reminder screen hands back, as minutes before the event (all-day: before its day). */
    @Test
    public void reminderItemsBecomeMinutes() {
        // Timed reminders: 2 hours is expected as 120 minutes and 1 week as 7*24*60 = 10080.
        ArrayList<ReminderItem> timed = new ArrayList<ReminderItem>();
        timed.add(item("开始时", 0, 1));
        timed.add(item("15分钟前", 15, 1));
        timed.add(item("2小时前", 2, 2));
        timed.add(item("1周前", 1, 4));
        assertEquals(Arrays.asList(0, 15, 120, 10080), minutes(EditEventFragment.toReminders(timed, false)));

        // All-day reminders count back from midnight starting the event's day, so a time on that
        // day is negative: 09:00 same day gives -540, 17:00 one day before 1440-1020 = 420, 08:30
        // one week before 10080-510 = 9570.
        ArrayList<ReminderItem> allDay = new ArrayList<ReminderItem>();
        allDay.add(item("当天 09:00", 0, 3));
        allDay.add(item("1天前 17:00", 1, 3));
        allDay.add(item("1周前 08:30", 1, 4));
        assertEquals(Arrays.asList(-540, 420, 9570), minutes(EditEventFragment.toReminders(allDay, true)));
    }

    /** Taps the editor's view, then the row at the position in the list of the dialog it opens. */
    private static void pickFromDialog(Activity host, int viewId, String tag, int listId, int position) {
        click(host, viewId);
        // The dialog is found through its DialogFragment's tag, which the caller gives for each
        // editor view.
        Dialog dialog = ((DialogFragment) host.getFragmentManager().findFragmentByTag(tag)).getDialog();
        ((ViewGroup) dialog.findViewById(listId)).getChildAt(position).performClick();
        // Lets the choice reach the editor before the caller goes on.
        settle();
    }

    /**
     * Builds a reminder row as the reminder screen would hand it back; amount is always 1 here.
     */
    private static ReminderItem item(String key, int unit, int interval) {
        ReminderItem item = new ReminderItem();
        item.setKey(key);
        item.setUnit(unit);
        item.setInterval(interval);
        item.setAmount(1);
        return item;
    }

    /**
     * Reduces reminders to their minutes, in order, so a whole list compares in one assert.
     */
    private static ArrayList<Integer> minutes(ArrayList<EventReminder> reminders) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (EventReminder reminder : reminders) {
            result.add(reminder.getMinutes());
        }
        return result;
    }
}
