/*
 * Shows one event occurrence and acts on it. The id comes from the last segment of the intent data
 * and the occurrence's begin and end from extras; EventQueryHandler loads the event asynchronously
 * and onEventLoaded fills every row. For a repeating event, edit and delete first ask which
 * occurrences to change, and pendingDelete remembers which action to take when the choice comes
 * back. The editor is added over the screen on the back stack. When it leaves, the back-stack
 * listener reloads the event, and finish and onBackPressed close the editor before the activity.
 */
package com.android.calendar;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.TextView;

import com.android.calendar.CalendarConstants.AttendeeInfo;
import com.android.calendar.CalendarConstants.EventReminder;
import com.android.calendar.attachment.Attachment2;
import com.android.calendar.event.AttendeesView;
import com.android.calendar.event.EditEventFragment;
import com.android.calendar.event.EventCursorMapper;
import com.android.calendar.event.EventQueryHandler;
import com.android.calendar.reminder.ReminderItem;
import com.android.calendar.share.sharepic.ShareInfo;
import com.android.calendar.share.sharepic.SharePicDialog;
import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.view.BackPressedListener;
import com.velberia.calendar.R;
import com.velberia.calendar.StatusBarActivity;
import com.velberia.calendar.dialog.BottomActionDialog;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.provider.UserContract;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.calendarcommon.recurrence.RecurrenceRule;
import com.velberia.lunar.LunarDate;
import com.velberia.util.AppUtils;

import org.joda.time.format.ISODateTimeFormat;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.TimeZone;

/**
 * One event (data .../events/&lt;id&gt;, extras beginTime / endTime of the occurrence): its time,
 * repeat, place, reminders, members, attachments and description. The user can mark it done,
 * delete it (for a repeating event this occurrence, this and the following ones, or all), edit
 * it, see its whole title and who made it, and share it as a picture.
 */
public class EventInfoActivity extends StatusBarActivity implements View.OnClickListener,
        EventQueryHandler.EventLoadListener, RecurrenceEventModifyListener {

    /**
     * Shared by openEditor, the back-stack listener, finish and onBackPressed to find the editor.
     */
    private static final String TAG_EDIT_EVENT = "edit_event";
    /** The values of delete_repeating_values (0 this one, 1 following, 2 all) as MODIFY_*. */
    private static final int[] MODIFY_CHOICES = {EventCursorMapper.MODIFY_SELECTED,
            EventCursorMapper.MODIFY_ALL_FOLLOWING, EventCursorMapper.MODIFY_ALL};

    /**
     * -1 means no valid id, and readIntent closes the screen in that case.
     */
    private long eventId = -1;
    /**
     * Millis of the occurrence shown. Both are 0 until read from the extras and are replaced by
     * the event's own times when missing or inverted.
     */
    private long begin;
    private long end;
    private CalendarConstants event;
    /**
     * Set once a delete starts, so a load that then finds no row closes the screen without the
     * not-exist toast.
     */
    private boolean deleting;
    /** Whether the occurrences asked for are to be deleted (else edited). */
    private boolean pendingDelete;

    private View header;
    private TextView titleView;
    private TextView timeView;
    private TextView recurrenceView;
    private TextView locationView;
    private TextView reminderView;
    private TextView calendarView;
    private TextView descriptionView;
    private TextView attachmentsView;
    private TextView doneButton;
    private AttendeesView attendeesView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_info);
        header = findViewById(R.id.event_info_header);
        titleView = (TextView) findViewById(R.id.event_title_text);
        timeView = (TextView) findViewById(R.id.event_time_text);
        recurrenceView = (TextView) findViewById(R.id.event_recurrence_text);
        locationView = (TextView) findViewById(R.id.event_location_text);
        reminderView = (TextView) findViewById(R.id.event_reminder_text);
        calendarView = (TextView) findViewById(R.id.event_calendar_text);
        descriptionView = (TextView) findViewById(R.id.event_description_text);
        attachmentsView = (TextView) findViewById(R.id.event_attachments_text);
        attendeesView = (AttendeesView) findViewById(R.id.event_attendees);
        doneButton = (TextView) findViewById(R.id.event_done);
        findViewById(R.id.navigator_back_image).setOnClickListener(this);
        findViewById(R.id.event_edit).setOnClickListener(this);
        findViewById(R.id.event_delete).setOnClickListener(this);
        findViewById(R.id.event_share).setOnClickListener(this);
        doneButton.setOnClickListener(this);
        titleView.setOnClickListener(this);
        calendarView.setOnClickListener(this);

        // Fires on every back-stack change but reloads only once no editor is left and the
        // activity is not finishing.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // back from the editor: show what it saved
                if (getFragmentManager().findFragmentByTag(TAG_EDIT_EVENT) == null && !isFinishing()) {
                    loadEvent();
                }
            }
        });
        readIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        readIntent(intent);
    }

    /** The event id is the last segment of the data, whichever events table it names. */
    private void readIntent(Intent intent) {
        Uri data = intent.getData();
        // Reset first so an id from an earlier intent is never reused; a missing or non-numeric
        // last segment leaves -1 and closes the screen.
        eventId = -1;
        if (data != null) {
            try {
                eventId = Long.parseLong(data.getLastPathSegment());
            } catch (NumberFormatException e) {
                eventId = -1;
            }
        }
        begin = intent.getLongExtra("beginTime", 0);
        end = intent.getLongExtra("endTime", 0);
        // The title and colour from the extras show at once, before the load finishes; a colour of
        // 0 counts as absent.
        String title = intent.getStringExtra("title");
        if (title != null) {
            titleView.setText(title);
        }
        int color = intent.getIntExtra("eventColor", 0);
        if (color != 0) {
            header.setBackgroundColor(CalendarColorUtils.getDisplayColor(color));
        }
        if (eventId < 0) {
            finish();
            return;
        }
        loadEvent();
    }

    private void loadEvent() {
        new EventQueryHandler(getContentResolver(), this).loadEvent(eventId);
    }

    @Override
    public void onEventLoaded(int token, CalendarConstants loaded) {
        // The load is asynchronous and may complete after the screen is gone.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (loaded == null) {
            if (!deleting) {
                AppUtils.showToast(this, R.string.event_not_exist);
            }
            finish();
            return;
        }
        // Only results with token 0 are shown, although a null result of any token has already
        // closed the screen above.
        if (token != 0) {
            return;
        }
        event = loaded;
        // the occurrence the user opened
        if (begin <= 0 || end < begin) {
            begin = event.startMillis;
            end = event.endMillis;
        }
        event.originalStart = begin;
        event.originalEnd = end;
        showEvent();
    }

    private void showEvent() {
        // An event colour of -1 means the event has none of its own, so the calendar's colour is
        // used.
        int color = event.getEventColor() != -1 ? event.getEventColor() : event.getCalendarColor();
        header.setBackgroundColor(CalendarColorUtils.getDisplayColor(color));
        titleView.setText(TextUtils.isEmpty(event.title) ? getString(R.string.no_title_label) : event.title);
        timeView.setText(CalendarColorUtils.getDisplayedDatetime(begin, end, System.currentTimeMillis(),
                TimeZone.getDefault().getID(), event.allDay, this, false, event.lunarType == 1));

        String repeat = null;
        if (!TextUtils.isEmpty(event.rrule)) {
            RecurrenceRule rule = new RecurrenceRule();
            // An all-day event's start is read in UTC and any other in the event's own timezone,
            // so the rule's start date falls on the event's calendar day.
            Time start = new Time(event.allDay ? Time.TIMEZONE_UTC : event.timezone);
            start.set(event.startMillis);
            rule.setStartDate(start);
            try {
                rule.parse(event.rrule);
                repeat = RecurrenceFormatter.describeRecurrence(this, getResources(), rule, true, true);
            } catch (IllegalArgumentException e) {
                repeat = null;
            }
            if (repeat == null) {
                repeat = getString(R.string.custom);
            }
        } else if (!TextUtils.isEmpty(event.rdate)) {
            LunarDate lunar = new LunarDate(event.startMillis);
            repeat = String.format(getString(R.string.lunar_recurrence), lunar.getMonthName(), lunar.getDayName());
        }
        setRow(recurrenceView, repeat);
        setRow(locationView, event.location);
        setRow(reminderView, describeReminders());
        calendarView.setText(event.calendarName);
        setRow(descriptionView, event.descriptionText);
        setRow(attachmentsView, describeAttachments());

        LinkedHashMap<String, AttendeeInfo> attendees = event.attendees;
        attendeesView.setAttendees(attendees != null ? attendees : new LinkedHashMap<String, AttendeeInfo>());
        // The view always gets a map, empty when the event has none, and is hidden when there are
        // no attendees.
        attendeesView.setVisibility(attendees == null || attendees.isEmpty() ? View.GONE : View.VISIBLE);

        doneButton.setText(event.finished == 1 ? R.string.mark_unfinish : R.string.mark_finish);
        titleView.setAlpha(event.finished == 1 ? 0.5f : 1f);
        // Edit and delete are hidden when the event cannot be modified; done stays available.
        boolean canModify = event.canModify;
        findViewById(R.id.event_edit).setVisibility(canModify ? View.VISIBLE : View.GONE);
        findViewById(R.id.event_delete).setVisibility(canModify ? View.VISIBLE : View.GONE);
    }

    private static void setRow(TextView view, String text) {
        // Null or empty text hides the row; for example, an event with no location shows no place
        // row.
        view.setText(text);
        view.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /** The reminders in the words of the reminder screen, earliest first. */
    private String describeReminders() {
        if (event.reminders == null || event.reminders.isEmpty()) {
            return null;
        }
        // All-day and timed events use different unit and title arrays and different formatters.
        String[] units = getResources().getStringArray(event.allDay
                ? R.array.event_detail_all_day_reminder_desc : R.array.event_detail_not_all_day_reminder_desc);
        String[] titles = getResources().getStringArray(event.allDay
                ? R.array.detail_remind_allday_titles : R.array.detail_remind_nonallday_titles);
        // Sorts the loaded event's own list in place, so the order stays after this call.
        Collections.sort(event.reminders);
        StringBuilder text = new StringBuilder();
        for (EventReminder reminder : event.reminders) {
            // A separator goes before every item except the first.
            if (text.length() > 0) {
                text.append('\u3001');
            }
            text.append(event.allDay
                    ? ReminderItem.formatReminder(units, titles, reminder.getMinutes(), this)
                    : ReminderItem.formatMinutes(units, titles, reminder.getMinutes()));
        }
        return text.toString();
    }

    private String describeAttachments() {
        // Titles of this event's attachments, one per line, skipping rows whose status equals the
        // excluded value.
        Cursor cursor = getContentResolver().query(CalendarContract2.Attachments.contentUri,
                CalendarContract2.Attachments.projection, "eventId=? AND status!=?",
                new String[]{String.valueOf(event.id), "64"}, null);
        // A null cursor gives null and no rows give an empty string; setRow hides the row in both
        // cases.
        if (cursor == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        try {
            while (cursor.moveToNext()) {
                Attachment2 attachment = Attachment2.fromCursor(cursor);
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(attachment.getTitle());
            }
        } finally {
            cursor.close();
        }
        return text.toString();
    }

    @Override
    public void onClick(View v) {
        // Until the event has loaded, only back works and every other button is ignored.
        if (event == null && v.getId() != R.id.navigator_back_image) {
            return;
        }
        switch (v.getId()) {
            case R.id.navigator_back_image:
                finish();
                break;
            case R.id.event_done:
                toggleDone();
                break;
            case R.id.event_edit:
                // A repeating event asks which occurrences to edit; a single one opens the editor
                // for the whole event.
                if (EventCursorMapper.isRecurringEvent(event)) {
                    chooseOccurrences(R.string.edit_repeating_event, false);
                } else {
                    openEditor(EventCursorMapper.MODIFY_ALL);
                }
                break;
            case R.id.event_delete:
                if (EventCursorMapper.isRecurringEvent(event)) {
                    chooseOccurrences(R.string.delete_repeating_event, true);
                } else {
                    confirmDelete();
                }
                break;
            case R.id.event_share:
                // Null when the event has no calendar reference.
                String calendarSyncId = event.calendarRef != null ? event.calendarRef.getSyncId() : null;
                SharePicDialog.showDialog(getFragmentManager(), new ShareInfo(event.id, event.syncId, calendarSyncId));
                break;
            case R.id.event_title_text:
                EventTitleViewer viewer = new EventTitleViewer();
                Bundle args = new Bundle();
                args.putString("event_title", event.title);
                viewer.setArguments(args);
                viewer.show(getFragmentManager(), EventTitleViewer.TAG);
                break;
            case R.id.event_calendar_text:
                showProperties();
                break;
            default:
                break;
        }
    }

    /**
     * Done is kept per occurrence: the occurrence is saved on its own with the flag turned over,
     * as the agenda's done gesture does.
     */
    private void toggleDone() {
        // Both copies start from the loaded event. original describes it before the change, and
        // done becomes the single occurrence from begin to end, with no repeat and the flag turned
        // over; for example, finished 0 becomes 1.
        CalendarConstants original = event.copy();
        CalendarConstants done = event.copy();
        done.startMillis = begin;
        done.endMillis = end;
        done.rrule = null;
        done.rdate = null;
        done.finished = event.finished == 0 ? 1 : 0;
        new EventCursorMapper(this).mapEvent(done, original, EventCursorMapper.MODIFY_SELECTED);
        // The screen is updated from done without a reload, and a sync is requested afterwards.
        event.finished = done.finished;
        doneButton.setText(event.finished == 1 ? R.string.mark_unfinish : R.string.mark_finish);
        titleView.setAlpha(event.finished == 1 ? 0.5f : 1f);
        AppUtils.showToast(this, event.finished == 1 ? R.string.mark_finish_done : R.string.mark_unfinish_done);
        AccountUtils.requestSync(this, false);
    }

    /** Asks which occurrences the edit or the delete is for. */
    private void chooseOccurrences(int titleId, boolean delete) {
        // Stored because the choice comes back through onModifySelectedInstance, which serves both
        // edit and delete.
        pendingDelete = delete;
        final int[] values = getResources().getIntArray(R.array.delete_repeating_values);
        new AlertDialog.Builder(this)
                .setTitle(titleId)
                .setItems(R.array.delete_repeating_labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onModifySelectedInstance(values[which]);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onModifySelectedInstance(long selectedInstance) {
        // The resource value of the tapped label is the index here, so it must be 0, 1 or 2; for
        // example, picking the second label, value 1, gives MODIFY_ALL_FOLLOWING.
        int modify = MODIFY_CHOICES[(int) selectedInstance];
        if (pendingDelete) {
            deleteEvent(modify);
        } else {
            openEditor(modify);
        }
    }

    private void confirmDelete() {
        final BottomActionDialog dialog = new BottomActionDialog(this);
        dialog.setMessage(R.string.delete_this_event_title);
        dialog.setPositive(R.string.delete_label);
        dialog.setNegative(R.string.cancel);
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A non-repeating event is deleted whole, and only after the positive button.
                deleteEvent(EventCursorMapper.MODIFY_ALL);
            }
        });
        dialog.show();
    }

    private void deleteEvent(int modify) {
        // Set before deleting so a late load stays quiet. finish then closes an open editor first,
        // otherwise the screen.
        deleting = true;
        new EventCursorMapper(this).deleteEvent(event, modify);
        AccountUtils.requestSync(this, false);
        finish();
    }

    private void openEditor(int modify) {
        Bundle args = new Bundle();
        args.putLong("event_id", event.id);
        args.putLong("beginTime", begin);
        args.putLong("endTime", end);
        // The chosen MODIFY_* value goes to the editor as update_mode, together with the
        // occurrence's begin and end.
        args.putInt("update_mode", modify);
        EditEventFragment editor = new EditEventFragment();
        editor.setArguments(args);
        getFragmentManager().beginTransaction()
                .add(R.id.edit_event_pane, editor, TAG_EDIT_EVENT)
                .addToBackStack(TAG_EDIT_EVENT)
                .commitAllowingStateLoss();
    }

    /** Who made the event (the calendar's creator) and when. */
    private void showProperties() {
        String userName = null;
        // The creator's name is looked up only when the event has a creator address. It is read
        // from the fourth column of the users projection and stays null when no row matches.
        if (!TextUtils.isEmpty(event.creatorEmail)) {
            Cursor users = getContentResolver().query(UserContract.Users.contentUri,
                    UserContract.Users.projection, "user_id=?", new String[]{event.creatorEmail}, null);
            if (users != null) {
                try {
                    if (users.moveToFirst()) {
                        userName = users.getString(3);
                    }
                } finally {
                    users.close();
                }
            }
        }
        String date = null;
        Cursor cursor = getContentResolver().query(
                ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, event.id),
                new String[]{"createdTime"}, null, null, null);
        if (cursor != null) {
            try {
                // A missing, null or non-positive createdTime leaves the date null; otherwise it
                // is printed as an ISO 8601 date-time in the default zone.
                if (cursor.moveToFirst() && !cursor.isNull(0) && cursor.getLong(0) > 0) {
                    date = ISODateTimeFormat.dateTime().print(cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        }
        EventPropertyFragment fragment = new EventPropertyFragment();
        Bundle args = new Bundle();
        args.putString("extra_user_name", userName);
        args.putString("extra_date", date);
        fragment.setArguments(args);
        fragment.show(getFragmentManager(), "EventPropertyFragment");
    }

    /** The editor over this screen closes itself with finish(): close only the editor. */
    @Override
    public void finish() {
        Fragment editor = getFragmentManager().findFragmentByTag(TAG_EDIT_EVENT);
        // While the editor is added, finish only pops it off the back stack, and the listener from
        // onCreate then reloads the event.
        if (editor != null && editor.isAdded()) {
            getFragmentManager().popBackStack();
            return;
        }
        super.finish();
    }

    @Override
    public void onBackPressed() {
        Fragment editor = getFragmentManager().findFragmentByTag(TAG_EDIT_EVENT);
        // The editor decides for itself what back does; without an editor, back closes the screen.
        if (editor instanceof BackPressedListener) {
            ((BackPressedListener) editor).onBackPressed();
            return;
        }
        super.onBackPressed();
    }
}
