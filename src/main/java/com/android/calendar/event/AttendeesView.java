/*
 * Shows an event's attendees as a vertical list of 15sp text lines, one per map entry, in the
 * map's iteration order. setAttendees removes the old lines before adding new ones, so calling it
 * again never duplicates lines.
 */
package com.android.calendar.event;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.calendar.CalendarConstants.AttendeeInfo;

import java.util.Map;

/**
 * The members of an event, one line each: the name, or the account id when there is no name.
 */
public class AttendeesView extends LinearLayout {

    public AttendeesView(Context context) {
        this(context, null);
    }

    public AttendeesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAttendees(Map<String, AttendeeInfo> attendees) {
        clear();
        for (AttendeeInfo attendee : attendees.values()) {
            TextView line = new TextView(getContext());
            line.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // A null or empty name falls back to the identity, which is shown as it is, even when
            // it is empty too.
            line.setText(TextUtils.isEmpty(attendee.getName()) ? attendee.getIdentity() : attendee.getName());
            addView(line);
        }
    }

    public void clear() {
        removeAllViews();
    }
}
