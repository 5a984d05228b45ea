/*
 * Serves the app's SQLite data through a ContentProvider: user and message rows on simple routes,
 * and the calendar tables of CalendarContract2 on routes that query, insert, update and delete
 * hand to the *CalendarData methods. Instance queries rebuild the instances table from events and
 * their recurrence rules for the requested range, and can merge in the system calendar's
 * instances. Writes by anyone other than the sync adapter mark rows dirty, and an event known to
 * the server is kept as deleted instead of removed. Change notifications go to the changed URI and
 * the authority root, and inside applyBatch they are gathered and sent once when the batch ends.
 */
package com.velberia.calendar.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.velberia.calendar.common.UISetting;
import com.velberia.calendar.common.UISettingsManager;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.model.UserObservable;
import com.velberia.calendarcommon.recurrence.Duration;
import com.velberia.calendarcommon.recurrence.DurationParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Match codes are a table key shifted left by BASE_SHIFT, plus 1 for single-row URIs. Shifting
 * right recovers the TABLE_NAMES key: 24 << 12 gives 98304, and 98305 >> 12 gives 24, "message".
 * Besides the user and message routes it serves every table of CalendarContract2.
 */
public class CalendarProvider extends ContentProvider {
    private static final String TAG = "Provider";

    private Context mContext;

    private static final int BASE_SHIFT = 12;

    private static final int ROUTE_USER_BASE = 1 << BASE_SHIFT;
    private static final int ROUTE_USER_ID = ROUTE_USER_BASE + 1;

    private static final int ROUTE_MESSAGE_BASE = 24 << BASE_SHIFT;
    private static final int ROUTE_MESSAGE_BASE_ID = ROUTE_MESSAGE_BASE + 1;

    private static final int ROUTE_MESSAGE_VIEW_BASE = 28 << BASE_SHIFT;
    private static final int ROUTE_MESSAGE_VIEW_BASE_ID = ROUTE_MESSAGE_VIEW_BASE + 1;

    // Calendar data routes; the other keys of init() are plain tables.
    private static final int ROUTE_EXCEPTION_ID = (4 << BASE_SHIFT) + 1;
    /**
     * Keys 5 to 8 all map to view_instances and are read-only; writableTable and queryCalendarData
     * test that key range rather than these constants.
     */
    private static final int ROUTE_INSTANCES_WHEN = 5 << BASE_SHIFT;
    private static final int ROUTE_INSTANCES_WHEN_BY_DAY = 6 << BASE_SHIFT;
    private static final int ROUTE_INSTANCES_SEARCH = 7 << BASE_SHIFT;
    private static final int ROUTE_INSTANCES_SEARCH_BY_DAY = 8 << BASE_SHIFT;
    /**
     * Uses the same table as key 14, but queryCalendarData groups its rows by event_id and begin.
     */
    private static final int ROUTE_ALERTS_BY_INSTANCE = 15 << BASE_SHIFT;
    private static final int ROUTE_SETTINGS = 26 << BASE_SHIFT;
    private static final int ROUTE_SETTINGS_CHANGED = 27 << BASE_SHIFT;
    private static final int ROUTE_EVENTS_INSERT = 29 << BASE_SHIFT;

    /**
     * A fixed 24-hour day in milliseconds, used for the Julian-day arithmetic and for the minute
     * of day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The Julian day number of 1 January 1970, so (day - EPOCH_JULIAN_DAY) * DAY turns a day
     * number into UTC milliseconds.
     */
    private static final int EPOCH_JULIAN_DAY = 2440588;

    private static final String[] SETTINGS_COLUMNS = {"_id", "key", "value", "etag", "status"};

    /** The instance columns the system calendar provider has too. */
    private static final String[] SYSTEM_INSTANCE_COLUMNS = {"_id", "event_id", "begin", "end",
            "startDay", "endDay", "startMinute", "endMinute", "calendar_id", "title", "description",
            "eventLocation", "eventColor", "eventColor_index", "displayColor", "eventStatus",
            "selfAttendeeStatus", "dtstart", "dtend", "duration", "eventTimezone", "eventEndTimezone",
            "allDay", "accessLevel", "availability", "hasAlarm", "hasExtendedProperties", "rrule",
            "rdate", "exrule", "exdate", "originalInstanceTime", "originalAllDay", "lastDate",
            "hasAttendeeData", "guestsCanModify", "guestsCanInviteOthers", "guestsCanSeeGuests",
            "organizer", "isOrganizer", "customAppPackage", "customAppUri", "uid2445",
            "calendar_color", "calendar_color_index", "calendar_displayName", "calendar_access_level",
            "visible", "sync_events", "calendar_timezone", "ownerAccount", "isPrimary",
            "canOrganizerRespond", "canModifyTimeZone", "maxReminders", "allowedReminders",
            "allowedAvailability", "allowedAttendeeTypes"};

    /**
     * Event columns that expandInstances needs to expand recurrences and to link exceptions with
     * their parents.
     */
    private static final String[] EXPAND_PROJECTION = {"_id", "dtstart", "dtend", "duration",
            "eventTimezone", "allDay", "rrule", "rdate", "exrule", "exdate", "original_id",
            "original_sync_id", "originalInstanceTime", "_sync_id", "eventStatus", "deleted"};

    /**
     * Built once by init and shared by every provider instance in the process.
     */
    private static UriMatcher sUriMatcher = null;

    /**
     * Maps a route key (match >> BASE_SHIFT) to its table or view; keys 4 and 29 both name events,
     * and keys 5 to 8 name view_instances.
     */
    private static SparseArray<String> TABLE_NAMES = null;

    /**
     * Default for TABLE_NAMES lookups, so an unknown key yields this marker instead of null.
     */
    private String NOT_EXIST = "not_exist";
    /**
     * The null check makes later calls leave the routes alone; besides the routes, init sets the
     * CONTENT_URI fields of EventContract.User and of the message contracts.
     */
    public static void init() {
        if (TABLE_NAMES == null) {
            TABLE_NAMES = new SparseArray<String>(15);

            TABLE_NAMES.put(1, "user");

            TABLE_NAMES.put(24, "message");
            TABLE_NAMES.put(28, "messageView");

            sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

            sUriMatcher.addURI(BasicContent.AUTHORITY, "user", ROUTE_USER_BASE);
            sUriMatcher.addURI(BasicContent.AUTHORITY, "user/#", ROUTE_USER_ID);

            sUriMatcher.addURI(BasicContent.AUTHORITY, "messages", ROUTE_MESSAGE_BASE);
            sUriMatcher.addURI(BasicContent.AUTHORITY, "messages/#", ROUTE_MESSAGE_BASE_ID);

            sUriMatcher.addURI(BasicContent.AUTHORITY, "messagesView", ROUTE_MESSAGE_VIEW_BASE);
            sUriMatcher.addURI(BasicContent.AUTHORITY, "messagesView/#", ROUTE_MESSAGE_VIEW_BASE_ID);

            EventContract.User.CONTENT_URI = BasicContent.BASE_CONTENT_URI.buildUpon()
                    .appendPath("user").build();

            MessageContract.Message.CONTENT_URI = BasicContent.BASE_CONTENT_URI.buildUpon()
                    .appendPath("messages").build();

            MessageContract.MessageView.CONTENT_URI = BasicContent.BASE_CONTENT_URI.buildUpon()
                    .appendPath("messagesView").build();

            addCalendarRoute(2, "calendars", "calendars");
            addCalendarRoute(3, "events", "events");
            TABLE_NAMES.put(29, "events");
            // "insert" is not numeric, so events/# cannot take this path; key 29 also maps to
            // events, which makes events/insert a second insert route into that table.
            sUriMatcher.addURI(BasicContent.AUTHORITY, "events/insert", ROUTE_EVENTS_INSERT);
            TABLE_NAMES.put(4, "events");
            // exception/# carries the parent event's id; its odd match marks an item, but
            // rowSelection does not treat the number as the row's own _id.
            sUriMatcher.addURI(BasicContent.AUTHORITY, "exception/#", ROUTE_EXCEPTION_ID);
            TABLE_NAMES.put(5, "view_instances");
            // instances/when/<begin>/<end> takes milliseconds; the byday forms take Julian day
            // numbers, and the search forms add a query segment.
            sUriMatcher.addURI(BasicContent.AUTHORITY, "instances/when/*/*", ROUTE_INSTANCES_WHEN);
            TABLE_NAMES.put(6, "view_instances");
            sUriMatcher.addURI(BasicContent.AUTHORITY, "instances/whenbyday/*/*", ROUTE_INSTANCES_WHEN_BY_DAY);
            TABLE_NAMES.put(7, "view_instances");
            sUriMatcher.addURI(BasicContent.AUTHORITY, "instances/search/*/*/*", ROUTE_INSTANCES_SEARCH);
            TABLE_NAMES.put(8, "view_instances");
            sUriMatcher.addURI(BasicContent.AUTHORITY, "instances/searchbyday/*/*/*", ROUTE_INSTANCES_SEARCH_BY_DAY);
            addCalendarRoute(9, "attendees", "attendees");
            addCalendarRoute(10, "reminders", "reminders");
            addCalendarRoute(11, "extendedproperties", "extendedproperties");
            addCalendarRoute(12, "properties", "properties");
            addCalendarRoute(13, "colors", "colors");
            addCalendarRoute(14, "calendar_alerts", "calendar_alerts");
            TABLE_NAMES.put(15, "calendar_alerts");
            // The literal by_instance is not a number, so it does not clash with
            // calendar_alerts/#.
            sUriMatcher.addURI(BasicContent.AUTHORITY, "calendar_alerts/by_instance", ROUTE_ALERTS_BY_INSTANCE);
            addCalendarRoute(16, "dayInfo", "dayInfo");
            addCalendarRoute(17, "attachments", "attachments");
            addCalendarRoute(18, "attachments_view", "attachments_view");
            addCalendarRoute(19, "file_need_upload", "file_need_upload");
            addCalendarRoute(20, "memos", "memos");
            addCalendarRoute(21, "rules", "rules");
            addCalendarRoute(22, "rulesView", "rulesView");
            addCalendarRoute(23, "calendar_rules", "calendar_rules");
            addCalendarRoute(25, "move", "move");
            // Keys 26 and 27 resolve to settings, which are served from UISettingsManager instead
            // of a table.
            TABLE_NAMES.put(26, "settings");
            sUriMatcher.addURI(BasicContent.AUTHORITY, "settings", ROUTE_SETTINGS);
            TABLE_NAMES.put(27, "settings");
            sUriMatcher.addURI(BasicContent.AUTHORITY, "settings/changed", ROUTE_SETTINGS_CHANGED);
        }
    }

    /**
     * Registers path for the whole table at key << BASE_SHIFT and path/# at one higher; key 3,
     * events, gives 12288 and 12289.
     */
    private static void addCalendarRoute(int key, String path, String table) {
        TABLE_NAMES.put(key, table);
        sUriMatcher.addURI(BasicContent.AUTHORITY, path, key << BASE_SHIFT);
        sUriMatcher.addURI(BasicContent.AUTHORITY, path + "/#", (key << BASE_SHIFT) + 1);
    }

    /**
     * True for every route but the user and message ones.
     */
    private static boolean isCalendarRoute(int match) {
        // NO_MATCH is -1 and shifts to -1, so the match >= 0 test is what rejects unmatched URIs.
        int key = match >> BASE_SHIFT;
        return match >= 0 && key != 1 && key != 24 && key != 28;
    }

    /**
     * Turns NO_MATCH into an IllegalArgumentException whose message starts with the calling
     * method's name.
     */
    private static int findMatch(Uri uri, String methodName) {
        final int match = sUriMatcher.match(uri);
        if (match < 0) {
            throw new IllegalArgumentException(methodName + "Unknown uri: " + uri);
        } else {
            return match;
        }
    }

    private SQLiteDatabase mDatabase;

    /**
     * Opens the database once and caches it; onCreate calls this, so mDatabase is set before
     * query, insert, update or delete read the field directly.
     */
    private SQLiteDatabase getDatabase(Context context) {
        if (mDatabase != null) {
            return mDatabase;
        }

        CalendarDatabase mDatabaseHelper = new CalendarDatabase(context);
        mDatabase = mDatabaseHelper.getWritableDatabase();

        return mDatabase;
    }

    @Override
    public boolean onCreate() {
        mContext = getContext();
        // BasicContent is initialised before init, which builds URIs from
        // BasicContent.BASE_CONTENT_URI and AUTHORITY.
        BasicContent.init(mContext);
        init();
        getDatabase(mContext);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);
        if (isCalendarRoute(match)) {
            // Odd matches are single rows: calendars/7 matches 8193 and gives
            // vnd.android.cursor.item/vnd.calendar.calendars.
            return ((match & 1) == 1 ? "vnd.android.cursor.item/vnd.calendar." : "vnd.android.cursor.dir/vnd.calendar.")
                    + TABLE_NAMES.get(match >> BASE_SHIFT);
        }

        switch (match) {
            case ROUTE_USER_BASE:
                return "vnd.android.cursor.dir/vnd.calendar.users";
            case ROUTE_USER_ID:
                return "vnd.android.cursor.item/vnd.calendar.user";

            case ROUTE_MESSAGE_BASE:
                return "vnd.android.cursor.dir/vnd.calendar.messages";
            case ROUTE_MESSAGE_BASE_ID:
                return "vnd.android.cursor.item/vnd.calendar.message";
            case ROUTE_MESSAGE_VIEW_BASE:
                return "vnd.android.cursor.dir/vnd.calendar.messagesView";
            case ROUTE_MESSAGE_VIEW_BASE_ID:
                return "vnd.android.cursor.item/vnd.calendar.messageView";

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }

        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final SelectionBuilder builder = new SelectionBuilder();

        int uriMatch = sUriMatcher.match(uri);
        if (isCalendarRoute(uriMatch)) {
            return queryCalendarData(uri, uriMatch, projection, selection, selectionArgs, sortOrder);
        }
        // For an unmatched URI this is -1, which TABLE_NAMES lacks, so the call returns null.
        int match = uriMatch >> BASE_SHIFT;
        String table = TABLE_NAMES.get(match, NOT_EXIST);
        if (NOT_EXIST.equalsIgnoreCase(table)) {
            return null;
        }
        builder.table(table);

        switch (uriMatch) {
            case ROUTE_USER_BASE:
            case ROUTE_MESSAGE_BASE:
            case ROUTE_MESSAGE_VIEW_BASE:
                builder.where(selection, selectionArgs);
                break;

            case ROUTE_USER_ID:
            case ROUTE_MESSAGE_BASE_ID:
            case ROUTE_MESSAGE_VIEW_BASE_ID:
                String id = uri.getLastPathSegment();
                builder.where("_id=?", id);
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        Cursor c = builder.query(mDatabase, projection, sortOrder);
        if (c != null && mContext != null) {
            // Only the request URI is watched, and insert, update and delete on these routes
            // notify that same URI.
            c.setNotificationUri(mContext.getContentResolver(), uri);
        }

        return c;
    }

    /**
     * A change to message rows also changes what messageView shows, so its watchers hear of it
     * too.
     */
    private void notifyMessageViewIfNecessary(int uriMatch) {
        if (uriMatch == ROUTE_MESSAGE_BASE || uriMatch == ROUTE_MESSAGE_BASE_ID) {
            final Context context = mContext;
            final ContentResolver cr = context.getContentResolver();
            cr.notifyChange(MessageContract.MessageView.CONTENT_URI, null, false);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri newUri = null;

        final int match = findMatch(uri, "insert");
        if (isCalendarRoute(match)) {
            return insertCalendarData(uri, match, values);
        }
        int iMatch = match >> BASE_SHIFT;
        String table = TABLE_NAMES.get(iMatch, NOT_EXIST);
        if (NOT_EXIST.equalsIgnoreCase(table)) {
            return null;
        }
        switch (match) {

            case ROUTE_MESSAGE_BASE_ID:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);

            default:

                try {
                    // With CONFLICT_REPLACE, a row whose _id already exists is replaced instead of
                    // failing.
                    long ret = mDatabase.insertWithOnConflict(table, null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    newUri = ContentUris.withAppendedId(uri, ret);
                } catch (Exception e) {
                }

                notifyChangeForInsertionOrDeletion(uri, match);

                break;
        }
        return newUri;
    }

    private void notifyChangeForInsertionOrDeletion(Uri uri, final int match) {
        mContext.getContentResolver().notifyChange(uri, null /* observer */, false);
        notifyMessageViewIfNecessary(match);
        // User changes also reach in-process observers through UserObservable.
        if (match == ROUTE_USER_BASE || match == ROUTE_USER_ID) {
            UserObservable.getInstance().notifyObservers();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;

        final int match = findMatch(uri, "delete");
        if (isCalendarRoute(match)) {
            return deleteCalendarData(uri, match, selection, selectionArgs);
        }
        int iMatch = match >> BASE_SHIFT;
        String table = TABLE_NAMES.get(iMatch, NOT_EXIST);
        if (NOT_EXIST.equalsIgnoreCase(table)) {
            return -1;
        }

        if (uri != null) {
            String notificationType = uri
                    .getQueryParameter("notification_type");

            // a notification-only request triggers observers without deleting rows
            try {
                // A missing parameter hands parseInt null, which throws NumberFormatException and
                // falls through to the real delete.
                int notify = Integer.parseInt(notificationType);
                if (notify == 2) {
                    notifyChangeForInsertionOrDeletion(uri, match);
                    return 0;
                }
            } catch (NumberFormatException e) {
            }
        }

        count = 0;

        final SelectionBuilder builder = new SelectionBuilder();
        builder.table(table);

        switch (match) {
            case ROUTE_USER_BASE:
            case ROUTE_MESSAGE_BASE:
                count = builder.where(selection, selectionArgs).delete(mDatabase);
                break;

            case ROUTE_USER_ID:
            case ROUTE_MESSAGE_BASE_ID:
                String id = uri.getLastPathSegment();
                count = builder.where("_id=?", id).where(selection, selectionArgs).delete(mDatabase);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        notifyChangeForInsertionOrDeletion(uri, match);

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int count;

        final int match = findMatch(uri, "update");
        if (isCalendarRoute(match)) {
            return updateCalendarData(uri, match, values, selection, selectionArgs);
        }
        int iMatch = match >> BASE_SHIFT;
        String table = TABLE_NAMES.get(iMatch, NOT_EXIST);
        if (NOT_EXIST.equalsIgnoreCase(table)) {
            return -1;
        }

        final SelectionBuilder builder = new SelectionBuilder();
        builder.table(table);

        count = 0;
        switch (match) {
            case ROUTE_USER_BASE:
            case ROUTE_MESSAGE_BASE:
                count = builder.where(selection, selectionArgs).update(mDatabase, values);
                break;

            case ROUTE_USER_ID:
            case ROUTE_MESSAGE_BASE_ID:
                String id = uri.getLastPathSegment();
                count = builder.where("_id=?", id).where(selection, selectionArgs).update(mDatabase, values);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        notifyChangeForInsertionOrDeletion(uri, match);

        return count;
    }

    // ---- calendar data: CalendarContract2 ----

    /** URIs changed inside applyBatch, notified once when the batch ends. */
    private final ThreadLocal<Set<Uri>> mBatchUris = new ThreadLocal<Set<Uri>>();
    /**
     * Set to true inside a batch when any calendar write came from someone other than the sync
     * adapter; read once at the end to choose syncToNetwork.
     */
    private final ThreadLocal<Boolean> mBatchNeedsSync = new ThreadLocal<Boolean>();

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        // Fresh per-thread state: the batch's operations run on this thread through insert, update
        // and delete, where notifyCalendarChange finds the set and defers.
        mBatchUris.set(new LinkedHashSet<Uri>());
        mBatchNeedsSync.set(false);
        // One transaction covers the whole batch; endTransaction rolls everything back unless
        // every operation finished and setTransactionSuccessful ran.
        mDatabase.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            mDatabase.setTransactionSuccessful();
            return results;
        } finally {
            mDatabase.endTransaction();
            Set<Uri> uris = mBatchUris.get();
            boolean needsSync = mBatchNeedsSync.get();
            // Removing the thread-locals, even after a failed batch, lets later calls on this
            // thread notify at once again.
            mBatchUris.remove();
            mBatchNeedsSync.remove();
            ContentResolver cr = mContext.getContentResolver();
            // Each changed URI is notified once, in first-seen order, then the root once; an empty
            // set means nothing changed, so the root is skipped too.
            for (Uri changed : uris) {
                cr.notifyChange(changed, null, false);
            }
            if (!uris.isEmpty()) {
                cr.notifyChange(CalendarContract2.authorityUri, null, needsSync);
            }
        }
    }

    private static boolean isSyncAdapter(Uri uri) {
        // An absent value, or any text but true in any letter case, counts as not the sync
        // adapter.
        return Boolean.parseBoolean(uri.getQueryParameter("caller_is_syncadapter"));
    }

    /**
     * A missing or non-numeric parameter gives NOTIFY_DEFAULT.
     */
    private static int notificationType(Uri uri) {
        try {
            return Integer.parseInt(uri.getQueryParameter(NotificationColumns.NOTIFICATION_PARAMETER));
        } catch (NumberFormatException e) {
            return NotificationColumns.NOTIFY_DEFAULT;
        }
    }

    /**
     * Notifies the changed URI and the authority root (the cursors of calendar queries watch
     * it); a change made by other than the sync adapter asks for an upload.
     */
    private void notifyCalendarChange(Uri uri, boolean syncAdapter) {
        if (notificationType(uri) == NotificationColumns.NOTIFY_IGNORE) {
            return;
        }
        // The query is cleared, so the same table touched with and without caller_is_syncadapter
        // collapses into one entry of the batch set.
        Uri changed = uri.buildUpon().clearQuery().build();
        Set<Uri> batch = mBatchUris.get();
        if (batch != null) {
            batch.add(changed);
            if (!syncAdapter) {
                mBatchNeedsSync.set(true);
            }
            return;
        }
        ContentResolver cr = mContext.getContentResolver();
        cr.notifyChange(changed, null, false);
        cr.notifyChange(CalendarContract2.authorityUri, null, !syncAdapter);
    }

    /**
     * Rejects the instance routes (keys 5 to 8) and the attachments_view and rulesView views
     * before any write.
     */
    private static String writableTable(int match) {
        int key = match >> BASE_SHIFT;
        if ((key >= 5 && key <= 8) || key == 18 || key == 22) {
            throw new UnsupportedOperationException("Read-only uri: " + key);
        }
        return TABLE_NAMES.get(key);
    }

    /**
     * These are the three tables whose schema has a dirty column; writing dirty to any other table
     * would fail.
     */
    private static boolean hasDirtyColumn(String table) {
        return "calendars".equals(table) || "events".equals(table) || "rules".equals(table);
    }

    /**
     * The rows a write touches: the id of a single-row URI and the caller's selection. An events
     * selection may name calendar columns, so it picks ids from view_events.
     */
    private static SelectionBuilder rowSelection(String table, Uri uri, int match, String selection,
            String[] selectionArgs) {
        SelectionBuilder builder = new SelectionBuilder().table(table);
        // exception/# is excluded because its number is the parent event's id, not a row of its
        // own.
        if ((match & 1) == 1 && match != ROUTE_EXCEPTION_ID) {
            builder.where("_id=?", uri.getLastPathSegment());
        }
        if ("events".equals(table) && !TextUtils.isEmpty(selection)) {
            // Example: the selection "account_name=?" on events becomes _id IN (SELECT _id FROM
            // view_events WHERE account_name=?), with the caller's arguments.
            builder.where("_id IN (SELECT _id FROM view_events WHERE " + selection + ")", selectionArgs);
        } else {
            builder.where(selection, selectionArgs);
        }
        return builder;
    }

    private Cursor queryCalendarData(Uri uri, int match, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        int key = match >> BASE_SHIFT;
        if (match == ROUTE_SETTINGS || match == ROUTE_SETTINGS_CHANGED) {
            return querySettings(match);
        }
        Cursor c;
        if (key >= 5 && key <= 8) {
            c = queryInstances(uri, match, projection, selection, selectionArgs, sortOrder);
        } else {
            String table = TABLE_NAMES.get(key);
            // Reads of events use view_events, so the results also carry the calendar columns and
            // displayColor.
            if ("events".equals(table)) {
                table = "view_events";
            }
            SelectionBuilder builder = new SelectionBuilder().table(table);
            if ((match & 1) == 1) {
                builder.where("_id=?", uri.getLastPathSegment());
            }
            builder.where(selection, selectionArgs);
            if (match == ROUTE_ALERTS_BY_INSTANCE) {
                // Grouping by event_id,begin returns one row per instance, however many alerts it
                // has.
                c = mDatabase.query(table, projection, builder.getSelection(), builder.getSelectionArgs(),
                        "event_id,begin", null, sortOrder);
            } else {
                c = builder.query(mDatabase, projection, sortOrder);
            }
        }
        if (c != null) {
            // Every calendar cursor watches the authority root, which notifyCalendarChange
            // notifies on every write it does not ignore, so any calendar change refreshes them.
            c.setNotificationUri(mContext.getContentResolver(), CalendarContract2.authorityUri);
        }
        return c;
    }

    /**
     * instances/when/begin/end and instances/whenbyday/startDay/endDay, and their search forms
     * with a last segment of words that the title, description or location must hold. The
     * instances table is rebuilt for the range before it is read.
     */
    private synchronized Cursor queryInstances(Uri uri, int match, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        // Each call rebuilds the shared instances and sys_instances tables; synchronized keeps one
        // range's rows from being replaced by another's mid-query. The segments of
        // instances/when/1000/5000 are [instances, when, 1000, 5000].
        List<String> segments = uri.getPathSegments();
        long first = Long.parseLong(segments.get(2));
        long last = Long.parseLong(segments.get(3));
        boolean byDay = match == ROUTE_INSTANCES_WHEN_BY_DAY || match == ROUTE_INSTANCES_SEARCH_BY_DAY;
        boolean withSystem = Boolean.parseBoolean(uri.getQueryParameter(CalendarContract2.showSysCalendarParams));
        SelectionBuilder builder = new SelectionBuilder().table(withSystem ? "view_instances_all" : "view_instances");
        if (byDay) {
            // Overlap test: an instance is kept when it starts by the last day and ends on or
            // after the first.
            builder.where("startDay<=? AND endDay>=?", String.valueOf(last), String.valueOf(first));
        } else {
            builder.where("begin<=? AND end>=?", String.valueOf(last), String.valueOf(first));
        }
        if (match == ROUTE_INSTANCES_SEARCH || match == ROUTE_INSTANCES_SEARCH_BY_DAY) {
            // Each word adds its own LIKE condition; a query of only spaces trims to "", whose
            // single empty piece the length check skips, so it adds none.
            for (String word : segments.get(4).trim().split("\\s+")) {
                if (word.length() > 0) {
                    String like = "%" + word + "%";
                    builder.where("title LIKE ? OR description LIKE ? OR eventLocation LIKE ?", like, like, like);
                }
            }
        }
        builder.where(selection, selectionArgs);
        // a day range is widened by a day each side, so every zone's instances are expanded
        long begin = byDay ? (first - EPOCH_JULIAN_DAY - 1) * DAY : first;
        // Example: days 2440590 to 2440590 expand from (2440590 - 2440588 - 1) * DAY, one day
        // after the epoch, to (2 + 2) * DAY, four days after it.
        long end = byDay ? (last - EPOCH_JULIAN_DAY + 2) * DAY : last;
        // Expansion, the system copy and the query share one transaction, so a failure leaves the
        // previous table contents in place.
        mDatabase.beginTransaction();
        try {
            expandInstances(begin, end);
            // sys_instances is emptied on every call, so a query without the system flag sees no
            // rows left over from an earlier one.
            mDatabase.delete("sys_instances", null, null);
            if (withSystem) {
                copySystemInstances(match, segments);
            }
            Cursor c = builder.query(mDatabase, projection, sortOrder);
            // fill the cursor now, before another range replaces the instances
            c.getCount();
            mDatabase.setTransactionSuccessful();
            return c;
        } finally {
            mDatabase.endTransaction();
        }
    }

    /**
     * Copies the visible instances of the same range from the system calendar, with their ids
     * negated so that they stay apart from this provider's rows. Without the calendar permission
     * there are none.
     */
    private void copySystemInstances(int match, List<String> segments) {
        // Without READ_CALENDAR for the caller or this app, no system rows are added and
        // sys_instances stays empty.
        if (mContext.checkCallingOrSelfPermission(android.Manifest.permission.READ_CALENDAR)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Uri base = match == ROUTE_INSTANCES_WHEN ? android.provider.CalendarContract.Instances.CONTENT_URI
                : match == ROUTE_INSTANCES_WHEN_BY_DAY ? android.provider.CalendarContract.Instances.CONTENT_BY_DAY_URI
                : match == ROUTE_INSTANCES_SEARCH ? android.provider.CalendarContract.Instances.CONTENT_SEARCH_URI
                : android.provider.CalendarContract.Instances.CONTENT_SEARCH_BY_DAY_URI;
        Uri.Builder builder = base.buildUpon();
        // Copies the range and any search segment: [instances, when, 1000, 5000] appends 1000 and
        // 5000 to the system URI.
        for (String segment : segments.subList(2, segments.size())) {
            builder.appendPath(segment);
        }
        Cursor c;
        // A refused or failed query of the other provider counts as no instances.
        try {
            c = mContext.getContentResolver().query(builder.build(), SYSTEM_INSTANCE_COLUMNS,
                    "visible=1", null, null);
        } catch (RuntimeException e) {
            return;
        }
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                // Negated ids stay apart from this provider's positive ids: system event 42
                // becomes -42, in _id, event_id and calendar_id alike.
                for (String id : new String[]{"_id", "event_id", "calendar_id"}) {
                    row.put(id, -c.getLong(c.getColumnIndex(id)));
                }
                // Columns are copied by name, so every name in SYSTEM_INSTANCE_COLUMNS must be a
                // column of view_instances, whose columns sys_instances copies.
                mDatabase.insert("sys_instances", null, row);
            }
        } finally {
            c.close();
        }
    }

    /**
     * Writes the instances of all events that fall in [begin, end]. An exception (original_id or
     * original_sync_id) cancels its parent's instance at originalInstanceTime and, unless it is
     * deleted or cancelled (eventStatus 2), stands in for it.
     */
    private void expandInstances(long begin, long end) {
        // Instances are rebuilt from scratch for this range only, so rows of an earlier range are
        // gone after this.
        mDatabase.delete("instances", null, null);
        List<ContentValues> events = new ArrayList<ContentValues>();
        // Events starting after end cannot have an instance in range, but exceptions are loaded
        // whatever their start, because they cancel parent instances.
        Cursor c = mDatabase.query("events", EXPAND_PROJECTION,
                "dtstart<=? OR original_id IS NOT NULL OR original_sync_id IS NOT NULL",
                new String[]{String.valueOf(end)}, null, null, null);
        try {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(c, row);
                events.add(row);
            }
        } finally {
            c.close();
        }
        Map<String, Set<Long>> cancelled = new HashMap<String, Set<Long>>();
        Set<String> goneParents = new HashSet<String>();
        for (ContentValues row : events) {
            // First pass: collect cancelled parent times and parents that are gone. Example: an
            // exception with original_id 5 and originalInstanceTime 9000 adds 9000 under "id:5".
            boolean gone = isTrue(row.getAsInteger("deleted")) || Integer.valueOf(2).equals(row.getAsInteger("eventStatus"));
            if (isException(row)) {
                Long originalTime = row.getAsLong("originalInstanceTime");
                if (originalTime != null) {
                    for (String parent : parentKeys(row)) {
                        Set<Long> times = cancelled.get(parent);
                        if (times == null) {
                            times = new HashSet<Long>();
                            cancelled.put(parent, times);
                        }
                        times.add(originalTime);
                    }
                }
            } else if (gone) {
                // A deleted or cancelled parent takes all its exceptions with it in the second
                // pass.
                goneParents.add("id:" + row.getAsLong("_id"));
                goneParents.add("sync:" + row.getAsString("_sync_id"));
            }
        }
        // One compiled statement is rebound for each instance and closed after both passes.
        SQLiteStatement insert = mDatabase.compileStatement("INSERT INTO instances"
                + "(event_id,begin,end,startDay,endDay,startMinute,endMinute) VALUES(?,?,?,?,?,?,?)");
        try {
            for (ContentValues row : events) {
                // Second pass: gone rows write nothing, but a deleted exception has already
                // cancelled its parent's time in the first pass, so that occurrence disappears.
                if (isTrue(row.getAsInteger("deleted")) || Integer.valueOf(2).equals(row.getAsInteger("eventStatus"))) {
                    continue;
                }
                Set<Long> skip = new HashSet<Long>();
                if (isException(row)) {
                    boolean parentGone = false;
                    for (String parent : parentKeys(row)) {
                        parentGone |= goneParents.contains(parent);
                    }
                    if (parentGone) {
                        continue;
                    }
                } else {
                    // Parent 5 from the example skips its own start at 9000, and the exception
                    // then writes its instance at its own dtstart.
                    addAll(skip, cancelled.get("id:" + row.getAsLong("_id")));
                    if (!TextUtils.isEmpty(row.getAsString("_sync_id"))) {
                        addAll(skip, cancelled.get("sync:" + row.getAsString("_sync_id")));
                    }
                }
                writeInstances(insert, row, skip, begin, end);
            }
        } finally {
            insert.close();
        }
    }

    /**
     * Writes one instances row for each expanded start not in skip, with start and stop in
     * milliseconds and the day and minute fields in the display zone.
     */
    private void writeInstances(SQLiteStatement insert, ContentValues row, Set<Long> skip,
            long begin, long end) {
        Long dtstart = row.getAsLong("dtstart");
        if (dtstart == null) {
            return;
        }
        boolean allDay = isTrue(row.getAsInteger("allDay"));
        String zone = row.getAsString("eventTimezone");
        // All-day events are expanded and numbered in UTC, so a day keeps its date in every zone.
        // Timed events expand in their own zone, or in the device zone when none is stored, and
        // get their day fields in the device zone.
        TimeZone eventZone = allDay ? TimeZone.getTimeZone("UTC")
                : TextUtils.isEmpty(zone) ? TimeZone.getDefault() : TimeZone.getTimeZone(zone);
        TimeZone dayZone = allDay ? eventZone : TimeZone.getDefault();
        long duration = eventDuration(row, dtstart, allDay);
        List<Long> starts = RecurrenceExpander.expand(dtstart, eventZone, row.getAsString("rrule"),
                row.getAsString("rdate"), row.getAsString("exrule"), row.getAsString("exdate"),
                duration, begin, end);
        for (long start : starts) {
            if (skip.contains(start)) {
                continue;
            }
            long stop = start + duration;
            int startDay = RecurrenceExpander.julianDay(start, dayZone);
            int endDay = RecurrenceExpander.julianDay(stop, dayZone);
            int startMinute = minuteOfDay(start, dayZone);
            int endMinute = minuteOfDay(stop, dayZone);
            // an instance ending at midnight ends at the close of the day before
            if (endMinute == 0 && endDay > startDay) {
                // Example: 22:00 to 00:00 the next day gives an endDay one past startDay and
                // endMinute 0, which is stored as startDay with endMinute 1440. A zero-length
                // instance at midnight keeps its values, since its days are equal.
                endMinute = 24 * 60;
                endDay--;
            }
            insert.bindLong(1, row.getAsLong("_id"));
            insert.bindLong(2, start);
            insert.bindLong(3, stop);
            insert.bindLong(4, startDay);
            insert.bindLong(5, endDay);
            insert.bindLong(6, startMinute);
            insert.bindLong(7, endMinute);
            insert.executeInsert();
        }
    }

    /** The duration column, else dtend - dtstart, else a day for an all-day event. */
    private static long eventDuration(ContentValues row, long dtstart, boolean allDay) {
        // A duration that fails to parse falls through to dtend, and a dtend earlier than dtstart
        // is ignored.
        String text = row.getAsString("duration");
        if (!TextUtils.isEmpty(text)) {
            try {
                Duration duration = new Duration();
                duration.parse(text);
                return duration.getMillis();
            } catch (DurationParseException e) {
                // falls back to dtend
            }
        }
        Long dtend = row.getAsLong("dtend");
        if (dtend != null && dtend >= dtstart) {
            return dtend - dtstart;
        }
        // With neither value, an all-day event lasts one DAY and a timed one lasts 0.
        return allDay ? DAY : 0;
    }

    private static int minuteOfDay(long millis, TimeZone zone) {
        long local = millis + zone.getOffset(millis);
        // Adding DAY before the second modulo keeps the result non-negative for times before 1970:
        // -60000 in UTC gives (-60000 + 86400000) % 86400000 / 60000 = 1439.
        return (int) ((local % DAY + DAY) % DAY / 60000);
    }

    private static boolean isException(ContentValues row) {
        // Either link marks an exception; an empty original_sync_id counts as none.
        return row.getAsLong("original_id") != null || !TextUtils.isEmpty(row.getAsString("original_sync_id"));
    }

    private static List<String> parentKeys(ContentValues row) {
        List<String> keys = new ArrayList<String>();
        if (row.getAsLong("original_id") != null) {
            keys.add("id:" + row.getAsLong("original_id"));
        }
        if (!TextUtils.isEmpty(row.getAsString("original_sync_id"))) {
            keys.add("sync:" + row.getAsString("original_sync_id"));
        }
        return keys;
    }

    private static boolean isTrue(Integer value) {
        // Null counts as false.
        return value != null && value != 0;
    }

    private static void addAll(Set<Long> to, Set<Long> from) {
        if (from != null) {
            to.addAll(from);
        }
    }

    /**
     * The UI settings (UISettingsManager) as rows; settings/changed holds those not yet synced
     * (status other than 0). Reading settings tells the settings/changed watchers.
     */
    private Cursor querySettings(int match) {
        MatrixCursor cursor = new MatrixCursor(SETTINGS_COLUMNS);
        UISettingsManager manager = UISettingsManager.getInstance(mContext);
        Map<String, UISetting> settings = manager.getAllSettings();
        // Ids count every key in order, skipped ones included, so a key keeps the same _id in both
        // routes.
        long id = 0;
        for (String key : manager.settingKeys) {
            id++;
            UISetting setting = settings.get(key);
            if (setting == null || match == ROUTE_SETTINGS_CHANGED && setting.getStatus() == 0) {
                continue;
            }
            cursor.addRow(new Object[]{id, key, setting.getValue(), setting.getEtag(), setting.getStatus()});
        }
        if (match == ROUTE_SETTINGS) {
            mContext.getContentResolver().notifyChange(CalendarContract2.Settings.changedUri, null, false);
        } else {
            cursor.setNotificationUri(mContext.getContentResolver(), CalendarContract2.Settings.changedUri);
        }
        return cursor;
    }

    /** Stores the "value" of the setting "key" and tells the settings/changed watchers. */
    private int saveSetting(ContentValues values) {
        // Without a key nothing is stored and 0 is returned, so insert then answers null.
        if (values == null || values.getAsString("key") == null) {
            return 0;
        }
        UISettingsManager.getInstance(mContext).saveValue(values.getAsString("key"), values.getAsString("value"));
        mContext.getContentResolver().notifyChange(CalendarContract2.Settings.changedUri, null, false);
        return 1;
    }

    private Uri insertCalendarData(Uri uri, int match, ContentValues values) {
        if (match == ROUTE_SETTINGS) {
            // A stored setting returns the request URI itself, not a row URI.
            return saveSetting(values) > 0 ? uri : null;
        }
        String table = writableTable(match);
        boolean syncAdapter = isSyncAdapter(uri);
        // an empty insert, or notification_type 2, only tells the watchers
        if (values == null || values.size() == 0
                || notificationType(uri) == NotificationColumns.NOTIFY_FORCE) {
            notifyCalendarChange(uri, syncAdapter);
            return null;
        }
        // Works on a copy, so the caller's ContentValues stay unchanged.
        ContentValues row = new ContentValues(values);
        if ("colors".equals(table) && syncAdapter) {
            // the sync adapter names the colours' account in the URI
            row.put("account_name", uri.getQueryParameter("account_name"));
            row.put("account_type", uri.getQueryParameter("account_type"));
        }
        if (match == ROUTE_EXCEPTION_ID) {
            // The exception is built before dirty is set, because buildException removes the
            // parent's dirty column.
            row = buildException(Long.parseLong(uri.getLastPathSegment()), row);
        }
        if (hasDirtyColumn(table) && !syncAdapter) {
            row.put("dirty", 1);
        }
        if ("events".equals(table)) {
            fillOriginalId(row);
        }
        long id;
        if ("properties".equals(table) || "calendar_rules".equals(table)) {
            // properties.key and calendar_rules.calendarLocalId are UNIQUE, so an insert with an
            // existing value replaces that row.
            id = mDatabase.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
        } else {
            id = mDatabase.insert(table, null, row);
        }
        if (id < 0) {
            // A failed insert gives -1, which returns null without notifying.
            return null;
        }
        notifyCalendarChange(uri, syncAdapter);
        // The row URI uses the table name as its path, so events row 17 comes back as
        // BASE_CONTENT_URI/events/17 even when inserted through events/insert.
        return ContentUris.withAppendedId(BasicContent.BASE_CONTENT_URI.buildUpon().appendPath(table).build(), id);
    }

    /**
     * An exception of event parentId: the parent's columns without its recurrence and sync
     * state, overlaid with the given values.
     */
    private ContentValues buildException(long parentId, ContentValues values) {
        ContentValues row = new ContentValues();
        Cursor c = mDatabase.query("events", null, "_id=?", new String[]{String.valueOf(parentId)},
                null, null, null);
        try {
            if (!c.moveToFirst()) {
                throw new IllegalArgumentException("No event " + parentId);
            }
            DatabaseUtils.cursorRowToContentValues(c, row);
        } finally {
            c.close();
        }
        // original_sync_id becomes the parent's _sync_id, which may be null, and originalAllDay
        // copies the parent's allDay.
        row.put("original_id", parentId);
        row.put("original_sync_id", row.getAsString("_sync_id"));
        row.put("originalAllDay", row.getAsInteger("allDay"));
        // The new row drops the parent's identity, recurrence and sync state, so it gets a new _id
        // and describes a single occurrence.
        for (String column : new String[]{"_id", "_sync_id", "rrule", "rdate", "exrule", "exdate",
                "lastDate", "dirty", "deleted", "sync_data1", "sync_data2", "sync_data3", "sync_data4",
                "sync_data5", "sync_data6", "sync_data7", "sync_data8", "sync_data9", "sync_data10"}) {
            row.remove(column);
        }
        row.putAll(values);
        return row;
    }

    /** A row naming only its parent's sync id gets the parent's local id. */
    private void fillOriginalId(ContentValues row) {
        String originalSyncId = row.getAsString("original_sync_id");
        if (row.getAsLong("original_id") != null || TextUtils.isEmpty(originalSyncId)) {
            return;
        }
        Cursor c = mDatabase.query("events", new String[]{"_id"}, "_sync_id=?",
                new String[]{originalSyncId}, null, null, null);
        try {
            // When no local event has that sync id, original_id stays unset.
            if (c.moveToFirst()) {
                row.put("original_id", c.getLong(0));
            }
        } finally {
            c.close();
        }
    }

    private int updateCalendarData(Uri uri, int match, ContentValues values, String selection,
            String[] selectionArgs) {
        if (match == ROUTE_SETTINGS) {
            return saveSetting(values);
        }
        String table = writableTable(match);
        boolean syncAdapter = isSyncAdapter(uri);
        // NOTIFY_FORCE updates nothing; it only tells watchers and returns 0.
        if (notificationType(uri) == NotificationColumns.NOTIFY_FORCE) {
            notifyCalendarChange(uri, syncAdapter);
            return 0;
        }
        ContentValues row = new ContentValues(values);
        if (hasDirtyColumn(table) && !syncAdapter) {
            row.put("dirty", 1);
        }
        if ("events".equals(table)) {
            fillOriginalId(row);
        }
        int count = rowSelection(table, uri, match, selection, selectionArgs).update(mDatabase, row);
        notifyCalendarChange(uri, syncAdapter);
        return count;
    }

    /**
     * Deletes rows. An event that the server knows (it has a _sync_id) and that other than the
     * sync adapter deletes is kept for the sync as deleted, dirty and cancelled (eventStatus 2).
     */
    private int deleteCalendarData(Uri uri, int match, String selection, String[] selectionArgs) {
        String table = writableTable(match);
        boolean syncAdapter = isSyncAdapter(uri);
        if (notificationType(uri) == NotificationColumns.NOTIFY_FORCE) {
            notifyCalendarChange(uri, syncAdapter);
            return 0;
        }
        int count;
        // Only the sync adapter removes server-known events outright; anyone else leaves a row
        // behind for the sync to upload.
        if ("events".equals(table) && !syncAdapter) {
            ContentValues deleted = new ContentValues();
            deleted.put("deleted", 1);
            deleted.put("dirty", 1);
            deleted.put("eventStatus", 2);
            // Example: deleting events/7 when it has a _sync_id marks row 7 deleted, dirty and
            // cancelled. With no _sync_id the row is removed, and the events trigger clears its
            // instances, reminders and other rows.
            count = rowSelection(table, uri, match, selection, selectionArgs)
                    .where("_sync_id IS NOT NULL AND _sync_id!=''").update(mDatabase, deleted);
            count += rowSelection(table, uri, match, selection, selectionArgs)
                    .where("_sync_id IS NULL OR _sync_id=''").delete(mDatabase);
        } else {
            count = rowSelection(table, uri, match, selection, selectionArgs).delete(mDatabase);
        }
        notifyCalendarChange(uri, syncAdapter);
        return count;
    }
}
