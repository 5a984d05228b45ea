/*
 * Carries one event between the app and the server as a mutable bean, with a plain getter and
 * setter for each field and no validation or derived values. Nested objects hold the structured
 * parts: DateEntity for the times, UserProfile for the organizer, lists of Attendee and
 * Attachment, and ReminderEntity for the reminders. Every field is null until set. The getters
 * return the stored list and object references themselves, so changing a returned list changes
 * this event. Two int overloads let code that reads local rows fill the text flags.
 */
package com.velberia.calendar.resultBean.model;

import java.util.List;

/**
 * An event as the server sends and takes it (Google Calendar v3 shape plus the app's own
 * properties: coordinates, group and reference events, done and lunar flags as "1"/"0").
 */
public class Event {
    private String id;
    private String calendarId;
    private String etag;
    private String summary;
    private String description;
    private String location;
    private String status;
    private String colorId;
    /**
     * Either bound may be null until set; toString prints it through DateEntity.toString, or as
     * "null".
     */
    private DateEntity start;
    private DateEntity end;
    /**
     * Raw rule lines as received; nothing in this class parses or checks them, and getRecurrence
     * returns this same list.
     */
    private List<String> recurrence;
    /**
     * In the Google Calendar shape, this and originalStartTime mark one instance of a recurring
     * series and the start it had in that series.
     */
    private String recurringEventId;
    private DateEntity originalStartTime;
    private String iCalUID;
    private UserProfile organizer;
    private String owner;
    private List<Attendee> attendees;
    private ReminderEntity reminders;
    private List<Attachment> attachments;
    /**
     * Boolean wrappers rather than boolean, so an unset value (null) stays apart from an explicit
     * false; a caller that unboxes a getter's result must test for null first.
     */
    private Boolean guestsCanModify;
    private Boolean guestsCanInviteOthers;
    private Boolean guestsCanSeeOtherGuests;
    /**
     * The app's own fields are kept as opaque strings, and this class gives them no format.
     */
    private String geographicCoordinate;
    private String groupEventId;
    private String refEventId;
    /**
     * Stored as text; the int overload below writes String.valueOf of its argument, so passing 1
     * stores "1".
     */
    private String eventFinishProperties;
    private String eventLunarProperties;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getColorId() {
        return colorId;
    }

    public void setColorId(String colorId) {
        this.colorId = colorId;
    }

    public DateEntity getStart() {
        return start;
    }

    public void setStart(DateEntity start) {
        this.start = start;
    }

    public DateEntity getEnd() {
        return end;
    }

    public void setEnd(DateEntity end) {
        this.end = end;
    }

    public List<String> getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(List<String> recurrence) {
        this.recurrence = recurrence;
    }

    public String getRecurringEventId() {
        return recurringEventId;
    }

    public void setRecurringEventId(String recurringEventId) {
        this.recurringEventId = recurringEventId;
    }

    public DateEntity getOriginalStartTime() {
        return originalStartTime;
    }

    public void setOriginalStartTime(DateEntity originalStartTime) {
        this.originalStartTime = originalStartTime;
    }

    public String getiCalUID() {
        return iCalUID;
    }

    public void setiCalUID(String iCalUID) {
        this.iCalUID = iCalUID;
    }

    public UserProfile getOrganizer() {
        return organizer;
    }

    public void setOrganizer(UserProfile organizer) {
        this.organizer = organizer;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public List<Attendee> getAttendees() {
        return attendees;
    }

    public void setAttendees(List<Attendee> attendees) {
        this.attendees = attendees;
    }

    public ReminderEntity getReminders() {
        return reminders;
    }

    public void setReminders(ReminderEntity reminders) {
        this.reminders = reminders;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public Boolean getGuestsCanModify() {
        return guestsCanModify;
    }

    public void setGuestsCanModify(Boolean guestsCanModify) {
        this.guestsCanModify = guestsCanModify;
    }

    public Boolean getGuestsCanInviteOthers() {
        return guestsCanInviteOthers;
    }

    public void setGuestsCanInviteOthers(Boolean guestsCanInviteOthers) {
        this.guestsCanInviteOthers = guestsCanInviteOthers;
    }

    public Boolean getGuestsCanSeeOtherGuests() {
        return guestsCanSeeOtherGuests;
    }

    public void setGuestsCanSeeOtherGuests(Boolean guestsCanSeeOtherGuests) {
        this.guestsCanSeeOtherGuests = guestsCanSeeOtherGuests;
    }

    public String getGeographicCoordinate() {
        return geographicCoordinate;
    }

    public void setGeographicCoordinate(String geographicCoordinate) {
        this.geographicCoordinate = geographicCoordinate;
    }

    public String getGroupEventId() {
        return groupEventId;
    }

    public void setGroupEventId(String groupEventId) {
        this.groupEventId = groupEventId;
    }

    public String getRefEventId() {
        return refEventId;
    }

    public void setRefEventId(String refEventId) {
        this.refEventId = refEventId;
    }

    public String getEventFinishProperties() {
        return eventFinishProperties;
    }

    public void setEventFinishProperties(String eventFinishProperties) {
        this.eventFinishProperties = eventFinishProperties;
    }

    /** The done flag of a local row: 1 done, 0 not. */
    public void setEventFinishProperties(int finish) {
        // Accepts any int, e.g. 0 stores "0"; this shares the field with the String setter, so the
        // later of the two calls wins.
        this.eventFinishProperties = String.valueOf(finish);
    }

    public String getEventLunarProperties() {
        return eventLunarProperties;
    }

    public void setEventLunarProperties(String eventLunarProperties) {
        this.eventLunarProperties = eventLunarProperties;
    }

    /** The lunar flag of a local row: 1 lunar, 0 not. */
    public void setEventLunarProperties(int lunar) {
        // Works like the done flag: passing 1 stores "1" in eventLunarProperties, replacing what
        // the String setter wrote.
        this.eventLunarProperties = String.valueOf(lunar);
    }

    @Override
    public String toString() {
        // Lists only the id, summary, status, times and recurrence fields; attendees, reminders
        // and the app's own properties never appear in this text.
        return "Event{id=" + id + ", summary=" + summary + ", status=" + status + ", start=" + start
                + ", end=" + end + ", recurrence=" + recurrence + ", recurringEventId="
                + recurringEventId + "}";
    }

    /**
     * The event's reminders: the calendar's defaults or the listed overrides.
     */
    public static class ReminderEntity {
        /**
         * Null until set; the getter below reads null as false.
         */
        private Boolean useDefault;
        private List<Reminder> overrides;

        public boolean getUseDefault() {
            // The null check comes first because unboxing a null Boolean would throw; since the
            // result is a primitive, an unset flag and an explicit false read the same.
            return useDefault != null && useDefault;
        }

        public void setUseDefault(Boolean useDefault) {
            this.useDefault = useDefault;
        }

        public List<Reminder> getOverrides() {
            return overrides;
        }

        public void setOverrides(List<Reminder> overrides) {
            this.overrides = overrides;
        }
    }
}
