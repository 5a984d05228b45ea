/*
 * Holds one calendar event built from a message: its title, plus start, end and reminder times in
 * epoch milliseconds, and lets it cross Parcel boundaries. The public constructor never sets
 * endTime, so it stays 0, and the receiver reads that as the end being equal to the start.
 */
package com.android.calendar.sms;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class EventInfo implements Parcelable {

    String title;
    long startTime;
    long endTime;
    List<Long> reminders;

    public EventInfo(String title, long startTime, List<Long> reminders) {
        this.title = title;
        this.startTime = startTime;
        this.reminders = reminders;
    }

    /**
     * Reads fields in the order writeToParcel writes them (title, start, end); changing one side
     * without the other shifts every field.
     */
    protected EventInfo(Parcel in) {
        title = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
    }

    public static final Creator<EventInfo> CREATOR = new Creator<EventInfo>() {
        @Override
        public EventInfo createFromParcel(Parcel in) {
            return new EventInfo(in);
        }

        @Override
        public EventInfo[] newArray(int size) {
            return new EventInfo[size];
        }
    };

    @Override
    public String toString() {
        return "EventInfo{" + "title='" + title + '\'' + ", startTime=" + startTime + ", endTime=" + endTime
                + ", reminders=" + reminders + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        EventInfo eventInfo = (EventInfo) o;

        if (startTime != eventInfo.startTime)
            return false;
        if (endTime != eventInfo.endTime)
            return false;
        // Titles are compared with equals, and two nulls count as equal; reminders are compared
        // the same way with List.equals, so their order matters.
        if (title != null ? !title.equals(eventInfo.title) : eventInfo.title != null)
            return false;
        return reminders != null ? reminders.equals(eventInfo.reminders) : eventInfo.reminders == null;
    }

    @Override
    public int hashCode() {
        int result = title != null ? title.hashCode() : 0;
        // Each long is folded into an int by XORing its upper and lower 32 bits, the same as
        // Long.hashCode, then mixed in with the usual 31 multiplier.
        result = 31 * result + (int) (startTime ^ (startTime >>> 32));
        result = 31 * result + (int) (endTime ^ (endTime >>> 32));
        result = 31 * result + (reminders != null ? reminders.hashCode() : 0);
        return result;
    }

    public String getTitle() {
        return title;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<Long> getReminders() {
        return reminders;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
    }
}
