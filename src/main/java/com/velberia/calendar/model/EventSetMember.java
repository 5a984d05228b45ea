/*
 * Maps one membership link, a user id paired with an event set id plus a sync flag, to a row of
 * the EventContract.EventSetMember table. toContentValues and restore convert between object and
 * row. The static helpers delete or look up rows by event set, by event set and user, or by local
 * _id.
 */
package com.velberia.calendar.model;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.velberia.calendar.provider.EventContract;

public class EventSetMember extends BasicContent {
    private static final String TAG = "EventSetMember";
    @SerializedName("user_id")
    private long user_id;

    @SerializedName("event_set_id")
    private long event_set_id;

    private int syncFlag;

    public EventSetMember() {
        mBaseUri = EventContract.EventSetMember.CONTENT_URI;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("user_id", user_id);
        values.put("event_set_id", event_set_id);
        values.put("sync_flag", syncFlag);

        return values;
    }

    @Override
    public void restore(Cursor cursor) {
        if (cursor == null) {
            Log.w(TAG, "Invalid cursor");
        } else {
            mId = cursor.getLong(0);
            user_id = cursor.getLong(2);
            event_set_id = cursor.getLong(1);
            syncFlag = cursor.getInt(3);
        }
    }

    /**
     * Removes all membership rows for the set and returns how many were deleted. context must not
     * be null.
     */
    public static int deleteWithEventSetId(Context context, long eventSetId) {
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.delete(EventContract.EventSetMember.CONTENT_URI, "event_set_id= ?", new String[]{String.valueOf(eventSetId)});
    }

    /**
     * Deletes only the row for this one user in this one set and returns the row count, which is 0
     * if the pair is absent.
     */
    public static int deleteWithEventSetIdAndUserId(Context context, long eventSetId, long userId) {
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.delete(EventContract.EventSetMember.CONTENT_URI, "event_set_id= ? AND user_id=?", new String[]{String.valueOf(eventSetId), String.valueOf(userId)});
    }

    /**
     * 根据事件集ID和用户ID查询是否已经存在对应的记录
     *
     * @return 返回查询到的第一条记录
     */
    public static EventSetMember restoreContentWithEventSetIdAndUserId(Context context, long eventSetId, long userId) {
        EventSetMember eventSetMember = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(EventContract.EventSetMember.CONTENT_URI, EventContract.EventSetMember.CONTENT_PROJECTION, "user_id=? AND event_set_id=?", new String[]{String.valueOf(userId), String.valueOf(eventSetId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    eventSetMember = new EventSetMember();
                    eventSetMember.restore(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return eventSetMember;
    }

    public static EventSetMember restoreContentWithId(Context context, long id) {
        return BasicContent.restoreContentWithId(context, EventSetMember.class, EventContract.EventSetMember.CONTENT_URI,
                EventContract.EventSetMember.CONTENT_PROJECTION, id);
    }
}
