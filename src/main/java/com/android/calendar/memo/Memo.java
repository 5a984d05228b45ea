/*
 * Moves one memo row between a database cursor, a Parcel and a server request. fromCursor reads
 * the columns by position, and findByMemoId looks a row up by its server id through the content
 * resolver. toRequest copies the fields the server is given. The Parcel constructor and
 * writeToParcel carry all eight fields in one fixed order.
 */
package com.android.calendar.memo;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.velberia.calendar.provider.CalendarContract2;

/**
 * A row of the memos table (CalendarContract2.Memos.projection). status: 0 in step with the
 * server, 1 changed, 2 deleted, 4 new; memoId is the server's id.
 */
public class Memo implements Parcelable {
    /**
     * Stays -1 until a row is read, so a memo made with the empty constructor has no row id.
     */
    private long id = -1;
    private String name;
    private int type;
    private String description;
    private String memoId;
    private int status;
    private long createdTime;
    private long lastUpdatedTime;

    public Memo() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other mixes up the fields.
     */
    protected Memo(Parcel in) {
        id = in.readLong();
        name = in.readString();
        type = in.readInt();
        description = in.readString();
        memoId = in.readString();
        status = in.readInt();
        createdTime = in.readLong();
        lastUpdatedTime = in.readLong();
    }

    /**
     * The row the cursor stands on, or null when it stands on no row.
     */
    public static Memo fromCursor(Cursor cursor) {
        // An empty cursor, or one before the first row or after the last, has no current row, so
        // null is returned instead of reading from it.
        if (cursor == null || cursor.getCount() == 0 || cursor.isBeforeFirst() || cursor.isAfterLast()) {
            return null;
        }
        Memo memo = new Memo();
        // Indexes 0 to 7 follow the column order of CalendarContract2.Memos.projection; adding or
        // reordering columns there has to be matched here.
        memo.id = cursor.getLong(0);
        memo.name = cursor.getString(1);
        memo.type = cursor.getInt(2);
        memo.description = cursor.getString(3);
        memo.memoId = cursor.getString(4);
        memo.status = cursor.getInt(5);
        memo.createdTime = cursor.getLong(6);
        memo.lastUpdatedTime = cursor.getLong(7);
        return memo;
    }

    public static Memo findByMemoId(Context context, String memoId) {
        // A null id returns null without running a query.
        if (memoId == null) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(CalendarContract2.Memos.contentUri,
                CalendarContract2.Memos.projection, "memoId=?", new String[]{memoId}, null);
        if (cursor == null) {
            return null;
        }
        try {
            // If several rows share the memoId only the first is used, and no match gives null;
            // the cursor is closed either way.
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * The memo as the server takes it.
     */
    public MemoRequest toRequest() {
        // Only the description and the two times are copied; this method does not set name, type,
        // memoId or status on the request.
        MemoRequest request = new MemoRequest();
        request.setDescription(description);
        request.setCreateTime(createdTime);
        request.setLastUpdatedTime(lastUpdatedTime);
        return request;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    public String getMemoId() {
        return memoId;
    }

    public int getStatus() {
        return status;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    @Override
    public String toString() {
        // Shows only the row id, the server id and the status.
        return "Memo{id=" + id + ", memoId=" + memoId + ", status=" + status + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(type);
        dest.writeString(description);
        dest.writeString(memoId);
        dest.writeInt(status);
        dest.writeLong(createdTime);
        dest.writeLong(lastUpdatedTime);
    }

    /**
     * Rebuilds memos through the Parcel constructor, so it reads the same field order that
     * writeToParcel writes.
     */
    public static final Creator<Memo> CREATOR = new Creator<Memo>() {
        @Override
        public Memo createFromParcel(Parcel in) {
            return new Memo(in);
        }

        @Override
        public Memo[] newArray(int size) {
            return new Memo[size];
        }
    };
}
