package com.velberia.calendar.model;

/**
 * The account chosen for a WeChat sign-in and its session token.
 */
public class WeChatLoginConfirm {
    /**
     * The id is text here, while User keeps a numeric userId.
     */
    private String userId;
    private String token;

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
