package com.android.calendar;

import android.text.format.Time;

/**
 * One event instance as the month grid, the day grid and the day pages draw it: its times (also
 * as Julian days and minutes of the day), look and the rectangle it was last laid out in.
 */
public class EventItem implements Cloneable {

    public long id;
    public String title;
    public String location;
    public boolean allDay;
    public int color;
    public long startMillis;
    public long endMillis;
    /**
     * startDay and endDay are Julian days; startMinute and endMinute are minutes from midnight.
     */
    public int startDay;
    public int endDay;
    public int startMinute;
    public int endMinute;
    public boolean isRepeating;
    /**
     * isMemo, isNewEvent and launchEventInfo are set for events of the app's own calendars
     * (which can become memos, are saved through the app's provider and open in the app's event
     * page); events of the system calendar have them unset.
     */
    public boolean isMemo;
    public boolean isNewEvent;
    public int eventType;
    public Time selectedTime;
    public boolean launchEventInfo;
    /** 1 done, 0 not done, -1 not known yet. */
    public int done = -1;
    /**
     * Defaults to 500 so an item with no level read counts as modifiable (canModify needs above
     * 200).
     */
    public int accessLevel = 500;

    // Layout of the last draw, in the coordinates of the view that drew it.
    public float left;
    public float top;
    public float right;
    public float bottom;
    /** Top and bottom edges the item is clipped to (the row or the visible grid). */
    public float x;
    public float y;
    /** Lane of the item among the overlapping ones and the number of lanes. */
    public int column;
    public int maxColumns;

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    /**
     * Events of calendars the user may only read (access level 200 or below) are not changed.
     */
    public boolean canModify() {
        return accessLevel > 200;
    }

    /**
     * A shallow copy: selectedTime is shared with the original, so changing it through one changes
     * both.
     */
    public EventItem copy() {
        try {
            return (EventItem) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
