/*
 * Base for records kept in the app's content provider: subclasses supply toContentValues and
 * restore, and this class turns them into insert, update, delete and query calls through the
 * ContentResolver. A record's identity is mId. It stays NOT_SAVED until save parses the row id
 * from the inserted URI or a cursor fills it, and isSaved decides which paths are allowed.
 * mBaseUri must be set before save(Context), saveOrUpdate or getUri are used. init must run once
 * with a Context before ACCOUNT_TYPE holds its resource value.
 */
package com.velberia.calendar.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velberia.calendar.R;

// 代表系统中的一条记录
public abstract class BasicContent {
    /**
     * Action codes run from 0 to 19. Records such as Message store them as a plain int column, so
     * renumbering an existing value changes the meaning of rows already written.
     */
    public static final int ACTION_CREATE = 0;
    // 删除数据
    public static final int ACTION_DELETE = 1;
    public static final int ACTION_UPDATE = 2;
    public static final int ACTION_DONE = 3;
    public static final int ACTION_UNDONE = 4;
    public static final int ACTION_JOIN = 5;
    public static final int ACTION_INVITE = 6;
    // 接受邀请
    public static final int ACTION_ACCEPT = 7;
    // 被指派任务
    public static final int ACTION_ASSIGN = 8;
    public static final int ACTION_REJECT = 9;
    // 邀请共享
    public static final int ACTION_SHARE_CALENDAR = 10;
    // 退出日程
    public static final int ACTION_LEAVE_EVENT = 11;
    // 踢出日程
    public static final int ACTION_KICK_OUT_EVENT = 12;
    // 踢出共享日历
    public static final int ACTION_KICK_OUT_CALENDAR = 13;
    // 退出共享日历
    public static final int ACTION_LEAVE_CALENDAR = 14;
    public static final int ACTION_CREATE_IN_CALENDAR = 15;
    public static final int ACTION_DELETE_IN_CALENDAR = 16;
    public static final int ACTION_UPDATE_IN_CALENDAR = 17;
    public static final int ACTION_EVENT_REJECTED = 18;

    public static final int ACTION_DELETE_CALENDAR = 19;

    public static final int STATE_READ = 0;
    public static final int STATE_UNREAD = 1;

    /**
     * Sentinel for mId; isSaved compares against it, so a real row id must never equal -1.
     */
    public static final int NOT_SAVED = -1;

    /**
     * Each sync value from 1 to 256 is a distinct bit, so flags can be combined and tested with &,
     * e.g. SYNC_ADD | SYNC_RECENT_UPDATE = 1 | 16 = 17. SYNC_NORMAL means no bits are set.
     */
    public static final int SYNC_NORMAL = 0;
    public static final int SYNC_ADD = 1;
    public static final int SYNC_UPDATE = 2;
    public static final int SYNC_DEL = 4;
    public static final int SYNC_RECENT_ADD = 8;
    public static final int SYNC_RECENT_UPDATE = 16;
    public static final int SYNC_RECENT_DELETE = 32;
    public static final int SYNC_MESSAGE_NOTIFICATION = 64;
    public static final int SYNC_MESSAGE_UPDATE = 128;

    public static final int SYNC_HIGHLIGHT = 256;

    /**
     * Local row id. It starts as NOT_SAVED and is set by save, by getContent or by a subclass
     * restore.
     */
    public long mId = NOT_SAVED;
    public Uri mBaseUri;
    /**
     * Built lazily by getUri from mBaseUri and mId.
     */
    private Uri mUri;

    public static final int GUEST_CAN_MODIFY = 1;

    /**
     * Also serves as the run-once flag for init: a non-null value means init already ran.
     */
    private static String LOCAL_PACKAGE_NAME = null;
    public static String ACCOUNT_TYPE = LOCAL_PACKAGE_NAME + ".account";
    public static String AUTHORITY = "com.velberia.calendar";
    public static Uri BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Returns true only on the first call; later calls return false and leave every value
     * untouched. BASE_CONTENT_URI is rebuilt here so that it matches AUTHORITY.
     */
    public static boolean init(Context context) {
        if (LOCAL_PACKAGE_NAME != null) {
            return false;
        }

        LOCAL_PACKAGE_NAME = context.getPackageName();

        ACCOUNT_TYPE = context.getResources()
                .getString(R.string.account_type);

        AUTHORITY = "com.velberia.calendar";

        BASE_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

        return true;

    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    /**
     * Inserts this record and takes its new id from the returned URI. Calling it on a saved record
     * throws UnsupportedOperationException.
     */
    public Uri save(Context context, Uri uri) {
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }

        Uri resultUri = context.getContentResolver().insert(uri, toContentValues());

        // Path segment 1 is read as the id: for a returned path /items/42 the segments are items
        // and 42, so mId becomes 42.
        String lastPath = resultUri.getPathSegments().get(1);
        mId = Long.parseLong(lastPath);

        return resultUri;
    }

    /**
     * A saved record applies only cv to its own row. An unsaved one inserts the full
     * toContentValues at mBaseUri and ignores cv. Returns false when no row was updated or when
     * the insert returned null.
     */
    public boolean saveOrUpdate(Context context, ContentValues cv) {
        boolean isSuccess = true;
        if (isSaved()) {
            if (context.getContentResolver().update(getUri(), cv, null, null) == 0) {
                isSuccess = false;
            }
        } else {
            if (context.getContentResolver().insert(mBaseUri, toContentValues()) == null) {
                isSuccess = false;
            }
        }
        return isSuccess;
    }

    /**
     * Returns the number of rows changed. The record must already be saved, otherwise this throws.
     */
    public int update(Context context, ContentValues cv) {
        if (!isSaved()) {
            throw new UnsupportedOperationException();
        }

        return context.getContentResolver().update(getUri(), cv, null, null);
    }

    /**
     * Needs no instance: it targets the row id under baseUri, e.g. baseUri/7 for id 7, and returns
     * the affected row count.
     */
    public static int update(Context context, Uri baseUri, long id, ContentValues cv) {
        Uri uri = ContentUris.withAppendedId(baseUri, id);

        return context.getContentResolver().update(uri, cv, null, null);
    }

    public static int delete(Context context, Uri baseUri, long id) {

        Uri uri = ContentUris.withAppendedId(baseUri, id);

        return context.getContentResolver().delete(uri, null, null);

    }

    public abstract ContentValues toContentValues();

    public abstract void restore(Cursor cursor);

    /**
     * The URI is cached on the first call, so later changes to mId or mBaseUri do not show up in
     * it.
     */
    public Uri getUri() {
        if (mUri == null) {
            mUri = ContentUris.withAppendedId(mBaseUri, mId);
        }
        return mUri;
    }

    /**
     * Looks up one row by local id. fillSingleItem closes the cursor, and the result is null when
     * the query gives no cursor or no row.
     */
    public static <T extends BasicContent> T restoreContentWithId(
            Context context, Class<T> clazz,
            Uri baseUri, String[] projection, long id) {
        Uri uri = ContentUris.withAppendedId(baseUri, id);

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {

            return fillSingleItem(cursor, clazz);
        } else {
            return null;
        }

    }

    public static <T extends BasicContent> T restoreContentWithUri(
            Context context, Class<T> clazz,
            Uri uri, String[] projection) {
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {

            return fillSingleItem(cursor, clazz);
        } else {
            return null;
        }

    }

    /**
     * Turns only the first row into an object. The cursor is closed in every case, including an
     * empty result or an exception from restore.
     */
    public static <T extends BasicContent> T fillSingleItem(Cursor cursor, Class<T> clazz) {
        if (cursor == null || clazz == null) {
            return null;
        }

        try {
            if (cursor.moveToFirst()) {
                return getContent(cursor, clazz);
            }

        } finally {
            cursor.close();
        }
        return null;
    }

    /**
     * clazz needs an accessible no-argument constructor. Column 0 of the current row becomes the
     * id, so projections must put the id first. Reflection failures are printed and give null, and
     * the cursor is neither moved nor closed here.
     */
    public static <T extends BasicContent> T getContent(Cursor cursor, Class<T> clazz) {

        T bc;

        try {
            bc = clazz.newInstance();
            bc.mId = cursor.getLong(0);
            bc.restore(cursor);
            return bc;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inserts at this record's own mBaseUri, so that field must be set first.
     */
    public void save(Context context) {
        save(context, mBaseUri);
    }
}
