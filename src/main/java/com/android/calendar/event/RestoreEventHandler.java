/*
 * Loads one event and its related rows into a CalendarEventModel through chained asynchronous
 * queries, then reports once through EventLoadDone. startQuery(eventId) issues the event query.
 * Its result fills the model and starts follow-up queries for attendees, reminders, the calendar
 * and event colors, plus extended properties when the event row flags them. Each tracked result
 * clears its bit in mOutstandingQueries through setModelIfDone, and done(DONE_SUCCESS, model)
 * fires when all bits of TOKEN_ALL are clear. An empty event cursor reports DONE_FAILED with a
 * null model instead.
 */
package com.android.calendar.event;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.calendar.CalendarEventModel;
import com.android.calendar.CalendarConstants.AttendeeInfo;
import com.android.calendar.CalendarConstants.EventReminder;
import com.android.colorpicker.HsvColorComparator;
import com.velberia.mail.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import com.velberia.calendar.provider.CalendarContract2;

public class RestoreEventHandler extends AsyncQueryHandler {

    /**
     * Result codes passed as the first argument of EventLoadDone.done.
     */
    public static final int DONE_SUCCESS = 0;
    public static final int DONE_FAILED = 1;
    private static final int TOKEN_UNITIALIZED = 1 << 31;
    /**
     * Each token is a distinct bit, so pending queries can be tracked in one int and cleared one
     * at a time.
     */
    private static final int TOKEN_EVENT = 1;
    private static final int TOKEN_ATTENDEES = 1 << 1;
    private static final int TOKEN_REMINDERS = 1 << 2;
    private static final int TOKEN_CALENDARS = 1 << 3;
    private static final int TOKEN_COLORS = 1 << 4;
    /**
     * Extended properties and parent event are not in TOKEN_ALL, so done() never waits for them.
     */
    private static final int TOKEN_EXTENDED_PROPERTIES = 1 << 7;
    private static final int TOKEN_PARENT_EVENT = 1 << 5;

    /**
     * The bits do not overlap, so the sum equals their OR: 2 + 16 + 8 + 4 + 1 = 31.
     */
    private static final int TOKEN_ALL = TOKEN_ATTENDEES + TOKEN_COLORS + TOKEN_CALENDARS
            + TOKEN_REMINDERS + TOKEN_EVENT;

    private static final String TAG = "RestoreEventHandler";

    /**
     * Bitmask of queries whose results are still awaited; set to TOKEN_ALL only in the
     * constructor.
     */
    private int mOutstandingQueries = 0;
    private EventLoadDone mDoneable;
    /**
     * When still null after the event row loads, reminders are fetched from the provider if the
     * event has an alarm; otherwise the model gets an empty list.
     */
    private ArrayList<EventReminder> mReminders;
    /**
     * Filled in place by every callback and handed to done() on success.
     */
    CalendarEventModel mModel = new CalendarEventModel();
    private boolean mLunarRecurrenceEvent = false;

    public interface EventLoadDone {
        public void done(int result, CalendarEventModel model);
    }

    public RestoreEventHandler(ContentResolver cr, EventLoadDone doneable) {
        super(cr);
        mOutstandingQueries = TOKEN_ALL;
        mDoneable = doneable;
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor returns without clearing any bit, so done() is not called for that load.
        if (cursor == null) {
            return;
        }

        switch (token) {
            case TOKEN_EVENT:
                // An empty event result reports failure and starts none of the follow-up queries.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    if (mDoneable != null) {
                        mDoneable.done(DONE_FAILED, null);
                    }
                    return;
                }
                EventCursorMapper.setModelFromCursor(mModel, cursor);
                int hasExtendedProperties = 0;
                // If the column is missing, the value stays 0 and the extended-property query is
                // skipped.
                try {
                    hasExtendedProperties = cursor.getInt(cursor
                            .getColumnIndexOrThrow("hasExtendedProperties"));
                } catch (Exception e) {
                    LogUtils.w(TAG, "No extended property!");
                }
                cursor.close();
                mModel.mUri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, mModel.mId);

                long eventId = mModel.mId;
                // Attendees are queried only for an existing event with attendee data; otherwise
                // their bit is cleared at once.
                if (mModel.mHasAttendeeData && eventId != -1) {
                    Uri attUri = CalendarContract2.Attendees.contentUri;
                    String[] args = new String[] {
                        Long.toString(eventId)
                    };
                    startQuery(TOKEN_ATTENDEES, null, attUri,
                            EventCursorMapper.ATTENDEES_PROJECTION,
                            "event_id=? AND attendeeIdentity IS NOT NULL", args, null);
                } else {
                    setModelIfDone(TOKEN_ATTENDEES);
                }

                if (mModel.mHasAlarm && mReminders == null) {
                    Uri rUri = CalendarContract2.Reminders.contentUri;
                    startQuery(TOKEN_REMINDERS, null, rUri,
                            EventCursorMapper.REMINDERS_PROJECTION, "event_id=?",
                            new String[] {
                                Long.toString(eventId)
                    }, null);
                } else {
                    if (mReminders == null) {
                        mReminders = new ArrayList<EventReminder>();
                    } else {
                        Collections.sort(mReminders);
                    }
                    // ArrayList.clone is shallow, so the model gets its own list holding the same
                    // EventReminder objects.
                    mModel.mReminders = (ArrayList<EventReminder>) mReminders.clone();

                    setModelIfDone(TOKEN_REMINDERS);
                }

                Uri cUri = CalendarContract2.CalendarColumns.contentUri;
                String[] calendarArgs = new String[] {
                    Long.toString(mModel.mCalendarId)
                };
                // The calendar and color queries are always issued, so those two bits are always
                // cleared through their own callbacks.
                startQuery(TOKEN_CALENDARS, null, cUri, EventCursorMapper.CALENDARS_PROJECTION,
                        "_id=?", calendarArgs, null);

                // Event colors only
                startQuery(TOKEN_COLORS, null, CalendarContract2.CalendarColorsContract.contentUri,
                        EventCursorMapper.COLORS_PROJECTION,
                        "color_type=1", null, null);

                // The query asks only for the "lunarEvent" property of this event.
                if (hasExtendedProperties == 1) {
                    String where = "event_id =? AND name =? ";
                    String[] whereargs = new String[] {
                            String.valueOf(eventId), "lunarEvent"
                    };
                    startQuery(TOKEN_EXTENDED_PROPERTIES, null, CalendarContract2.ExtendedProperties.contentUri, null, where, whereargs,
                            null);
                }

                // The event bit is cleared after the follow-ups are issued; for example, with
                // reminders skipped, 31 becomes 27 and then 26, leaving attendees, calendars and
                // colors pending.
                setModelIfDone(TOKEN_EVENT);
                break;

            case TOKEN_ATTENDEES:
                try {
                    // Columns are read by position in ATTENDEES_PROJECTION: 0 attendee id, 1 name,
                    // 2 email, 3 relationship, 4 status, 5 identity, 6 id namespace.
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(1);
                        String email = cursor.getString(2);
                        String identity = cursor
                                .getString(5);
                        int status = cursor.getInt(4);

                        String idNamespace = cursor
                                .getString(6);

                        int relationship = cursor
                                .getInt(3);
                        // Organizer relationship
                        if (relationship == 2) {
                            // Organizer fields are set only when identity is non-null; the display
                            // name falls back to the organizer identity when the name is empty.
                            if (identity != null) {
                                mModel.mOrganizer = identity;
                                mModel.mIsOrganizer = mModel.mOwnerAccount
                                        .equalsIgnoreCase(identity);
                            }
                            if (TextUtils.isEmpty(name)) {
                                mModel.mOrganizerDisplayName = mModel.mOrganizer;
                            } else {
                                mModel.mOrganizerDisplayName = name;
                            }
                        }
                        // A row whose identity matches the owner account, ignoring case, supplies
                        // the owner attendee id and self status; the same row may also be the
                        // organizer.
                        if (identity != null && mModel.mOwnerAccount != null
                                && mModel.mOwnerAccount.equalsIgnoreCase(identity)) {
                            mModel.mOwnerAttendeeId = cursor
                                    .getInt(0);
                            mModel.mSelfAttendeeStatus = status;
                        }

                        AttendeeInfo attendee = new AttendeeInfo(name, email);
                        attendee.status = status;
                        attendee.identity = identity;
                        // The id namespace column is stored in the attendee's role field.
                        attendee.role = idNamespace;
                        mModel.addAttendee(attendee);
                    }
                } finally {
                    cursor.close();
                }
                setModelIfDone(TOKEN_ATTENDEES);
                break;

            case TOKEN_CALENDARS:
                try {
                    // Calendar fields are copied only for an existing event (id not -1), but the
                    // bit is cleared either way.
                    if (mModel.mId != -1) { // not a new event
                        EventCursorMapper.setModelFromCalendarCursor(mModel, cursor);
                    }
                } finally {
                    cursor.close();
                }
                setModelIfDone(TOKEN_CALENDARS);
                break;

            case TOKEN_COLORS:
                // An empty colors cursor leaves mEventColorCache unchanged and still clears the
                // colors bit.
                if (cursor.moveToFirst()) {
                    CalendarColorList cache = new CalendarColorList();
                    do {
                        int colorKey = cursor.getInt(4);
                        int rawColor = cursor.getInt(3);
                        String accountName = cursor
                                .getString(1);
                        String accountType = cursor
                                .getString(2);

                        cache.addColor(accountName, accountType, rawColor, colorKey);
                    } while (cursor.moveToNext());
                    // Colors are sorted with HsvColorComparator before the cache is attached to
                    // the model.
                    cache.sort(new HsvColorComparator());
                    mModel.mEventColorCache = cache;
                }
                cursor.close();
                setModelIfDone(TOKEN_COLORS);
                break;

            case TOKEN_REMINDERS:
                try {
                    while (cursor.moveToNext()) {
                        int minutes = cursor.getInt(1);
                        int method = cursor.getInt(2);
                        // Each row's minutes (column 1) and method (column 2) become one reminder;
                        // the list is sorted once after all rows are read.
                        EventReminder re = EventReminder.valueOf(minutes, method);
                        mModel.mReminders.add(re);
                    }
                    Collections.sort(mModel.mReminders);
                } finally {
                    cursor.close();
                }
                setModelIfDone(TOKEN_REMINDERS);
                break;

            case TOKEN_PARENT_EVENT:
                if (cursor.getCount() == 0) {
                    cursor.close();
                } else {
                    CalendarEventModel parentModel = new CalendarEventModel();
                    EventCursorMapper.setModelFromCursor(parentModel, cursor);
                    // TODO do something with this
                    cursor.close();
                }
                break;

            case TOKEN_EXTENDED_PROPERTIES:
                try {
                    while (cursor.moveToNext()) {
                        // Every row overwrites the flag, so the last row wins; only a value of 1
                        // sets it true.
                        mLunarRecurrenceEvent = (1 == cursor.getInt(cursor.getColumnIndexOrThrow("value")));
                    }
                } finally {
                    cursor.close();
                }
                break;

            default:
                // Unrecognised tokens just close their cursor and clear no bit.
                cursor.close();
                break;
        }
    }

    private void setModelIfDone(int queryType) {
        synchronized (this) {
            // Clearing a bit that is already clear changes nothing; for example, mask 8 with
            // queryType 8 becomes 0 and triggers done.
            mOutstandingQueries &= ~queryType;
            if (mOutstandingQueries == 0 && mDoneable != null) {
                mDoneable.done(DONE_SUCCESS, mModel);
            }
        }
    }

    public void startQuery(long eventId) {
        // A negative id starts no query, so done() is never called.
        if (eventId >= 0) {
            startQuery(TOKEN_EVENT,
                    null, ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, eventId),
                    EventCursorMapper.EVENT_PROJECTION,
                    null /* selection */,
                    null /* selection args */,
                    null /* sort order */);
        }
    }
}
