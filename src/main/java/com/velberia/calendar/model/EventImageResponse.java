package com.velberia.calendar.model;

/**
 * Where the server put the picture made of an event.
 */
public class EventImageResponse {
    /**
     * Stays null when the answer has no url.
     */
    private String url;

    public String getUrl() {
        return url;
    }
}
