/*
 * Carries a push notice between components as a Parcelable. writeToParcel writes the four fields
 * in a fixed order and the protected Parcel constructor reads them back in that same order;
 * CREATOR calls that constructor when Android rebuilds the object. The no-argument constructor
 * plus setters build a notice in code.
 */
package com.velberia.calendar.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push notice handed to SyncService: who sent it, about which event or event set, and its type.
 */
public class PushMessage extends Request implements Parcelable {
    private long fromUser;
    private long eventId;
    private long eventSetId;
    private String eventType;

    public PushMessage() {
    }

    protected PushMessage(Parcel in) {
        // Reads must follow writeToParcel exactly (fromUser, eventId, eventSetId, eventType);
        // adding a field means changing both places at the same position.
        fromUser = in.readLong();
        eventId = in.readLong();
        eventSetId = in.readLong();
        // readString returns null when null was written, so an absent eventType survives the round
        // trip.
        eventType = in.readString();
    }

    public long getFromUser() {
        return fromUser;
    }

    public void setFromUser(long fromUser) {
        this.fromUser = fromUser;
    }

    public long getEventId() {
        return eventId;
    }

    public void setEventId(long eventId) {
        this.eventId = eventId;
    }

    public long getEventSetId() {
        return eventSetId;
    }

    public void setEventSetId(long eventSetId) {
        this.eventSetId = eventSetId;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(fromUser);
        dest.writeLong(eventId);
        dest.writeLong(eventSetId);
        dest.writeString(eventType);
    }

    @Override
    public int describeContents() {
        // 0 because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this field by its name CREATOR to rebuild instances; it must stay public,
     * static and of this name.
     */
    public static final Creator<PushMessage> CREATOR = new Creator<PushMessage>() {
        @Override
        public PushMessage createFromParcel(Parcel in) {
            return new PushMessage(in);
        }

        @Override
        public PushMessage[] newArray(int size) {
            return new PushMessage[size];
        }
    };
}
