package com.velberia.calendar.model;

/**
 * A recent contact; userStatus is the row state the lists keep (0 not picked, 1 picked, 2 invited).
 */
public class Contact {
    private long userId;
    private String userName;
    private String userAvatar;
    /**
     * Starts at 0, not picked, unless the answer carries a value.
     */
    private int userStatus;

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public int getUserStatus() {
        return userStatus;
    }

    public void setUserStatus(int userStatus) {
        this.userStatus = userStatus;
    }
}
