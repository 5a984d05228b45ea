package com.velberia.calendar.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Answer to a WeChat sign-in: type 0 signed in (userId, token), type 2 several accounts to choose
 * from (ticket, choices), type 3 no account yet, bind one or go on with WeChat alone (ticket).
 */
public class WeChatLoginResponse {
    private int type;
    private String userId;
    private String token;
    private String ticket;
    private ArrayList<Choice> choices;

    public int getType() {
        return type;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }

    public String getTicket() {
        return ticket;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public ArrayList<Choice> getChoices() {
        return choices;
    }

    /**
     * One account bound to the WeChat user; a WeChat-only account has no wpsId (null or 0).
     */
    public static class Choice implements Parcelable {
        private String userCode;
        /**
         * Boxed, so callers must test for both null and 0. Unboxing a null wpsId throws.
         */
        private Long wpsId;
        private String userName;

        public Choice() {
        }

        /**
         * Reads in writeToParcel's order: userCode, wpsId, userName.
         */
        protected Choice(Parcel in) {
            userCode = in.readString();
            wpsId = (Long) in.readValue(Long.class.getClassLoader());
            userName = in.readString();
        }

        public String getUserCode() {
            return userCode;
        }

        public Long getWpsId() {
            return wpsId;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(userCode);
            dest.writeValue(wpsId);
            dest.writeString(userName);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<Choice> CREATOR = new Creator<Choice>() {
            @Override
            public Choice createFromParcel(Parcel in) {
                return new Choice(in);
            }

            @Override
            public Choice[] newArray(int size) {
                return new Choice[size];
            }
        };
    }
}
