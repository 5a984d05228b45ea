/*
 * Holds an event's fields as public mutable state, with -1 or null meaning unset. Standard
 * serialization writes the plain fields. The transient Uri is written by hand as a string after
 * them and parsed back on reading, and the colour cache is not written at all.
 */
package com.android.calendar;

import android.net.Uri;

import com.android.calendar.CalendarConstants.AttendeeInfo;
import com.android.calendar.CalendarConstants.EventReminder;
import com.android.calendar.event.CalendarColorList;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * An event as the older editors hold it while it is saved: its local row, calendar, times,
 * recurrence, organizer and guests.
 */
public class CalendarEventModel implements Serializable {
    /**
     * android.net.Uri is not Serializable, hence transient and handled in writeObject and
     * readObject.
     */
    public transient Uri mUri = null;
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
    public String mOrganizerDisplayName = null;
    public String mOwnerAccount = null;
    public boolean mIsOrganizer = true;
    public int mOwnerAttendeeId = -1;
    public int mSelfAttendeeStatus = -1;
    public boolean mHasAttendeeData = true;
    public boolean mHasAlarm = false;
    public ArrayList<EventReminder> mReminders = new ArrayList<EventReminder>();
    /** The event colours the accounts offer, as loaded with the event. */
    public transient CalendarColorList mEventColorCache;

    private int mEventColor = -1;

    public int getEventColor() {
        return mEventColor;
    }

    public void setEventColor(int color) {
        mEventColor = color;
    }

    public void addAttendee(AttendeeInfo attendee) {
        // Keyed by e-mail address: adding the same address again replaces the name but keeps that
        // guest's first position.
        mAttendeesList.put(attendee.email, attendee.name);
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Written after the default fields, so readObject must read it in the same order. A null
        // Uri is written as null and read back as null.
        out.writeObject(mUri == null ? null : mUri.toString());
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        String uri = (String) in.readObject();
        mUri = uri == null ? null : Uri.parse(uri);
    }
}
