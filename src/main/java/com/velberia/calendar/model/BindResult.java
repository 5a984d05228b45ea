/*
 * Gson-bound record of an id, device id, mipush id, user id and platform, mapped from snake_case
 * JSON keys such as device_id. The fields are private and have no getters, so toString, which
 * prints all five, is the only place they are read here.
 */
package com.velberia.calendar.model;

import com.google.gson.annotations.SerializedName;

public class BindResult {
    private long id;

    @SerializedName("device_id")
    private String deviceId;

    @SerializedName("mipush_id")
    private String mipushId;

    @SerializedName("user_id")
    private String userId;

    private String platform;

    @Override
    public String toString() {
        return "BindResult{" +
                "id=" + id +
                ", deviceId='" + deviceId + '\'' +
                ", mipushId='" + mipushId + '\'' +
                ", userId='" + userId + '\'' +
                ", platform='" + platform + '\'' +
                '}';
    }
}
