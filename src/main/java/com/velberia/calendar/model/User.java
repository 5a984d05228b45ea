/*
 * Maps a user between the local user table, the server's JSON and Parcels. toContentValues writes
 * six named columns; restore reads by column name and skips any column the cursor lacks, so
 * partial projections work. Lookups by server user id or by wps id both go through restoreWhere,
 * which hands the cursor to fillSingleItem from BasicContent. saveOrUpdate passes this user's
 * values to BasicContent's version of the same name. The local row id mId travels in Parcels but
 * is left out of equals and hashCode.
 */
package com.velberia.calendar.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velberia.calendar.provider.UserContract;

/**
 * A row of the user table; the server sends the same shape (Gson) as the local row.
 */
public class User extends BasicContent implements Parcelable {

    private long userId;
    /**
     * Long rather than long so an absent wps id stays null instead of turning into 0.
     */
    private Long wpsId;
    private String userName;
    private String userAvatar;
    private int userSex;
    private String userEmail;

    public User() {
        // Points the base uri inherited from BasicContent at the user table for the shared
        // helpers.
        mBaseUri = UserContract.Users.contentUri;
    }

    public static User restoreContentWithServerId(Context context, long userId) {
        // user_id holds the server's id, not the local _id row.
        return restoreWhere(context, "user_id=?", String.valueOf(userId));
    }

    public static User restoreContentWithWpsId(Context context, Long wpsId) {
        // A null id returns null without querying.
        if (wpsId == null) {
            return null;
        }
        return restoreWhere(context, "wps_id=?", String.valueOf(wpsId));
    }

    private static User restoreWhere(Context context, String selection, String arg) {
        // The selection and its single argument are built by the two public lookups; reading the
        // row and handling the cursor are left to fillSingleItem.
        Cursor cursor = context.getContentResolver().query(UserContract.Users.contentUri,
                UserContract.Users.projection, selection, new String[]{arg}, null);
        return fillSingleItem(cursor, User.class);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        // A null wpsId is put as a null value, so the column is written as SQL NULL.
        values.put("wps_id", wpsId);
        values.put("user_name", userName);
        values.put("user_avatar", userAvatar);
        values.put("user_sex", userSex);
        values.put("user_email", userEmail);
        return values;
    }

    /**
     * Reads the columns by name, so any projection that holds them will do.
     */
    @Override
    public void restore(Cursor cursor) {
        // getColumnIndex returns -1 for a column not in the cursor; in that case the field keeps
        // whatever value it already had.
        int index = cursor.getColumnIndex("_id");
        if (index >= 0) {
            mId = cursor.getLong(index);
        }
        index = cursor.getColumnIndex("user_id");
        if (index >= 0) {
            userId = cursor.getLong(index);
        }
        index = cursor.getColumnIndex("wps_id");
        if (index >= 0) {
            // getLong would return 0 for SQL NULL, so isNull is checked first to keep the
            // distinction between no wps id and 0.
            wpsId = cursor.isNull(index) ? null : cursor.getLong(index);
        }
        index = cursor.getColumnIndex("user_name");
        if (index >= 0) {
            userName = cursor.getString(index);
        }
        index = cursor.getColumnIndex("user_avatar");
        if (index >= 0) {
            userAvatar = cursor.getString(index);
        }
        index = cursor.getColumnIndex("user_sex");
        if (index >= 0) {
            userSex = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("user_email");
        if (index >= 0) {
            userEmail = cursor.getString(index);
        }
    }

    public boolean saveOrUpdate(Context context) {
        // Saves through BasicContent with the six columns from toContentValues.
        return saveOrUpdate(context, toContentValues());
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public Long getWpsId() {
        return wpsId;
    }

    public void setWpsId(Long wpsId) {
        this.wpsId = wpsId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public void setUserAvatar(String userAvatar) {
        this.userAvatar = userAvatar;
    }

    public int getUserSex() {
        return userSex;
    }

    public String getUserEmail() {
        return userEmail;
    }

    /**
     * Two users are equal when the server fields match; the local row id does not count.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof User)) {
            return false;
        }
        User other = (User) o;
        // Compares server-side identity and display fields only: userSex, userEmail and mId are
        // ignored. wpsId uses equals because == on two Long objects compares references;
        // TextUtils.equals treats two nulls as equal.
        return userId == other.userId
                && (wpsId == null ? other.wpsId == null : wpsId.equals(other.wpsId))
                && TextUtils.equals(userName, other.userName)
                && TextUtils.equals(userAvatar, other.userAvatar);
    }

    @Override
    public int hashCode() {
        // Uses only userId, which equals also compares, so equal users always hash alike. The high
        // 32 bits are folded into the low ones; userId 5 gives 5.
        return (int) (userId ^ (userId >>> 32));
    }

    @Override
    public String toString() {
        return "User{id=" + mId + ", userId=" + userId + ", wpsId=" + wpsId + ", userName=" + userName + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is mId, userId, wpsId, userName, userAvatar, userSex, userEmail; CREATOR reads in
        // exactly this order.
        dest.writeLong(mId);
        dest.writeLong(userId);
        // writeValue records the type and allows null, which writeLong cannot; readValue then
        // returns a Long or null.
        dest.writeValue(wpsId);
        dest.writeString(userName);
        dest.writeString(userAvatar);
        dest.writeInt(userSex);
        dest.writeString(userEmail);
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            // Built through the no-argument constructor so mBaseUri is set as for any other User.
            User user = new User();
            user.mId = source.readLong();
            user.userId = source.readLong();
            user.wpsId = (Long) source.readValue(Long.class.getClassLoader());
            user.userName = source.readString();
            user.userAvatar = source.readString();
            user.userSex = source.readInt();
            user.userEmail = source.readString();
            return user;
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
