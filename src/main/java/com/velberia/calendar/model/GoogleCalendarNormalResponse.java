package com.velberia.calendar.model;

/**
 * The Google-binding calls' wrapper: success is "true" or "false", body holds the entity.
 */
public class GoogleCalendarNormalResponse<T> {
    /**
     * A string, so compare it with "true" rather than treating it as a boolean.
     */
    private String success;
    private GoogleCalendarEntity<T> body;

    public String getSuccess() {
        return success;
    }

    public GoogleCalendarEntity<T> getBody() {
        return body;
    }
}
