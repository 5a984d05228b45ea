package com.android.calendar;

import android.net.Uri;

import java.io.Serializable;
import java.util.LinkedHashMap;

/**
 * An event as the older editors hold it while it is saved: its local row, calendar, times,
 * recurrence, organizer and guests.
 */
public class CalendarEventModel implements Serializable {
    public Uri mUri = null;
    public long mId = -1;
    public long mCalendarId = -1;
    public String mSyncId = null;
    public String mTitle = null;
    public long mStart = -1;
    public long mEnd = -1;
    public String mRrule = null;
    public String mRdate = null;
    public String mOrganizer = null;
    public boolean mGuestsCanModify = false;
    /** The guests by e-mail address, with their display names. */
    public LinkedHashMap<String, String> mAttendeesList = new LinkedHashMap<String, String>();

    private int mEventColor = -1;

    public int getEventColor() {
        return mEventColor;
    }
}
