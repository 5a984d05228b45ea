package com.velberia.calendar.model;

/**
 * The token the server issues in place of the one sent to /token/refresh.
 */
public class RefreshTokenResponse {
    /**
     * Stays null when the answer has no newToken.
     */
    private String newToken;

    public String getNewToken() {
        return newToken;
    }
}
