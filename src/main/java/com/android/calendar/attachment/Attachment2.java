package com.android.calendar.attachment;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velberia.calendar.provider.CalendarContract2;

/**
 * A row of the attachments table as the event editor and the sync handle it: type 0 is a
 * checklist note (title = its text, status 1 = ticked), type 1 a file (title = file name,
 * iconLink = thumbnail, fileUrl = server copy, filePath = local copy, status = transfer state:
 * 1 to download, 2 to upload, 4 uploaded, 16 on the server only, 64 to delete, 128/512 failed).
 */
public class Attachment2 implements Parcelable, Comparable<Attachment2> {
    private long id = -1;
    private long eventId = -1;
    private String fileUrl;
    private String filePath;
    private String title;
    private String mimeType;
    private String iconLink;
    private String fileId;
    private int status;
    private long createdTime;
    private int type;
    private long currentSize;
    private long totalSize;

    public Attachment2() {
        createdTime = System.currentTimeMillis();
    }

    protected Attachment2(Parcel in) {
        id = in.readLong();
        eventId = in.readLong();
        fileUrl = in.readString();
        filePath = in.readString();
        title = in.readString();
        mimeType = in.readString();
        iconLink = in.readString();
        fileId = in.readString();
        status = in.readInt();
        createdTime = in.readLong();
        type = in.readInt();
        currentSize = in.readLong();
        totalSize = in.readLong();
    }

    /**
     * Reads the row the cursor stands on; its first 13 columns must be those of
     * CalendarContract2.Attachments.projection.
     */
    public static Attachment2 fromCursor(Cursor c) {
        Attachment2 attachment = new Attachment2();
        attachment.id = c.getLong(0);
        attachment.eventId = c.getLong(1);
        attachment.fileUrl = c.getString(2);
        attachment.filePath = c.getString(3);
        attachment.title = c.getString(4);
        attachment.mimeType = c.getString(5);
        attachment.iconLink = c.getString(6);
        attachment.fileId = c.getString(7);
        attachment.status = c.getInt(8);
        attachment.createdTime = c.getLong(9);
        attachment.type = c.getInt(10);
        attachment.currentSize = c.getLong(11);
        attachment.totalSize = c.getLong(12);
        return attachment;
    }

    /**
     * The event's attachment with that server file id, or null.
     */
    public static Attachment2 findByFileId(Context context, long eventId, String fileId) {
        if (TextUtils.isEmpty(fileId)) {
            return null;
        }
        Cursor c = context.getContentResolver().query(CalendarContract2.Attachments.contentUri,
                CalendarContract2.Attachments.projection, "eventId=? AND fileId=?",
                new String[]{String.valueOf(eventId), fileId}, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? fromCursor(c) : null;
        } finally {
            c.close();
        }
    }

    public Attachment2 copy() {
        Attachment2 copy = new Attachment2();
        copy.id = id;
        copy.eventId = eventId;
        copy.fileUrl = fileUrl;
        copy.filePath = filePath;
        copy.title = title;
        copy.mimeType = mimeType;
        copy.iconLink = iconLink;
        copy.fileId = fileId;
        copy.status = status;
        copy.createdTime = createdTime;
        copy.type = type;
        copy.currentSize = currentSize;
        copy.totalSize = totalSize;
        return copy;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getAttachmentId() {
        return id;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    /** The name shown for the item: the file name, or a note's text. */
    public String getFileName() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getPath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getUrl() {
        return fileUrl;
    }

    public String getRemoteUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getIconLink() {
        return iconLink;
    }

    public String getThumbUrl() {
        return iconLink;
    }

    public void setIconLink(String iconLink) {
        this.iconLink = iconLink;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getState() {
        return status;
    }

    public void setState(int state) {
        this.status = state;
    }

    /** Marks the item for the save: 64 = delete it. */
    public void setFlags(int flags) {
        this.status = flags;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(long createdTime) {
        this.createdTime = createdTime;
    }

    /** A note being edited again is stamped with the time of the edit. */
    public void setLastUpdate(long time) {
        this.createdTime = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    /** Oldest first. */
    @Override
    public int compareTo(Attachment2 other) {
        if (createdTime != other.createdTime) {
            return createdTime < other.createdTime ? -1 : 1;
        }
        return id < other.id ? -1 : (id == other.id ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Attachment2 that = (Attachment2) o;
        return id == that.id && eventId == that.eventId && status == that.status
                && type == that.type && createdTime == that.createdTime
                && TextUtils.equals(title, that.title) && TextUtils.equals(fileId, that.fileId)
                && TextUtils.equals(filePath, that.filePath) && TextUtils.equals(fileUrl, that.fileUrl);
    }

    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + type;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(eventId);
        dest.writeString(fileUrl);
        dest.writeString(filePath);
        dest.writeString(title);
        dest.writeString(mimeType);
        dest.writeString(iconLink);
        dest.writeString(fileId);
        dest.writeInt(status);
        dest.writeLong(createdTime);
        dest.writeInt(type);
        dest.writeLong(currentSize);
        dest.writeLong(totalSize);
    }

    public static final Creator<Attachment2> CREATOR = new Creator<Attachment2>() {
        @Override
        public Attachment2 createFromParcel(Parcel in) {
            return new Attachment2(in);
        }

        @Override
        public Attachment2[] newArray(int size) {
            return new Attachment2[size];
        }
    };

    @Override
    public String toString() {
        return "Attachment2{id=" + id + ", eventId=" + eventId + ", type=" + type + ", status=" + status
                + ", title=" + title + ", fileId=" + fileId + "}";
    }
}
