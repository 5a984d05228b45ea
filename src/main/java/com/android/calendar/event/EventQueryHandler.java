/*
 * Loads one event and its related rows through a chain of asynchronous content queries, then
 * reports the assembled event once. loadEvent starts the event query (token 1). Its result fills
 * the shared event object and then either starts or marks as done the attendee (2), reminder (4),
 * calendar (8), colour (16) and attachment (64) queries. Each branch of onQueryComplete fills its
 * part of the same event and clears its own bit in pendingQueries through markQueryDone. The
 * listener receives onEventLoaded(0, event) when the mask reaches zero, or onEventLoaded(1, null)
 * if the event row is missing.
 */
package com.android.calendar.event;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.calendar.CalendarConstants;
import com.android.calendar.CalendarConstants.AttendeeInfo;
import com.android.calendar.CalendarConstants.EventReminder;
import com.android.calendar.attachment.Attachment2;
import com.velberia.calendar.provider.CalendarContract2;

import java.util.ArrayList;
import java.util.Collections;

/**
 * 异步加载 Event 的数据
 */
public class EventQueryHandler extends AsyncQueryHandler {
    // 每个查询占一位（1、2、4、8、16），全部完成后为 0
    private int pendingQueries = 95;
    /**
     * Bit mask of outstanding queries: 95 = 1|2|4|8|16|64, one bit per token. The listener gets the
     * loaded event only once every bit has been cleared.
     */
    private EventLoadListener listener;
    /**
     * Preset reminders that, when non-null, replace the reminder query: token 1 copies them,
     * sorted, into the event. Within this class only the token-1 branch assigns it, and then to an
     * empty list.
     */
    private ArrayList<CalendarConstants.EventReminder> reminders;
    /**
     * The one event object that every token's branch writes into and that is handed to the
     * listener.
     */
    CalendarConstants event = new CalendarConstants();

    /**
     * The listener may be null; each notification checks it before calling.
     */
    public EventQueryHandler(ContentResolver resolver, EventLoadListener listener) {
        super(resolver);
        this.listener = listener;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor returns without clearing a bit, so pendingQueries keeps that token set.
        if (cursor == null) {
            return;
        }

        switch (token) {
            case 1: {
                // No event row: token 1 is reported with a null event. Bit 1 stays set, so the
                // token-0 callback does not follow.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    if (listener != null) {
                        listener.onEventLoaded(1, null);
                    }
                    return;
                }

                EventCursorMapper.readEvent(event, cursor);
                cursor.close();

                // The event's URI is the event table URI with its id appended, e.g. id 42 adds
                // "/42".
                event.uri = ContentUris.withAppendedId(
                        CalendarContract2.CalendarColumns2.contentUri, event.id).toString();

                long eventId = event.id;
                // Attendees are queried only when the row says it has attendee data and the id is
                // not -1. Otherwise bit 2 is cleared at once so the mask can still reach zero.
                if (event.hasAttendeeData && eventId != -1) {
                    Uri uri = CalendarContract2.Attendees.contentUri;
                    String[] args = new String[]{Long.toString(eventId)};
                    startQuery(2, null, uri,
                            EventCursorMapper.ATTENDEES_PROJECTION,
                            "event_id=? AND attendeeIdentity IS NOT NULL", args, null);
                } else {
                    markQueryDone(2);
                }

                if (event.hasAlarm && reminders == null) {
                    Uri uri = CalendarContract2.Reminders.contentUri;
                    String[] args = new String[]{Long.toString(eventId)};
                    startQuery(4, null, uri,
                            EventCursorMapper.REMINDERS_PROJECTION, "event_id=?", args,
                            null);
                } else {
                    if (reminders == null) {
                        reminders = new ArrayList<CalendarConstants.EventReminder>();
                    } else {
                        Collections.sort(reminders);
                    }
                    // The event gets its own copy instead of sharing the list object held in the
                    // reminders field.
                    event.reminders = (ArrayList<CalendarConstants.EventReminder>) reminders
                            .clone();
                    markQueryDone(4);
                }


                // The calendar and colour queries start for every found event, with no condition.
                String[] args = new String[]{Long.toString(event.calendarId)};
                startQuery(8, null, CalendarContract2.CalendarColumns.contentUri,
                        EventCursorMapper.CALENDARS_PROJECTION, "_id=?", args, null);

                startQuery(16, null, CalendarContract2.CalendarColorsContract.contentUri,
                        EventCursorMapper.COLORS_PROJECTION, "color_type=1", null, null);

                // the event's attachments, without those waiting to be deleted
                startQuery(64, null, CalendarContract2.Attachments.contentUri,
                        CalendarContract2.Attachments.projection, "eventId=? AND status!=?",
                        new String[]{Long.toString(eventId), "64"}, null);

                // Bit 1 is cleared last. markQueryDone(2) or (4) above may already have run
                // synchronously, and keeping bit 1 set until here stops the listener firing before
                // the later queries have even started.
                markQueryDone(1);
            }
            break;

            case 2: {
                try {
                    while (cursor.moveToNext()) {
                        // These column indices must stay in step with the column order of
                        // ATTENDEES_PROJECTION.
                        String name = cursor.getString(1);
                        String email = cursor.getString(2);
                        String identity = cursor.getString(5);
                        int status = cursor.getInt(4);
                        String role = cursor.getString(6);
                        int relationship = cursor
                                .getInt(3);

                        // 关系为 2 的参与者即组织者
                        if (relationship == 2) {
                            if (identity != null) {
                                event.organizer = identity;
                                // A null ownerAccount leaves isOrganizer false. The check below
                                // guards it separately.
                                event.isOrganizer = identity
                                        .equalsIgnoreCase(event.ownerAccount);
                            }

                            // With no name, the display name falls back to event.organizer, which
                            // this row sets only when identity is non-null.
                            if (TextUtils.isEmpty(name)) {
                                event.organizerDisplayName = event.organizer;
                            } else {
                                event.organizerDisplayName = name;
                            }
                        }

                        // The row whose identity matches the owner account, compared without case,
                        // supplies the user's own attendee id and response status.
                        if (identity != null && event.ownerAccount != null
                                && event.ownerAccount.equalsIgnoreCase(identity)) {
                            event.ownerAttendeeId = cursor
                                    .getInt(0);
                            event.selfAttendeeStatus = status;
                        }
                        AttendeeInfo attendee = new AttendeeInfo(name, email);
                        attendee.status = status;
                        attendee.identity = identity;
                        attendee.role = role;

                        // Every row is added, including the organizer and the owner.
                        event.addAttendee(attendee);
                    }
                } finally {
                    cursor.close();
                }

                markQueryDone(2);
            }
            break;

            case 4: {
                try {
                    while (cursor.moveToNext()) {
                        // Each row becomes an EventReminder built from columns 1 and 2. The list
                        // is sorted once, after all rows are read, by EventReminder's natural
                        // order.
                        EventReminder r = EventReminder
                                .valueOf(cursor.getInt(1),
                                        cursor.getInt(2));
                        event.reminders.add(r);
                    }

                    Collections.sort(event.reminders);
                } finally {
                    cursor.close();
                }
                markQueryDone(4);
            }
            break;

            case 8: {
                try {
                    // Skipped when the event id is -1; the bit is still cleared so the load can
                    // finish.
                    if (event.id != -1) {
                        EventCursorMapper.readCalendar(event, cursor);
                    }
                } finally {
                    cursor.close();
                }
                markQueryDone(8);
            }
            break;

            case 16:
                // With no colour rows, colorProvider keeps its previous value, but the query
                // still counts as done.
                if (cursor.moveToFirst()) {
                    // Each row adds one colour keyed by account name, calendar id and type. The
                    // whole list is sorted with HsvColorComparator before it replaces
                    // event.colorProvider.
                    CalendarColorList colorList = new CalendarColorList();
                    do {
                        int id = cursor.getInt(4);
                        int type = cursor.getInt(3);
                        String cal_id = cursor.getString(2);
                        String account_name = cursor
                                .getString(1);

                        colorList.addColor(account_name, cal_id, type, id);
                    } while (cursor.moveToNext());

                    colorList.sort(new com.android.colorpicker.HsvColorComparator());

                    event.colorProvider = colorList;
                }
                cursor.close();
                markQueryDone(16);
                break;

            // Token 32 is not a bit of pendingQueries. Its row is read into a local object, and
            // markQueryDone is not called.
            case 32: {
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return;
                }
                CalendarConstants otherEvent = new CalendarConstants();
                EventCursorMapper.readEvent(otherEvent, cursor);
                cursor.close();
            }
            break;

            case 64: {
                // The list is cleared first so it holds exactly the rows of this result.
                event.attachments.clear();
                while (cursor.moveToNext()) {
                    event.attachments.add(Attachment2.fromCursor(cursor));
                }
                cursor.close();
                markQueryDone(64);
            }
            break;

            default:
                // Unknown tokens only close their cursor.
                cursor.close();
                break;
        }
    }

    /**
     * Example: 95 & ~4 = 91. After the remaining tokens 1, 2, 8, 16 and 64 clear, the mask is 0 and
     * onEventLoaded(0, event) fires.
     */
    private void markQueryDone(int token) {
        // Synchronized so the mask update and the zero check happen together. pendingQueries is
        // set to 95 only at construction, and loadEvent does not reset it.
        synchronized (this) {
            pendingQueries &= (~token);
            if (pendingQueries == 0 && listener != null) {
                listener.onEventLoaded(0, event);
            }
        }
    }

    public void loadEvent(long eventId) {
        // A negative id starts no query and notifies no one.
        if (eventId >= 0) {
            // Kick off the query for the event
            Uri uri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, eventId);
            startQuery(1, null /* cookie */, uri,
                    EventCursorMapper.EVENT_PROJECTION, null /* selection */, null /* selectionArgs */,
                    null /* orderBy */);
        }
    }

    /**
     * Receives token 0 with the event once all queries finish, or token 1 with null when no event
     * row was found.
     */
    public interface EventLoadListener {
        void onEventLoaded(int token, CalendarConstants event);
    }
}
