/*
 * Loads one row of the events table through the ContentResolver, either by local row id or by the
 * server id in _sync_id, and copies its columns into fields by fixed position. Status is not
 * stored as one column: restore derives it from a deleted flag and a done flag. toContentValues
 * writes back only title, description, start time and a finish flag, so fields such as remindTime,
 * endTime and userId are not carried back into the row. remindTime is not read from the row at
 * all; AlertReceiver sets it on each loaded event from the alert that fired.
 */
package com.velberia.calendar.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.provider.EventContract;

/**
 * An event as a reminder sees it: its row in the events table, what to show, when to remind and
 * whether it is still to do (status 1), done (2) or deleted (0).
 */
public class Event {
    public static final Uri CONTENT_URI = CalendarContract2.CalendarColumns2.contentUri;

    /** The columns restore(Cursor) reads, by position; start and end are 11 and 12. */
    public static final String[] CONTENT_PROJECTION = EventContract.Event.CONTENT_PROJECTION;

    public static final int STATUS_DELETED = 0;
    public static final int STATUS_TODO = 1;
    public static final int STATUS_DONE = 2;

    private long id;
    private String eventId;
    private String content;
    private String description;
    private long startTime;
    private long remindTime;
    private int status;
    private String userId;
    private long endTime;
    private long eventSetLocalId;
    private long eventSetId;
    private int syncFlag;
    private long createTime;
    private long lastUpdateTime;
    private int version;

    public static Event restoreContentWithId(Context context, long id) {
        // Appending the id gives a single-row uri, so no selection is needed; id 42 becomes
        // CONTENT_URI/42.
        return restore(context, ContentUris.withAppendedId(CONTENT_URI, id), null, null);
    }

    /** The event by its server id. */
    public static Event restoreContentWithEventId(Context context, long eventId) {
        // Selection arguments are strings, so the numeric server id is passed as its decimal text,
        // e.g. 1007 as "1007".
        return restore(context, CONTENT_URI, "_sync_id=?", new String[] {String.valueOf(eventId)});
    }

    private static Event restore(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(uri, CONTENT_PROJECTION, selection, args, null);
        // query returns null when it cannot run, for example when no provider answers the uri;
        // that case is reported the same way as a missing row.
        if (cursor == null) {
            return null;
        }
        try {
            // An empty result gives null; if several rows match, only the first is read.
            if (!cursor.moveToFirst()) {
                return null;
            }
            Event event = new Event();
            event.restore(cursor);
            return event;
        } finally {
            // Closing in finally releases the cursor on every path, including when restore(Cursor)
            // throws.
            cursor.close();
        }
    }

    /** Reads the row of a cursor queried with CONTENT_PROJECTION. */
    public void restore(Cursor cursor) {
        id = cursor.getLong(0);
        eventId = cursor.getString(1);
        content = cursor.getString(2);
        description = cursor.getString(3);
        // The deleted flag in column 5 wins over the done flag in column 4: deleted 1 and done 1
        // gives STATUS_DELETED, deleted 0 and done 1 gives STATUS_DONE, and both 0 gives
        // STATUS_TODO. Any value other than 1 counts as not set.
        status = cursor.getInt(5) == 1 ? STATUS_DELETED
                : cursor.getInt(4) == 1 ? STATUS_DONE : STATUS_TODO;
        userId = cursor.getString(6);
        eventSetLocalId = cursor.getLong(7);
        createTime = cursor.getLong(8);
        lastUpdateTime = cursor.getLong(9);
        syncFlag = cursor.getInt(10);
        startTime = cursor.getLong(11);
        endTime = cursor.getLong(12);
    }

    /**
     * status maps only to finish: STATUS_DONE writes 1, while STATUS_TODO and STATUS_DELETED both
     * write 0, so a deletion is not expressed through these values.
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("title", content);
        values.put("description", description);
        values.put("dtstart", startTime);
        values.put("finish", status == STATUS_DONE ? 1 : 0);
        return values;
    }

    public long getId() {
        return id;
    }

    public String getEventId() {
        return eventId;
    }

    public String getContent() {
        return content;
    }

    public String getDescription() {
        return description;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getRemindTime() {
        return remindTime;
    }

    /**
     * The only way remindTime gets a value; it stays 0 for an event just read from a cursor.
     */
    public void setRemindTime(long remindTime) {
        this.remindTime = remindTime;
    }

    public int getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUserId(long userId) {
        // Stored as the decimal text of the number, e.g. 7 becomes "7", the same form restore
        // reads from column 6.
        this.userId = String.valueOf(userId);
    }

    public long getEventSetLocalId() {
        return eventSetLocalId;
    }

    public void setEventSetLocalId(long eventSetLocalId) {
        this.eventSetLocalId = eventSetLocalId;
    }

    public void setEventSetId(long eventSetId) {
        this.eventSetId = eventSetId;
    }

    public void setSyncFlag(int syncFlag) {
        this.syncFlag = syncFlag;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
