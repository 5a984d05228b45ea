package com.velberia.calendar.event;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The system calendar's side of an event shown in the older lists: its row id there.
 */
public class AndroidEventData implements Parcelable {
    private long id;

    public AndroidEventData(long id) {
        this.id = id;
    }

    protected AndroidEventData(Parcel in) {
        id = in.readLong();
    }

    public long getId() {
        return id;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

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
