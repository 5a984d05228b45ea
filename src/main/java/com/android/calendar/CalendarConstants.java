package com.android.calendar;

import android.text.TextUtils;

import com.android.calendar.attachment.Attachment2;
import com.android.calendar.event.CalendarColorList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One event as the editor, the event screens and the savers hold it: the event row, its calendar,
 * reminders, attendees and attachments. EventCursorMapper fills it from the provider and saves it.
 */
public class CalendarConstants {

    /** Local row id of the event (_id); id and localId always hold the same value. */
    public long id = -1;
    public long localId = -1;
    /** Content uri of the event row, as text. */
    public String uri;
    /** The event's _sync_id: null until the server knows the event. */
    public String syncId;

    public long calendarId = -1;
    /** A calendar the user picked for an existing event; the save moves the event there. */
    public long pendingCalendarId = -1;
    public String calendarName;
    public String calendarDisplayName;
    /** The event's calendar, read with the event. */
    public CalendarModel calendarRef;
    public CalendarColorList colorProvider;

    public String accountName;
    public String accountEmail;
    public String accountType;
    public String ownerAccount;
    public String creatorEmail;
    public String organizer;
    public String organizerDisplayName;
    public int ownerAttendeeId = -1;
    public boolean isOrganizer = true;

    public String title;
    public String descriptionText;
    public String location;
    public GeoLocation geoLocation = new GeoLocation();
    public String timezone;
    public boolean allDay;

    /** Start and end of the event (for an instance being edited: of that instance). */
    public long startMillis = -1;
    public long endMillis = -1;
    /** dtstart of the stored row (for a series: its first instance). */
    public long dtStart = -1;
    /** Begin and end of the instance the user opened. */
    public long originalStart = -1;
    public long originalEnd = -1;
    /** original_id of an exception, as text; null for a series or a single event. */
    public String originalInstance;
    /** original_sync_id of an exception. */
    public String originalSyncId;
    /** Set for an exception: the id of its series. */
    public String parentRecurrence;
    public String rrule;
    public String rdate;
    /** True when the user may change the whole series (organizer of the series). */
    public boolean isSeries;
    /** 1 for a lunar-calendar event. */
    public int lunarType;

    /** eventStatus of the row (0 tentative, 1 confirmed, 2 canceled). */
    public int eventStatus = 1;
    /** Access level of the event's calendar (700 owner, 600 writer, 200 reader). */
    public int status;
    public int accessLevel;
    /** accessLevel column of the event row. */
    public int accessType;
    public boolean canModify = true;
    public int finished;
    public boolean flagged;
    public boolean hasFlagged;

    public int maxReminders;
    public String allowedReminders;
    public ArrayList<EventReminder> reminders = new ArrayList<EventReminder>();
    public boolean hasReminders;
    public boolean hasAlarm;

    public LinkedHashMap<String, AttendeeInfo> attendees = new LinkedHashMap<String, AttendeeInfo>();
    public boolean hasAttendees;
    public boolean hasAttendeeData = true;
    public int attendeeStatus;
    public int selfAttendeeStatus;
    public boolean hasExtendedProperties;

    public List<Attachment2> attachments = new ArrayList<Attachment2>();
    public boolean hasAttachments;

    public int syncState;
    public int visible = 1;

    private int eventColor = -1;
    private int calendarColor = -1;

    /**
     * The lists and the attendee map are new containers holding the same elements, so adding to or
     * removing from the copy leaves this event's collections alone. geoLocation, calendarRef and
     * colorProvider are the same objects in both.
     */
    public CalendarConstants copy() {
        CalendarConstants copy = new CalendarConstants();
        copy.id = id;
        copy.localId = localId;
        copy.uri = uri;
        copy.syncId = syncId;
        copy.calendarId = calendarId;
        copy.pendingCalendarId = pendingCalendarId;
        copy.calendarName = calendarName;
        copy.calendarDisplayName = calendarDisplayName;
        copy.calendarRef = calendarRef;
        copy.colorProvider = colorProvider;
        copy.accountName = accountName;
        copy.accountEmail = accountEmail;
        copy.accountType = accountType;
        copy.ownerAccount = ownerAccount;
        copy.creatorEmail = creatorEmail;
        copy.organizer = organizer;
        copy.organizerDisplayName = organizerDisplayName;
        copy.ownerAttendeeId = ownerAttendeeId;
        copy.isOrganizer = isOrganizer;
        copy.title = title;
        copy.descriptionText = descriptionText;
        copy.location = location;
        copy.geoLocation = geoLocation;
        copy.timezone = timezone;
        copy.allDay = allDay;
        copy.startMillis = startMillis;
        copy.endMillis = endMillis;
        copy.dtStart = dtStart;
        copy.originalStart = originalStart;
        copy.originalEnd = originalEnd;
        copy.originalInstance = originalInstance;
        copy.originalSyncId = originalSyncId;
        copy.parentRecurrence = parentRecurrence;
        copy.rrule = rrule;
        copy.rdate = rdate;
        copy.isSeries = isSeries;
        copy.lunarType = lunarType;
        copy.eventStatus = eventStatus;
        copy.status = status;
        copy.accessLevel = accessLevel;
        copy.accessType = accessType;
        copy.canModify = canModify;
        copy.finished = finished;
        copy.flagged = flagged;
        copy.hasFlagged = hasFlagged;
        copy.maxReminders = maxReminders;
        copy.allowedReminders = allowedReminders;
        copy.reminders = new ArrayList<EventReminder>(reminders);
        copy.hasReminders = hasReminders;
        copy.hasAlarm = hasAlarm;
        copy.attendees = new LinkedHashMap<String, AttendeeInfo>(attendees);
        copy.hasAttendees = hasAttendees;
        copy.hasAttendeeData = hasAttendeeData;
        copy.attendeeStatus = attendeeStatus;
        copy.selfAttendeeStatus = selfAttendeeStatus;
        copy.hasExtendedProperties = hasExtendedProperties;
        copy.attachments = new ArrayList<Attachment2>(attachments);
        copy.hasAttachments = hasAttachments;
        copy.syncState = syncState;
        copy.visible = visible;
        copy.eventColor = eventColor;
        copy.calendarColor = calendarColor;
        return copy;
    }

    /**
     * The event's own colour, or -1 when it shows its calendar's colour.
     */
    public int getEventColor() {
        return eventColor;
    }

    public int getCalendarColor() {
        return calendarColor;
    }

    public void setEventColor(int color) {
        eventColor = color;
    }

    /**
     * Gives the event a colour only when it has none of its own yet.
     */
    public void setDefaultColor(int color) {
        // -1 is the marker for no colour of its own, so an event colour that is -1 is replaced
        // too.
        if (eventColor == -1) {
            eventColor = color;
        }
    }

    /**
     * The calendar's colour; an event without a colour of its own takes it too.
     */
    public void setColor(int color) {
        // Calling setEventColor before setColor keeps the event's colour; only the calendar colour
        // changes then.
        calendarColor = color;
        setDefaultColor(color);
    }

    public void setCalendarColor(int color) {
        calendarColor = color;
    }

    public void setCalendarId(long calendarId) {
        this.calendarId = calendarId;
    }

    /**
     * Attendees are keyed by their identity (the user id), or by their e-mail without one.
     */
    public void addAttendee(AttendeeInfo attendee) {
        if (attendee == null) {
            return;
        }
        String key = !TextUtils.isEmpty(attendee.identity) ? attendee.identity : attendee.email;
        // A later attendee with the same key replaces the earlier one and keeps its old position.
        // An attendee with neither identity nor e-mail goes under the null key, so such attendees
        // replace one another.
        attendees.put(key, attendee);
    }

    public void setAttendeeList(List<AttendeeInfo> list) {
        // A null list changes nothing; null entries in it are skipped by addAttendee.
        if (list == null) {
            return;
        }
        for (AttendeeInfo attendee : list) {
            addAttendee(attendee);
        }
    }

    /**
     * Sorts the reminders, drops repeated ones and keeps at most maxReminders (when the calendar
     * sets a limit).
     */
    public void prepareForSave() {
        // A null list becomes empty, so the save always gets a list.
        if (reminders == null) {
            reminders = new ArrayList<EventReminder>();
        }
        // Null entries are dropped, and repeats are found with equals (same minutes and same
        // method); the first of equal reminders stays.
        ArrayList<EventReminder> unique = new ArrayList<EventReminder>();
        for (EventReminder reminder : reminders) {
            if (reminder != null && !unique.contains(reminder)) {
                unique.add(reminder);
            }
        }
        Collections.sort(unique);
        // Removes from the end of the sorted list, so the reminders with the most minutes go
        // first. Example: maxReminders 2 and reminders 30, 10, 10, 60 with one method become 10,
        // 30. A maxReminders of 0 or below means no limit.
        while (maxReminders > 0 && unique.size() > maxReminders) {
            unique.remove(unique.size() - 1);
        }
        reminders = unique;
        if (attachments == null) {
            attachments = new ArrayList<Attachment2>();
        }
    }

    /**
     * Trims the texts the user typed.
     */
    public void normalizeText() {
        // Null texts stay null.
        if (title != null) {
            title = title.trim();
        }
        if (location != null) {
            location = location.trim();
        }
    }

    /**
     * A reminder: minutes before the start (all-day events: negative = that many minutes into
     * the day) and the method (1 notification, 4 alarm).
     */
    public static class EventReminder implements Comparable<EventReminder>, Serializable {
        /** No reminder. */
        public static final int UNSET = -1;
        public static final int NONE = UNSET;
        /** The default all-day reminder: 9:00 on the day. */
        public static final int DEFAULT_VALUE = -540;

        private final int minutes;
        private final int method;

        private EventReminder(int minutes, int method) {
            this.minutes = minutes;
            this.method = method;
        }

        /**
         * Both factories take minutes and method as given and build the same reminder.
         */
        public static EventReminder create(int minutes, int method) {
            return new EventReminder(minutes, method);
        }

        public static EventReminder valueOf(int minutes, int method) {
            return new EventReminder(minutes, method);
        }

        public int getMinutes() {
            return minutes;
        }

        public int getMethod() {
            return method;
        }

        /** The reminder screens keep the method in their item's amount. */
        public int getAmount() {
            return method;
        }

        @Override
        public int compareTo(EventReminder other) {
            if (minutes != other.minutes) {
                return minutes < other.minutes ? -1 : 1;
            }
            return method < other.method ? -1 : (method == other.method ? 0 : 1);
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof EventReminder)) {
                return false;
            }
            EventReminder other = (EventReminder) o;
            return minutes == other.minutes && method == other.method;
        }

        @Override
        public int hashCode() {
            // Agrees with equals, which compares only minutes and method. Example: 15 minutes with
            // method 1 gives 151.
            return minutes * 10 + method;
        }

        @Override
        public String toString() {
            return "EventReminder{minutes=" + minutes + ", method=" + method + "}";
        }
    }

    /**
     * An attendee row: name, e-mail, response status (1 accepted, 2 declined, 4 tentative),
     * identity (the user id) and its id namespace.
     */
    public static class AttendeeInfo implements Serializable {
        public String name;
        public String email;
        public int status;
        public String identity;
        public String role;

        public AttendeeInfo(String name, String email) {
            this.name = name;
            this.email = email;
        }

        public AttendeeInfo(String name, String email, int status, String identity, String role) {
            this.name = name;
            this.email = email;
            this.status = status;
            this.identity = identity;
            this.role = role;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getIdentity() {
            return identity;
        }

        public int getStatus() {
            return status;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof AttendeeInfo)) {
                return false;
            }
            AttendeeInfo other = (AttendeeInfo) o;
            // Both identity and e-mail must match; TextUtils.equals counts two nulls as equal.
            return TextUtils.equals(identity, other.identity) && TextUtils.equals(email, other.email);
        }

        @Override
        public int hashCode() {
            // Built from the same two fields as equals, so equal attendees hash alike.
            return (identity != null ? identity.hashCode() : 0) * 31 + (email != null ? email.hashCode() : 0);
        }
    }

    /**
     * A place's coordinates, written "lng,lat" as the location screens pass them.
     */
    public static class GeoLocation implements Serializable {
        public double lng;
        public double lat;
        private boolean valid;

        /**
         * Leaves valid false, so toString gives an empty text even though lng and lat are 0.
         */
        public GeoLocation() {
        }

        public GeoLocation(double lng, double lat) {
            this.lng = lng;
            this.lat = lat;
            this.valid = true;
        }

        public boolean isValid() {
            return valid;
        }

        @Override
        public String toString() {
            // Example: lng 116.4 and lat 39.9 give "116.4,39.9".
            return valid ? lng + "," + lat : "";
        }
    }
}
