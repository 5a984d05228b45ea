package com.velberia.modle;

import java.util.List;

/**
 * Reply of the feedback server's message list: an error number (0 = ok) and the messages.
 */
public class GetMessageResponse<T> {
    /**
     * An unset int stays 0, which also reads as ok.
     */
    private int errno;
    private List<T> data;

    public int getErrno() {
        return errno;
    }

    public List<T> getData() {
        return data;
    }
}
