package com.velberia.calendarcommon.recurrence;

/**
 * Thrown by Duration.parse for a string that is no RFC 2445 duration.
 */
public class DurationParseException extends Exception {

    /**
     * The message names the input string and what was wrong in it.
     */
    public DurationParseException(String message) {
        super(message);
    }
}
