/*
 * Holds a title and start value that only toString exposes; the empty constructor leaves them null
 * and 0.
 */
package com.android.calendar.sms;

public class SmsEntity {

    private long start;
    private String title;

    public SmsEntity() {

    }

    @Override
    public String toString() {
        return "SmsEntity{" +
               "mTitle='" + title + '\'' +
               ", mStart=" + start +
               '}';
    }
}
