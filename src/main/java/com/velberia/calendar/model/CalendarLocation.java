/*
 * Holds a latitude and longitude as doubles and parcels them lat first, then lng. Both stay 0.0
 * until set, so an unset location arrives as 0,0.
 */
package com.velberia.calendar.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A position whose weather is fetched; handed to the sync service as its "weather" extra.
 */
public class CalendarLocation implements Parcelable {
    private double lat;
    private double lng;

    public CalendarLocation() {
    }

    /**
     * Reads follow the write order. Swapping them would silently swap latitude and longitude,
     * because both are doubles.
     */
    protected CalendarLocation(Parcel in) {
        lat = in.readDouble();
        lng = in.readDouble();
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lng);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CalendarLocation> CREATOR = new Creator<CalendarLocation>() {
        @Override
        public CalendarLocation createFromParcel(Parcel in) {
            return new CalendarLocation(in);
        }

        @Override
        public CalendarLocation[] newArray(int size) {
            return new CalendarLocation[size];
        }
    };
}
