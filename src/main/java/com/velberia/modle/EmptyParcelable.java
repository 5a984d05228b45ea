/*
 * Parcelable with no state: writeToParcel writes nothing and the Parcel constructor reads nothing,
 * so CREATOR rebuilds a fresh instance from any parcel, and newArray returns an array whose slots
 * are all null.
 */
package com.velberia.modle;

import android.os.Parcel;
import android.os.Parcelable;

public class EmptyParcelable implements Parcelable {

    protected EmptyParcelable(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EmptyParcelable> CREATOR = new Creator<EmptyParcelable>() {
        @Override
        public EmptyParcelable createFromParcel(Parcel in) {
            return new EmptyParcelable(in);
        }

        @Override
        public EmptyParcelable[] newArray(int size) {
            return new EmptyParcelable[size];
        }
    };
}
