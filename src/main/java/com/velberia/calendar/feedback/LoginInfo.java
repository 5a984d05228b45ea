/*
 * Plain data holder for a login result, mapped to and from JSON by Gson through the
 * @SerializedName keys token, user_id, wps_id and wps_sid.
 */
package com.velberia.calendar.feedback;

import com.google.gson.annotations.SerializedName;

public class LoginInfo {
    
    @SerializedName("token")
    private String token;

    @SerializedName("user_id")
    private String userId;

    private String wpsAccount;

    @SerializedName("wps_id")
    private String wpsId;

    @SerializedName("wps_sid")
    private String wpsSid;
    
    public String getToken() {
        return token;
    }
    
    public void setToken(String token) {
        this.token = token;
    }
    
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getWpsAccount() {
        return wpsAccount;
    }

    public void setWpsAccount(String wpsAccount) {
        this.wpsAccount = wpsAccount;
    }

    public String getWpsSid() {
        return wpsSid;
    }

    public void setWpsSid(String wpsSid) {
        this.wpsSid = wpsSid;
    }

    public String getWpsId() {
        return wpsId;
    }

    public void setWpsId(String wpsId) {
        this.wpsId = wpsId;
    }

    /**
     * Builds a one-line debug string that contains every field, including the token and session
     * id.
     */
    @Override
    public String toString() {
        return "LoginInfo{" +
                ", token='" + token + '\'' +
                ", userId=" + userId +
                ", wpsAccount ='" + wpsAccount + '\'' +
                ", wpsId ='" + wpsId + '\'' +
                ", wpsSid ='" + wpsSid + '\'' +
                '}';
    }
    
}
