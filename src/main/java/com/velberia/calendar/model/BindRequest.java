/*
 * Carries the push registration id and the device id as a Parcelable. Both are strings, written
 * and read in the same order with regId first, and either may be null because writeString accepts
 * null.
 */
package com.velberia.calendar.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The push registration id and device id to bind to the signed-in user.
 */
public class BindRequest extends Request implements Parcelable {
    private String regId;
    private String deviceId;

    public BindRequest() {
    }

    /**
     * The reads must follow writeToParcel's order. No field of Request is carried in the parcel.
     */
    protected BindRequest(Parcel in) {
        regId = in.readString();
        deviceId = in.readString();
    }

    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(regId);
        dest.writeString(deviceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The framework finds this by name when it rebuilds a BindRequest from a parcel.
     */
    public static final Creator<BindRequest> CREATOR = new Creator<BindRequest>() {
        @Override
        public BindRequest createFromParcel(Parcel in) {
            return new BindRequest(in);
        }

        @Override
        public BindRequest[] newArray(int size) {
            return new BindRequest[size];
        }
    };
}
