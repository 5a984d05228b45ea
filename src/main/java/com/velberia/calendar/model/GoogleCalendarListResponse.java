package com.velberia.calendar.model;

/**
 * The Google account bound to the user.
 */
public class GoogleCalendarListResponse {
    private String email;
    /**
     * Both fields stay null when the answer leaves them out.
     */
    private String gid;

    public String getEmail() {
        return email;
    }

    public String getGid() {
        return gid;
    }
}
