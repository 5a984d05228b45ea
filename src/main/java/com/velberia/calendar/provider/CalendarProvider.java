package com.velberia.calendar.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.SparseArray;

import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.model.UserObservable;

/**
 * Match codes are a table key shifted left by BASE_SHIFT, plus 1 for single-row URIs. Shifting
 * right recovers the TABLE_NAMES key: 24 << 12 gives 98304, and 98305 >> 12 gives 24, "message".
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

    private static UriMatcher sUriMatcher = null;

    private static SparseArray<String> TABLE_NAMES = null;

    private String NOT_EXIST = "not_exist";
    /**
     * Must run before any use of sUriMatcher or the contract CONTENT_URIs, which it fills. Repeat
     * calls do nothing.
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
        }
    }

    private static int findMatch(Uri uri, String methodName) {
        final int match = sUriMatcher.match(uri);
        // UriMatcher.NO_MATCH is -1, so unmatched URIs throw here.
        if (match < 0) {
            throw new IllegalArgumentException(methodName + "Unknown uri: " + uri);
        } else {
            return match;
        }
    }

    private SQLiteDatabase mDatabase;

    /**
     * The database is opened once and cached for the provider's lifetime.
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
        BasicContent.init(mContext);
        getDatabase(mContext);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);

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
        // An unmatched URI gives -1, and -1 >> 12 is still -1, which is not a key, so query
        // returns null instead of throwing.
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
                // The id from the path replaces the caller's selection for single-row queries.
                builder.where("_id=?", id);
                break;

            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        Cursor c = builder.query(mDatabase, projection, sortOrder);
        if (c != null && mContext != null) {
            c.setNotificationUri(mContext.getContentResolver(), uri);
        }

        return c;
    }

    /**
     * messageView observers are notified as well, since the view reads the message table.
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
        int iMatch = match >> BASE_SHIFT;
        String table = TABLE_NAMES.get(iMatch, NOT_EXIST);
        if (NOT_EXIST.equalsIgnoreCase(table)) {
            return null;
        }
        switch (match) {

            // Other single-row URIs are not rejected; they insert into the base table.
            case ROUTE_MESSAGE_BASE_ID:
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);

            default:

                try {
                    // CONFLICT_REPLACE means a row with an existing _id is overwritten. On failure
                    // the exception is swallowed, so null is returned, yet observers are still
                    // notified.
                    long ret = mDatabase.insertWithOnConflict(table, null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);
                    // The new row id is appended to the request URI even for user/# or
                    // messagesView/#.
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
        if (match == ROUTE_USER_BASE || match == ROUTE_USER_ID) {
            UserObservable.getInstance().notifyObservers();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;

        final int match = findMatch(uri, "delete");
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
                // A missing parameter throws NumberFormatException, so normal deletes go ahead.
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

        // messageView routes throw here, so the view cannot be deleted from.
        switch (match) {
            case ROUTE_USER_BASE:
            case ROUTE_MESSAGE_BASE:
                count = builder.where(selection, selectionArgs).delete(mDatabase);
                break;

            case ROUTE_USER_ID:
            case ROUTE_MESSAGE_BASE_ID:
                String id = uri.getLastPathSegment();
                // For single-row URIs the _id condition is combined with any caller selection.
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
        int iMatch = match >> BASE_SHIFT;
        String table = TABLE_NAMES.get(iMatch, NOT_EXIST);
        if (NOT_EXIST.equalsIgnoreCase(table)) {
            return -1;
        }

        final SelectionBuilder builder = new SelectionBuilder();
        builder.table(table);

        count = 0;
        // As with delete, the view routes are rejected.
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

        // Observers are notified even when no rows changed.
        notifyChangeForInsertionOrDeletion(uri, match);

        return count;
    }

}
