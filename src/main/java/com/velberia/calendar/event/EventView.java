/*
 * A mutable bean for one event. It travels between screens as a Parcelable and becomes an
 * events-table row through toContentValues. The parcel constructor reads fields in exactly the
 * order writeToParcel writes them, so a new field must go in at the same position in both. The
 * nested AndroidEventData is parcelled inline and may be null.
 */
package com.velberia.calendar.event;

import android.content.ContentValues;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One event as the older lists show it. Type 1 is an event of the app in an event set (whose
 * colour, title and public flag it carries), type 0 one of the system calendar (then
 * getAndroidEventData is set). Status 1 is to do, 2 done, 0 deleted.
 */
public class EventView implements Parcelable {
    private long id;
    private long eventId;
    private int type;
    /**
     * Starts at 1, so a fresh event counts as to do. The parcel constructor overwrites it.
     */
    private int status = 1;
    private String content;
    private String location;
    private String recurrence;
    private long startTime;
    private long endTime;
    private long remindTime;
    private long createTime;
    private long eventSetId;
    private long eventSetLocalId;
    private int syncFlag;
    /**
     * May be null. EventsInDayLoader, for one, never sets it.
     */
    private AndroidEventData androidEventData;
    private int color;
    private String title;
    /**
     * Kept as an int and passed unchanged to the tag view.
     */
    private int isPublic;
    private long userId;

    public EventView() {
    }

    /**
     * Each read must match writeToParcel in order and type, because one mismatch shifts every
     * later read.
     */
    protected EventView(Parcel in) {
        id = in.readLong();
        eventId = in.readLong();
        type = in.readInt();
        status = in.readInt();
        content = in.readString();
        location = in.readString();
        recurrence = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        remindTime = in.readLong();
        createTime = in.readLong();
        eventSetId = in.readLong();
        eventSetLocalId = in.readLong();
        syncFlag = in.readInt();
        // AndroidEventData's own class loader is given so its CREATOR can be found.
        androidEventData = in.readParcelable(AndroidEventData.class.getClassLoader());
        color = in.readInt();
        title = in.readString();
        isPublic = in.readInt();
        userId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(eventId);
        dest.writeInt(type);
        dest.writeInt(status);
        dest.writeString(content);
        dest.writeString(location);
        dest.writeString(recurrence);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(remindTime);
        dest.writeLong(createTime);
        dest.writeLong(eventSetId);
        dest.writeLong(eventSetLocalId);
        dest.writeInt(syncFlag);
        // A null androidEventData is written as a null marker, which readParcelable turns back
        // into null.
        dest.writeParcelable(androidEventData, flags);
        dest.writeInt(color);
        dest.writeString(title);
        dest.writeInt(isPublic);
        dest.writeLong(userId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework looks up this exact static name to rebuild instances.
     */
    public static final Creator<EventView> CREATOR = new Creator<EventView>() {
        @Override
        public EventView createFromParcel(Parcel in) {
            return new EventView(in);
        }

        @Override
        public EventView[] newArray(int size) {
            return new EventView[size];
        }
    };

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEventId() {
        return eventId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(String recurrence) {
        this.recurrence = recurrence;
    }

    public long getStartTime() {
        return startTime;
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

    public long getRemindTime() {
        return remindTime;
    }

    public void setRemindTime(long remindTime) {
        this.remindTime = remindTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setEventSetId(long eventSetId) {
        this.eventSetId = eventSetId;
    }

    public long getEventSetLocalId() {
        return eventSetLocalId;
    }

    public void setEventSetLocalId(long eventSetLocalId) {
        this.eventSetLocalId = eventSetLocalId;
    }

    public void setSyncFlag(int syncFlag) {
        this.syncFlag = syncFlag;
    }

    public AndroidEventData getAndroidEventData() {
        return androidEventData;
    }

    /** The colour of its event set. */
    public int getColor() {
        return color;
    }

    /** The title of its event set. */
    public String getTitle() {
        return title;
    }

    public int isPublic() {
        return isPublic;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    /** The row of the events table this event writes. */
    public ContentValues toContentValues() {
        // Only these six columns are written, and ids, reminder, event set, sync and owner fields
        // are left out. An update with these values therefore leaves those columns as they are.
        ContentValues values = new ContentValues();
        // The content fills the title column, while the title field holds the event set's name.
        values.put("title", content);
        values.put("eventLocation", location);
        values.put("rrule", recurrence);
        values.put("dtstart", startTime);
        values.put("dtend", endTime);
        // Status 2 (done) gives finish 1. Statuses 1 and 0 both give 0, so a deleted event looks
        // the same as one to do in this row.
        values.put("finish", status == 2 ? 1 : 0);
        return values;
    }

    /** Only the app's own events can be changed here. */
    public boolean isEditable(Context context) {
        // The result rests on type alone, where 1 gives true and 0 gives false.
        return type == 1;
    }
}
