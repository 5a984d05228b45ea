package com.velberia.modle;

/**
 * Result of a sent text message: the server time it was stored at, "yyyy-MM-dd HH:mm:ss".
 */
public class SendMessageResponse {
    /**
     * Same text format as the dateline of GetMessageDetail.
     */
    private String dateline;

    public String getDateline() {
        return dateline;
    }
}
