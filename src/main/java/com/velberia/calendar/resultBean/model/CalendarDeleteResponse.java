package com.velberia.calendar.resultBean.model;

/**
 * The server's answer to a deleted calendar; code 0 is success.
 */
public class CalendarDeleteResponse {
    private int code;
    private String reason;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    /**
     * There is no setter, so the reason stays null unless the answer fills it.
     */
    public String getReason() {
        return reason;
    }
}
