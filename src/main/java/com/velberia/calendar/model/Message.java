/*
 * A notification record that moves through three forms. Gson fills it from JSON using the
 * SerializedName keys, toContentValues and restore map it to and from the message table of the
 * content provider, and Parcelable carries it between Android components. Both constructors point
 * mBaseUri at the message content URI, so the inherited save, update and getUri reach that table.
 * restore reads columns by position, and the Parcel constructor reads in writeToParcel's order.
 * Adding a field therefore means updating all of these, plus equals, hashCode and toString,
 * together.
 */
package com.velberia.calendar.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.velberia.calendar.provider.CalendarProviderContract;

public class Message extends BasicContent implements Parcelable {
    private static final String TAG = "Message";

    /**
     * Server-side id kept as a string, separate from the local row id mId; restoreWithMessageId
     * finds rows by it.
     */
    @SerializedName("id")
    private String messageId;

    /**
     * Filled from the JSON key receiver.
     */
    @SerializedName("receiver")
    private long receiverId;

    @SerializedName("userId")
    private long userId;

    @SerializedName("displayName")
    private String displayName;

    @SerializedName("eventUid")
    private String eventUid;

    @SerializedName("eventTitle")
    private String eventTitle;

    @SerializedName("subEventUid")
    private String subEventUid;

    @SerializedName("subEventTitle")
    private String subEventTitle;

    @SerializedName("action")
    private int action;

    @SerializedName("createTime")
    private long createTime;

    /**
     * Filled from the JSON key unread and stored in the state column.
     */
    @SerializedName("unread")
    private int state;

    /**
     * Gson matches fields without SerializedName under their own names, so syncFlag, version, url,
     * type, title and content use those exact keys. syncFlag is stored in the sync_flag column.
     */
    private int syncFlag;

    private long version;

    private String url;

    /**
     * The JSON key eventId is kept here as eventSyncId and stored in event_sync_id. It is a
     * separate value from eventUid.
     */
    @SerializedName("eventId")
    private String eventSyncId;

    @SerializedName("subEventId")
    private String subEventSyncId;

    @SerializedName("calendarId")
    private String calendarId;

    @SerializedName("calendarSummary")
    private String calendarSummary;

    private String type;
    private String title;
    private String content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * getContent builds instances through this public no-argument constructor, and Gson uses it
     * when present, so mBaseUri is already set before any save.
     */
    public Message() {
        super();
        mBaseUri = CalendarProviderContract.MessageContract.contentUri;
    }

    /**
     * Required by Parcelable; each entry is rebuilt through the Parcel constructor.
     */
    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel source) {
            return new Message(source);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    /**
     * Reads the 22 values in exactly the order writeToParcel writes them, because a mismatch
     * shifts every later field. mUri is not carried and is rebuilt by getUri when needed.
     */
    protected Message(Parcel in) {
        super();
        mBaseUri = CalendarProviderContract.MessageContract.contentUri;
        mId = in.readLong();
        messageId = in.readString();
        receiverId = in.readLong();
        userId = in.readLong();
        displayName = in.readString();
        eventUid = in.readString();
        eventTitle = in.readString();
        subEventUid = in.readString();
        subEventTitle = in.readString();
        action = in.readInt();
        createTime = in.readLong();
        state = in.readInt();
        syncFlag = in.readInt();
        version = in.readLong();
        url = in.readString();
        eventSyncId = in.readString();
        subEventSyncId = in.readString();
        calendarId = in.readString();
        calendarSummary = in.readString();
        type = in.readString();
        title = in.readString();
        content = in.readString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * Behaves the same as the inherited getter and setter, reading and writing mId directly.
     */
    @Override
    public long getId() {
        return mId;
    }

    @Override
    public void setId(long id) {
        this.mId = id;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public long getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(long receiverId) {
        this.receiverId = receiverId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEventUid() {
        return eventUid;
    }

    public void setEventUid(String eventUid) {
        this.eventUid = eventUid;
    }

    public String getEventTitle() {
        return eventTitle;
    }

    public void setEventTitle(String eventTitle) {
        this.eventTitle = eventTitle;
    }

    public String getSubEventUid() {
        return subEventUid;
    }

    public void setSubEventUid(String subEventUid) {
        this.subEventUid = subEventUid;
    }

    public String getSubEventTitle() {
        return subEventTitle;
    }

    public void setSubEventTitle(String subEventTitle) {
        this.subEventTitle = subEventTitle;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getSyncFlag() {
        return syncFlag;
    }

    public void setSyncFlag(int syncFlag) {
        this.syncFlag = syncFlag;
    }

    public String getEventSyncId() {
        return eventSyncId;
    }

    public void setEventSyncId(String eventSyncId) {
        this.eventSyncId = eventSyncId;
    }

    public String getSubEventSyncId() {
        return subEventSyncId;
    }

    public void setSubEventSyncId(String subEventSyncId) {
        this.subEventSyncId = subEventSyncId;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getCalendarSummary() {
        return calendarSummary;
    }

    public void setCalendarSummary(String calendarSummary) {
        this.calendarSummary = calendarSummary;
    }

    /**
     * Goes through getContent, which sets mId from column 0. restore then reads every column of
     * the message projection by position.
     */
    public static Message restoreContentWithId(Context context, long id) {
        return restoreContentWithId(context, Message.class,
                CalendarProviderContract.MessageContract.contentUri,
                CalendarProviderContract.MessageContract.projection, id);
    }

    /**
     * Looks up by the server-side message_id rather than by the row id. The first matching row
     * wins, the cursor is always closed, and the result is null if no cursor comes back or nothing
     * matches.
     */
    public static Message restoreWithMessageId(Context context, String messageId) {
        Cursor cursor = context.getContentResolver().query(
                CalendarProviderContract.MessageContract.contentUri
                , CalendarProviderContract.MessageContract.projection,
                "message_id=?",
                new String[]{messageId}, null);

        if (cursor != null) {
            try {
                // From the cursor's starting position before the first row, moveToNext lands on
                // the first row, just as moveToFirst would.
                if (cursor.moveToNext()) {
                    // Built with new rather than getContent. restore alone fills every field, mId
                    // included.
                    Message message = new Message();
                    message.restore(cursor);
                    return message;
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    @Override
    public boolean saveOrUpdate(Context context, ContentValues cv) {
        // Restores the table URI if mBaseUri was cleared, since the inherited insert uses mBaseUri
        // and the update builds getUri from it.
        if (mBaseUri == null) {
            mBaseUri = CalendarProviderContract.MessageContract.contentUri;
        }
        return super.saveOrUpdate(context, cv);
    }

    /**
     * Puts every field plus mId under _id. The keys are provider column names, which differ from
     * the JSON keys (create_time versus createTime). restore reads by position, not by these keys,
     * but uses the same order.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", mId);
        cv.put("message_id", messageId);
        cv.put("receiver_id", receiverId);
        cv.put("user_id", userId);
        cv.put("display_name", displayName);
        cv.put("eventUid", eventUid);
        cv.put("eventTitle", eventTitle);
        cv.put("subEventUid", subEventUid);
        cv.put("subEventTitle", subEventTitle);
        cv.put("action", action);
        cv.put("create_time", createTime);
        cv.put("state", state);
        cv.put("sync_flag", syncFlag);
        cv.put("version", version);
        cv.put("url", url);
        cv.put("event_sync_id", eventSyncId);
        cv.put("sub_event_sync_id", subEventSyncId);
        cv.put("calendar_id", calendarId);
        cv.put("calendar_summary", calendarSummary);
        cv.put("type", type);
        cv.put("title", title);
        cv.put("content", content);
        return cv;
    }

    /**
     * Column positions must match MessageContract.PROJECTION.
     */
    @Override
    public void restore(Cursor cursor) {
        // A null cursor leaves every field as it was. Positions 0 to 21 follow the key order of
        // toContentValues, from the id through content.
        if (cursor != null) {
            mId = cursor.getLong(0);
            messageId = cursor.getString(1);
            receiverId = cursor.getLong(2);
            userId = cursor.getLong(3);
            displayName = cursor.getString(4);
            eventUid = cursor.getString(5);
            eventTitle = cursor.getString(6);
            subEventUid = cursor.getString(7);
            subEventTitle = cursor.getString(8);
            action = cursor.getInt(9);
            createTime = cursor.getLong(10);
            state = cursor.getInt(11);
            syncFlag = cursor.getInt(12);
            version = cursor.getLong(13);
            url = cursor.getString(14);
            eventSyncId = cursor.getString(15);
            subEventSyncId = cursor.getString(16);
            calendarId = cursor.getString(17);
            calendarSummary = cursor.getString(18);
            type = cursor.getString(19);
            title = cursor.getString(20);
            content = cursor.getString(21);
        }
    }

    /**
     * Compares every data field but not mId, mBaseUri or mUri. A copy parsed from JSON can
     * therefore equal its stored row even though only the stored one has a row id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Message message = (Message) o;

        if (receiverId != message.receiverId) return false;
        if (userId != message.userId) return false;
        if (action != message.action) return false;
        if (createTime != message.createTime) return false;
        if (state != message.state) return false;
        if (syncFlag != message.syncFlag) return false;
        if (version != message.version) return false;
        if (messageId != null ? !messageId.equals(message.messageId) : message.messageId != null)
            return false;
        if (displayName != null ? !displayName.equals(message.displayName) : message.displayName != null)
            return false;
        if (eventUid != null ? !eventUid.equals(message.eventUid) : message.eventUid != null)
            return false;
        if (eventTitle != null ? !eventTitle.equals(message.eventTitle) : message.eventTitle != null)
            return false;
        if (subEventUid != null ? !subEventUid.equals(message.subEventUid) : message.subEventUid != null)
            return false;
        if (subEventTitle != null ? !subEventTitle.equals(message.subEventTitle) : message.subEventTitle != null)
            return false;
        if (url != null ? !url.equals(message.url) : message.url != null) return false;
        if (eventSyncId != null ? !eventSyncId.equals(message.eventSyncId) : message.eventSyncId != null)
            return false;
        if (subEventSyncId != null ? !subEventSyncId.equals(message.subEventSyncId) : message.subEventSyncId != null)
            return false;
        if (calendarId != null ? !calendarId.equals(message.calendarId) : message.calendarId != null)
            return false;
        if (calendarSummary != null ? !calendarSummary.equals(message.calendarSummary) : message.calendarSummary != null)
            return false;
        if (type != null ? !type.equals(message.type) : message.type != null) return false;
        if (title != null ? !title.equals(message.title) : message.title != null) return false;
        return content != null ? content.equals(message.content) : message.content == null;

    }

    /**
     * Uses the same fields as equals, so equal messages hash alike. Each long is folded to an int
     * as (int)(x ^ (x >>> 32)). For receiverId = 4294967301 (2^32 + 5), the shift gives 1, the XOR
     * gives 2^32 + 4, and the cast keeps 4.
     */
    @Override
    public int hashCode() {
        int result = messageId != null ? messageId.hashCode() : 0;
        result = 31 * result + (int) (receiverId ^ (receiverId >>> 32));
        result = 31 * result + (int) (userId ^ (userId >>> 32));
        result = 31 * result + (displayName != null ? displayName.hashCode() : 0);
        result = 31 * result + (eventUid != null ? eventUid.hashCode() : 0);
        result = 31 * result + (eventTitle != null ? eventTitle.hashCode() : 0);
        result = 31 * result + (subEventUid != null ? subEventUid.hashCode() : 0);
        result = 31 * result + (subEventTitle != null ? subEventTitle.hashCode() : 0);
        result = 31 * result + action;
        result = 31 * result + (int) (createTime ^ (createTime >>> 32));
        result = 31 * result + state;
        result = 31 * result + syncFlag;
        result = 31 * result + (int) (version ^ (version >>> 32));
        result = 31 * result + (url != null ? url.hashCode() : 0);
        result = 31 * result + (eventSyncId != null ? eventSyncId.hashCode() : 0);
        result = 31 * result + (subEventSyncId != null ? subEventSyncId.hashCode() : 0);
        result = 31 * result + (calendarId != null ? calendarId.hashCode() : 0);
        result = 31 * result + (calendarSummary != null ? calendarSummary.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (content != null ? content.hashCode() : 0);
        return result;
    }

    /**
     * Prints the data fields but not mId.
     */
    @Override
    public String toString() {
        return "Message{" +
                "messageId='" + messageId + '\'' +
                ", receiverId=" + receiverId +
                ", userId=" + userId +
                ", displayName='" + displayName + '\'' +
                ", eventUid='" + eventUid + '\'' +
                ", eventTitle='" + eventTitle + '\'' +
                ", subEventUid='" + subEventUid + '\'' +
                ", subEventTitle='" + subEventTitle + '\'' +
                ", action=" + action +
                ", createTime=" + createTime +
                ", state=" + state +
                ", syncFlag=" + syncFlag +
                ", version=" + version +
                ", url='" + url + '\'' +
                ", eventSyncId='" + eventSyncId + '\'' +
                ", subEventSyncId='" + subEventSyncId + '\'' +
                ", calendarId='" + calendarId + '\'' +
                ", calendarSummary='" + calendarSummary + '\'' +
                ", type='" + type + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                '}';
    }

    /**
     * Returns 0, so no special contents such as file descriptors are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes mId first and then the data fields in the order the Parcel constructor reads them;
     * the two must change together.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(messageId);
        dest.writeLong(receiverId);
        dest.writeLong(userId);
        dest.writeString(displayName);
        dest.writeString(eventUid);
        dest.writeString(eventTitle);
        dest.writeString(subEventUid);
        dest.writeString(subEventTitle);
        dest.writeInt(action);
        dest.writeLong(createTime);
        dest.writeInt(state);
        dest.writeInt(syncFlag);
        dest.writeLong(version);
        dest.writeString(url);
        dest.writeString(eventSyncId);
        dest.writeString(subEventSyncId);
        dest.writeString(calendarId);
        dest.writeString(calendarSummary);
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(content);
    }
}
