/*
 * Converts between provider rows and the CalendarConstants or CalendarEventModel objects the
 * editors use, and turns an edit or a delete into one list of ContentProviderOperations run as a
 * batch by AsyncQueryService. Reading goes through readEvent and readCalendar. Saving goes through
 * mapEvent, which picks a branch by whether the event is new, single or repeating and by MODIFY_*,
 * then appends reminder, attendee, extended-property and attachment operations. Child rows of an
 * event inserted in the same batch reach its new id through back-references to its index in the
 * list. EventSaver runs save, delete and finish for the editor.
 */
package com.android.calendar.event;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;

import com.android.calendar.AsyncQueryService;
import com.android.calendar.CalendarConstants;
import com.android.calendar.CalendarConstants.AttendeeInfo;
import com.android.calendar.CalendarConstants.EventReminder;
import com.android.calendar.CalendarEventModel;
import com.android.calendar.CalendarModel;
import com.android.calendar.attachment.Attachment2;
import com.android.calendar.sms.SettingsProvider;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendarcommon.recurrence.RecurrenceRule;
import com.velberia.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads events and their calendars from the provider into CalendarConstants, and saves them: a
 * new event, an update, or for a repeating event "this occurrence" (an exception), "this and
 * following" (the series ends before the occurrence, a new series starts there) or "all", with
 * reminders, attendees, attachments and the lunar/done extended properties, in one batch.
 */
public class EventCursorMapper {
    private static final String TAG = "EventCursorMapper";

    /** Save the whole event; for a repeating event, every occurrence. */
    public static final int MODIFY_ALL = 0;
    /** Save only the occurrence the user opened (an exception of the series). */
    public static final int MODIFY_SELECTED = 1;
    /** Save the occurrence the user opened and all after it. */
    public static final int MODIFY_ALL_FOLLOWING = 2;
    /** Move a whole repeating event to another calendar. */
    public static final int MODIFY_MOVE = 3;

    /** EventSaver.setMode bits. */
    public static final int DONE_EXIT = 1;
    /**
     * These values are powers of two so setMode can combine them; for example, DONE_SAVE |
     * DONE_EXIT = 3 saves and then closes the activity.
     */
    public static final int DONE_SAVE = 2;
    public static final int DONE_DELETE = 4;

    /**
     * readEvent reads columns by position, so the order of this array is a contract: inserting or
     * reordering a column shifts every index used there and in setModelFromCursor.
     */
    public static final String[] EVENT_PROJECTION = {
            "_id",                   // 0
            "title",                 // 1
            "description",           // 2
            "eventLocation",         // 3
            "allDay",                // 4
            "hasAlarm",              // 5
            "calendar_id",           // 6
            "dtstart",               // 7
            "dtend",                 // 8
            "duration",              // 9
            "eventTimezone",         // 10
            "rrule",                 // 11
            "_sync_id",              // 12
            "accessLevel",           // 13
            "ownerAccount",          // 14
            "hasAttendeeData",       // 15
            "original_sync_id",      // 16
            "organizer",             // 17
            "guestsCanModify",       // 18
            "original_id",           // 19
            "eventStatus",           // 20
            "calendar_color",        // 21
            "eventColor",            // 22
            "rdate",                 // 23
            "finish",                // 24
            "lunarEvent",            // 25
            "geo_coordinate",        // 26
            "originalInstanceTime",  // 27
            "hasExtendedProperties", // 28
            "account_name",          // 29
            "account_type",          // 30
            "calendar_displayName",  // 31
            "calendar_access_level", // 32
            "maxReminders",          // 33
            "allowedReminders",      // 34
            "creator",               // 35
    };

    /** The columns the converting and deleting screens read (mapCursor). */
    public static final String[] PROJECTION = EVENT_PROJECTION;

    public static final String[] ATTENDEES_PROJECTION = {
            "_id",                  // 0
            "attendeeName",         // 1
            "attendeeEmail",        // 2
            "attendeeRelationship", // 3
            "attendeeStatus",       // 4
            "attendeeIdentity",     // 5
            "attendeeIdNamespace",  // 6
    };

    public static final String[] REMINDERS_PROJECTION = {
            "_id",     // 0
            "minutes", // 1
            "method",  // 2
    };

    public static final String[] CALENDARS_PROJECTION = CalendarContract2.CalendarColumns.projection;

    public static final String[] COLORS_PROJECTION = CalendarContract2.CalendarColorsContract.projection;

    private static final String AUTHORITY = "com.velberia.calendar";

    private final Context context;
    /**
     * mapEvent and deleteEvent only queue their batch here and return, so their callers never see
     * whether the write succeeded.
     */
    private final AsyncQueryService service;

    public EventCursorMapper(Context context) {
        this(context, null);
    }

    public EventCursorMapper(Context context, SettingsProvider settingsProvider) {
        this.context = context;
        this.service = settingsProvider != null ? settingsProvider.getSettings()
                : new AsyncQueryService(context);
    }

    /**
     * Reads the event row the cursor stands on (EVENT_PROJECTION) into the model.
     */
    public static void readEvent(CalendarConstants model, Cursor cursor) {
        // Nothing is read from a null or empty cursor, and the model keeps whatever values it had.
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }
        // A cursor still before its first row (position -1) or past the end is moved to the first
        // row; otherwise the current row is read, so callers can step through rows themselves.
        if (cursor.getPosition() < 0 || cursor.isAfterLast()) {
            cursor.moveToFirst();
        }
        model.id = cursor.getLong(0);
        model.localId = model.id;
        model.title = cursor.getString(1);
        model.descriptionText = cursor.getString(2);
        model.location = cursor.getString(3);
        model.allDay = cursor.getInt(4) != 0;
        model.hasAlarm = cursor.getInt(5) != 0;
        model.calendarId = cursor.getLong(6);
        model.startMillis = cursor.getLong(7);
        model.dtStart = model.startMillis;
        String timezone = cursor.getString(10);
        model.timezone = TextUtils.isEmpty(timezone) ? TimeZone.getDefault().getID() : timezone;
        model.rrule = cursor.getString(11);
        model.syncId = cursor.getString(12);
        model.accessType = cursor.getInt(13);
        model.ownerAccount = cursor.getString(14);
        model.hasAttendeeData = cursor.getInt(15) != 0;
        model.originalSyncId = cursor.getString(16);
        model.organizer = cursor.getString(17);
        // The user counts as organizer when no organizer is stored, when the owner account is
        // unknown, or when the two match ignoring case; for example, "Owner" and "OWNER" give
        // true.
        model.isOrganizer = TextUtils.isEmpty(model.organizer) || model.ownerAccount == null
                || model.ownerAccount.equalsIgnoreCase(model.organizer);
        boolean guestsCanModify = cursor.getInt(18) != 0;
        // original_id becomes a decimal string. parentRecurrence prefers it and falls back to
        // original_sync_id, and is null when neither is set.
        model.originalInstance = cursor.isNull(19) ? null : String.valueOf(cursor.getLong(19));
        model.parentRecurrence = model.originalInstance != null ? model.originalInstance : model.originalSyncId;
        // A null status reads as 1, the same value the insert paths in mapEvent write for new
        // rows.
        model.eventStatus = cursor.isNull(20) ? 1 : cursor.getInt(20);
        model.setCalendarColor(cursor.getInt(21));
        // When the colour column is null, the model's event colour is left as it was.
        if (!cursor.isNull(22)) {
            model.setEventColor(cursor.getInt(22));
        }
        model.rdate = cursor.getString(23);
        model.finished = cursor.getInt(24);
        model.lunarType = cursor.getInt(25);
        model.geoLocation = parseGeoLocation(cursor.getString(26));
        model.hasExtendedProperties = cursor.getInt(28) != 0;
        model.accountName = cursor.getString(29);
        model.accountEmail = model.accountName;
        model.accountType = cursor.getString(30);
        model.calendarDisplayName = cursor.getString(31);
        model.calendarName = model.calendarDisplayName;
        model.status = cursor.getInt(32);
        model.accessLevel = model.status;
        model.maxReminders = cursor.getInt(33);
        model.allowedReminders = cursor.getString(34);
        model.creatorEmail = cursor.getString(35);
        // Both flags derive from organizer status, but a guest can still edit when guestsCanModify
        // is set.
        model.isSeries = model.isOrganizer;
        model.canModify = model.isOrganizer || guestsCanModify;

        // For a repeating event, or a row without dtend, the end is the start plus the parsed
        // duration. For example, a 9:00 start with "P3600S" ends at 10:00. An empty or unparsable
        // duration falls back to one day for all-day events and one hour otherwise.
        if (isRecurringEvent(model) || cursor.isNull(8)) {
            // a series keeps its length in duration
            model.endMillis = model.startMillis + durationMillis(cursor.getString(9), model.allDay);
        } else {
            model.endMillis = cursor.getLong(8);
        }
    }

    /**
     * Reads the event's calendar (the row the cursor stands on, CALENDARS_PROJECTION).
     */
    public static void readCalendar(CalendarConstants model, Cursor cursor) {
        // Unlike readEvent, this always reads the first row, and it leaves the model untouched
        // when the cursor is null or empty.
        if (cursor == null || !cursor.moveToFirst()) {
            return;
        }
        CalendarModel calendar = CalendarModel.restoreContentWithCursor(cursor);
        model.calendarRef = calendar;
        model.calendarId = calendar.getId();
        // Both name fields get the display name, which replaces what readEvent copied from the
        // event row.
        model.calendarName = calendar.getDisplayName();
        model.calendarDisplayName = calendar.getDisplayName();
        model.status = calendar.getAccessLevel();
        model.accessLevel = calendar.getAccessLevel();
        model.ownerAccount = calendar.getOwnerAccount();
        model.accountName = calendar.getAccountName();
        model.accountEmail = calendar.getAccountName();
        model.accountType = calendar.getAccountType();
        model.creatorEmail = calendar.getCreator();
        model.setCalendarColor(calendar.getColor());
        // The reminder limits are read only when the cursor has those columns; otherwise the model
        // keeps what readEvent set.
        int index = cursor.getColumnIndex("maxReminders");
        if (index >= 0) {
            model.maxReminders = cursor.getInt(index);
        }
        index = cursor.getColumnIndex("allowedReminders");
        if (index >= 0) {
            model.allowedReminders = cursor.getString(index);
        }
    }

    /**
     * Reads the event row the cursor stands on (EVENT_PROJECTION) into the older editors' model.
     */
    public static void setModelFromCursor(CalendarEventModel model, Cursor cursor) {
        // Reuses readEvent on a temporary model, then copies only the fields the older model has.
        CalendarConstants event = new CalendarConstants();
        readEvent(event, cursor);
        // An id still at -1 after readEvent is taken to mean nothing was read, so the older model
        // is left untouched.
        if (event.id == -1) {
            return;
        }
        model.mId = event.id;
        model.mCalendarId = event.calendarId;
        model.mSyncId = event.syncId;
        model.mTitle = event.title;
        model.mStart = event.startMillis;
        model.mEnd = event.endMillis;
        model.mRrule = event.rrule;
        model.mRdate = event.rdate;
        model.mOrganizer = event.organizer;
        model.mOwnerAccount = event.ownerAccount;
        model.mIsOrganizer = event.isOrganizer;
        // guestsCanModify is not kept in CalendarConstants, so it is read straight from column 18.
        // This works because readEvent leaves the cursor on the row it read.
        model.mGuestsCanModify = cursor.getInt(18) != 0;
        model.mHasAlarm = event.hasAlarm;
        model.mHasAttendeeData = event.hasAttendeeData;
        model.setEventColor(event.getEventColor());
    }

    /**
     * Reads the event's calendar (CALENDARS_PROJECTION) into the older editors' model.
     */
    public static void setModelFromCalendarCursor(CalendarEventModel model, Cursor cursor) {
        CalendarConstants event = new CalendarConstants();
        readCalendar(event, cursor);
        // calendarRef is set only when readCalendar found a row, so it tells whether the cursor
        // had data.
        if (event.calendarRef != null) {
            model.mOwnerAccount = event.ownerAccount;
        }
    }

    /**
     * Reads an event row (PROJECTION) for the converting and deleting screens.
     */
    public static void mapCursor(CalendarConstants model, Cursor cursor) {
        readEvent(model, cursor);
    }

    public static boolean isRecurringEvent(CalendarConstants model) {
        // Either an RRULE or an RDATE list makes an event repeating; empty strings count as
        // absent.
        return model != null && (!TextUtils.isEmpty(model.rrule) || !TextUtils.isEmpty(model.rdate));
    }

    /**
     * "lng,lat" as the location screens write it; anything else is no place.
     */
    public static CalendarConstants.GeoLocation parseGeoLocation(String lngLat) {
        // For example, " 116.4, 39.9" splits into two parts, each trimmed and parsed, and they are
        // passed to GeoLocation in that order. One part, three parts or a non-number gives an
        // empty GeoLocation, so callers never get null.
        if (!TextUtils.isEmpty(lngLat)) {
            String[] parts = TextUtils.split(lngLat, ",");
            if (parts.length == 2) {
                try {
                    return new CalendarConstants.GeoLocation(Double.parseDouble(parts[0].trim()),
                            Double.parseDouble(parts[1].trim()));
                } catch (NumberFormatException e) {
                    LogUtils.warn(TAG, "invalid location: " + lngLat);
                }
            }
        }
        return new CalendarConstants.GeoLocation();
    }

    /**
     * Parses duration strings such as the "P3600S" or "P1D" that buildValues writes into
     * milliseconds. Null, empty or unparsable input gives one day for all-day events and one hour
     * otherwise.
     */
    private static long durationMillis(String duration, boolean allDay) {
        if (!TextUtils.isEmpty(duration)) {
            try {
                com.velberia.calendarcommon.recurrence.Duration d =
                        new com.velberia.calendarcommon.recurrence.Duration();
                d.parse(duration);
                return d.getMillis();
            } catch (Exception e) {
                LogUtils.warn(TAG, "invalid duration: " + duration);
            }
        }
        return allDay ? DateUtils.DAY_IN_MILLIS : DateUtils.HOUR_IN_MILLIS;
    }

    /**
     * Saves the model. original is the event as it was loaded (null for a new event);
     * modifyWhich is one of MODIFY_*. Returns false when there is nothing valid to save.
     */
    public boolean mapEvent(CalendarConstants model, CalendarConstants original, int modifyWhich) {
        if (model == null) {
            return false;
        }
        // A new event without a calendar id is refused before anything is queued.
        if (original == null && model.calendarId <= 0) {
            LogUtils.warn(TAG, "a new event needs a calendar");
            return false;
        }
        // An original that was never stored (id 0 or below) is treated as no original, so the save
        // becomes an insert.
        if (original != null && original.id <= 0) {
            original = null;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // values holds every editable column; the branches below add, remove or override columns
        // for their own case.
        ContentValues values = buildValues(model);
        long eventId = original != null ? original.id : -1;
        Uri eventUri = eventId > 0
                ? ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, eventId) : null;
        // eventIdIndex is the position in ops of an insert whose new id the child rows must use;
        // -1 means they go to eventId directly.
        int eventIdIndex = -1;
        // Set by every branch that inserts a row, so reminders are written even when they equal
        // the original's, because the new row has none yet.
        boolean forceSaveReminders = false;
        boolean moved = false;

        if (original == null) {
            values.put("hasAttendeeData", 1);
            values.put("eventStatus", 1);
            values.put("createdTime", System.currentTimeMillis());
            eventIdIndex = ops.size();
            ops.add(ContentProviderOperation.newInsert(CalendarContract2.CalendarColumns2.contentUri)
                    .withValues(values).build());
            forceSaveReminders = true;
        } else if (!isRecurringEvent(original)) {
            // a single event, made repeating or not
            moved = addMove(ops, values, model, original);
            // addMove may rewrite calendar_id in values, so it must run before the update is built
            // from them.
            ops.add(ContentProviderOperation.newUpdate(eventUri).withValues(values).build());
        } else if (modifyWhich == MODIFY_SELECTED) {
            // an exception that stands in for the occurrence the user opened
            values.remove("rrule");
            // An exception is a single row: the recurrence columns are dropped and the length is
            // stored as a dtend computed by endOf, not as a duration.
            values.remove("rdate");
            values.putNull("duration");
            // originalInstanceTime names the occurrence being replaced: model.originalStart, or
            // the series start when that is 0 or less.
            values.put("dtend", endOf(model));
            values.put("originalInstanceTime",
                    model.originalStart > 0 ? model.originalStart : original.startMillis);
            values.put("originalAllDay", original.allDay ? 1 : 0);
            values.put("eventStatus", original.eventStatus);
            values.put("hasAttendeeData", 1);
            eventIdIndex = ops.size();
            // The exception is inserted under the exception URI carrying the series id, and the
            // child rows back-reference its own new id.
            ops.add(ContentProviderOperation.newInsert(
                    ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.exceptionUri, eventId))
                    .withValues(values).build());
            forceSaveReminders = true;
        } else if (modifyWhich == MODIFY_ALL_FOLLOWING && !isFirstEventInSeries(model, original)) {
            // the series ends before the occurrence; the rest becomes a new series
            String[] rest = endSeriesBefore(ops, original, model.originalStart);
            // The new series keeps only the remaining COUNT or dates when the user left the rule
            // or dates unchanged; a changed rule is written as the user set it. For example,
            // COUNT=10 with 3 occurrences before the split gives COUNT=7 here.
            if (TextUtils.equals(model.rrule, original.rrule) && !TextUtils.isEmpty(model.rrule)) {
                values.put("rrule", rest[0]);
            }
            if (TextUtils.equals(model.rdate, original.rdate) && !TextUtils.isEmpty(model.rdate)) {
                values.put("rdate", rest[1]);
            }
            values.put("eventStatus", original.eventStatus);
            values.put("hasAttendeeData", 1);
            values.put("createdTime", System.currentTimeMillis());
            eventIdIndex = ops.size();
            ops.add(ContentProviderOperation.newInsert(CalendarContract2.CalendarColumns2.contentUri)
                    .withValues(values).build());
            forceSaveReminders = true;
        } else if (!isRecurringEvent(model)) {
            // the whole series becomes a single event
            ops.add(ContentProviderOperation.newDelete(eventUri).build());
            // The series row is deleted and a fresh single event is inserted with a new id, which
            // the child rows reach through eventIdIndex.
            values.put("eventStatus", original.eventStatus);
            values.put("hasAttendeeData", 1);
            values.put("createdTime", System.currentTimeMillis());
            eventIdIndex = ops.size();
            ops.add(ContentProviderOperation.newInsert(CalendarContract2.CalendarColumns2.contentUri)
                    .withValues(values).build());
            forceSaveReminders = true;
        } else {
            // all occurrences (also "following" from the first one)
            keepSeriesStart(model, original, values);
            // By now keepSeriesStart has shifted or dropped the time columns; addMove may still
            // set calendar_id, and the update carries whatever values remain.
            moved = addMove(ops, values, model, original);
            ops.add(ContentProviderOperation.newUpdate(eventUri).withValues(values).build());
        }

        // Every insert branch sets eventIdIndex, so newEvent is true exactly when the child rows
        // are linked by back-reference.
        boolean newEvent = eventIdIndex != -1;
        // A new event compares its reminders with an empty list, and the force flag makes them
        // saved anyway.
        ArrayList<EventReminder> originalReminders = original != null
                ? original.reminders : new ArrayList<EventReminder>();
        saveReminders(ops, eventId, eventIdIndex, model.reminders, originalReminders,
                forceSaveReminders);
        saveAttendees(ops, eventId, eventIdIndex, model, original);
        saveExtendedProperties(ops, eventId, eventIdIndex, model, original);
        saveAttachments(ops, newEvent ? -1 : eventId, eventIdIndex, model);

        LogUtils.debug(TAG, "save event: " + ops.size() + " operations, moved=" + moved);
        // All operations, including the parent insert, go in one batch so back-references resolve
        // within it; true is returned before the batch runs.
        service.startBatch(service.nextToken(), null, AUTHORITY, ops, 0);
        return true;
    }

    /**
     * Deletes the event: MODIFY_SELECTED cancels only the occurrence at model.originalStart,
     * MODIFY_ALL_FOLLOWING ends the series before it, anything else deletes the whole event.
     */
    public void deleteEvent(CalendarConstants model, int modifyWhich) {
        // Unsaved events (id 0 or below) have nothing to delete.
        if (model == null || model.id <= 0) {
            return;
        }
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Uri eventUri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, model.id);
        // Deleting one occurrence inserts an exception with eventStatus 2 over that occurrence's
        // time. Its end is originalEnd or, when that is 0 or less, originalStart plus the event's
        // length. For example, a 10:00 occurrence of a 90-minute event gets dtend 11:30.
        if (isRecurringEvent(model) && modifyWhich == MODIFY_SELECTED) {
            ContentValues values = new ContentValues();
            values.put("eventStatus", 2);
            values.put("originalInstanceTime", model.originalStart);
            values.put("dtstart", model.originalStart);
            values.put("dtend", model.originalEnd > 0 ? model.originalEnd
                    : model.originalStart + (model.endMillis - model.startMillis));
            values.put("duration", (String) null);
            ops.add(ContentProviderOperation.newInsert(
                    ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.exceptionUri, model.id))
                    .withValues(values).build());
        } else if (isRecurringEvent(model) && modifyWhich == MODIFY_ALL_FOLLOWING
                && model.originalStart > model.dtStart) {
            // Truncation applies only when the split lies after the series start; "following" from
            // the first occurrence falls through and deletes the whole event.
            endSeriesBefore(ops, model, model.originalStart);
        } else {
            ops.add(ContentProviderOperation.newDelete(eventUri).build());
        }
        service.startBatch(service.nextToken(), null, AUTHORITY, ops, 0);
    }

    /**
     * Gives the end of an exception in its stored form: for all-day events it is cut to UTC
     * midnight and kept at least one day after the stored start. The result is never before the
     * start.
     */
    private static long endOf(CalendarConstants model) {
        ContentValues values = buildValues(model);
        // The start comes from buildValues so it matches the dtstart the exception will store,
        // which is already UTC midnight for all-day events.
        long start = values.getAsLong("dtstart");
        long end = model.endMillis;
        if (model.allDay) {
            Time time = new Time(Time.TIMEZONE_UTC);
            time.set(end);
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            end = time.normalize(true);
            if (end < start + DateUtils.DAY_IN_MILLIS) {
                end = start + DateUtils.DAY_IN_MILLIS;
            }
        }
        return Math.max(start, end);
    }

    /**
     * The event columns of the model. All-day events start and end at UTC midnight and last at
     * least a day; a repeating event keeps its length in duration instead of dtend.
     */
    static ContentValues buildValues(CalendarConstants model) {
        ContentValues values = new ContentValues();
        // Times are read in the event's zone, or in the device zone when there is none; all-day
        // events then switch to UTC and store that zone.
        String timezone = TextUtils.isEmpty(model.timezone) ? TimeZone.getDefault().getID() : model.timezone;
        Time startTime = new Time(timezone);
        startTime.set(model.startMillis);
        Time endTime = new Time(timezone);
        endTime.set(model.endMillis);
        long startMillis;
        long endMillis;
        // All-day events keep the calendar date from the event's zone and set it to 00:00 UTC. For
        // example, 23:00 on day 5 becomes day 5 at 00:00 UTC, and an end on the same day becomes
        // day 6 because the event must last a day.
        if (model.allDay) {
            timezone = Time.TIMEZONE_UTC;
            startTime.hour = 0;
            startTime.minute = 0;
            startTime.second = 0;
            startTime.timezone = timezone;
            startMillis = startTime.normalize(true);
            endTime.hour = 0;
            endTime.minute = 0;
            endTime.second = 0;
            endTime.timezone = timezone;
            endMillis = endTime.normalize(true);
            if (endMillis < startMillis + DateUtils.DAY_IN_MILLIS) {
                endMillis = startMillis + DateUtils.DAY_IN_MILLIS;
            }
        } else {
            // Timed events keep their instants; an end before the start is raised to the start, so
            // the length becomes zero.
            startMillis = startTime.toMillis(true);
            endMillis = Math.max(startMillis, endTime.toMillis(true));
        }
        values.put("calendar_id", model.calendarId);
        values.put("eventTimezone", timezone);
        values.put("title", model.title);
        values.put("allDay", model.allDay ? 1 : 0);
        values.put("dtstart", startMillis);
        values.put("rrule", TextUtils.isEmpty(model.rrule) ? null : model.rrule);
        values.put("rdate", TextUtils.isEmpty(model.rdate) ? null : model.rdate);
        if (isRecurringEvent(model)) {
            if (model.allDay) {
                // The all-day length is rounded up to whole days, so 36 hours gives P2D; the timed
                // length is in whole seconds, so 90 minutes gives P5400S.
                long days = (endMillis - startMillis + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS;
                values.put("duration", "P" + days + "D");
            } else {
                values.put("duration", "P" + ((endMillis - startMillis) / 1000) + "S");
            }
            // A repeating row keeps dtend null so its length lives only in duration; a single row
            // is the reverse.
            values.putNull("dtend");
        } else {
            values.putNull("duration");
            values.put("dtend", endMillis);
        }
        values.put("description", model.descriptionText);
        values.put("eventLocation", model.location);
        values.put("geo_coordinate", model.geoLocation != null && model.geoLocation.isValid()
                ? model.geoLocation.toString() : null);
        // When the model's colour is -1 the column is left out, so an update keeps the stored
        // colour.
        if (model.getEventColor() != -1) {
            values.put("eventColor", model.getEventColor());
        }
        boolean hasReminders = model.reminders != null && !model.reminders.isEmpty();
        // hasAlarm follows the reminders in the model, not the hasAlarm value read from the row.
        values.put("hasAlarm", hasReminders ? 1 : 0);
        values.put("lunarEvent", model.lunarType == 1 ? 1 : 0);
        values.put("finish", model.finished == 1 ? 1 : 0);
        // The flag is 1 when either extended flag is on; saveExtendedProperties writes the
        // matching property rows.
        values.put("hasExtendedProperties", model.lunarType == 1 || model.finished == 1 ? 1 : 0);
        return values;
    }

    /**
     * True when no occurrence was recorded (0 or less) or it is the series' first start; "this and
     * following" then saves the whole series.
     */
    private static boolean isFirstEventInSeries(CalendarConstants model, CalendarConstants original) {
        return model.originalStart <= 0 || model.originalStart == original.dtStart;
    }

    /**
     * Changing all occurrences keeps the series' first date: a changed time of day moves it by
     * the same amount; unchanged times leave the time columns as they are.
     */
    private static void keepSeriesStart(CalendarConstants model, CalendarConstants original,
            ContentValues values) {
        // The occurrence the user opened, or the series start when none was recorded; its end is
        // originalEnd or that start plus the original length.
        long oldBegin = model.originalStart > 0 ? model.originalStart : original.dtStart;
        long oldEnd = model.originalEnd > 0 ? model.originalEnd
                : oldBegin + (original.endMillis - original.startMillis);
        long newBegin = values.getAsLong("dtstart");
        long newEnd = model.endMillis;
        // If nothing about the time changed, every time and recurrence column is removed, so the
        // update leaves them as stored and the series start does not jump to the opened
        // occurrence.
        if (oldBegin == model.startMillis && oldEnd == newEnd && model.allDay == original.allDay
                && TextUtils.equals(model.rrule, original.rrule)
                && TextUtils.equals(model.rdate, original.rdate)
                && TextUtils.equals(model.timezone, original.timezone)) {
            values.remove("dtstart");
            values.remove("dtend");
            values.remove("duration");
            values.remove("allDay");
            values.remove("rrule");
            values.remove("rdate");
            values.remove("eventTimezone");
            return;
        }
        // Without a rule on both sides, dtstart stays at the model's start from buildValues.
        if (TextUtils.isEmpty(original.rrule) || TextUtils.isEmpty(model.rrule)) {
            return;
        }
        // The shift the user made to the opened occurrence is applied to the series start. For
        // example, a series from day 1 at 9:00 whose day 8 occurrence moves from 9:00 to 10:00
        // gets a series start of day 1 at 10:00.
        long seriesStart = original.dtStart + (newBegin - oldBegin);
        // For all-day events the shifted start is cut back to UTC midnight.
        if (model.allDay) {
            Time time = new Time(Time.TIMEZONE_UTC);
            time.set(seriesStart);
            time.hour = 0;
            time.minute = 0;
            time.second = 0;
            seriesStart = time.normalize(true);
        }
        values.put("dtstart", seriesStart);
    }

    /**
     * Ends the stored series just before splitMillis (UNTIL one second earlier, or the COUNT of
     * the occurrences before it, and the RDATE dates before it). Returns the rule and the dates
     * the rest of the series keeps.
     */
    private String[] endSeriesBefore(ArrayList<ContentProviderOperation> ops,
            CalendarConstants original, long splitMillis) {
        ContentValues values = new ContentValues();
        String restRule = original.rrule;
        if (!TextUtils.isEmpty(original.rrule)) {
            RecurrenceRule rule = new RecurrenceRule();
            rule.parse(original.rrule);
            // COUNT rules split the count: the old row keeps the occurrences before the split and
            // the new series the rest, each at least 1. For example, COUNT=10 with 4 before gives
            // 4 and 6.
            if (rule.count > 0) {
                int before = countInstancesBefore(original, splitMillis);
                RecurrenceRule rest = new RecurrenceRule();
                rest.parse(original.rrule);
                rest.count = Math.max(1, rule.count - before);
                restRule = rest.toString();
                rule.count = Math.max(1, before);
            } else {
                // Other rules get an UNTIL one second before the split, in UTC. For all-day events
                // it is the date of that second, so a split at day 8 00:00 UTC gives day 7.
                Time until = new Time(Time.TIMEZONE_UTC);
                until.set(splitMillis - 1000);
                if (original.allDay) {
                    until.hour = 0;
                    until.minute = 0;
                    until.second = 0;
                    until.allDay = true;
                    until.normalize(false);
                }
                rule.until = until.format2445();
            }
            values.put("rrule", rule.toString());
        }
        String restDates = original.rdate;
        if (!TextUtils.isEmpty(original.rdate)) {
            List<String> before = new ArrayList<String>();
            List<String> after = new ArrayList<String>();
            // Each RDATE entry is parsed in UTC and goes to the old row when it falls before the
            // split, otherwise to the new series; an empty side is stored as null.
            for (String date : TextUtils.split(original.rdate, ",")) {
                Time time = new Time(Time.TIMEZONE_UTC);
                time.parse(date.trim());
                if (time.normalize(true) < splitMillis) {
                    before.add(date.trim());
                } else {
                    after.add(date.trim());
                }
            }
            values.put("rdate", before.isEmpty() ? null : TextUtils.join(",", before));
            restDates = after.isEmpty() ? null : TextUtils.join(",", after);
        }
        // dtstart is written with the series' own start, so it stays where it was while the rule
        // columns change.
        values.put("dtstart", original.dtStart);
        // The truncation is an update of the series row; the caller adds the insert for the rest.
        ops.add(ContentProviderOperation.newUpdate(
                ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, original.id))
                .withValues(values).build());
        return new String[]{restRule, restDates};
    }

    /**
     * Asks the instances table for occurrences between the series start and just before the split,
     * filtered again by event id and begin < split; a null cursor counts as 0.
     */
    private int countInstancesBefore(CalendarConstants original, long splitMillis) {
        Uri uri = CalendarContract2.Instances.whenUri.buildUpon()
                .appendPath(String.valueOf(original.dtStart))
                .appendPath(String.valueOf(splitMillis - 1)).build();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"begin"},
                "event_id=? AND begin<?",
                new String[]{String.valueOf(original.id), String.valueOf(splitMillis)}, null);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /**
     * A user-picked calendar for an existing event: an event the server knows is queued for the
     * sync to move (it stays where it is until then); a local one moves at once.
     */
    private boolean addMove(ArrayList<ContentProviderOperation> ops, ContentValues values,
            CalendarConstants model, CalendarConstants original) {
        // No destination (0 or less), or the same calendar, means no move.
        long destination = model.pendingCalendarId;
        if (destination <= 0 || destination == original.calendarId) {
            return false;
        }
        // An event without a sync id exists only locally, so changing calendar_id in the update
        // moves it.
        if (TextUtils.isEmpty(original.syncId)) {
            values.put("calendar_id", destination);
            return true;
        }
        // A synced event keeps its calendar in the update, and the move record below carries the
        // local and sync ids of the event and of both calendars for the sync.
        values.put("calendar_id", original.calendarId);
        CalendarModel source = CalendarModel.queryById(context, original.calendarId);
        CalendarModel target = CalendarModel.queryById(context, destination);
        ContentValues move = new ContentValues();
        move.put("event_local_id", original.id);
        move.put("event_sync_id", original.syncId);
        move.put("src_cal_local_id", original.calendarId);
        move.put("src_cal_sync_id", source != null ? source.getSyncId() : null);
        move.put("dest_cal_local_id", destination);
        move.put("dest_cal_sync_id", target != null ? target.getSyncId() : null);
        move.put("event_original_sync_id", original.originalSyncId);
        // For an exception, the series' local id is stored, parsed back from the decimal string
        // readEvent made; otherwise the event's own id is stored.
        move.put("event_original_local_id", original.originalInstance != null
                ? Long.parseLong(original.originalInstance) : original.id);
        ops.add(ContentProviderOperation.newInsert(CalendarContract2.MoveRecords.contentUri)
                .withValues(move).build());
        return true;
    }

    /**
     * Links a child row to its event: by back-reference to the insert at eventIdIndex in the same
     * batch, or by the known eventId when the index is -1.
     */
    private static ContentProviderOperation.Builder forEvent(ContentProviderOperation.Builder b,
            String column, long eventId, int eventIdIndex) {
        if (eventIdIndex != -1) {
            return b.withValueBackReference(column, eventIdIndex);
        }
        return b.withValue(column, eventId);
    }

    private static void saveReminders(ArrayList<ContentProviderOperation> ops, long eventId,
            int eventIdIndex, List<EventReminder> reminders, List<EventReminder> originalReminders,
            boolean force) {
        if (reminders == null) {
            reminders = new ArrayList<EventReminder>();
        }
        // Unchanged reminders on an existing row produce no operations. equals compares the lists
        // element by element, so the same reminders in another order count as a change.
        if (!force && reminders.equals(originalReminders)) {
            return;
        }
        // An existing row has all its old reminders deleted first and every current one inserted
        // again; a new row has none to delete.
        if (eventIdIndex == -1) {
            ops.add(ContentProviderOperation.newDelete(CalendarContract2.Reminders.contentUri)
                    .withSelection("event_id=?", new String[]{String.valueOf(eventId)}).build());
        }
        for (EventReminder reminder : reminders) {
            ContentProviderOperation.Builder b = ContentProviderOperation
                    .newInsert(CalendarContract2.Reminders.contentUri)
                    .withValue("minutes", reminder.getMinutes())
                    .withValue("method", reminder.getMethod());
            ops.add(forEvent(b, "event_id", eventId, eventIdIndex).build());
        }
    }

    /**
     * Attendees are matched by identity when present, otherwise by email; one with neither gets a
     * null key.
     */
    private static String attendeeKey(AttendeeInfo attendee) {
        return !TextUtils.isEmpty(attendee.identity) ? attendee.identity : attendee.email;
    }

    /**
     * Adds the attendees the user invited and removes those taken out; a new row (new event or
     * exception) gets them all.
     */
    private static void saveAttendees(ArrayList<ContentProviderOperation> ops, long eventId,
            int eventIdIndex, CalendarConstants model, CalendarConstants original) {
        Map<String, AttendeeInfo> current = model.attendees != null
                ? model.attendees : new HashMap<String, AttendeeInfo>();
        Map<String, AttendeeInfo> before = new HashMap<String, AttendeeInfo>();
        // Only an update of an existing row compares with the original; a new row gets every
        // current attendee inserted.
        if (eventIdIndex == -1 && original != null && original.attendees != null) {
            for (AttendeeInfo attendee : original.attendees.values()) {
                before.put(attendeeKey(attendee), attendee);
            }
        }
        // Attendees already on the row are skipped; new ones are written with relationship 1 and
        // type 1, and their role goes into attendeeIdNamespace.
        for (AttendeeInfo attendee : current.values()) {
            if (before.containsKey(attendeeKey(attendee))) {
                continue;
            }
            ContentProviderOperation.Builder b = ContentProviderOperation
                    .newInsert(CalendarContract2.Attendees.contentUri)
                    .withValue("attendeeName", attendee.name)
                    .withValue("attendeeEmail", attendee.email)
                    .withValue("attendeeStatus", attendee.status)
                    .withValue("attendeeRelationship", 1)
                    .withValue("attendeeType", 1)
                    .withValue("attendeeIdentity", attendee.identity)
                    .withValue("attendeeIdNamespace", attendee.role);
            ops.add(forEvent(b, "event_id", eventId, eventIdIndex).build());
        }
        // Each original attendee whose key is not among the current ones is deleted by identity or
        // email, whichever column its key came from.
        for (Map.Entry<String, AttendeeInfo> entry : before.entrySet()) {
            boolean kept = false;
            for (AttendeeInfo attendee : current.values()) {
                kept |= entry.getKey().equals(attendeeKey(attendee));
            }
            if (!kept) {
                AttendeeInfo attendee = entry.getValue();
                String column = !TextUtils.isEmpty(attendee.identity) ? "attendeeIdentity" : "attendeeEmail";
                ops.add(ContentProviderOperation.newDelete(CalendarContract2.Attendees.contentUri)
                        .withSelection("event_id=? AND " + column + "=?",
                                new String[]{String.valueOf(eventId), entry.getKey()}).build());
            }
        }
    }

    /**
     * The lunar and done flags are kept as extended properties too ("lunarEvent", "finish").
     */
    private static void saveExtendedProperties(ArrayList<ContentProviderOperation> ops, long eventId,
            int eventIdIndex, CalendarConstants model, CalendarConstants original) {
        // For a new row the old value counts as 0, so a flag that is off writes nothing and one
        // that is on is inserted.
        saveProperty(ops, eventId, eventIdIndex, "lunarEvent", model.lunarType == 1 ? 1 : 0,
                original == null || eventIdIndex != -1 ? 0 : (original.lunarType == 1 ? 1 : 0));
        saveProperty(ops, eventId, eventIdIndex, "finish", model.finished == 1 ? 1 : 0,
                original == null || eventIdIndex != -1 ? 0 : (original.finished == 1 ? 1 : 0));
    }

    private static void saveProperty(ArrayList<ContentProviderOperation> ops, long eventId,
            int eventIdIndex, String name, int value, int oldValue) {
        // An unchanged flag writes nothing. A changed one on an existing row has its property
        // deleted and the new value inserted, so finished going from 1 to 0 stores "0".
        if (value == oldValue) {
            return;
        }
        if (eventIdIndex == -1) {
            ops.add(ContentProviderOperation.newDelete(CalendarContract2.ExtendedProperties.contentUri)
                    .withSelection("event_id=? AND name=?", new String[]{String.valueOf(eventId), name})
                    .build());
        }
        ContentProviderOperation.Builder b = ContentProviderOperation
                .newInsert(CalendarContract2.ExtendedProperties.contentUri)
                .withValue("name", name)
                .withValue("value", String.valueOf(value));
        ops.add(forEvent(b, "event_id", eventId, eventIdIndex).build());
    }

    /**
     * New notes and files are added to the saved event; ones flagged 64 are deleted (marked for
     * the sync when the server has the file); the others keep their text, state and time.
     */
    private static void saveAttachments(ArrayList<ContentProviderOperation> ops, long eventId,
            int eventIdIndex, CalendarConstants model) {
        if (model.attachments == null) {
            return;
        }
        for (Attachment2 attachment : model.attachments) {
            long id = attachment.getAttachmentId();
            // An id of 0 or less means the attachment is not stored yet. It is inserted unless it
            // is already flagged 64, in which case it is dropped without being saved.
            if (id <= 0) {
                if (attachment.getStatus() == 64) {
                    continue;
                }
                ContentProviderOperation.Builder b = ContentProviderOperation
                        .newInsert(CalendarContract2.Attachments.contentUri)
                        .withValue("title", attachment.getTitle())
                        .withValue("type", attachment.getType())
                        .withValue("status", attachment.getStatus())
                        .withValue("createdTime", attachment.getCreatedTime())
                        .withValue("filePath", attachment.getFilePath())
                        .withValue("fileUrl", attachment.getFileUrl())
                        .withValue("fileId", attachment.getFileId())
                        .withValue("mimeType", attachment.getMimeType())
                        .withValue("iconLink", attachment.getIconLink())
                        .withValue("currentSize", attachment.getCurrentSize())
                        .withValue("totalSize", attachment.getTotalSize());
                ops.add(forEvent(b, "eventId", eventId, eventIdIndex).build());
                continue;
            }
            Uri uri = ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri, id);
            // A stored attachment flagged 64 is deleted outright only when it has no file id;
            // otherwise the update below keeps its flag 64 for the sync.
            if (attachment.getStatus() == 64 && TextUtils.isEmpty(attachment.getFileId())) {
                ops.add(ContentProviderOperation.newDelete(uri).build());
            } else {
                ops.add(ContentProviderOperation.newUpdate(uri)
                        .withValue("title", attachment.getTitle())
                        .withValue("status", attachment.getStatus())
                        .withValue("createdTime", attachment.getCreatedTime()).build());
            }
        }
    }

    /**
     * Runs what the event editor asked for (setMode: DONE_SAVE, DONE_DELETE, DONE_EXIT bits) on
     * the event and the original it was loaded as; modifyWhich says which occurrences a change
     * of a repeating event concerns.
     */
    public static class EventSaver implements Runnable {
        private final Activity activity;
        private final EventCursorMapper mapper;
        private CalendarConstants event;
        private CalendarConstants originalEvent;
        /**
         * Defaults to all occurrences when setModifyWhich is never called.
         */
        private int modifyWhich = MODIFY_ALL;
        private int mode;

        public EventSaver(Activity activity, EventCursorMapper mapper) {
            this.activity = activity;
            this.mapper = mapper;
        }

        public void setEvent(CalendarConstants event, CalendarConstants originalEvent) {
            this.event = event;
            this.originalEvent = originalEvent;
        }

        public void setModifyWhich(int modifyWhich) {
            this.modifyWhich = modifyWhich;
        }

        public void setMode(int mode) {
            this.mode = mode;
        }

        @Override
        public void run() {
            // Save, delete and exit run in this order, so DONE_SAVE | DONE_EXIT queues the batch
            // before finishing. A new event with no title, description or location is not saved.
            if ((mode & DONE_SAVE) != 0 && event != null && !isEmptyNewEvent()) {
                mapper.mapEvent(event, originalEvent, modifyWhich);
            }
            // Delete works on the original as loaded, so nothing is deleted for a new event with a
            // null original.
            if ((mode & DONE_DELETE) != 0 && originalEvent != null) {
                mapper.deleteEvent(originalEvent, modifyWhich);
            }
            if ((mode & DONE_EXIT) != 0 && activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }

        private boolean isEmptyNewEvent() {
            // An event counts as new when it has no original or the original was never stored.
            return (originalEvent == null || originalEvent.id <= 0) && TextUtils.isEmpty(event.title)
                    && TextUtils.isEmpty(event.descriptionText) && TextUtils.isEmpty(event.location);
        }
    }

    /**
     * A view waiting for an event's picture, and the picture once loaded.
     */
    public static class EventLoadCallback {
        public View view;
        public Drawable drawable;

        public EventLoadCallback(View view) {
            this.view = view;
        }
    }
}
