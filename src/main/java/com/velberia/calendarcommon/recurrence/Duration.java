/*
 * Holds a signed duration split into weeks, days, hours, minutes and seconds. parse fills the
 * fields from text such as "-PT1H30M", and getMillis turns them into one signed millisecond count.
 * Before any parse, getMillis gives 0. Each parse call replaces the previous value.
 */
package com.velberia.calendarcommon.recurrence;

/**
 * An RFC 2445 duration such as "P1D", "-PT15M", "P2W" or "PT1H30M" (the "duration" column of
 * a recurring event, start to end).
 */
public class Duration {

    /**
     * This is 1 or -1, and getMillis multiplies the whole sum by it. The unit fields hold only the
     * digits that were read.
     */
    private int sign = 1;
    private int weeks;
    private int days;
    private int hours;
    private int minutes;
    private int seconds;

    /**
     * Parses the duration text; every field is reset first.
     */
    public void parse(String str) throws DurationParseException {
        sign = 1;
        weeks = 0;
        days = 0;
        hours = 0;
        minutes = 0;
        seconds = 0;

        int len = str.length();
        int index = 0;
        // An empty string is accepted as a zero duration and does not throw.
        if (len < 1) {
            return;
        }
        char c = str.charAt(0);
        if (c == '-') {
            sign = -1;
            index++;
        } else if (c == '+') {
            index++;
        }
        // After an optional sign, the next character must be 'P', so "+" alone or "1D" throws.
        if (index >= len || str.charAt(index) != 'P') {
            throw new DurationParseException("Duration.parse(str='" + str + "') expected 'P' at index=" + index);
        }
        index++;
        int n = 0;
        boolean digits = false;
        // Digits build up in n until a unit letter stores it, e.g. for "P2W" n becomes 2 and then
        // 'W' sets weeks to 2.
        for (; index < len; index++) {
            c = str.charAt(index);
            if (c >= '0' && c <= '9') {
                n = n * 10 + (c - '0');
                digits = true;
            } else if (c == 'T') {
                // the time part follows; the unit letters tell the fields apart
            } else if (!digits) {
                // A unit letter with no number before it, as in "PD", ends up here.
                throw new DurationParseException("Duration.parse(str='" + str + "') missing number before '" + c + "'");
            } else {
                if (c == 'W') {
                    weeks = n;
                } else if (c == 'D') {
                    days = n;
                } else if (c == 'H') {
                    hours = n;
                } else if (c == 'M') {
                    // 'M' always means minutes, whether it comes before or after 'T'. A unit given
                    // twice keeps its last value.
                    minutes = n;
                } else if (c == 'S') {
                    seconds = n;
                } else {
                    throw new DurationParseException("Duration.parse(str='" + str + "') unexpected character '" + c + "'");
                }
                n = 0;
                digits = false;
            }
        }
        // Trailing digits with no unit, e.g. "P15", throw.
        if (digits) {
            throw new DurationParseException("Duration.parse(str='" + str + "') number without a unit");
        }
    }

    public long getMillis() {
        // For example, "-PT1H30M" gives -1000 * (3600 + 1800) = -5,400,000 ms.
        long factor = 1000L * sign;
        return factor * ((7L * 24 * 60 * 60 * weeks)
                + (24L * 60 * 60 * days)
                + (60L * 60 * hours)
                + (60L * minutes)
                + seconds);
    }
}
