/*
 * Robolectric tests of the calendar content provider, run with the default zone set to
 * Asia/Shanghai and one fresh calendar per test. Helpers build epoch milliseconds and Julian day
 * numbers, insert events, and flatten Instances rows into "title|startDay|startMinute|endDay"
 * strings. The tests cover dirty flags and deletion for local and sync-adapter writes, change
 * notifications, recurring events with moved and cancelled occurrences, all-day and foreign-zone
 * events, merging of another provider's instances, and round trips through the memo, attachment,
 * rule, message and settings tables and views.
 */
package com.velberia.calendar.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.android.calendar.utils.CalendarUtilities;
import com.velberia.calendar.testing.QueryOnlyProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarProviderTest {
    /**
     * Shanghai is UTC+8 with no daylight saving, so local days and minutes computed by the
     * provider are fixed for the asserted dates.
     */
    private static final TimeZone SHANGHAI = TimeZone.getTimeZone("Asia/Shanghai");
    private ContentResolver cr;
    private TimeZone savedZone;
    private long calendarId;

    /**
     * Saves the default zone for tearDown to restore, switches it to Shanghai, and inserts the
     * calendar whose id every inserted event and rule uses.
     */
    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        TimeZone.setDefault(SHANGHAI);
        cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues calendar = new ContentValues();
        calendar.put("account_name", "u1");
        calendar.put("account_type", "com.velberia.calendar.account");
        calendar.put("calendar_displayName", "我的日历");
        calendar.put("calendar_color", 0xff679ff6);
        calendarId = ContentUris.parseId(cr.insert(CalendarContract2.CalendarColumns.contentUri, calendar));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Epoch milliseconds of a wall-clock time in zone. month is 1-based and shifted to Calendar's
     * 0-based field; clear() zeroes seconds and millis. For example, at(UTC, 1970, 1, 1, 0, 0) is
     * 0.
     */
    private static long at(TimeZone zone, int year, int month, int day, int hour, int minute) {
        Calendar c = new GregorianCalendar(zone);
        c.clear();
        c.set(year, month - 1, day, hour, minute);
        return c.getTimeInMillis();
    }

    private static int julianDay(int year, int month, int day) {
        // Days since the epoch at UTC midnight plus 2440588, the Julian day number of 1970-01-01.
        // For example, 2024-03-10 is 19792 days after the epoch, which gives 2460380.
        return (int) (at(TimeZone.getTimeZone("UTC"), year, month, day, 0, 0) / 86400000L) + 2440588;
    }

    /**
     * Inserts one event into the shared calendar, with allDay stored as 1 or 0, and returns the
     * new row id.
     */
    private long insertEvent(Uri uri, String title, long start, long end, String zone, boolean allDay) {
        ContentValues v = new ContentValues();
        v.put("calendar_id", calendarId);
        v.put("title", title);
        v.put("dtstart", start);
        v.put("dtend", end);
        v.put("eventTimezone", zone);
        v.put("allDay", allDay ? 1 : 0);
        return ContentUris.parseId(cr.insert(uri, v));
    }

    private List<String> instances(int startDay, int endDay) {
        return instances(startDay, endDay, false);
    }

    /** title|startDay|startMinute|endDay of each instance of the day range, by begin. */
    private List<String> instances(int startDay, int endDay, boolean withPhone) {
        // The day range goes into the URI path and the flag for including the phone's calendar
        // into a query parameter. Only visible rows are selected, sorted by begin, so the list
        // order matches instance start times.
        Uri uri = CalendarContract2.Instances.whenByDayUri.buildUpon()
                .appendPath(String.valueOf(startDay)).appendPath(String.valueOf(endDay))
                .appendQueryParameter(CalendarContract2.showSysCalendarParams, String.valueOf(withPhone)).build();
        Cursor c = cr.query(uri, new String[]{"title", "startDay", "startMinute", "endDay"},
                "visible=?", new String[]{"1"}, "begin ASC");
        List<String> rows = new ArrayList<String>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "|" + c.getInt(1) + "|" + c.getInt(2) + "|" + c.getInt(3));
        }
        c.close();
        return rows;
    }

    /**
     * Row count for a URI queried with all columns.
     */
    private int count(Uri uri) {
        Cursor c = cr.query(uri, null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * Requires at least one row and returns the named column of the first.
     */
    private int intColumn(Uri uri, String column) {
        Cursor c = cr.query(uri, new String[]{column}, null, null, null);
        assertTrue(c.moveToFirst());
        int value = c.getInt(0);
        c.close();
        return value;
    }

    /**
     * An insert through the plain URI leaves dirty at 1, and one through the sync-adapter URI
     * leaves it at 0. An update behaves the same way and notifies observers unless
     * notification_type=1 is passed. Deleting the local row removes it, while the synced row is
     * only flagged deleted with eventStatus 2 until a sync-adapter delete removes it.
     */
    @Test
    public void eventsOfACalendar_dirtyUnlessSyncAdapter_deleteKeepsSyncedRowsForTheSync() {
        Uri syncUri = CalendarUtilities.buildSyncAdapterUri(CalendarContract2.CalendarColumns2.contentUri,
                "u1", "com.velberia.calendar.account");
        // The event times hardly matter here; both rows share them, so the rows differ only in how
        // they were written.
        long local = insertEvent(CalendarContract2.CalendarColumns2.contentUri, "本地", 1000, 2000, "UTC", false);
        long synced = insertEvent(syncUri, "已同步", 1000, 2000, "UTC", false);
        Uri localUri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, local);
        Uri syncedUri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, synced);

        // event rows carry their calendar's columns
        Cursor c = cr.query(CalendarContract2.CalendarColumns2.contentUri,
                new String[]{"title", "calendar_displayName", "dirty"}, "account_name=?", new String[]{"u1"}, "_id");
        // Rows come in _id order, so the local row with dirty 1 is first and the synced row with
        // dirty 0 second; the first row also shows the joined calendar display name.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("我的日历", c.getString(1));
        assertEquals(1, c.getInt(2));
        c.moveToNext();
        assertEquals(0, c.getInt(2));
        c.close();

        final List<Uri> notified = new ArrayList<Uri>();
        // Registered on the authority root with descendants, so a change to any provider URI is
        // recorded.
        cr.registerContentObserver(CalendarContract2.authorityUri, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                notified.add(uri);
            }
        });
        ContentValues values = new ContentValues();
        values.put("_sync_id", "s1");
        // An update through the sync-adapter URI sets _sync_id and must leave the row clean, as
        // the next assertion checks.
        cr.update(ContentUris.withAppendedId(syncUri, synced), values, null, null);
        assertEquals(0, intColumn(syncedUri, "dirty"));
        values.put("title", "改");
        cr.update(syncedUri, values, null, null);
        assertEquals(1, intColumn(syncedUri, "dirty"));
        assertFalse(notified.isEmpty());
        notified.clear();
        // The same update with notification_type=1 must not notify observers.
        cr.update(syncedUri.buildUpon().appendQueryParameter("notification_type", "1").build(), values, null, null);
        assertTrue(notified.isEmpty());

        assertEquals(1, cr.delete(localUri, null, null));
        assertEquals(1, cr.delete(syncedUri, null, null));
        assertEquals(0, count(localUri));
        assertEquals(1, intColumn(syncedUri, "deleted"));
        assertEquals(2, intColumn(syncedUri, "eventStatus"));
        // Only a delete through the sync-adapter URI removes the flagged row for good.
        assertEquals(1, cr.delete(ContentUris.withAppendedId(syncUri, synced), null, null));
        assertEquals(0, count(syncedUri));
    }

    @Test
    public void weeklyEventWithOneMovedAndOneDeletedOccurrence() throws Exception {
        ContentValues v = new ContentValues();
        v.put("calendar_id", calendarId);
        v.put("title", "周会");
        // 2024-03-04 09:00 Shanghai is a Monday. The event has a one-hour duration instead of
        // dtend, and the rrule repeats it every Monday.
        v.put("dtstart", at(SHANGHAI, 2024, 3, 4, 9, 0));
        v.put("duration", "PT1H");
        v.put("eventTimezone", "Asia/Shanghai");
        v.put("rrule", "FREQ=WEEKLY;BYDAY=MO");
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        ops.add(ContentProviderOperation.newInsert(CalendarContract2.CalendarColumns2.contentUri).withValues(v).build());
        // The back reference fills event_id with the id of the first operation's result, so event
        // and reminder are inserted in one batch.
        ops.add(ContentProviderOperation.newInsert(CalendarContract2.Reminders.contentUri)
                .withValueBackReference("event_id", 0).withValue("minutes", 10).build());
        ContentProviderResult[] results = cr.applyBatch("com.velberia.calendar", ops);
        long weekly = ContentUris.parseId(results[0].uri);
        Cursor reminder = cr.query(results[1].uri, new String[]{"event_id"}, null, null, null);
        assertTrue(reminder.moveToFirst());
        assertEquals(weekly, reminder.getLong(0));
        reminder.close();

        // the 11th moves to Tuesday 14:00, the 18th is deleted (a cancelled exception)
        v = new ContentValues();
        // An exception row points at its series through original_id, and originalInstanceTime
        // names the occurrence it replaces: 11 March at 09:00.
        v.put("calendar_id", calendarId);
        v.put("title", "周会改期");
        v.put("dtstart", at(SHANGHAI, 2024, 3, 12, 14, 0));
        v.put("dtend", at(SHANGHAI, 2024, 3, 12, 15, 0));
        v.put("eventTimezone", "Asia/Shanghai");
        v.put("original_id", weekly);
        v.put("originalInstanceTime", at(SHANGHAI, 2024, 3, 11, 9, 0));
        cr.insert(CalendarContract2.CalendarColumns2.contentUri, v);
        // The second exception reuses the same values and changes only the times, plus eventStatus
        // 2, which makes it the cancelled occurrence; its title never appears.
        v.put("dtstart", at(SHANGHAI, 2024, 3, 18, 9, 0));
        v.put("dtend", at(SHANGHAI, 2024, 3, 18, 10, 0));
        v.put("originalInstanceTime", at(SHANGHAI, 2024, 3, 18, 9, 0));
        v.put("eventStatus", 2);
        cr.insert(CalendarContract2.CalendarColumns2.contentUri, v);

        // March's Mondays are the 4th, 11th, 18th and 25th. The 11th is replaced by the 12th at
        // 14:00 (840 minutes), the 18th is dropped, and the others stay at 09:00 (540 minutes),
        // which gives three rows.
        List<String> march = instances(julianDay(2024, 3, 1), julianDay(2024, 3, 31));
        assertEquals(3, march.size());
        assertEquals("周会|" + julianDay(2024, 3, 4) + "|540|" + julianDay(2024, 3, 4), march.get(0));
        assertEquals("周会改期|" + julianDay(2024, 3, 12) + "|840|" + julianDay(2024, 3, 12), march.get(1));
        assertEquals("周会|" + julianDay(2024, 3, 25) + "|540|" + julianDay(2024, 3, 25), march.get(2));
    }

    /**
     * The all-day event is stored at UTC midnight and must stay on the 10th at minute 0 even
     * though the default zone is Shanghai. Timed events are placed in local days and minutes.
     */
    @Test
    public void allDayAndTimeZoneEventsLandOnTheirDays() {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        insertEvent(CalendarContract2.CalendarColumns2.contentUri, "全天",
                at(utc, 2024, 3, 10, 0, 0), at(utc, 2024, 3, 11, 0, 0), "UTC", true);
        // 20:00 in New York on the 10th is 08:00 on the 11th here
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        // New York had entered daylight time (UTC-4) that morning, so 20:00 there is 00:00 UTC,
        // which is day 11 at 480 minutes in Shanghai.
        insertEvent(CalendarContract2.CalendarColumns2.contentUri, "纽约",
                at(newYork, 2024, 3, 10, 20, 0), at(newYork, 2024, 3, 10, 21, 0), "America/New_York", false);

        int day10 = julianDay(2024, 3, 10);
        assertEquals("[全天|" + day10 + "|0|" + day10 + "]", instances(day10, day10).toString());
        assertEquals("[纽约|" + (day10 + 1) + "|480|" + (day10 + 1) + "]",
                instances(day10 + 1, day10 + 1).toString());
        // A search URI takes begin and end milliseconds, then the text to match; only the New York
        // event matches its title.
        Uri search = CalendarContract2.Instances.searchUri.buildUpon().appendPath(String.valueOf(at(utc, 2024, 3, 1, 0, 0)))
                .appendPath(String.valueOf(at(utc, 2024, 4, 1, 0, 0))).appendPath("纽约").build();
        assertEquals(1, count(search));
    }

    /** The phone's calendar, holding one visible instance, 年度体检 on 2024-03-10 from 09:00 to 10:00. */
    public static class PhoneCalendar extends QueryOnlyProvider {
        /**
         * Answers any query with one row built for the requested projection and ignores the
         * selection, arguments and sort. Columns ending in Day get the Julian day of 2024-03-10,
         * minutes and times get 09:00 to 10:00, id-like columns and visible get 1, and anything
         * else gets null.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor c = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                String name = projection[i];
                // The (Object) casts give the conditional chain a reference type, so each number
                // stays boxed as its own Integer or Long instead of being promoted to one numeric
                // type.
                row[i] = name.equals("title") ? "年度体检" : name.endsWith("Day") ? (Object) julianDay(2024, 3, 10)
                        : name.equals("startMinute") ? 540 : name.equals("endMinute") ? 600
                        : name.equals("begin") ? at(SHANGHAI, 2024, 3, 10, 9, 0)
                        : name.equals("end") ? at(SHANGHAI, 2024, 3, 10, 10, 0)
                        : name.endsWith("id") || name.equals("visible") ? (Object) 1 : null;
            }
            c.addRow(row);
            return c;
        }
    }

    /**
     * Registers PhoneCalendar under the authority com.android.calendar and grants READ_CALENDAR.
     * With the flag on, its 09:00 instance (01:00 UTC) sorts after the all-day event that begins
     * at 00:00 UTC; with the flag off, only the app's own event is listed.
     */
    @Test
    public void thePhonesInstancesJoinTheAppsWhileShown() {
        Robolectric.setupContentProvider(PhoneCalendar.class, "com.android.calendar");
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        TimeZone utc = TimeZone.getTimeZone("UTC");
        insertEvent(CalendarContract2.CalendarColumns2.contentUri, "给花浇水",
                at(utc, 2024, 3, 10, 0, 0), at(utc, 2024, 3, 11, 0, 0), "UTC", true);

        int day10 = julianDay(2024, 3, 10);
        assertEquals("[给花浇水|" + day10 + "|0|" + day10 + ", 年度体检|" + day10 + "|540|" + day10 + "]",
                instances(day10, day10, true).toString());
        assertEquals("[给花浇水|" + day10 + "|0|" + day10 + "]", instances(day10, day10, false).toString());
    }

    /**
     * Each section writes through one table URI and reads back through the matching view or
     * projection, checking values by column index in that projection.
     */
    @Test
    public void memosAttachmentsRulesMessagesAndSettingsRoundTrip() {
        ContentValues memo = new ContentValues();
        memo.put("name", "买菜");
        memo.put("description", "买菜");
        memo.put("status", 4);
        Uri memoUri = cr.insert(CalendarContract2.Memos.contentUri, memo);
        memo.put("status", 2);
        assertEquals(1, cr.update(memoUri, memo, null, null));
        Cursor c = cr.query(CalendarContract2.Memos.contentUri, CalendarContract2.Memos.projection, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("买菜", c.getString(3));
        assertEquals(2, c.getInt(5));
        c.close();

        ContentValues calendar = new ContentValues();
        calendar.put("_sync_id", "cal-1");
        // The calendar gets a sync id before the event and attachment exist, so the attachment
        // view has a calendarSyncId to join in.
        cr.update(ContentUris.withAppendedId(CalendarContract2.CalendarColumns.contentUri, calendarId), calendar, null, null);
        long event = insertEvent(CalendarContract2.CalendarColumns2.contentUri, "带附件", 1000, 2000, "UTC", false);
        ContentValues attachment = new ContentValues();
        attachment.put("eventId", event);
        attachment.put("title", "a.png");
        attachment.put("fileId", "f1");
        long attachmentId = ContentUris.parseId(cr.insert(CalendarContract2.Attachments.contentUri, attachment));
        c = cr.query(ContentUris.withAppendedId(CalendarContract2.AttachmentsView.viewUri, attachmentId),
                new String[]{"title", "calendarId", "calendarSyncId"}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("a.png", c.getString(0));
        assertEquals(calendarId, c.getLong(1));
        assertEquals("cal-1", c.getString(2));
        c.close();

        ContentValues user = new ContentValues();
        user.put("user_id", 42);
        user.put("user_name", "小王");
        cr.insert(UserContract.Users.contentUri, user);
        ContentValues rule = new ContentValues();
        rule.put("calendarLocalId", calendarId);
        rule.put("role", "writer");
        rule.put("scopeKey", "user");
        rule.put("scopeValue", "42");
        // A new rule starts dirty. The rules view row for the calendar carries the name of user 42
        // from the users table, which scopeValue "42" refers to.
        Uri ruleUri = cr.insert(CalendarContract2.Rules.contentUri, rule);
        assertEquals(1, intColumn(ruleUri, "dirty"));
        c = cr.query(CalendarContract2.RulesView.viewUri, CalendarContract2.RulesView.viewProjection,
                "calendarLocalId=? AND deleted=?", new String[]{String.valueOf(calendarId), "0"}, "role ASC");
        assertTrue(c.moveToFirst());
        assertEquals("小王", c.getString(9));
        c.close();

        ContentValues message = new ContentValues();
        message.put("message_id", "m1");
        message.put("user_id", 42);
        message.put("create_time", 123L);
        message.put("type", "invite");
        message.put("title", "邀请");
        message.put("content", "加入日历");
        cr.insert(CalendarProviderContract.MessageContract.contentUri, message);
        // In projection4 the create time is column 10, the title column 20 and the content column
        // 21.
        c = cr.query(CalendarProviderContract.MessagesView.viewUri, CalendarProviderContract.MessagesView.projection4,
                null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(123L, c.getLong(10));
        assertEquals("邀请", c.getString(20));
        assertEquals("加入日历", c.getString(21));
        c.close();

        ContentValues setting = new ContentValues();
        setting.put("key", "weekStart");
        setting.put("value", "1");
        cr.insert(CalendarContract2.Settings.contentUri, setting);
        c = cr.query(CalendarContract2.Settings.changedUri, null, null, null, null);
        boolean found = false;
        // Every changed-settings row is scanned and |= keeps the result, so other changed settings
        // in the cursor do not affect the check.
        while (c.moveToNext()) {
            found |= "weekStart".equals(c.getString(1)) && "1".equals(c.getString(2));
        }
        c.close();
        assertTrue(found);
    }
}
