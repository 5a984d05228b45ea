/*
 * Extends Attachment with an event sync id, a calendar id and a calendar sync id, filled from rows
 * of the attachments view. restoreWithCursor reads sixteen columns by fixed index 0 to 15, so any
 * cursor passed to it must list them in that order. restoreWithId queries one row by _id using the
 * view's projection and closes the cursor afterwards. equals and hashCode add the three extra
 * fields to the superclass's comparison.
 */
package com.android.calendar.attachment;

import android.content.Context;
import android.database.Cursor;
import com.velberia.calendar.provider.CalendarContract2;


public class AttachmentView extends Attachment {

    private String eventSyncId;
    private long calendarId;
    private String calendarSyncId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing with getClass means a plain Attachment never equals an AttachmentView, even
        // with the same base fields.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        AttachmentView that = (AttachmentView) o;

        if (calendarId != that.calendarId) return false;
        if (eventSyncId != null ? !eventSyncId.equals(that.eventSyncId) : that.eventSyncId != null)
            return false;
        return calendarSyncId != null ? calendarSyncId.equals(that.calendarSyncId) : that.calendarSyncId == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (eventSyncId != null ? eventSyncId.hashCode() : 0);
        // Folds the 64-bit calendar id into an int by XOR-ing its high and low halves.
        result = 31 * result + (int) (calendarId ^ (calendarId >>> 32));
        result = 31 * result + (calendarSyncId != null ? calendarSyncId.hashCode() : 0);
        return result;
    }

    /**
     * Reads the current row without moving the cursor, so the caller must position it first. It
     * returns null for a null cursor or when any column read throws, for example on a projection
     * with fewer than sixteen columns, so no partly filled object is returned.
     */
    public static AttachmentView restoreWithCursor(Cursor cursor) {
        AttachmentView attachment = null;
        if (cursor != null) {
            try {
                attachment = new AttachmentView();
                attachment.setId(cursor.getLong(0));
                attachment.setEventId(cursor.getLong(1));
                attachment.setFileUrl(cursor.getString(2));
                attachment.setFilePath(cursor.getString(3));
                attachment.setTitle(cursor.getString(4));
                attachment.setMimeType(cursor.getString(5));
                attachment.setIconLink(cursor.getString(6));
                attachment.setFileId(cursor.getString(7));
                attachment.setStatus(cursor.getInt(8));
                attachment.setCreateTime(cursor.getLong(9));
                attachment.setType(cursor.getInt(10));
                attachment.setCurrentSize(cursor.getLong(11));
                attachment.setTotalSize(cursor.getLong(12));
                attachment.setEventSyncId(cursor.getString(13));
                attachment.setCalendarId(cursor.getLong(14));
                attachment.setCalendarSyncId(cursor.getString(15));
            } catch (Exception e) {
                if (attachment != null) {
                    attachment = null;
                }
            }
        }
        return attachment;
    }

    public String getEventSyncId() {
        return eventSyncId;
    }

    /**
     * Returns null when the query yields no cursor or no matching row; the finally block closes
     * the cursor on every path.
     */
    public static AttachmentView restoreWithId(Context context, long id) {
        AttachmentView attachment = null;
        Cursor cursor = context.getContentResolver().query(CalendarContract2.AttachmentsView.viewUri,
                CalendarContract2.AttachmentsView.viewProjection, "_id=?",
                new String[] {String.valueOf(id)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    attachment = restoreWithCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return attachment;
    }

    public void setEventSyncId(String syncId) {
        this.eventSyncId = syncId;
    }

    public long getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    public String getCalendarSyncId() {
        return calendarSyncId;
    }

    public void setCalendarSyncId(String calendarSyncId) {
        this.calendarSyncId = calendarSyncId;
    }
}
