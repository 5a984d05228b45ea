package com.velberia.calendar.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velberia.calendar.provider.CalendarContract2;

/**
 * An event as a reminder sees it: its row in the events table, what to show, when to remind and
 * whether it is still to do (status 1), done (2) or deleted (0).
 */
public class Event {
    public static final Uri CONTENT_URI = CalendarContract2.CalendarColumns2.contentUri;

    public static final int STATUS_DELETED = 0;
    public static final int STATUS_TODO = 1;
    public static final int STATUS_DONE = 2;

    private static final String[] PROJECTION = {
            "_id", "_sync_id", "title", "description", "dtstart", "finish", "deleted", "account_name"
    };

    private long id;
    private String eventId;
    private String content;
    private String description;
    private long startTime;
    private long remindTime;
    private int status;
    private String userId;

    public static Event restoreContentWithId(Context context, long id) {
        return restore(context, ContentUris.withAppendedId(CONTENT_URI, id), null, null);
    }

    /** The event by its server id. */
    public static Event restoreContentWithEventId(Context context, long eventId) {
        return restore(context, CONTENT_URI, "_sync_id=?", new String[] {String.valueOf(eventId)});
    }

    private static Event restore(Context context, Uri uri, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, selection, args, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            Event event = new Event();
            event.id = cursor.getLong(0);
            event.eventId = cursor.getString(1);
            event.content = cursor.getString(2);
            event.description = cursor.getString(3);
            event.startTime = cursor.getLong(4);
            event.status = cursor.getInt(6) == 1 ? STATUS_DELETED
                    : cursor.getInt(5) == 1 ? STATUS_DONE : STATUS_TODO;
            event.userId = cursor.getString(7);
            return event;
        } finally {
            cursor.close();
        }
    }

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

    public void setRemindTime(long remindTime) {
        this.remindTime = remindTime;
    }

    public int getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }
}
