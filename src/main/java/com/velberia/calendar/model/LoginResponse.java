package com.velberia.calendar.model;

/**
 * The signed-in account: the server's user id, the account-service id and the session token.
 */
public class LoginResponse {
    private String userId;
    private String wpsId;
    private String token;

    public String getUserId() {
        return userId;
    }

    public String getWpsId() {
        return wpsId;
    }

    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        // The token is kept out of this text, so logging the response does not print it.
        return "LoginResponse{userId=" + userId + ", wpsId=" + wpsId + "}";
    }
}
