/*
 * Names the calendar and event whose attachments should be uploaded, and crosses process or
 * component boundaries as a Parcelable. The Parcel constructor reads the two ids in the order
 * writeToParcel writes them, and CREATOR builds instances through that constructor.
 */
package com.velberia.calendar.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The calendar and event whose attachments are to be uploaded.
 */
public class UploadAttachmentRequest extends Request implements Parcelable {
    private String calendarId;
    private String eventId;

    public UploadAttachmentRequest() {
    }

    protected UploadAttachmentRequest(Parcel in) {
        // Read order must match writeToParcel: calendarId first, then eventId; swapping either
        // side would swap the two ids silently.
        calendarId = in.readString();
        eventId = in.readString();
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeString accepts null, so an unset id arrives as null on the other side.
        dest.writeString(calendarId);
        dest.writeString(eventId);
    }

    @Override
    public int describeContents() {
        // 0 since no file descriptors are written.
        return 0;
    }

    /**
     * Looked up by Android under the exact name CREATOR when unparcelling; it must stay public and
     * static.
     */
    public static final Creator<UploadAttachmentRequest> CREATOR = new Creator<UploadAttachmentRequest>() {
        @Override
        public UploadAttachmentRequest createFromParcel(Parcel in) {
            return new UploadAttachmentRequest(in);
        }

        @Override
        public UploadAttachmentRequest[] newArray(int size) {
            return new UploadAttachmentRequest[size];
        }
    };
}
