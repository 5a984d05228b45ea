/*
 * End-to-end sync tests against a stub server for each test, in which a second device is played by
 * wiping local app state and signing in again. Most tests insert rows through the content resolver
 * in the same way the app's screens write them. They then request a sync, drain the queued jobs
 * with SyncRunner, and compare the stub server's records with what the providers hold after the
 * round trip. The helpers below share one rule: primaryCalendarId finds the primary calendar of
 * whichever user is currently signed in, so the event helpers work only after a sign-in. Separate
 * tests cover token refresh, a token the server rejects, and logging out.
 */
package com.velberia.calendar.service;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.android.calendar.utils.CalendarUtilities;
import com.google.gson.JsonObject;
import com.velberia.calendar.R;
import com.velberia.calendar.common.UISettingsManager;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.provider.MessageContract;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.testing.AppState;
import com.velberia.calendar.testing.SignIn;
import com.velberia.calendar.testing.StubServerRule;
import com.velberia.calendar.testing.SyncRunner;
import com.velberia.calendar.utils.AccountUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.android.calendar.testing.EventScreens.column;
import static com.velberia.calendar.testing.StubServerRule.summaries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {
    /**
     * Base start time for inserted events, in milliseconds; insertEvent makes each event last one
     * hour from it.
     */
    private static final long START = 1717200000000L; // 2024-06-01 00:00 UTC

    @Rule
    public StubServerRule server = new StubServerRule();

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
    }

    @Test
    public void anEventAndAMemoMadeOnOneDeviceReachASecondDevice() throws Exception {
        signInAndSync("小明");
        insertEvent("团队周会", START);
        insertMemo("买牛奶");
        // the system runs the sync adapter
        Account account = GenericAccountService.getAccount(app, BasicContent.ACCOUNT_TYPE);
        // The sync adapter is run directly, with the account GenericAccountService reports, the
        // app's authority, no provider client and a fresh SyncResult, instead of going through
        // requestSync.
        new CalendarSyncAdapter(app, true).onPerformSync(account, new Bundle(), "com.velberia.calendar", null, new SyncResult());
        // The adapter's work is queued as jobs, so they are drained before the server is checked.
        SyncRunner.runQueuedJobs();
        assertEquals(Arrays.asList("团队周会"), summaries(server.get().events("小明")));
        assertEquals(Arrays.asList("买牛奶"), descriptions(server.get().memos("小明")));

        // Wiping local state and signing in again stands in for a second device, so everything
        // checked afterwards must have come back from the server.
        AppState.wipe(app);
        signInAndSync("小明");

        assertEquals(Arrays.asList("团队周会"), localEventTitles());
        // The start time must survive the round trip to the exact millisecond.
        assertEquals(START, localEventStart("团队周会"));
        assertEquals(Arrays.asList("买牛奶"), localMemos());
    }

    @Test
    public void anEditAndADeleteReachTheSecondDevice() throws Exception {
        signInAndSync("小明");
        Uri meeting = insertEvent("周会", START);
        // 86400000 ms is 24 × 60 × 60 × 1000, so the checkup starts one day after the meeting.
        Uri checkup = insertEvent("体检", START + 86400000L);
        Uri memo = insertMemo("买牛奶");
        AccountUtils.requestSync(app, true);
        // The first sync uploads all three rows, so the edit and the deletes below are changes to
        // rows the server already knows.
        SyncRunner.runQueuedJobs();

        ContentValues title = new ContentValues();
        title.put("title", "周会（改到三楼）");
        resolver.update(meeting, title, null, null);
        resolver.delete(checkup, null, null);
        ContentValues deleted = new ContentValues();
        deleted.put("status", 2); // as the memo screen marks a synced memo deleted
        resolver.update(memo, deleted, null, null);
        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();
        assertEquals(Arrays.asList("周会（改到三楼）"), summaries(server.get().events("小明")));
        assertTrue(server.get().memos("小明").isEmpty());
        // localMemos excludes rows with status 2, so this checks that no live memo is left
        // locally.
        assertTrue(localMemos().isEmpty());

        AppState.wipe(app);
        signInAndSync("小明");

        assertEquals(Arrays.asList("周会（改到三楼）"), localEventTitles());
        assertTrue(localMemos().isEmpty());
    }

    @Test
    public void aMemoDeletedBeforeItsFirstSyncIsNotSent() throws Exception {
        signInAndSync("小明");
        // The memo is marked deleted before any sync has run, so the server has never seen it.
        Uri memo = insertMemo("买牛奶");
        ContentValues deleted = new ContentValues();
        deleted.put("status", 2); // as the memo drawer deletes the selected memos
        resolver.update(memo, deleted, null, null);
        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();

        assertTrue(server.get().memos("小明").isEmpty());
        assertTrue(localMemos().isEmpty());
    }

    @Test
    public void settingsTravelBothWays() throws Exception {
        signInAndSync("小明");
        UISettingsManager.getInstance(app).saveValue("weekStart", "1");
        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();
        // The local value is uploaded when the sync runs.
        assertEquals("1", server.get().settings("小明").get("weekStart"));

        // A server-side change stands in for another device; the next sync must bring it down and
        // must not push the old local 1 back up.
        server.get().putSetting("小明", "weekStart", "0"); // changed on another device
        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();

        assertEquals("0", server.get().settings("小明").get("weekStart"));
        assertEquals("0", UISettingsManager.getInstance(app).getSetting("weekStart").getValue());
    }

    @Test
    public void aMemberAndAnAttachmentReachTheSecondDevice() throws Exception {
        // The member must exist on the server before sign-in; its returned server id is what the
        // rule's scopeValue carries.
        long member = server.get().user("小红");
        signInAndSync("小明");
        Uri event = insertEvent("方案评审", START);
        AccountUtils.requestSync(app, true);
        // The event is synced first so that it has a server record the attachment can belong to.
        SyncRunner.runQueuedJobs();
        File file = new File(app.getFilesDir(), "方案.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write("第一版".getBytes("UTF-8"));
        out.close();
        ContentValues attachment = new ContentValues(); // as the event editor keeps a new attachment
        attachment.put("eventId", ContentUris.parseId(event));
        attachment.put("filePath", file.getAbsolutePath());
        attachment.put("title", file.getName());
        attachment.put("mimeType", "text/plain");
        attachment.put("type", 1);
        attachment.put("status", 2);
        resolver.insert(CalendarContract2.Attachments.contentUri, attachment);
        ContentValues rule = new ContentValues(); // as the calendar preview adds a member
        rule.put("calendarLocalId", primaryCalendarId());
        rule.put("role", "writer");
        rule.put("scopeKey", "user");
        rule.put("scopeValue", String.valueOf(member));
        rule.put("deleted", 0);
        rule.put("dirty", 0);
        Account account = GenericAccountService.getAccount(app, BasicContent.ACCOUNT_TYPE);
        // The rule row is written through the sync-adapter form of the Rules uri for the signed-in
        // account.
        resolver.insert(CalendarUtilities.buildSyncAdapterUri(CalendarContract2.Rules.contentUri, account.name,
                account.type), rule);
        // The rule upload is started explicitly, followed by a regular sync that also sends the
        // attachment.
        SyncService.startUploadRules(app, null);
        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();
        // The server's copy of the event lists the attachment with a fileId, and the stored file's
        // bytes must decode to exactly what was written locally.
        JsonObject sent = server.get().events("小明").get(0).getAsJsonArray("attachments").get(0).getAsJsonObject();
        assertEquals("第一版", new String(server.get().file(sent.get("fileId").getAsString()), "UTF-8"));

        AppState.wipe(app);
        signInAndSync("小明");

        // After the wipe, the rules view lists both the owner and the added member by user name,
        // owner first.
        assertEquals(Arrays.asList("小明", "小红"), column(CalendarContract2.RulesView.viewUri, "user_name", null));
        assertEquals(Arrays.asList(file.getName()), column(CalendarContract2.Attachments.contentUri, "title", null));
    }

    @Test
    public void aDayOldTokenIsRefreshedBeforeTheNextJob() throws Exception {
        SignIn.asUser(server.get(), "小明");
        String issued = WpsCalendarPrefs.getInstance(app).getLatestUserToken();

        // Draining the jobs right after sign-in is where the token is expected to be swapped for a
        // new one.
        SyncRunner.runQueuedJobs();

        String refreshed = WpsCalendarPrefs.getInstance(app).getLatestUserToken();
        assertNotEquals(issued, refreshed);
        assertFalse(server.get().isTokenValid(issued));
        assertTrue(server.get().isTokenValid(refreshed));
        // the jobs after the refresh reached the server with the new token
        assertNotNull(primaryCalendarSyncId());

        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();
        // A later sync keeps the refreshed token, so the refresh does not happen on every job run.
        assertEquals(refreshed, WpsCalendarPrefs.getInstance(app).getLatestUserToken());
    }

    @Test
    public void withATokenTheServerRefusesTheUserIsToldAndLocalChangesWait() throws Exception {
        signInAndSync("小明");
        // The stored token is replaced with one the stub server does not accept, while the user
        // still appears signed in locally.
        WpsCalendarPrefs.getInstance(app).setLatestUserToken("no-longer-valid");
        Uri event = insertEvent("面试", START);

        AccountUtils.requestSync(app, true);
        SyncRunner.runQueuedJobs();

        assertEquals(app.getString(R.string.sync_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(server.get().events("小明").isEmpty());
        // A null _sync_id means the event was never accepted by the server and still waits
        // locally.
        assertNull(syncIdOf(event));

        // signed in again, the waiting event is sent
        SignIn.asUser(server.get(), "小明");
        // Signing in again stores a valid token, and draining the jobs sends the waiting event.
        SyncRunner.runQueuedJobs();
        assertEquals(Arrays.asList("面试"), summaries(server.get().events("小明")));
        assertNotNull(syncIdOf(event));
    }

    @Test
    public void loggingOutClearsTheAccountsData() throws Exception {
        JsonObject notice = new JsonObject();
        notice.addProperty("action", 10);
        notice.addProperty("calendarSummary", "家庭");
        // The notice is posted before sign-in so the initial sync pulls exactly one message down.
        server.get().postMessage("小明", notice);
        signInAndSync("小明");
        insertEvent("周会", START);
        assertEquals(1, count(MessageContract.Message.CONTENT_URI));

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        WpsCalendarPrefs.getInstance(app).setLatestUserServerId(null);
        // Logout is driven from a bare activity, with the stored server id cleared beforehand.
        LogoutHelper.logout(screen, null, null, false);
        // Logout finishes asynchronously; it is done when exactly one account of the app's type
        // remains, the local one.
        SyncRunner.until(new SyncRunner.Condition() {
            @Override
            public boolean met() {
                return AccountManager.get(app).getAccountsByType(BasicContent.ACCOUNT_TYPE).length == 1;
            }
        });

        assertFalse(WpsCalendarPrefs.isLoggedIn(app));
        assertEquals(0, count(MessageContract.Message.CONTENT_URI));
        Account[] accounts = AccountManager.get(app).getAccountsByType(BasicContent.ACCOUNT_TYPE);
        assertEquals(GenericAccountService.LOCAL_ACCOUNT_NAME, accounts[0].name);
        // Only the local account's calendar may remain after logout.
        Cursor calendars = resolver.query(CalendarContract2.CalendarColumns.contentUri, new String[]{"account_name"},
                null, null, null);
        try {
            assertEquals(1, calendars.getCount());
            calendars.moveToFirst();
            assertEquals(GenericAccountService.LOCAL_ACCOUNT_NAME, calendars.getString(0));
        } finally {
            calendars.close();
        }
        // No live event rows are left after logout.
        assertTrue(localEventTitles().isEmpty());
    }

    // ---- helpers ----

    private void signInAndSync(String name) throws Exception {
        SignIn.asUser(server.get(), name);
        SyncRunner.runQueuedJobs();
    }

    private long primaryCalendarId() {
        // Matches the isPrimary row owned by the current latest server id; it fails the test
        // instead of returning a default when there is no such row.
        Cursor c = resolver.query(CalendarContract2.CalendarColumns.contentUri, new String[]{"_id"},
                "isPrimary=1 AND account_name=?", new String[]{WpsCalendarPrefs.getInstance(app).getLatestUserServerId()}, null);
        try {
            assertTrue("no primary calendar", c.moveToFirst());
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    private String primaryCalendarSyncId() {
        // Returns the _sync_id of the primary calendar, which is null until the server has
        // assigned one.
        Cursor c = resolver.query(ContentUris.withAppendedId(CalendarContract2.CalendarColumns.contentUri,
                primaryCalendarId()), new String[]{"_sync_id"}, null, null, null);
        try {
            c.moveToFirst();
            return c.getString(0);
        } finally {
            c.close();
        }
    }

    /** Writes an hour-long event into the primary calendar as the event editor saves one. */
    private Uri insertEvent(String title, long start) {
        ContentValues values = new ContentValues();
        values.put("calendar_id", primaryCalendarId());
        values.put("title", title);
        values.put("dtstart", start);
        // The end is the start plus 3600000 ms, so an event starting at START ends exactly one
        // hour later.
        values.put("dtend", start + 3600000L);
        values.put("eventTimezone", "UTC");
        values.put("allDay", 0);
        values.put("eventStatus", 1);
        return resolver.insert(CalendarContract2.CalendarColumns2.contentUri, values);
    }

    /** Writes a memo as the memo screen saves a new one. */
    private Uri insertMemo(String text) {
        ContentValues values = new ContentValues();
        values.put("name", text);
        values.put("type", 0);
        values.put("description", text);
        values.put("status", 4);
        values.put("createdTime", System.currentTimeMillis());
        return resolver.insert(CalendarContract2.Memos.contentUri, values);
    }

    private String syncIdOf(Uri event) {
        Cursor c = resolver.query(event, new String[]{"_sync_id"}, null, null, null);
        try {
            // Returns null both when the row no longer exists and when it has no sync id yet.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static List<String> localEventTitles() {
        // Rows still present but flagged deleted are left out, so only live events count.
        return column(CalendarContract2.CalendarColumns2.contentUri, "title", "deleted=0");
    }

    private static List<String> localMemos() {
        // Rows with status 2, the deleted marker used in the tests above, are left out.
        return column(CalendarContract2.Memos.contentUri, "description", "status!=2");
    }

    private long localEventStart(String title) {
        Cursor c = resolver.query(CalendarContract2.CalendarColumns2.contentUri, new String[]{"dtstart"},
                "title=?", new String[]{title}, null);
        try {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    private int count(Uri uri) {
        // A null projection still returns one cursor row per record, which is all that is counted.
        Cursor c = resolver.query(uri, null, null, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * Keeps the server's memo order, so assertions compare lists position by position.
     */
    private static List<String> descriptions(List<JsonObject> memos) {
        List<String> out = new ArrayList<String>();
        for (JsonObject m : memos) {
            out.add(m.get("description").getAsString());
        }
        return out;
    }
}
