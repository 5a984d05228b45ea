package com.velberia.calendar.resultBean.model;

import com.velberia.calendar.common.UISetting;

import java.util.List;

/**
 * The user's settings as the server keeps them; code 0 is success.
 */
public class SettingsResponse {
    /**
     * An int, so it reads 0 until set, which counts as success.
     */
    private int code;
    /**
     * Stays null until set.
     */
    private List<UISetting> items;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<UISetting> getItems() {
        return items;
    }

    public void setItems(List<UISetting> items) {
        this.items = items;
    }
}
