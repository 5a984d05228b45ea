/*
 * Robolectric test of the message centre: two owners each post an invitation for the same user
 * through the stub server, the user signs in, queued sync jobs run, and the message screen is
 * opened from the main screen's menu. One invitation is accepted and the other rejected, then the
 * row status texts, the user's calendar list on the server and the local calendar names are
 * checked. Before each test, setUp grants the accounts permission on the application, so the main
 * screen starts with it already held.
 */
package com.velberia.calendar;

import static com.android.calendar.testing.EventScreens.click;
import static com.android.calendar.testing.EventScreens.column;
import static com.android.calendar.testing.EventScreens.startMainScreen;
import static com.android.calendar.testing.MainScreenData.settle;
import static com.velberia.calendar.testing.StubServerRule.summaries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.calendar.AllInOneActivity;
import com.google.gson.JsonObject;
import com.velberia.calendar.testing.SignIn;
import com.velberia.calendar.testing.SyncRunner;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.testing.StubServerRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @Test
    public void anAcceptedInvitationBringsTheCalendarAndADeclinedOneDoesNot() throws Exception {
        // Both invitations are posted to the server before the user signs in, so the first sync
        // run can fetch them.
        invite("小明", "小红");
        invite("小刚", "小红");
        SignIn.asUser(server.get(), "小红");
        SyncRunner.runQueuedJobs();
        AllInOneActivity main = startMainScreen();
        click(main, R.id.toolbar_menu);
        click(main, R.id.act_message);
        // The message screen is built from the intent the main screen recorded when its menu item
        // was clicked.
        Activity messages = Robolectric.buildActivity(MessageActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // A second round of jobs after the screen opens, then settle(), so the message list has
        // rows before they are searched.
        SyncRunner.runQueuedJobs();
        settle();

        row(messages, "小明").findViewById(R.id.accept).performClick();
        row(messages, "小刚").findViewById(R.id.reject).performClick();
        // The accept and reject clicks are applied only once these jobs run.
        SyncRunner.runQueuedJobs();
        settle();

        assertEquals("已加入", status(row(messages, "小明")));
        assertEquals("已拒绝", status(row(messages, "小刚")));
        // The user's server calendars, by summary: the user's own, then only the accepted owner's.
        assertEquals(Arrays.asList("小红", "小明"), summaries(server.get().calendars("小红")));
        // A null selection reads the display name of every local calendar row.
        List<String> localCalendars = column(CalendarContract2.CalendarColumns.contentUri, "calendar_displayName", null);
        assertTrue(localCalendars.contains("小明"));
        assertTrue(!localCalendars.contains("小刚"));
    }

    /** The owner invites the user to the owner's calendar: an invitation in the message centre. */
    private void invite(String owner, String user) {
        server.get().user(user);
        // The invitation points at the owner's first calendar on the server.
        JsonObject calendar = server.get().calendars(owner).get(0);
        JsonObject invitation = new JsonObject();
        invitation.addProperty("action", 6);
        invitation.addProperty("userId", server.get().user(owner));
        invitation.addProperty("displayName", owner);
        invitation.addProperty("calendarId", calendar.get("id").getAsString());
        invitation.addProperty("calendarSummary", calendar.get("summary").getAsString());
        server.get().postMessage(user, invitation);
    }

    /**
     * Only rows the RecyclerView has attached are searched; a missing sender ends the test with an
     * AssertionError.
     */
    private static View row(Activity messages, String sender) {
        RecyclerView list = (RecyclerView) messages.findViewById(R.id.message_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.user_name)).getText().toString().equals(sender)) {
                return row;
            }
        }
        throw new AssertionError("no message from " + sender);
    }

    private static String status(View row) {
        TextView status = (TextView) row.findViewById(R.id.status);
        // A status that is present but not shown fails here instead of passing on its text.
        assertEquals(View.VISIBLE, status.getVisibility());
        return status.getText().toString();
    }
}
