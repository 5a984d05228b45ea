/*
 * Extends Attachment2 with an event sync id, a calendar id and a calendar sync id, and builds
 * instances from attachment cursor rows by fixed column index. Parcelling writes the base fields
 * first and the three extra ones after, and the protected constructor reads them back in that
 * order. queryById fetches one row from the attachments view, and equality and hashing combine the
 * base class's result with the three extra fields.
 */
package com.android.calendar.attachment;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.velberia.calendar.provider.CalendarContract2;

public class AttachmentInfo extends Attachment2 implements Parcelable{
    
    private String eventSyncId;
    private long calendarId;
    private String calendarSyncId;

    /**
     * Must read the three fields in exactly the order writeToParcel writes them, after the base
     * constructor has consumed its own part of the parcel.
     */
    protected AttachmentInfo(Parcel in) {
        super(in);
        eventSyncId = in.readString();
        calendarId = in.readLong();
        calendarSyncId = in.readString();
    }
    
    public AttachmentInfo(){
        
    }

    /**
     * Declared with the base element type but builds AttachmentInfo objects and arrays, so
     * unparcelled items keep their extra fields.
     */
    public static final Creator<Attachment2> CREATOR = new Creator() {
        @Override
        public Object createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public Object[] newArray(int size) {
            return newInfoArray(size);
        }
        
        public AttachmentInfo readFromParcel(Parcel in) {
            return new AttachmentInfo(in);
        }

        public AttachmentInfo[] newInfoArray(int size) {
            return new AttachmentInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(eventSyncId);
        dest.writeLong(calendarId);
        dest.writeString(calendarSyncId);
    }

    /**
     * Columns 0 to 15 map in order onto the base fields and then the three extra ones. A null
     * cursor or any exception while reading yields null rather than a partly filled object, so
     * callers must check the result.
     */
    public static AttachmentInfo fromCursor(Cursor c) {
        AttachmentInfo info = null;
        try {
            if (c != null) {
                info = new AttachmentInfo();
                info.setId(c.getLong(0));
                info.setEventId(c.getLong(1));
                info.setFileUrl(c.getString(2));
                info.setFilePath(c.getString(3));
                info.setTitle(c.getString(4));
                info.setMimeType(c.getString(5));
                info.setIconLink(c.getString(6));
                info.setFileId(c.getString(7));
                info.setStatus(c.getInt(8));
                info.setCreatedTime(c.getLong(9));
                info.setType(c.getInt(10));
                info.setCurrentSize(c.getLong(11));
                info.setTotalSize(c.getLong(12));
                info.setEventSyncId(c.getString(13));
                info.setCalendarId(c.getLong(14));
                info.setCalendarSyncId(c.getString(15));
            }
        }catch (Exception e){
            info = null;
        }
        return info;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requiring the exact class means an AttachmentInfo never equals a plain Attachment2 with
        // the same base fields.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        
        AttachmentInfo that = (AttachmentInfo) o;

        if (calendarId != that.calendarId) return false;
        if (eventSyncId != null ? !eventSyncId.equals(that.eventSyncId) : that.eventSyncId != null)
            return false;
        return calendarSyncId != null ? calendarSyncId.equals(that.calendarSyncId) : that.calendarSyncId == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (eventSyncId != null ? eventSyncId.hashCode() : 0);
        // Folds the long into an int by xoring its two halves: calendarId 4294967297 gives
        // 4294967297 ^ 1 = 4294967296, which casts to 0.
        result = 31 * result + (int) (calendarId ^ (calendarId >>> 32));
        result = 31 * result + (calendarSyncId != null ? calendarSyncId.hashCode() : 0);
        return result;
    }

    public String getEventSyncId() {
        return eventSyncId;
    }

    /**
     * Returns the first row matching the id, or null when the query returns no cursor, no row
     * matches, or fromCursor fails; the cursor is closed on every path once it exists.
     */
    public static AttachmentInfo queryById(Context context, long id) {
        Cursor c = context.getContentResolver().query(CalendarContract2.AttachmentsView.viewUri,
                CalendarContract2.AttachmentsView.viewProjection, "_id=?", new String[]{String.valueOf(id)}, null);
        if(c != null){
            try{
                if(c.moveToFirst()){
                    return AttachmentInfo.fromCursor(c);
                }
            }finally {
                c.close();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "AttachmentView{" +
                "eventSyncId='" + eventSyncId + '\'' +
                ", calendarId=" + calendarId +
                ", calendarSyncId='" + calendarSyncId + '\'' +
                '}';
    }
    
    public void setEventSyncId(String eventSyncId) {
        this.eventSyncId = eventSyncId;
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
