/*
 * A Parcelable carrier for an invitation answer. Setters fill action and messageId, and
 * writeToParcel and the parcel constructor move them in the same order, the int first and then the
 * string.
 */
package com.velberia.calendar.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's answer (action) to an invitation message, queued for SyncService.
 */
public class AcceptRequest extends Request implements Parcelable {
    private int action;
    private String messageId;

    public AcceptRequest() {
    }

    /**
     * Only this class's two fields are read. No field of Request is written or read by this
     * class's parcel code.
     */
    protected AcceptRequest(Parcel in) {
        action = in.readInt();
        messageId = in.readString();
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(action);
        dest.writeString(messageId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework finds this by name when it rebuilds an AcceptRequest from a parcel.
     */
    public static final Creator<AcceptRequest> CREATOR = new Creator<AcceptRequest>() {
        @Override
        public AcceptRequest createFromParcel(Parcel in) {
            return new AcceptRequest(in);
        }

        @Override
        public AcceptRequest[] newArray(int size) {
            return new AcceptRequest[size];
        }
    };
}
