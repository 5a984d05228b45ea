package com.velberia.calendar.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The system calendar's side of an event shown in the older lists: its row id there, title,
 * times and how often it repeats.
 */
public class AndroidEventData implements Parcelable {
    private long id;
    private String title;
    private long startTime;
    private long endTime;
    private int frequency;

    /**
     * Only the id is set; the title stays null, and the times and frequency stay 0, which means no
     * repeat.
     */
    public AndroidEventData(long id) {
        this.id = id;
    }

    /**
     * Reads the fields in the order writeToParcel wrote them: id, title, start, end, frequency.
     */
    protected AndroidEventData(Parcel in) {
        id = in.readLong();
        title = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        frequency = in.readInt();
    }

    public long getId() {
        return id;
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

    /** Index into the frequency names: 0 none, 1 daily, 2 weekly, 3 monthly, 4 yearly. */
    public int getFrequency() {
        return frequency;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeInt(frequency);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable looks this field up by the name CREATOR, so it has to stay public, static and
     * named so.
     */
    public static final Creator<AndroidEventData> CREATOR = new Creator<AndroidEventData>() {
        @Override
        public AndroidEventData createFromParcel(Parcel in) {
            return new AndroidEventData(in);
        }

        @Override
        public AndroidEventData[] newArray(int size) {
            return new AndroidEventData[size];
        }
    };
}
