/*
 * Runs one speech-to-calendar session: it starts the shared SpeechFacade recognizer, handles its
 * begin, end, result, error and volume callbacks, sends final text to the NLP service, and fills
 * an EventDraft from the reply. UI updates go out as numbered Messages through the injected
 * Handler and stop once cancelled is set. A 20-second Timer task cancels a session whose speech
 * never ends. The nested CalendarEventWriter queries calendars in the background so the draft's
 * calendar is picked while the user speaks. It later writes the draft as an event with a reminder,
 * or as a memo. onConfirm starts a session; the panel's SpeechListener events and the save methods
 * follow.
 */
package com.android.calendar.event.nlpwizard.speechversion;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.calendar.CalendarApplication;
import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.CalendarConstants;
import com.android.calendar.CalendarController;
import com.android.calendar.AsyncQueryService;
import com.android.calendar.event.nlpwizard.UploadFileService;
import com.android.calendar.event.nlpwizard.model.EventDraft;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendarcommon.recurrence.RecurrenceRule;
import com.velberia.calendar.R;
import com.velberia.calendar.nlp.NLPResultV2;
import com.velberia.calendar.speechlib.SpeechFacade;
import com.velberia.calendar.speechlib.api.RecognizerCallback;
import com.velberia.calendar.speechlib.api.VolumeListener;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.log.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import retrofit.RetrofitError;

class SpeechRecognitionPresenter implements SpeechContract.SpeechPresenter,
    SpeechListener, RecognizerCallback, VolumeListener {
    // Error codes that are passed on to the handler
    final static private CharSequence ERROR_CODE_FIRST = "10105";
    final static private CharSequence ERROR_CODE_SECOND = "20006";
    final static private CharSequence ERROR_CODE_THIRD = "20007";
    // Error code treated as no match
    final static private CharSequence ERROR_CODE_FOURTH = "10118";
    /**
     * Must be set before any listener callback; setCancelMode, resetView and dismissView use it
     * with no null check.
     */
    private SpeechContract.SpeechView view;
    private final Context context;
    /**
     * Does all ContentResolver work; its query results come back through onQueryComplete into
     * loadDefaultCalendar.
     */
    private final CalendarEventWriter eventWriter;
    private final Handler handler;
    /**
     * One draft reused across retries: calendar fields come from the query, the rest from the NLP
     * reply, and onRetry clears it.
     */
    private final EventDraft eventDraft;
    // indicate if the listening periods is running
    private boolean active;
    // Timer used to cancel the listening
    private final Timer timer;
    /**
     * Replaced on every onBeginOfSpeech, so cancelTimeout only reaches the latest task.
     */
    private SpeechTimeoutTask timeoutTask;
    /**
     * A fresh UUID per startRecognition that keys the recording path used for the upload.
     */
    private String sessionId;

    // User has cancelled the speech service
    private boolean cancelled;

    /**
     * The Timer starts its own background thread here, so the timeout task runs off the main
     * thread.
     */
    SpeechRecognitionPresenter(Context context,
                               SpeechContract.SpeechView view,
                               Handler handler) {

        this.context = context;
        setView(view);
        eventWriter = new CalendarEventWriter(context);
        this.handler = handler;
        eventDraft = new EventDraft();
        timer = new Timer();
    }

    @Override
    public void startRecognition() {
        // Reset so a new attempt posts messages and uploads again after an earlier cancel.
        cancelled = false;
        sessionId = UUID.randomUUID().toString();
        // The presenter goes in twice, as recognizer callback and as volume listener; the session
        // id ties the recording to the later upload.
        SpeechFacade.getInstance().startRecognize(this, 10 * 1000, 10 * 1000, this, sessionId);
    }

    /**
     * Shared by onStop and cancelListening; the timeout is cancelled first so it cannot call
     * cancelListening in the middle of a stop.
     */
    public void stopRecognition() {
        cancelTimeout();
        SpeechFacade.getInstance().stopRecognize();
        uploadRecording();
    }

    private void uploadRecording() {
        uploadAudio(sessionId);
        // Uploads, then posts message 2 with the session id; both are skipped when cancelled is
        // true, so a cancel stops the recognizer without uploading or notifying.
        postMessage(2, sessionId);
    }

    @Override
    public void onBeginOfSpeech() {
        // Schedule a timeout task
        timer.purge();
        // purge drops only tasks already cancelled from the timer queue; the new task calls
        // cancelListening if 20,000 ms pass with no end, result or error.
        timeoutTask = new SpeechTimeoutTask();
        timer.schedule(timeoutTask, 20 * 1000);
        postMessage(1, null);
    }

    @Override
    public void onEndOfSpeech() {
        // Uploads and posts message 2 just like a manual stop, but leaves the recognizer alone.
        cancelTimeout();
        uploadRecording();
    }

    @Override
    public void onResult(String s, boolean b) {
        cancelTimeout();
        // Only results with the flag true are used; all others just cancel the timeout. Example:
        // "a" or a lone ideographic full stop is too short and posts message 4, while longer text
        // goes to the NLP service.
        if (b) {
            if (s == null || "".equals(s) || s.length() <= 1 || "。".equals(s)) {
                notifyNoMatch();
            } else {
                // Request nlp service and handle the result
                String token = WpsCalendarPrefs.getInstance(context).getLatestUserToken();
                SpeechFacade.getInstance().analyze(s, new NlpResultCallback(), token);

            }
        }
    }

    @Override
    public void onError(String s) {
        LogUtils.error("Speech", "onError :" + s);
        cancelTimeout();
        if (s == null) {
            notifyNoMatch();
        } else {
            // Codes are matched with contains, in this order. Any of the first three forwards the
            // raw error text as message 9, and the fourth counts as no match. Anything else, even
            // an empty string, is reported as a network error through message 5.
            if (s.contains(ERROR_CODE_FIRST)
                    || s.contains(ERROR_CODE_SECOND)
                    || s.contains(ERROR_CODE_THIRD)) {
                postMessage(9, s);
            } else if (s.contains(ERROR_CODE_FOURTH)) {
                notifyNoMatch();
            } else {
                notifyNetworkError();
            }
        }

    }

    @Override
    public void onVolumeChanged(int volume, byte[] bytes) {
        // Volume goes out as message 6; the byte buffer is not used.
        postMessage(6, volume);
    }

    @Override
    public void onConfirm() {
        // User confirm to record
        eventWriter.queryCalendars(this);
        // Start the recorder service
        startRecognition();
        // Message 0 follows the recognizer start. active turns true only after both calls return,
        // while the calendar query runs in the background.
        postMessage(0, null);
        active = true;
    }

    @Override
    public void onCancel() {
        // Only clears the flag; the recognizer and timer are left alone.
        active = false;
    }

    public void setView(SpeechContract.SpeechView view) {
        this.view = view;
    }

    @Override
    public void saveAndNotify() {
        // Writes through the content provider with the presenter as cookie, then dismisses at once
        // without waiting for the insert.
        eventWriter.insertEvent(eventDraft, this, context);
        dismissView();
    }

    @Override
    public void saveSilently() {
        // Hands the draft to CalendarController instead of writing it here; the view is also
        // dismissed at once.
        eventWriter.scheduleEventCreation(eventDraft, context);
        dismissView();
    }

    @Override
    public void cancelListening() {
        // Set before stopping so stopRecognition's upload and message 2 are suppressed, and later
        // recognizer callbacks post nothing until a new start.
        cancelled = true;
        stopRecognition();
    }

    /**
     * The cursor must have at least one row (the caller checks getCount() > 0) and follow the
     * writer's projection order. Example: preference 7 with rows 3, 7, 9 picks row 7; preference
     * -1, or an id not in the cursor, falls back to row 0.
     */
    public void loadDefaultCalendar(Cursor calendars) {
        // Get user preference of default calendar
        // Otherwise the first one will be picked
        if (eventDraft != null) {
            long defaultCalendarId = Long.parseLong(

                CalendarColorUtils.getPreference(context,
                            "preference_defaultCalendar", "-1"));

            long calendarId = -1;
            String calendarName = null;
            int color = -1;
            boolean found = false;

            // Find the default calendar
            calendars.moveToPosition(-1);
            // With preference -1 the loop exits after a single moveToNext, so the fallback below
            // runs.
            while (calendars.moveToNext() && defaultCalendarId != -1) {
                calendarId = calendars.getLong(0);
                if (calendarId == defaultCalendarId) {
                    calendarName = calendars.getString(1);
                    color = calendars.getInt(2);
                    found = true;
                    break;
                }
            }
            // Default not found, pick the first one
            if (!found) {
                // Position 0 exists because of the non-empty precondition.
                calendars.moveToPosition(0);
                calendarId = calendars.getLong(0);
                calendarName = calendars.getString(1);
                color = calendars.getInt(2);
            }

            eventDraft.setCalendarId(calendarId);
            eventDraft.setCalendarName(calendarName);
            eventDraft.setColor(color);
            logDebug("Calendar Info Ready");
        }
    }


    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public void uploadAudio(String sessionId) {

        // Does nothing once cancelled; otherwise the recorder's file path for this session goes to
        // the upload service.
        if (context != null && !cancelled) {
            UploadFileService.startNormalUpload(context,
                    SpeechFacade.getInstance().getRecordPath(sessionId), System.currentTimeMillis());
        }
    }

    @Override
    public void onDiscard() {
        // A discard is a cancel plus closing the view; a plain stop keeps the view open for the
        // result.
        cancelListening();
        dismissView();
    }

    @Override
    public void onStop() {
        stopRecognition();
    }

    @Override
    public void setCancelMode(boolean cancelMode) {
        view.setCancelMode(cancelMode);
    }

    public void dismissView() {
        view.dismiss();
    }

    // Used to update view and present
    private void postMessage(int what, Object o) {
        // Every UI message passes this check, so a cancelled session cannot update the view.
        if (handler != null && !cancelled) {
            Message msg = Message.obtain();
            msg.what = what;
            msg.obj = o;
            handler.sendMessage(msg);
        }
    }

    private void cancelTimeout() {
        if (timeoutTask != null) {
            // TimerTask.cancel leaves the task in the timer queue until a purge, which
            // onBeginOfSpeech runs before scheduling.
            timeoutTask.cancel();
        }
    }

    private void notifyNoMatch() {
        postMessage(4, null);
    }

    private void notifyNetworkError() {
        postMessage(5, null);
    }

    @Override
    public void onRetry() {
        // Clears the draft, re-enables messages and uploads, resets the view and starts a new
        // session with a new id.
        eventDraft.clear();
        cancelled = false;
        view.resetView();
        startRecognition();
    }

    public void logDebug(String msg) {
        // Writes at error level under the "Speech" tag, whatever the method name says.
        LogUtils.error("Speech", msg);
    }

    private class NlpResultCallback implements retrofit.Callback<NLPResultV2> {

        @Override
        public void success(NLPResultV2 result, retrofit.client.Response response) {
            handleResult(result, response);
        }

        @Override
        public void failure(RetrofitError error) {
            // Any Retrofit failure becomes message 5.
            notifyNetworkError();
        }

        public void handleResult(NLPResultV2 result, retrofit.client.Response response) {
            if (result == null) {
                notifyNoMatch();
            } else {
                String title = result.getContent();
                // Falls back to getOraContent when content is empty, then strips one trailing
                // ideographic full stop: "Lunch with team。" becomes "Lunch with team".
                if (TextUtils.isEmpty(title)) {
                    title = result.getOraContent();
                }
                if (!TextUtils.isEmpty(title)) {
                    if ("。".equals(String.valueOf(title.charAt(title.length() - 1)))) {
                        title = title.substring(0, title.length() - 1);
                    }
                    eventDraft.setTitle(title);
                }

                long start = result.getStartTimeInMillis();
                long end = result.getEndTimeInMillis();

                // All-day times are converted with convertTimeToZone against the device's zone; an
                // end of -1 stays -1 for the memo and end-time checks in insertEvent.
                if (result.getAllDay()) {
                    Time time = new Time();
                    time.setToNow();
                    eventDraft.setAllDay(true);
                    start = CalendarColorUtils.convertTimeToZone(time,
                            start, Time.getCurrentTimezone());
                    if (end != -1) {
                        end = CalendarColorUtils.convertTimeToZone(time,
                                end, Time.getCurrentTimezone());
                    }
                } else {
                    eventDraft.setAllDay(false);
                }
                eventDraft.setStartTime(start);
                eventDraft.setEndTime(end);

                String freq = result.getFreq();
                // Any non-empty freq produces an rrule. "workday" sets Monday to Friday through
                // setByDay without setting rule.freq, and an unknown value keeps the rule's
                // defaults. The interval is copied from the result in every case.
                if (freq != null && !"".equals(freq)) {
                    RecurrenceRule rule = new RecurrenceRule();
                    switch (freq) {
                        case "daily":
                            rule.freq = RecurrenceRule.DAILY;
                            break;
                        case "weekly":
                            rule.freq = RecurrenceRule.WEEKLY;
                            break;
                        case "monthly":
                            rule.freq = RecurrenceRule.MONTHLY;
                            break;
                        case "yearly":
                            rule.freq = RecurrenceRule.YEARLY;
                            break;
                        case "workday":
                            RecurrenceRule.setByDay(rule,
                                    new int[]{Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY,
                                            Calendar.THURSDAY, Calendar.FRIDAY});
                            break;
                        default:
                            break;
                    }
                    rule.interval = result.getInterval();
                    eventDraft.setRrule(rule.toString());
                }
                // Now we got all information needed to construct a calendar event
                postMessage(3, eventDraft);
            }
        }
    }


    /**
     * Tokens: queries use 0 (first) and 1 (retry after the update), the update uses 3, the memo
     * insert 2 and the event batch 1; each call passes its cookie through to the completion
     * callbacks.
     */
    private static class CalendarEventWriter extends AsyncQueryService {
        /**
         * loadDefaultCalendar reads id, display name and color at indexes 0, 1 and 2, so this
         * order must hold.
         */
        public final static String[] CALENDAR_PROJECTION = {
                "_id", // 0
                "calendar_displayName", // 1
                "calendar_color", //2
                "name", // 3
        };
        /**
         * Substituted for an empty title at insert time.
         */
        private String defaultTitle;

        CalendarEventWriter(Context context) {
            super(context);
            defaultTitle = context.getResources().getString(R.string.no_title_text);
        }

        /**
         * Closes the cursor in every path; when the first query finds no calendars the primary
         * calendar is made visible and the query is run once more if that update changes any row.
         */
        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            super.onQueryComplete(token, cookie, cursor);
            try {
                if (cookie != null) {
                    if (cookie instanceof SpeechRecognitionPresenter) {
                        SpeechRecognitionPresenter presenter = (SpeechRecognitionPresenter) cookie;
                        if (cursor != null && cursor.getCount() > 0) {
                            presenter.loadDefaultCalendar(cursor);
                        } else if (token == 0) {
                            // make the primary calendar visible if no calendars were found
                            final ContentValues values = new ContentValues(1);
                            values.put("visible", 1);
                            // Only token 0 gets here, so an empty result from the retry query
                            // (token 1) does not start another update.
                            startUpdate(
                                    3,
                                    cookie,
                                    CalendarContract2.CalendarColumns.contentUri,
                                    values, "isPrimary=1",
                                    null,
                                    0);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);
            switch (token) {
                case 3:
                    // Re-queries only when the update changed at least one row; that cursor comes
                    // back to onQueryComplete with the same cookie.
                    if (result > 0) {
                        startQuery(1, cookie,
                                CalendarContract2.CalendarColumns.contentUri, CalendarEventWriter.CALENDAR_PROJECTION,
                                "calendar_access_level>? AND (source!=? OR source is null) AND deleted=?",
                                CalendarContract2.CalendarColumns.defaultValues,
                                null);
                    }
                    break;
                default:
                    LogUtils.warn("Speech", "Unknown update token: " + token);
                    break;
            }
        }

        /**
         * Same selection and arguments as the retry query in onUpdateComplete; the two must stay
         * in step.
         */
        void queryCalendars(Object cookie) {
            startQuery(0, cookie,
                    CalendarContract2.CalendarColumns.contentUri, CalendarEventWriter.CALENDAR_PROJECTION,
                    "calendar_access_level>? AND (source!=? OR source is null) AND deleted=?",
                    CalendarContract2.CalendarColumns.defaultValues,
                    null);

        }

        private void insertEvent(EventDraft eventDraft, Object cookie, Context context) {

            if (eventDraft.getTitle() == null || "".equals(eventDraft.getTitle())) {
                eventDraft.setTitle(defaultTitle);
            }
            // Both times -1 means no time was found, so the draft becomes a memo with the title as
            // both name and description.
            if (eventDraft.getStartTime() == -1 && eventDraft.getEndTime() == -1) {
                // memo
                ContentValues values = new ContentValues();
                values.put("name", eventDraft.getTitle());
                values.put("type", 0);
                values.put("description", eventDraft.getTitle());
                values.put("status", 4);
                values.put("createdTime",
                        System.currentTimeMillis());

                startInsert(2, cookie,
                        CalendarContract2.Memos.contentUri,
                        values, 0);
            } else {
                // event
                ArrayList<ContentProviderOperation> ops =
                        new ArrayList<>();
                ContentValues eventValues = new ContentValues();
                eventValues.put("title", eventDraft.getTitle());
                eventValues.put("dtstart", eventDraft.getStartTime());
                // Example: a start of 09:00 with an end of -1, or any end before the start, gives
                // dtend 10:00 (start plus 3,600,000 ms).
                eventValues.put("dtend", eventDraft.getEndTime() < eventDraft.getStartTime() ? eventDraft.getStartTime() + 3600 * 1000
                        : eventDraft.getEndTime());
                eventValues.put("calendar_id", eventDraft.getCalendarId());
                eventValues.put("eventColor", eventDraft.getColor());
                eventValues.put("guestsCanModify", 1);
                eventValues.put("originalInstanceTime", eventDraft.getEndTime());
                eventValues.put("eventStatus", 1);
                if (eventDraft.getRrule() != null && !"".equals(eventDraft.
                        getRrule())) {
                    eventValues.put("rrule", eventDraft.getRrule());
                }
                eventValues.put("allDay", eventDraft.isAllDay() ? 1 : 0);
                eventValues.put("originalAllDay", eventDraft.isAllDay() ? 1 : 0);
                // All-day events are stored in UTC; the rest use the zone from
                // CalendarColorUtils.getTimeZone.
                eventValues.put("eventTimezone", eventDraft.isAllDay() ?
                        Time.TIMEZONE_UTC :
                        CalendarColorUtils.getTimeZone(context, null));

                ops.add(ContentProviderOperation.newInsert(
                        CalendarContract2.CalendarColumns2.contentUri)
                        .withValues(eventValues)
                        .build());

                // reminder
                eventValues.clear();
                int remindTimeOfEvent;
                // Reminder minutes come from separate settings for timed and all-day events; a
                // value of EventReminder.NONE adds no reminder row.
                if (!eventDraft.isAllDay()) {
                    remindTimeOfEvent = (Integer) CalendarApplication.getInstance().getSetting(
                            "remindTimeOfEvent");
                } else {
                    remindTimeOfEvent = (Integer) CalendarApplication.getInstance().getSetting(
                            "remindTimeOfAllDayEvent");
                }

                if (remindTimeOfEvent != CalendarConstants.EventReminder.NONE) {
                    int remindMethod = (Integer) CalendarApplication.getInstance().getSetting(
                            "reminderMethod");
                    eventValues.put("minutes", remindTimeOfEvent);
                    eventValues.put("method", remindMethod);

                    // withValueBackReference fills event_id with the id from operation 0, the
                    // event insert, so both rows go in one batch.
                    ops.add(ContentProviderOperation.newInsert(
                            CalendarContract2.Reminders.contentUri)
                            .withValues(eventValues).withValueBackReference(
                                    "event_id", 0)
                            .build());
                }


                // The batch is applied in the background under token 1, with the caller's cookie.
                startBatch(1,
                        cookie, "com.velberia.calendar",
                        ops, 0);
            }


        }

        /**
         * Writes nothing here: the draft's times, title, calendar, color and rrule go to
         * CalendarController.createEvent, and the 32768 bit is added to the flags only for all-day
         * drafts.
         */
        private void scheduleEventCreation(EventDraft eventDraft, Context context) {
            CalendarController.getInstance(context)
                    .createEvent(
                            this,
                            1,
                            -1,
                            eventDraft.getStartTime(),
                            eventDraft.getEndTime(),
                            -1,
                            -1,
                            (eventDraft.isAllDay() ? 32768L : 0L) | 0x80L,
                            -1,
                            eventDraft.getTitle(),
                            eventDraft.getCalendarId(),
                            eventDraft.getColor(),
                            null,
                            eventDraft.getRrule()
                    );
        }
    }

    private class SpeechTimeoutTask extends TimerTask {
        // Default timeout is 20 seconds

        @Override
        public void run() {
            // Runs on the Timer thread 20 s after speech began; cancelListening then suppresses
            // the upload and any further UI messages.
            cancelListening();
        }
    }
}
