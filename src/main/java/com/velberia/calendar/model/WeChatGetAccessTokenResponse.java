package com.velberia.calendar.model;

/**
 * WeChat's access token and union id for an auth code, read as fields by the login page.
 */
public class WeChatGetAccessTokenResponse {
    /**
     * There are no setters or constructor. The values arrive only by reflective filling.
     */
    public String accessToken;
    public String unionid;
}
