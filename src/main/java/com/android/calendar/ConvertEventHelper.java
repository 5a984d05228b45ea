/*
 * Converts calendar events into memos and memos into events through chains of asynchronous
 * provider calls, where each result's token picks the next step in onQueryComplete. Event to memo:
 * convertEvent checks attendees for recurring events (token 4), loads the title (token 2 or 8) and
 * inserts a memo, then a second helper removes the event, asking in a dialog how a series is
 * handled (token 3, convertRecurring, applyRecurrenceChange). Memo to event: queryMemoCalendars
 * picks a writable calendar (token 6, retried once through token 7), loads the memo (token 1),
 * retires it and inserts an event plus reminder in one batch. Fields carry the state between a
 * dialog and its listeners.
 */
package com.android.calendar;

import com.android.calendar.utils.CalendarColorUtils;
import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Time;
import android.widget.ArrayAdapter;

import com.android.calendar.event.EventCursorMapper;
import com.android.calendar.memo.Memo;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.R;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendarcommon.recurrence.RecurrenceRule;
import com.velberia.log.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * Helper class to manage conversions between events and memos.
 */
public class ConvertEventHelper {

    /**
     * Column order matters: the token 6 handler reads the calendar ID at index 0 and the color at
     * index 2.
     */
    private static final String[] CALENDAR_PROJECTION = { 
        "_id",
        "calendar_displayName", 
        "calendar_color",
        "name"
    };
    
    /**
     * Context for this helper.
     */
    private Context context;

    /**
     * Parent activity context.
     */
    private final Activity activity;
    
    /**
     * Listener for conversions.
     */
    public interface OnConvertedListener {
        /**
         * Called the event has been converted.
         */
        void onConverted();
    }
    
    /**
     * Conversion listener.
     */
    private OnConvertedListener listener = null;
    
    /**
     * Query handler for storing converted data.
     */
    private AsyncQueryService queryHandler;

    /**
     * Event information.
     */
    private CalendarConstants event;
    
    /**
     * Start Millis.
     */
    private long startMillis;
    
    /**
     * End Millis.
     */
    private long endMillis;
    
    /**
     * Original sync ID.
     */
    private String originalSyncId;

    /**
     * Repeating selection index.
     */
    private int selectedOption;

    /**
     * Dialog for choosing repeating selection option.
     */
    private AlertDialog dialog;
    
    /**
     * Additional dismissal handler.
     */
    private DialogInterface.OnDismissListener dismissListener;
    
    /**
     * Indicates that activity should finish when conversion is done.
     */
    private boolean finishOnDone;
    
    /**
     * Values corresponding to the list of items shown in the selection dialog.
     */
    private ArrayList<Integer> optionValues;
    
    /**
     * Async handler for dialog processing
     */
    private DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The argument is the index in the list as displayed, which differs from the option
            // value once convertRecurring has removed entries, so it is mapped back through
            // optionValues.
            selectedOption = optionValues.get(which);
            // Enable the OK button now that the user has made a choice
            ConvertEventHelper.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
        }
    };

    /**
     * Async handler for dialog processing
     */
    private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Listeners hear of the conversion before the provider change below is issued.
            notifyFinished();
            
            // -1 stands for no option chosen, in which case nothing is written.
            if (selectedOption != -1) {
                applyRecurrenceChange(selectedOption);
            }
        }
    };
    
    /**
     * Run after a conversion step completes, when it is non-null.
     */
    private Runnable onFinished;
    
    /**
     * Constructor.
     *
     * @param context Context
     * @param parentActivity Parent activity context
     * @param finishOnDone True if activity should finish when done
     */
    public ConvertEventHelper(final Context context, final Activity parentActivity,
            boolean finishOnDone) {
        // Finishing needs an activity, so this combination is rejected at construction instead of
        // failing later at activity.finish().
        if (finishOnDone && parentActivity == null) {
            throw new IllegalArgumentException(
                    "parentActivity is required to exit when done");
        }
        
        this.context = context;
        this.activity = parentActivity;
        // Every provider call of this helper goes through this handler. Each result is dispatched
        // on its token, and the outer finally closes whatever cursor arrives, for every token.
        this.queryHandler = new AsyncQueryService(this.context) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                try {
                    switch (token) {
                    // Token 2 comes from the attendee check for recurring events and token 8 from
                    // convertEvent for single events. Both queries ask only for the title, which
                    // is read at column 0.
                    case 2:
                    case 8:
                        // Event title loaded: create a memo from it, then remove the event.
                        if (null == cursor) {
                            return;
                        }
                        
                        try {
                            EventRequest2 request = (EventRequest2) cookie;
                            // With no row found, no memo is inserted and the event is left in
                            // place.
                            if (cursor.getCount() == 0) {
                                return;
                            }
                            
                            cursor.moveToFirst();
                            
                            String text = cursor.getString(0);
                            // An empty title stops the conversion here: nothing is inserted and
                            // the event is kept.
                            if (!TextUtils.isEmpty(text)) {
                                ContentValues values = new ContentValues();
                                // The event title becomes both the memo's name and its
                                // description.
                                values.put("name", text);
                                values.put("description", text);
                                values.put("status", 4);
                                // Creation and last-update times share one timestamp so the new
                                // memo starts out unmodified.
                                long currentTimeMillis = System.currentTimeMillis();
                                values.put("createdTime", currentTimeMillis);
                                values.put("lastUpdateTime", currentTimeMillis);
                                values.put("type", 0);
                                queryHandler.startInsert(0, null, CalendarContract2.Memos.contentUri, values, 0);
                                
                                // A fresh helper with no activity and finishOnDone false removes
                                // the event, so this helper's own dialog state is left alone.
                                // deleteOption -1 means a recurring event's dialog opens with
                                // nothing preselected and its OK button disabled.
                                ConvertEventHelper convertEventHelper = new ConvertEventHelper(context, null, false);
                                convertEventHelper.scheduleConversion(request.startMillis, request.endMillis, 
                                        request.eventId, -1, request.isRecurring);
                            } else {
                                LogUtils.warn("ConvertEventHelper", "event title is empty!");
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        break;
                    case 4:
                        // Attendees loaded: warn before converting an event shared with others.
                        if (null == cursor) {
                            return;
                        }
                        try {
                            final EventRequest2 request = (EventRequest2) cookie;
                            // Any attendee row triggers a confirmation. Cancel ends the conversion
                            // with nothing written, while OK runs the same title query as the
                            // branch for events without attendees.
                            if (cursor.getCount() > 0) {
                                new AlertDialog.Builder(ConvertEventHelper.this.context, R.style.CustomAlertDialogStyle)
                                        .setMessage(R.string.delete_this_event_to_all_member)
                                        .setNegativeButton(android.R.string.cancel, null)
                                        .setPositiveButton(android.R.string.ok, 
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        queryHandler.startQuery(
                                                                2, 
                                                                request, ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri,
                                                                        request.eventId), new String[]{"title"}, null, null, null);
                                                    }
                                        }).create().show();
                            } else {
                                queryHandler.startQuery(
                                        2, 
                                        request, ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri,
                                                request.eventId), new String[]{"title"}, null, null, null);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        break;
                    case 6:
                        // Calendars loaded: pick the target calendar for a memo.
                        try {
                            // A null cursor and an empty one both fall through to the visibility
                            // retry in the else branch.
                            if (cursor != null && cursor.getCount() > 0) {
                                MemoDraft draft = (MemoDraft) cookie;
                                
                                // Match to default calendar.
                                long defaultCalendarId =
                                        Long.parseLong(CalendarColorUtils.getPreference(ConvertEventHelper.this.context, "preference_defaultCalendar", "-1"));
                                // Rewinding to before the first row lets the moveToNext loop start
                                // at row 0.
                                cursor.moveToPosition(-1);
                                boolean matched = false;
                                while (cursor.moveToNext()){
                                    // With no default calendar stored (-1), the loop stops at once
                                    // and the first row is used.
                                    if (defaultCalendarId == -1) {
                                        break;
                                    }
                                    long calendarId = cursor.getLong(0);
                                    if (calendarId == defaultCalendarId) {
                                        draft.calendarId = calendarId;
                                        draft.color = cursor.getInt(2);
                                        matched = true;
                                        break;
                                    }
                                }
                                // Example: rows with IDs 5 and 9 and a default of 9 pick row 9
                                // with its color; a default of 3 or -1 leaves matched false, so
                                // row 5 is taken.
                                if (!matched) {
                                    cursor.moveToPosition(0);
                                    draft.calendarId = cursor.getLong(0);
                                    draft.color = cursor.getInt(2);
                                }
                                // The memo is loaded next (token 1), with the chosen calendar and
                                // color carried along in the draft.
                                queryHandler.startQuery(1, draft, 
                                        ContentUris.withAppendedId(CalendarContract2.Memos.contentUri, draft.memoId), 
                                        CalendarContract2.Memos.projection, null, null, null);
                            } else if (!((MemoDraft) cookie).visibilityRestored) {
                                ((MemoDraft) cookie).visibilityRestored = true;
                                // Restore calendars visibility.
                                ContentValues values = new ContentValues();
                                // With no writable calendar found, primary calendars are made
                                // visible and the query is retried once through token 7.
                                values.put("visible", 1);
                                // visibilityRestored is set before the update, so if the repeated
                                // calendar query comes back empty again this branch is skipped and
                                // the conversion stops after a single retry.
                                queryHandler.startUpdate(7, cookie, CalendarContract2.CalendarColumns.contentUri,
                                        values, "isPrimary=1", null, 0);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        break;
                    case 1:
                        // Memo loaded: replace it with a new event.
                        if (null == cursor) {
                            return;
                        }
                        
                        try {
                            MemoDraft memoDraft = (MemoDraft) cookie;
                            // Memo.fromCursor may return null, which is handled by the logging
                            // branch below.
                            cursor.moveToFirst();
                            Memo memo = Memo.fromCursor(cursor);
                            if (memo != null) {
                                // Delete memo.
                                if (TextUtils.isEmpty(memo.getMemoId())) {
                                    // A memo without its own memo ID is deleted outright; a memo
                                    // that has one is kept and given status 2 instead.
                                    queryHandler.startDelete(0, 
                                            null, ContentUris.withAppendedId(CalendarContract2.Memos.contentUri, memoDraft.memoId), 
                                            null, null, 0);
                                } else {
                                    ContentValues values = new ContentValues();
                                    values.put("status", 2);
                                    queryHandler.startUpdate(0, null, 
                                            ContentUris.withAppendedId(CalendarContract2.Memos.contentUri, memoDraft.memoId), 
                                            values, null, null, 0);
                                }
                                ArrayList<ContentProviderOperation> operationList =
                                        new ArrayList<ContentProviderOperation>();
                                
                                // Create event.
                                ContentValues values = new ContentValues();

                                // The event's title is taken from the memo's description, the
                                // reverse of the event-to-memo path, which writes the title into
                                // the description.
                                values.put("title", memo.getDescription());
                                values.put("dtstart", memoDraft.startMillis);
                                values.put("dtend", memoDraft.endMillis);
                                values.put("allDay", memoDraft.allDay ? 1 : 0);
                                values.put("originalAllDay", memoDraft.allDay ? 1 : 0);
                                values.put("originalInstanceTime", memoDraft.endMillis);
                                // The calendar and color were chosen by the token 6 step, so this
                                // token must only be reached through that step.
                                values.put("calendar_id", memoDraft.calendarId);
                                values.put("eventStatus", 1);
                                values.put("guestsCanModify", 1);
                                values.put("eventTimezone", TimeZone.getDefault().getID());
                                values.put("eventColor", memoDraft.color);
                                operationList.add(ContentProviderOperation.newInsert(CalendarContract2.CalendarColumns2.contentUri)
                                        .withValues(values).build());

                                // Create reminder.
                                values.clear();
                                // For all-day events the negative value places the reminder 9
                                // hours after the start of the day; timed events are reminded 15
                                // minutes before they start.
                                values.put("minutes",
                                        memoDraft.allDay ? -9 * 60 : 15);
                                values.put("method", 1);
                                // withValueBackReference fills event_id from the result of
                                // operation 0, the event insert, so the reminder points at the new
                                // event within the same batch.
                                operationList.add(ContentProviderOperation
                                        .newInsert(CalendarContract2.Reminders.contentUri)
                                        .withValues(values)
                                        .withValueBackReference("event_id", 0)
                                        .build());
                                queryHandler.startBatch(
                                        queryHandler.nextToken(), null, "com.velberia.calendar", operationList, 0);
                            } else {
                                LogUtils.warn("ConvertEventHelper", "invalid memo id: " + memoDraft.memoId);
                            }
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                        break;
                    case 3:
                        // Recurring event loaded for conversion.
                        if (null == cursor) {
                            return;
                        }
                        // Only the first row is mapped. The stored startMillis, endMillis and
                        // selectedOption set by scheduleConversion are passed on with it.
                        cursor.moveToFirst();

                        CalendarConstants event = new CalendarConstants();
                        EventCursorMapper.mapCursor(event, cursor);
                        convertRecurring(startMillis, endMillis, event, selectedOption);
                        break;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            
            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                // Only token 7, the visibility update from the token 6 step, needs a follow-up;
                // other update results end here.
                super.onUpdateComplete(token, cookie, result);
                switch (token) {
                case 7:
                    // Calendars made visible again: query them once more.
                    queryHandler.startQuery(6, cookie, CalendarContract2.CalendarColumns.contentUri, 
                            CALENDAR_PROJECTION, 
                            "calendar_access_level>? AND (source!=? OR source is null) AND deleted=?", 
                            CalendarContract2.CalendarColumns.defaultValues, null);
                    // The same cookie goes back into token 6, where visibilityRestored is now
                    // true.
                    break;
                }
            }
        };
        this.finishOnDone = finishOnDone;
    }

    /**
     * Converts the specified event.
     * If recurring, loads the event to choose how its recurrence is handled; otherwise deletes it.
     *
     * @param startMillis Start millis
     * @param endMillis End millis
     * @param eventId Event ID
     * @param deleteOption Default delete selection option
     * @param isRecurring True if recurring
     */
    public void scheduleConversion(long startMillis, long endMillis,
            long eventId, int deleteOption, boolean isRecurring) {

        // A recurring event is loaded in full (token 3) so convertRecurring can decide how the
        // series is handled.
        if (isRecurring) {
            Uri deleteUri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri,
                    eventId);
            queryHandler.startQuery(3, null, deleteUri,
                    EventCursorMapper.PROJECTION, null, null, null);
            
            // These fields are assigned after the query is started and are read only when the
            // token 3 result arrives.
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            selectedOption = deleteOption;
        } else {
            // Delete the event.
            long id = -eventId;
            // Single events reach here with an ID of zero or less (convertEvent rejects positive
            // ones), so the negated value is the row ID used with the platform's events URI.
            Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
            queryHandler.startDelete(queryHandler.nextToken(), null, uri, null, null, 0);
        }
    }

    /**
     * Converts the specified event.
     * If recurring, shows prompt to pick a default repeating action
     *
     * @param startMillis Start millis
     * @param endMillis End millis
     * @param event Event to convert
     * @param deleteOption Default delete selection option
     */
    public void convertRecurring(long startMillis, long endMillis,
            CalendarConstants event, int deleteOption) {
        // All inputs are stored in fields because the dialog listeners and applyRecurrenceChange
        // read them after this method returns.
        selectedOption = deleteOption;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.event = event;
        this.originalSyncId = event.syncId;
        String recurrenceRule = event.rrule;
        String recurrenceDates = event.rdate;
        String originalEvent = event.originalInstance;

        // With neither a recurrence rule nor recurrence dates, the event is not a series, so no
        // dialog is shown.
        if (TextUtils.isEmpty(recurrenceRule)
                && TextUtils.isEmpty(recurrenceDates)) {
            if (originalEvent != null) {
                // This is a single event exception.
                notifyFinished();
                // markEventConfirmed reads this.event, so it must follow the assignment above.
                markEventConfirmed();
                if (onFinished != null) {
                    onFinished.run();
                }
                if (finishOnDone) {
                    activity.finish();
                }
            } else {
                notifyFinished();
                
                // This is a single event non-exception. Delete it.
                long id = this.event.id;
                // A plain single event is deleted by its own ID.
                Uri uri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, id);
                queryHandler.startDelete(queryHandler.nextToken(), null, uri,
                        null, null, 0);
                if (onFinished != null) {
                    onFinished.run();
                }
                if (finishOnDone) {
                    activity.finish();
                }
            }
        } else {
            // Show a dialog asking the user how they want to convert the event
            Resources resources = context.getResources();
            
            // Labels and values come from two resource arrays that must stay parallel; each
            // removal below takes the same index from both.
            ArrayList<String> labels = new ArrayList<String>(Arrays.asList(
                    resources.getStringArray(R.array.convert_repeating_labels)));
            int[] values = resources.getIntArray(R.array.delete_repeating_values);
            ArrayList<Integer> optionValues = new ArrayList<Integer>();
            for (int value : values) {
                optionValues.add(value);
            }

            // Example, if the value array held 0, 1 and 2: no sync ID on a series leaves [1, 2];
            // no sync ID on a non-series leaves [2]; a sync ID on a non-series leaves [0, 2]; a
            // sync ID on a series keeps all three.
            if (originalSyncId == null) {
                labels.remove(0);
                optionValues.remove(0);

                if (!this.event.isSeries) {
                    // Only allow deleting of following events for a repeating
                    // event.
                    labels.remove(0);
                    optionValues.remove(0);
                }
            } else if (!this.event.isSeries) {
                // Only allow deleting the exception (select) or the series.
                labels.remove(1);
                optionValues.remove(1);
            }

            // get the list index corresponding to the selected option
            int selection = deleteOption != -1 ? optionValues.indexOf(deleteOption) : deleteOption;

            // Stored so choiceListener can turn a list index back into an option value.
            this.optionValues = optionValues;
            
            // show the confirmation dialog
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_list_item_single_choice,
                    labels);
            AlertDialog dialog = new AlertDialog.Builder(context, R.style.CustomAlertDialogStyle)
                    .setTitle(context.getString(R.string.convert_recurring_event_title_to_memo, this.event.title))
                    .setSingleChoiceItems(adapter, selection, choiceListener)
                    .setPositiveButton(android.R.string.ok, confirmListener)
                    .setNegativeButton(android.R.string.cancel, null).create();
            dialog.setOnDismissListener(dismissListener);
            // Kept so choiceListener can reach the OK button later.
            this.dialog = dialog;
            dialog.show();

            // if no selection, disable "ok" button until the user selects an item
            if (selection == -1) {
                // AlertDialog buttons exist only once the dialog is shown, so this has to come
                // after dialog.show().
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
            }
        }
    }

    /**
     * Converts a memo to an event, starting by querying the writable calendars.
     * @param memoId Memo ID.
     * @param startMillis Start time in gmt.
     * @param endMillis End time in gmt.
     * @param allDay True if all day event.
     */
    public void queryMemoCalendars(long memoId, 
            long startMillis, long endMillis, boolean allDay) {
        // Save it to the memo.
        MemoDraft draft = new MemoDraft();
        // The draft is passed as the cookie through tokens 6, 7 and 1 and collects the calendar ID
        // and color along the way.
        draft.memoId = memoId;
        draft.startMillis = startMillis;
        draft.endMillis = endMillis;
        draft.allDay = allDay;
        
        // Query calendar accounts.
        queryHandler.startQuery(6, 
                draft, CalendarContract2.CalendarColumns.contentUri, 
                CALENDAR_PROJECTION, 
                "calendar_access_level>? AND (source!=? OR source is null) AND deleted=?", 
                CalendarContract2.CalendarColumns.defaultValues, null);
    }
    
    /**
     * Converts an event to memo.
     * @param eventId Event ID.
     * @param startMillis Start time in gmt.
     * @param endMillis End time in gmt.
     * @param isRecurring True if is recurring event.
     */
    public void convertEvent(Context context, long eventId, long startMillis, long endMillis, boolean isRecurring) {
        // The ID sign must match the kind of event: recurring events need an ID of at least 0 and
        // single events at most 0. For example, a recurring call with -3 or a single-event call
        // with 7 is logged and dropped.
        if (context == null || 
                (isRecurring ? (eventId < 0) : (eventId > 0))) {
            LogUtils.warn("ConvertEventHelper", "Invalid context or event ID");
            return;
        }
        
        // The analytics event is sent only once the input has passed the check above.
        AnalyticsSender.sendEvent(context, "EVENT-MEMO-06");
        
        EventRequest2 request = new EventRequest2();
        request.eventId = eventId;
        request.startMillis = startMillis;
        request.endMillis = endMillis;
        request.isRecurring = isRecurring;
        
        if (isRecurring) {
            // Show warning when the event has attendees.
            queryHandler.startQuery(4, request, 
                    CalendarContract2.Attendees.contentUri,
                    new String[]{"_id"},
                    "event_id=?", new String[] { String.valueOf(eventId) }, null);
        } else {
            // The negation matches scheduleConversion; for example, ID -42 queries row 42 of the
            // platform's events table.
            long id = -request.eventId;
            Uri eventUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id);
            queryHandler.startQuery(8, request, 
                    eventUri,
                    new String[]{"title"}, null, null, null);
        }
    }
    
    /**
     * Cookie for tokens 4, 2 and 8, keeping what scheduleConversion needs once the memo has been
     * inserted.
     */
    private class EventRequest2 {
        long eventId;
        long startMillis;
        long endMillis;
        boolean isRecurring;
    }
    
    /**
     * Cookie for the memo-to-event chain; visibilityRestored limits the calendar query to one
     * retry.
     */
    private class MemoDraft {
        long memoId;
        long calendarId;
        long startMillis;
        long endMillis;
        boolean allDay;
        int color;
        boolean visibilityRestored;
    }

    /**
     * Sets the event's status to 2.
     */
    private void markEventConfirmed() {
        // Uses the event stored by convertRecurring, so this method can only run after that
        // assignment.
        long id = event.id;
        ContentValues values = new ContentValues();
        values.put("eventStatus", 2);
        Uri eventUri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, id);
        queryHandler.startUpdate(queryHandler.nextToken(), null, eventUri, values, null, null,
                0);
    }

    /**
     * Called from confirmListener with the option value picked in the dialog. It uses the event,
     * startMillis and endMillis stored by convertRecurring.
     */
    private void applyRecurrenceChange(int deleteOption) {
        // Delete the event or modify the recurrence rule appropriately.
        String originalRule = event.rrule;
        String originalDates = event.rdate;
        boolean isAllDay = event.allDay;
        long startTime = event.dtStart;
        long id = event.id;
        switch (deleteOption) {
        case 0:
            // Insert an exception for this instance.
            if (startTime == startMillis) {
            }
            // Option 0 leaves the series row alone and inserts an exception row linked to it
            // through original_id and original_sync_id, with originalInstanceTime set to the
            // chosen instance's start and status 2.
            ContentValues values = new ContentValues();
            
            // This should be the same as the original except for the dates
            values.put("title", event.title);
            String timezone = event.timezone;
            long calendarId = event.calendarId;
            values.put("eventTimezone", timezone);
            values.put("allDay", isAllDay ? 1 : 0);
            values.put("originalAllDay", isAllDay ? 1 : 0);
            values.put("calendar_id", calendarId);
            values.put("dtstart", startMillis);
            values.put("dtend", endMillis);
            values.put("original_sync_id", originalSyncId);
            values.put("original_id", id);
            values.put("originalInstanceTime", startMillis);
            values.put("eventStatus", 2);
            queryHandler.startInsert(queryHandler.nextToken(), null,
                    CalendarContract2.CalendarColumns2.contentUri, values, 0);
            break;

        case 1:
            // Update the current event with a new recurrence
            if (startTime == startMillis) {
                // This is the first event, just delete it.
                Uri eventUri = ContentUris.withAppendedId(
                        CalendarContract2.CalendarColumns2.contentUri, id);
                // The chosen instance is the first of the series, so ending the series before it
                // would leave nothing; the whole row is deleted instead.
                queryHandler.startDelete(queryHandler.nextToken(), null, eventUri, 
                        null, null, 0);
            } else {
                // Recurring event
                RecurrenceRule rrule = new RecurrenceRule();
                // Parsing the stored rule and replacing only its until value keeps the frequency
                // and other parts unchanged.
                rrule.parse(originalRule);
                // End the series one second before the selected instance.
                Time endTime = new Time();
                if (isAllDay) {
                    // All-day times are read in UTC; timed events use the Time object's default
                    // zone.
                    endTime.timezone = Time.TIMEZONE_UTC;
                }
                endTime.set(startMillis);
                // Example: an instance at 10:00:00 gives 09:59:59. normalize carries the -1 second
                // back into the minute, and the result is then converted to UTC and formatted as
                // an RFC 2445 UTC date-time.
                endTime.second -= 1;
                endTime.normalize(false);
                endTime.switchTimezone(Time.TIMEZONE_UTC);
                rrule.until = endTime.format2445();

                // Modify the end date, do not change the start date.
                values = new ContentValues();
                // dtstart and rdate are written back unchanged, so only the rule's end moves.
                values.put("dtstart", startTime);
                values.put("rrule", rrule.toString());
                values.put("rdate", originalDates);
                Uri eventUri = ContentUris.withAppendedId(
                        CalendarContract2.CalendarColumns2.contentUri, id);
                queryHandler.startUpdate(queryHandler.nextToken(), null, eventUri, 
                        values, null, null, 0);
            }
            break;

        case 2:
            // Just delete the event.
            Uri eventUri = ContentUris.withAppendedId(
                    CalendarContract2.CalendarColumns2.contentUri, id);
            // Option 2 deletes the whole series row.
            queryHandler.startDelete(queryHandler.nextToken(), null, eventUri, 
                    null, null, 0);
            break;
        }
        // onFinished and finishing run after any option value, including values other than 0, 1 or
        // 2, which write nothing.
        if (onFinished != null) {
            onFinished.run();
        }
        if (finishOnDone) {
            activity.finish();
        }
    }
    
    private void notifyFinished() {
        // Without a registered listener this does nothing.
        if (listener != null) {
            listener.onConverted();
        }
    }
}
