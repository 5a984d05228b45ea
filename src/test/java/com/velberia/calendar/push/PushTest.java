/*
 * Tests what the app does when push-service messages reach it as broadcasts through its receiver.
 * Before each test, setUp signs in as a user and drains the queued jobs, so every test starts from
 * a synced account. push wraps a content string in a MiPushMessage, and deliver sends the
 * broadcast to this app only and idles the main looper, so the receiver has run before the next
 * line. Tests whose push starts server work then call runQueuedJobs and check the stub server or
 * the local providers.
 */
package com.velberia.calendar.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.velberia.calendar.GuidePageActivity;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.testing.SignIn;
import com.velberia.calendar.testing.SyncRunner;
import com.velberia.calendar.notification.ReminderActivity;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.provider.MessageContract;
import com.velberia.calendar.testing.StubServerRule;
import com.velberia.upgradelibrary.utils.VersionUpgradePref;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** What the push service's messages make the app do, as they arrive through its receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        // Signing in first gives primaryCalendarId a current server id to look up, and draining
        // the jobs settles the initial sync before the pushes.
        SignIn.asUser(server.get(), "小明");
        SyncRunner.runQueuedJobs();
    }

    /** The push service hands the app a broadcast, as on the device. */
    private void push(String content) {
        MiPushMessage message = new MiPushMessage();
        message.setContent(content);
        deliver(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
    }

    private void deliver(Intent intent) {
        // Restricting the broadcast to this package means only the app's own receivers get it.
        intent.setPackage(app.getPackageName());
        app.sendBroadcast(intent);
        // Idling the main looper delivers the queued broadcast now, so the receiver has already
        // acted when deliver returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSyncPushSendsTheWaitingEventToTheServer() {
        ContentValues values = new ContentValues();
        values.put("calendar_id", primaryCalendarId());
        values.put("title", "部门聚餐");
        values.put("dtstart", 1717200000000L);
        values.put("dtend", 1717203600000L);
        values.put("eventTimezone", "UTC");
        app.getContentResolver().insert(CalendarContract2.CalendarColumns2.contentUri, values);
        // The insert alone must not reach the server; only the sync push below should cause the
        // upload.
        assertTrue(server.get().events("小明").isEmpty());

        push("{\"event_type\":\"sync\"}");
        // The push only queues work, so the jobs are drained before the server is checked.
        SyncRunner.runQueuedJobs();

        assertEquals("部门聚餐", server.get().events("小明").get(0).get("summary").getAsString());
    }

    @Test
    public void theRegistrationIdIsKeptAndBoundToTheUser() {
        MiPushCommandMessage result = new MiPushCommandMessage();
        result.setCommand("register");
        result.setResultCode(0);
        // A register command with result code 0 whose single argument is the registration id that
        // should end up bound on the server.
        result.setCommandArguments(Collections.singletonList("reg-42"));
        deliver(new Intent(PushMessageReceiver.ACTION_RECEIVE_MESSAGE)
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, result));
        SyncRunner.runQueuedJobs();

        assertEquals("reg-42", server.get().pushBindings().get(0).get("mipush_id").getAsString());
    }

    @Test
    public void anInvitationPushFetchesTheNewMessage() {
        // This payload carries eventId in addition to event_id, while the next test omits it, so
        // both shapes must fetch the message.
        assertInvitationPushFetchesTheMessage("{\"event_type\":\"invite\",\"from_user\":7,\"event_id\":3,\"eventId\":5}");
    }

    @Test
    public void anInvitationPushWithoutTheEventSetIdStillFetchesTheNewMessage() {
        assertInvitationPushFetchesTheMessage("{\"event_type\":\"invite\",\"from_user\":7,\"event_id\":3}");
    }

    /**
     * Posts a notice to the user's server mailbox, pushes the given invite payload, drains jobs
     * and checks that the fetched message's calendar_summary column holds the notice's
     * calendarSummary.
     */
    private void assertInvitationPushFetchesTheMessage(String payload) {
        JsonObject notice = new JsonObject();
        notice.addProperty("action", 10);
        notice.addProperty("calendarSummary", "家庭");
        server.get().postMessage("小明", notice);

        push(payload);
        SyncRunner.runQueuedJobs();

        Cursor messages = app.getContentResolver().query(MessageContract.Message.CONTENT_URI,
                new String[]{"calendar_summary"}, null, null, null);
        try {
            // The message table must have at least one row after the push, and the first row
            // carries the posted summary.
            assertTrue(messages.moveToFirst());
            assertEquals("家庭", messages.getString(0));
        } finally {
            messages.close();
        }
    }

    @Test
    public void anUpgradePushRecordsTheNewVersion() {
        // The upgrade payload carries version_name 2.0.0 and version_code 200, which the checks
        // below expect stored as given.
        push("{\"event_type\":\"upgrade\",\"info\":{\"version_name\":\"2.0.0\",\"version_code\":200,"
                + "\"url\":\"http://127.0.0.1/app.apk\"}}");

        // No jobs are drained here, so the receiver itself must store the version during delivery.
        assertEquals(200, VersionUpgradePref.get(app).getLatestVersionCode());
        assertEquals("2.0.0", VersionUpgradePref.get(app).getLatestVersionName());
    }

    @Test
    public void anIntentPushOpensOnlyAnExportedScreen() {
        // An intent-URI push naming ReminderActivity must start nothing, while the same push
        // naming GuidePageActivity must start that screen.
        push("intent:#Intent;component=" + app.getPackageName() + "/" + ReminderActivity.class.getName() + ";end");
        assertNull(shadowOf(app).getNextStartedActivity());

        push("intent:#Intent;component=" + app.getPackageName() + "/" + GuidePageActivity.class.getName() + ";end");
        assertEquals(GuidePageActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the _id of the calendar flagged isPrimary whose account_name is the signed-in user's
     * server id, failing the test if there is none.
     */
    private long primaryCalendarId() {
        Cursor c = app.getContentResolver().query(CalendarContract2.CalendarColumns.contentUri, new String[]{"_id"},
                "isPrimary=1 AND account_name=?", new String[]{WpsCalendarPrefs.getInstance(app).getLatestUserServerId()}, null);
        try {
            assertTrue("no primary calendar", c.moveToFirst());
            return c.getLong(0);
        } finally {
            c.close();
        }
    }
}
