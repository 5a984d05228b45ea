package com.velberia.calendar.resultBean;

/**
 * The server's answer to an uploaded voice recording; code 0 is success.
 */
public class RecordUploadResult {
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
