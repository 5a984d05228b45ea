/*
 * Opens the event editor for either a new event or an existing one. onCreate reads the request
 * from the arguments. onCreateView builds the EventEditController and starts two asynchronous
 * loads: the existing event through EventQueryHandler, and the saveable calendars through an
 * AsyncQueryHandler; a new event is instead built at once from the arguments. Whichever load
 * finishes last calls showWhenLoaded, which hands the event, its unedited copy and the calendars
 * cursor to the controller and to the EventSaver, so both hold the same objects. The save button
 * runs save, and the results of the editor's sub-screens come back through onActivityResult into
 * the controller.
 */
package com.android.calendar.event;

import android.app.Activity;
import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.calendar.AttachmentController;
import com.android.calendar.CalendarApplication;
import com.android.calendar.CalendarConstants;
import com.android.calendar.CalendarConstants.AttendeeInfo;
import com.android.calendar.CalendarConstants.EventReminder;
import com.android.calendar.CalendarModel;
import com.android.calendar.dialogs.CalendarPickerDialog;
import com.android.calendar.reminder.ReminderItem;
import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.view.BackPressedListener;
import com.android.colorpicker.HsvColorComparator;
import com.velberia.calendar.R;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.utils.AccountUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The event editor: a new event (arguments beginTime, endTime, allDay, title, calendar_id,
 * color, location, rrule) or an existing one (event_id, and for a repeating event the
 * occurrence's beginTime / endTime and update_mode, which occurrences a save changes). The
 * editing itself is EventEditController's; this fragment loads the event and the calendars,
 * saves, and hands the editor what its sub-screens return.
 */
public class EditEventFragment extends Fragment implements EventQueryHandler.EventLoadListener,
        CalendarPickerDialog.OnCalendarChosenListener, BackPressedListener {

    /**
     * The calendars an event can be saved in, in the calendar picker's order; the editor reads
     * the colour at index 3 and the other columns by name.
     */
    private static final String[] CALENDARS_PROJECTION = {
            "_id",                   // 0
            "calendar_displayName",  // 1
            "name",                  // 2
            "calendar_color",        // 3
            "isPrimary",             // 4
            "calendar_access_level", // 5
            "account_name",          // 6
            "account_type",          // 7
    };
    /**
     * Has three placeholders, filled in order from CalendarColumns.defaultValues when the query
     * starts: an access level the calendar must exceed, a source to exclude (a null source always
     * passes), and the deleted value to match.
     */
    private static final String CALENDARS_WHERE =
            "calendar_access_level>? AND (source!=? OR source is null) AND deleted=?";

    /**
     * Matches one or two hour digits, a colon and two minute digits anywhere in a reminder's text;
     * toReminders uses only the first match, so "9:30" gives 9 and 30.
     */
    private static final Pattern TIME_OF_DAY = Pattern.compile("(\\d{1,2}):(\\d{2})");

    /** Which occurrences of a repeating event a save changes (EventCursorMapper.MODIFY_*). */
    int updateMode = EventCursorMapper.MODIFY_ALL;

    /**
     * The controller, saver and attachmentController are all created in onCreateView, so they are
     * null until the view exists.
     */
    private EventEditController controller;
    private EventCursorMapper.EventSaver saver;
    private AttachmentController attachmentController;
    /**
     * Stays null until a new event is built or the existing one loads, and onActivityResult
     * ignores results while it is null; originalEvent is the unedited copy of a loaded event and
     * stays null for a new one.
     */
    private CalendarConstants event;
    private CalendarConstants originalEvent;
    /**
     * Owned here once the query delivers it: it is closed in onDestroyView, or closed at once if
     * the fragment is no longer added when it arrives.
     */
    private Cursor calendarsCursor;
    /**
     * Stays -1 when the arguments carry no event_id, and only a value above 0 means an existing
     * event to load; begin and end stay 0 when absent, which onEventLoaded treats as no
     * occurrence.
     */
    private long eventId = -1;
    private long begin;
    private long end;

    private final View.OnClickListener saveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            save();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments are read as an empty Bundle, so every value falls back to its default
        // and the editor opens a new event.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        eventId = args.getLong("event_id", -1);
        begin = args.getLong("beginTime", 0);
        end = args.getLong("endTime", 0);
        updateMode = args.getInt("update_mode", EventCursorMapper.MODIFY_ALL);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_event, container, false);
        // the editor covers the screen below it and takes its touches
        view.setClickable(true);
        Activity activity = getActivity();
        saver = new EventCursorMapper.EventSaver(activity, new EventCursorMapper(activity));
        // The controller gets 1 for an existing event and 0 for a new one, and it gets the update
        // mode read in onCreate before any event is set.
        controller = new EventEditController((AppCompatActivity) activity, this, view, saver,
                saveListener, eventId > 0 ? 1 : 0, false);
        controller.setUpdateMode(updateMode);
        attachmentController = new AttachmentController(this, controller);

        // An existing event arrives later in onEventLoaded. A new one is built here synchronously,
        // so for a new event the calendars result alone completes showWhenLoaded.
        if (eventId > 0) {
            new EventQueryHandler(activity.getContentResolver(), this).loadEvent(eventId);
        } else {
            event = createNewEvent(getArguments() != null ? getArguments() : new Bundle());
        }
        new AsyncQueryHandler(activity.getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                // The view may be gone before the query returns; the cursor is then closed here,
                // because no field takes it.
                if (!isAdded()) {
                    if (cursor != null) {
                        cursor.close();
                    }
                    return;
                }
                // Either this callback or onEventLoaded may come last; showWhenLoaded returns
                // early until both the event and this cursor are present.
                calendarsCursor = cursor;
                showWhenLoaded();
            }
        }.startQuery(0, null, CalendarContract2.CalendarColumns.contentUri, CALENDARS_PROJECTION,
                CALENDARS_WHERE, CalendarContract2.CalendarColumns.defaultValues, null);
        return view;
    }

    /**
     * A new event with the request's values, the default time zone, the accounts' colours and the
     * default reminder of the settings.
     */
    private CalendarConstants createNewEvent(Bundle args) {
        CalendarConstants model = new CalendarConstants();
        model.title = args.getString("title");
        model.startMillis = begin;
        model.endMillis = end;
        model.allDay = args.getBoolean("allDay", false);
        model.location = args.getString("location");
        model.rrule = args.getString("rrule");
        // A calendar_id of 0 or below leaves the model's calendar unset, so showWhenLoaded passes
        // -1 as the selected calendar.
        long calendarId = args.getLong("calendar_id", -1);
        if (calendarId > 0) {
            model.calendarId = calendarId;
        }
        // Both 0 and -1 count as no colour given; any other value becomes the event colour.
        int color = args.getInt("color", 0);
        if (color != 0 && color != -1) {
            model.setEventColor(color);
        }
        model.timezone = CalendarColorUtils.getDefaultTimezone(getActivity(), null);
        // the event colours of the accounts, as EventQueryHandler reads them for an existing event
        Cursor colors = getActivity().getContentResolver().query(
                CalendarContract2.CalendarColorsContract.contentUri, EventCursorMapper.COLORS_PROJECTION,
                "color_type=?", new String[]{"1"}, null);
        // The query runs synchronously on the calling thread, and a null cursor leaves
        // colorProvider unset. Columns 1 to 4 are read by position from COLORS_PROJECTION, and the
        // list is sorted with HsvColorComparator before it is attached.
        if (colors != null) {
            CalendarColorList colorList = new CalendarColorList();
            while (colors.moveToNext()) {
                colorList.addColor(colors.getString(1), colors.getString(2), colors.getInt(3),
                        colors.getInt(4));
            }
            colors.close();
            colorList.sort(new HsvColorComparator());
            model.colorProvider = colorList;
        }
        CalendarApplication app = CalendarApplication.getInstance();
        // All-day and timed events read separate settings. A value equal to EventReminder.UNSET
        // adds no reminder; any other value adds one reminder with the configured method.
        int minutes = (Integer) app.getSetting(model.allDay ? "remindTimeOfAllDayEvent" : "remindTimeOfEvent");
        if (minutes != EventReminder.UNSET) {
            model.reminders.add(EventReminder.create(minutes, (Integer) app.getSetting("reminderMethod")));
        }
        return model;
    }

    @Override
    public void onEventLoaded(int token, CalendarConstants loaded) {
        // A result that arrives after the fragment is detached is dropped.
        if (!isAdded()) {
            return;
        }
        if (loaded == null) {
            // the event is gone
            getFragmentManager().popBackStack();
            return;
        }
        // Only token 0 carries the event to edit; results with other tokens are ignored here.
        if (token != 0) {
            return;
        }
        // the occurrence the user opened stands in for the series' first one
        if (begin > 0 && end >= begin) {
            loaded.originalStart = begin;
            loaded.originalEnd = end;
        }
        // The copy is taken after originalStart and originalEnd are set but before startMillis and
        // endMillis move to the occurrence. So originalEvent keeps the loaded start and end, while
        // both objects carry the occurrence bounds.
        originalEvent = loaded.copy();
        event = loaded;
        // This needs begin above 0 and end not before it; a missing or inverted range keeps the
        // loaded times.
        if (begin > 0 && end >= begin) {
            event.startMillis = begin;
            event.endMillis = end;
        }
        showWhenLoaded();
    }

    /** Shows the event once both it and the calendars are there. */
    private void showWhenLoaded() {
        // Called from both load callbacks, this does its work only once the event, the calendars
        // cursor and the controller all exist.
        if (event == null || calendarsCursor == null || controller == null) {
            return;
        }
        // A calendarId of 0 or below is passed as -1.
        long selectedCalendarId = event.calendarId > 0 ? event.calendarId : -1;
        controller.setCalendarsCursor(calendarsCursor, isResumed(), selectedCalendarId,
                event.localId);
        controller.setEvent(event, originalEvent);
        saver.setEvent(event, originalEvent);
    }

    private void save() {
        // Nothing happens when the controller refuses the input. The saver gets the update mode
        // first, so a repeating event's save changes the occurrences the request chose. The
        // combined flags ask it to save and then exit, and a sync is requested right after run
        // returns.
        if (controller.canSave()) {
            saver.setModifyWhich(updateMode);
            saver.setMode(EventCursorMapper.DONE_SAVE | EventCursorMapper.DONE_EXIT);
            saver.run();
            AccountUtils.requestSync(getActivity(), false);
        }
    }

    @Override
    public void onCalendarChosen(int position, CalendarModel calendar) {
        controller.onCalendarSelected(position, calendar);
    }

    @Override
    public void onBackPressed() {
        // The controller gets the key first; only when it returns false does the editor leave the
        // back stack.
        if (!controller.handleBackPressed()) {
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK are dropped, and so are any that arrive before the event
        // exists.
        if (resultCode != Activity.RESULT_OK || event == null) {
            return;
        }
        // These three codes reach the attachment controller before the null check on data.
        if (requestCode == 12 || requestCode == 13 || requestCode == 14) {
            // a photo taken comes back without data
            attachmentController.onActivityResult(requestCode, data);
            return;
        }
        if (data == null) {
            return;
        }
        // Each request code reads one sub-screen's extras, and unknown codes are ignored.
        switch (requestCode) {
            case 0:
                controller.setLocation(data.getStringExtra("edit_text"),
                        data.getStringExtra("edit_geo_location"));
                break;
            case 2:
                ArrayList<ReminderItem> items = data.getParcelableArrayListExtra("remind_time_list");
                // Conversion uses the event's current allDay flag, so the same items give
                // different minutes for an all-day event.
                controller.setReminders(toReminders(items, event.allDay));
                break;
            case 3:
                controller.onRecurrenceSet(data.getStringExtra("rrule_str"),
                        data.getStringExtra("rdate_str"), data.getBooleanExtra("lunar_event", false));
                break;
            case 4:
                controller.changeTimeZone(data.getStringExtra("EXTRA_TIMEZONE_ID"));
                break;
            case 6:
                @SuppressWarnings("unchecked")
                List<AttendeeInfo> members = (List<AttendeeInfo>) data.getSerializableExtra("extra_members");
                // Members are keyed by identity, or by email when identity is empty. A repeated
                // key replaces the earlier member but keeps its first position in the
                // LinkedHashMap, and a null list gives an empty map.
                LinkedHashMap<String, AttendeeInfo> attendees = new LinkedHashMap<String, AttendeeInfo>();
                if (members != null) {
                    for (AttendeeInfo member : members) {
                        attendees.put(TextUtils.isEmpty(member.identity) ? member.email : member.identity, member);
                    }
                }
                controller.setAttendeesMap(attendees);
                controller.setAttendees(attendees);
                break;
            case 16:
                controller.onDescriptionChanged(data.getStringExtra("content"));
                break;
            default:
                break;
        }
    }

    /**
     * The reminders the reminder screen picked. Its items keep the method in amount, the count in
     * unit and the unit in interval (1 minute, 2 hour, 3 day, 4 week); an all-day event's
     * reminder rings at the time of day its text ends with ("1天前 17:00"; else extra and flags,
     * hour and minute), on the day itself (count 0) or the count of days or weeks before.
     */
    static ArrayList<EventReminder> toReminders(List<ReminderItem> items, boolean allDay) {
        ArrayList<EventReminder> reminders = new ArrayList<EventReminder>();
        // A null list gives an empty list, never null.
        if (items == null) {
            return reminders;
        }
        for (ReminderItem item : items) {
            int minutes;
            if (allDay) {
                // Only interval 4 multiplies the count by 7; any other interval counts it as days.
                int days = item.getUnit() * (item.getInterval() == 4 ? 7 : 1);
                // The fallback time of day is extra hours plus flags minutes; for example, extra 9
                // and flags 30 give 570. A time found in the key replaces this value.
                int timeOfDay = item.getExtra() * 60 + item.getFlags();
                Matcher time = TIME_OF_DAY.matcher(item.getKey() == null ? "" : item.getKey());
                if (time.find()) {
                    timeOfDay = Integer.parseInt(time.group(1)) * 60 + Integer.parseInt(time.group(2));
                }
                // On the day itself the result is negative, a time after the day starts, so 9:30
                // gives -570. Otherwise it is the days before minus the time of day: 1 day at
                // 17:00 gives 1440 - 1020 = 420, and 2 weeks at 9:00 give 14 * 1440 - 540 = 19620.
                minutes = days == 0 ? -timeOfDay : days * 1440 - timeOfDay;
            } else {
                // Interval 2 means hours, 3 days and 4 weeks, and anything else means minutes; for
                // example, count 2 at interval 2 gives 120.
                int factor = item.getInterval() == 2 ? 60 : item.getInterval() == 3 ? 1440
                        : item.getInterval() == 4 ? 10080 : 1;
                minutes = item.getUnit() * factor;
            }
            EventReminder reminder = EventReminder.create(minutes, item.getAmount());
            // An item equal to a reminder already added is skipped, so the first of two equal
            // reminders is kept.
            if (!reminders.contains(reminder)) {
                reminders.add(reminder);
            }
        }
        return reminders;
    }

    @Override
    public void onDestroyView() {
        // Any dialog the controller has open is dismissed before the view goes.
        if (controller != null) {
            controller.dismissDialog();
        }
        attachmentController.release();
        // The calendars cursor is closed and cleared, so a recreated view waits for a fresh query
        // before it shows the event.
        if (calendarsCursor != null) {
            calendarsCursor.close();
            calendarsCursor = null;
        }
        super.onDestroyView();
    }
}
