package com.android.calendar.attachment;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velberia.calendar.provider.CalendarContract2;

/**
 * A row of the attachments table (CalendarContract2.Attachments.projection) for the attachment
 * list and the note screen; content is the text of a note being written.
 */
public class Attachment implements Parcelable {
    private long id = -1;
    private long eventId = -1;
    private String fileUrl;
    private String filePath;
    private String title;
    private String mimeType;
    private String iconLink;
    private String fileId;
    private int status;
    private long createTime;
    private int type;
    private long currentSize;
    private long totalSize;
    private String content;

    public Attachment() {
    }

    protected Attachment(Parcel in) {
        id = in.readLong();
        eventId = in.readLong();
        fileUrl = in.readString();
        filePath = in.readString();
        title = in.readString();
        mimeType = in.readString();
        iconLink = in.readString();
        fileId = in.readString();
        status = in.readInt();
        createTime = in.readLong();
        type = in.readInt();
        currentSize = in.readLong();
        totalSize = in.readLong();
        content = in.readString();
    }

    public static Attachment restoreWithId(Context context, long id) {
        return restoreWhere(context, "_id=?", new String[]{String.valueOf(id)});
    }

    public static Attachment restoreWithEventIdAndFileId(Context context, long eventId, String fileId) {
        return restoreWhere(context, "eventId=? AND fileId=?",
                new String[]{String.valueOf(eventId), fileId});
    }

    private static Attachment restoreWhere(Context context, String selection, String[] args) {
        Cursor cursor = context.getContentResolver().query(CalendarContract2.Attachments.contentUri,
                CalendarContract2.Attachments.projection, selection, args, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? restoreWithCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the row the cursor stands on (columns of Attachments.projection). A note's text is
     * its title.
     */
    public static Attachment restoreWithCursor(Cursor cursor) {
        Attachment attachment = new Attachment();
        attachment.id = cursor.getLong(0);
        attachment.eventId = cursor.getLong(1);
        attachment.fileUrl = cursor.getString(2);
        attachment.filePath = cursor.getString(3);
        attachment.title = cursor.getString(4);
        attachment.mimeType = cursor.getString(5);
        attachment.iconLink = cursor.getString(6);
        attachment.fileId = cursor.getString(7);
        attachment.status = cursor.getInt(8);
        attachment.createTime = cursor.getLong(9);
        attachment.type = cursor.getInt(10);
        attachment.currentSize = cursor.getLong(11);
        attachment.totalSize = cursor.getLong(12);
        if (attachment.type == 0) {
            attachment.content = attachment.title;
        }
        return attachment;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public String getRemoteUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getIconLink() {
        return iconLink;
    }

    public void setIconLink(String iconLink) {
        this.iconLink = iconLink;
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

    public long getCreateTime() {
        return createTime;
    }

    public long getTimestamp() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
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

    public long getFileSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Attachment that = (Attachment) o;
        return id == that.id && eventId == that.eventId && status == that.status && type == that.type
                && TextUtils.equals(title, that.title) && TextUtils.equals(fileId, that.fileId)
                && TextUtils.equals(filePath, that.filePath);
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
        dest.writeLong(createTime);
        dest.writeInt(type);
        dest.writeLong(currentSize);
        dest.writeLong(totalSize);
        dest.writeString(content);
    }

    public static final Creator<Attachment> CREATOR = new Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };
}
