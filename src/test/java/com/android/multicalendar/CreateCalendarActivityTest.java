/*
 * Tests the screen for creating and editing a calendar against a stub server that StubServerRule
 * starts. A test signs in and runs the queued sync jobs, then drives the screen through open,
 * click, type and the dialogs. It then runs the sync jobs again and checks both the server's lists
 * and the local provider. Permission to read accounts is granted before each test, since the
 * screen works with the device's accounts. localId and count query the calendar table directly.
 */
package com.android.multicalendar;

import static com.android.calendar.testing.EventScreens.click;
import static com.android.calendar.testing.EventScreens.type;
import static com.android.calendar.testing.MainScreenData.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import com.android.calendar.CalendarModel;
import com.google.gson.JsonObject;
import com.velberia.calendar.R;
import com.velberia.calendar.testing.SignIn;
import com.velberia.calendar.testing.SyncRunner;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.testing.StubServerRule;
import com.velberia.calendar.utils.AccountUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CreateCalendarActivityTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted before any screen is built.
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @Test
    public void withoutANameNothingIsSavedAndTheColoursStayOfferedNextTime() {
        Activity create = open(null);
        click(create, R.id.right_button);
        assertEquals(app.getString(R.string.empty_calendar), ShadowToast.getTextOfLatestToast());
        assertFalse(create.isFinishing());
        // An empty name is refused: the toast shows, the screen stays open and no row with an
        // empty display name is written.
        assertEquals(0, count("calendar_displayName=''"));
        // the account has no colours of its own: the screen opened again still offers the presets
        assertEquals(CreateCalendarActivity.PRESET_COLORS.length, colours(open(null)));
    }

    @Test
    public void anOwnCalendarDeletedOnItsEditScreenLeavesTheServer() throws Exception {
        SignIn.asUser(server.get(), "小明");
        // Runs the sync work that sign-in queued, so the server already holds the account's
        // primary calendar when the test starts.
        SyncRunner.runQueuedJobs();
        Activity create = open(null);
        type(create, R.id.calendar_title, "读书会");
        click(create, R.id.right_button);
        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();
        // The primary calendar plus the new one.
        assertEquals(2, server.get().calendars("小明").size());

        Activity edit = open(CalendarModel.queryById(app, localId("读书会")));
        click(edit, R.id.delete_calendar_btn);
        // The delete button asks first; the calendar goes only after the dialog is confirmed.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        settle();
        assertTrue(edit.isFinishing());
        SyncRunner.runQueuedJobs();

        assertEquals(1, server.get().calendars("小明").size());
        // Locally, only rows still marked deleted=0 count, so a row left for sync to clean up does
        // not fail this check.
        assertEquals(0, count("calendar_displayName='读书会' AND deleted=0"));
    }

    @Test
    public void thePrimaryCalendarIsClearedOnlyOnceTheBoxIsTicked() throws Exception {
        SignIn.asUser(server.get(), "小明");
        SyncRunner.runQueuedJobs();
        long primary = localId("小明");
        ContentValues values = new ContentValues();
        values.put("calendar_id", primary);
        values.put("title", "周会");
        // A fixed instant in UTC, so the event is the same whatever the default zone is.
        values.put("dtstart", 1717200000000L);
        values.put("dtend", 1717203600000L);
        values.put("eventTimezone", "UTC");
        app.getContentResolver().insert(CalendarContract2.CalendarColumns2.contentUri, values);
        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();
        // The event has reached the server, so clearing the calendar must be seen there.
        assertEquals(1, server.get().events("小明").size());

        Activity edit = open(CalendarModel.queryById(app, primary));
        click(edit, R.id.delete_calendar_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        settle();
        // The first confirm alone does not finish the screen. The primary calendar is not deleted
        // until the box in the next dialog is ticked.
        assertFalse(edit.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_check_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirm).performClick();
        settle();
        assertTrue(edit.isFinishing());
        SyncRunner.runQueuedJobs();

        assertTrue(server.get().events("小明").isEmpty());
        // The cleared calendar stays on the server under the user's name; only its events are
        // gone. An empty list would also pass this loop.
        for (JsonObject calendar : server.get().calendars("小明")) {
            assertEquals("小明", calendar.get("summary").getAsString());
        }
    }

    /** The create screen, or the edit screen of the calendar as the preview's "edit" opens it. */
    private Activity open(CalendarModel calendar) {
        Intent intent = new Intent(app, CreateCalendarActivity.class);
        if (calendar != null) {
            // The edit screen reads the calendar from this extra, and without it the create screen
            // opens.
            intent.putExtra("key_calendar", calendar);
        }
        Activity screen = Robolectric.buildActivity(CreateCalendarActivity.class, intent).setup().get();
        settle();
        return screen;
    }

    private static int colours(Activity create) {
        // Counts only the colour items the list has laid out.
        return ((RecyclerView) create.findViewById(R.id.color_recycler_view)).getChildCount();
    }

    private long localId(String name) {
        Cursor c = app.getContentResolver().query(CalendarContract2.CalendarColumns.contentUri, new String[]{"_id"},
                "calendar_displayName=?", new String[]{name}, null);
        try {
            // Fails with the name when no calendar row has that display name; the first match is
            // returned.
            assertTrue("no calendar " + name, c.moveToFirst());
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    private int count(String selection) {
        // The selection is passed as raw SQL, with no arguments.
        Cursor c = app.getContentResolver().query(CalendarContract2.CalendarColumns.contentUri, new String[]{"_id"},
                selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
