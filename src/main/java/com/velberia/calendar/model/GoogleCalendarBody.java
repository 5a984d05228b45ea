package com.velberia.calendar.model;

import java.util.List;

/**
 * The data list inside a Google-binding answer.
 */
public class GoogleCalendarBody<T> {
    /**
     * Stays null when the answer has no data key.
     */
    private List<T> data;

    public List<T> getData() {
        return data;
    }
}
