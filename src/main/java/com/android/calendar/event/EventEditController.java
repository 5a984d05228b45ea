/*
 * Drives the event edit screen: it finds the views under a root view, copies a CalendarConstants
 * event into them, reacts to taps, pickers and activity results, and writes the edited values back
 * into that same event object before an EventCursorMapper.EventSaver stores it. The constructor
 * binds every panel and then shows the loading state through setEvent(null, null). The host later
 * calls setEvent with the loaded event and setCalendarsCursor with the calendar list. User edits
 * call markChanged, which sets eventChanged and enables the save button, and the back button,
 * handleBackPressed and onSaveClicked read that flag to choose between finishing, saving and
 * asking. Start and end live in two shared Time objects whose zone follows event.timezone, and
 * canSave runs fillEventFromViews to copy them and the other view state into the event.
 */
package com.android.calendar.event;

import android.accounts.Account;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.edit.image.ImageFiles;
import cn.norvavio.note.edit.share.KCheckedPreviewView;

import com.android.calendar.ActionAdapter;
import com.android.calendar.ActionDialogFragment;
import com.android.calendar.AttachmentController;
import com.android.calendar.AttachmentQueryHandler;
import com.android.calendar.CalendarApplication;
import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.CalendarConstants;
import com.android.calendar.CalendarConstants.AttendeeInfo;
import com.android.calendar.CalendarConstants.EventReminder;
import com.android.calendar.CalendarModel;
import com.android.calendar.EventDetailRecurrenceActivity;
import com.android.calendar.EventDetailReminderActivity;
import com.android.calendar.EventDetailTimezoneListActivity;
import com.android.calendar.InviteMemberActivity;
import com.android.calendar.LocationActivity;
import com.android.calendar.RecipientChipsHolder;
import com.android.calendar.RecurrenceFormatter;
import com.android.calendar.attachment.Attachment2;
import com.android.calendar.attachment.AttachmentInfo;
import com.android.calendar.attachment.NoteListAdapter;
import com.android.calendar.dialogs.CalendarPickerDialog;
import com.android.calendar.recurrencepicker.RecurrencePickerDialog;
import com.android.calendar.reminder.ReminderItem;
import com.android.calendar.utils.CalendarUtilities;
import com.velberia.util.ViewUtils;
import com.android.datepicker.DatePicker;
import com.android.datepicker.DatePickerPresenter;
import com.android.datepicker.DateTimePickerFragment;
import com.android.datepicker.PickerAnalytics;
import com.android.datepicker.PickerState;
import com.velberia.util.TimeZoneInfo;
import com.android.timezonepicker.TimeZonePickerDialog;
import de.hdodenhof.circleimageview.CircleImageView;
import com.google.android.collect.Lists;
import com.google.common.base.Strings;
import com.velberia.analytics.Analytics;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.R;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.dialog.BottomActionDialog;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.model.User;
import com.velberia.calendar.note.EditNoteActivity;
import com.velberia.calendar.service.SyncService;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.wxapi.WXEntryActivity;
import com.velberia.core.EditLock;
import com.velberia.core.TitleInputFilter;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendarcommon.recurrence.RecurrenceRule;
import com.velberia.crypto.FileUriUtils;
import com.velberia.log.LogUtils;
import com.velberia.lunar.LunarDate;
import com.velberia.crypto.StringUtils2;
import com.velberia.util.AppUtils;
import com.velberia.util.CalendarDateUtil;
import com.velberia.util.CommonUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One instance serves as the listener for dialog cancel and button clicks, view clicks, action
 * dialog items, note list actions, recurrence results, inline date changes, date-time confirmation
 * and time zone picks. The two onClick overloads are told apart only by their parameter type, View
 * or DialogInterface.
 */
public class EventEditController implements
        DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener,
        View.OnClickListener,
        ActionAdapter.OnItemClickListener,
        NoteListAdapter.NoteActionListener,
        RecurrencePickerDialog.RecurrencePickerListener,
        DatePicker.OnDateChangedListener,
        DateTimePickerFragment.ConfirmListener,
        TimeZonePickerDialog.OnTimeZoneSetListener {
    /**
     * Colors offered by the event's color provider, filled in loadPresetColors. The field is
     * static, so the most recently loaded set is seen by every instance and is still there when
     * the next screen opens.
     */
    private static int[] presetColors;
    public static String deleteEventAction = "delete_event";
    private static InputFilter[] titleFilters = new InputFilter[] { new TitleInputFilter() };

    private AttachmentQueryHandler attachmentQueryHandler;
    private NoteListAdapter attachmentAdapter;
    private RecyclerView attachmentList;

    private android.support.v7.app.AppCompatActivity activity;
    /**
     * The event being edited. Views and pickers write into it directly, and fillEventFromViews
     * completes it just before a save.
     */
    private CalendarConstants event;
    /**
     * The copy passed in with setEvent; onCalendarMoved reads its recurrence fields and the member
     * button sends its attendees as the original member list.
     */
    private CalendarConstants originalEvent;
    private EventCursorMapper.EventSaver eventSaver;
    private EditEventFragment fragment;
    /**
     * Set only by markChanged and never cleared in this class; the back button, handleBackPressed
     * and onSaveClicked use it to decide whether to finish silently.
     */
    private boolean eventChanged;
    View mainView;
    View topHalf;
    private View bottomBar;
    EditText titleEdit;
    /**
     * The preview's tag holds the raw description text, and fillEventFromViews and openNoteEditor
     * read that tag rather than the rendered content.
     */
    private KCheckedPreviewView descriptionPreview;
    private final ImageView statusBarView;
    TextView loadingMessage;
    private ProgressDialog progressDialog;
    private View rootView;
    /**
     * Calendars the event may belong to, set in setCalendarsCursor; the row at calendarIndex is
     * the chosen one and fillEventFromViews reads its id from column 0.
     */
    private Cursor calendarsCursor;
    /**
     * When it holds a RecipientChipsHolder, setEvent releases it and drops the reference before
     * binding a new event.
     */
    private Object chipsAdapter;
    EventStateTracker eventStateTracker;
    boolean tabletLayout;
    View backButton;
    TextView saveButton;
    TextView calendarTitle;
    SimpleDateFormat dateFormat;
    SimpleDateFormat timeFormat;
    /**
     * The event's own color, or -1 when the calendar color should be shown; currentColor resolves
     * the two.
     */
    private int colorOverride = -1;
    TextView startDateText;
    TextView startTimeText;
    TextView endDateText;
    TextView endTimeText;
    LinearLayout startTimePanel;
    LinearLayout endTimePanel;
    View timeBottomLine;
    /**
     * Mutable start moment; setEvent may make it the recurrence rule's startDate as well, so
     * changing its fields also changes what the rule sees.
     */
    private Time startTime;
    private Time endTime;
    /**
     * Which end the date picker edits: DateTimeClickListener stores 2 for the start panel and 4
     * for the end panel, and onDateChanged tests those bits.
     */
    int pickerMode = 0;

    private View calendarsPanel;
    private View attachmentPanel;
    View attachmentButton;
    private View timezonePanel;
    private TextView timezoneCountryText;
    private TextView timezoneGmtText;
    /**
     * Time zone entries keyed by zone id, built once in loadTimeZones and read by
     * updateTimeZoneDisplay for the country and GMT texts.
     */
    private Map<String, CalendarDateUtil.TimeZoneEntry> timezoneInfos;

    View locationButton;
    View memberButton;
    View recurrenceButton;
    TextView recurrenceText;
    View recurrenceBottomLine;
    View locationPanel;
    TextView locationText;
    View locationBottomLine;
    CircleImageView colorButton;
    TextView colorNameText;
    TextView reminderText;
    View reminderBottomLine;

    View recurrencePanel;
    View reminderPanel;
    View reminderButton;

    View attendeesLayout;
    View memberBottomLine;
    AttendeesView attendeesList;

    private View toDescriptionButton;
    private View descriptionView;
    private View descriptionTitle;
    private View descriptionPanel;

    /**
     * Working list of attachments shown in the list. Adds, deletes and state changes happen here,
     * and collectAttachments merges it back into event.attachments at save time.
     */
    private List<Attachment2> attachments = Lists.newArrayList();
    /**
     * Attendees last passed to setAttendees; when it is non-empty, fillEventFromViews replaces
     * event.attendees with its contents.
     */
    List<AttendeeInfo> attendeeValues = new ArrayList<AttendeeInfo>();
    private DateTimePickerFragment dateTimePickerFragment;
    /**
     * Screen mode fixed by the constructor; the values 0, 1 and 2 each pick a different starting
     * visibility and enabled state for the panels bound below.
     */
    private int editMode = -1;
    private boolean readOnly;

    /**
     * Cursor row of the chosen calendar, set by setCalendarsCursor and onCalendarSelected and read
     * when filling a new event's calendar.
     */
    private int calendarIndex = 0;
    /**
     * Calendar ids, -1 when unset: selectedCalendarId comes from displayEvent, newCalendarId from
     * the calendar picker and originalCalendarId from setEvent, and onCalendarMoved compares them.
     */
    private long selectedCalendarId = -1L;
    private long newCalendarId = -1L;
    private long originalCalendarId = -1L;
    /**
     * Color of the chosen calendar, read from the cursor, a CalendarModel or the picker; shown
     * whenever colorOverride is -1.
     */
    private int calendarColor = -1;

    private ArrayList<User> users = new ArrayList<User>();
    /**
     * When true, the next setCalendarsCursor call finishes the save; cancelling progressDialog
     * clears it.
     */
    private boolean pendingSave = false;
    private android.support.v7.app.AlertDialog alertDialog;

    /**
     * Set by setUpdateMode, or to 3 when a recurring event changes calendar. Value 1 makes
     * fillEventFromViews drop rrule and rdate and makes hideRecurrenceForMode hide the recurrence
     * controls.
     */
    private int updateMode = 0;
    /**
     * Parsed form of event.rrule, kept in step by setEvent and onRecurrenceSet;
     * updateRecurrenceText describes it and setAllDay rewrites its UNTIL.
     */
    private RecurrenceRule recurrenceRule = new RecurrenceRule();

    /**
     * Minutes of every reminder passed to setReminders, appended on each call without being
     * cleared.
     */
    private ArrayList<Integer> addedReminders = new ArrayList<Integer>();

    /**
     * Host callback that performs the real save; onSaveClicked and the discard dialog's save
     * button call it with the save button as the view.
     */
    private final View.OnClickListener saveListener;

    /**
     * Held locked only while fillEventFromViews clears and refills event.attendees.
     */
    private EditLock editLock;

    /**
     * Order matters here: time zones load before anything is displayed, fields are assigned before
     * views are looked up, the title listeners and both Time objects exist before setEvent(null,
     * null) shows the loading state, bindHeader finds the save button before setupMode writes to
     * it, and each panel is bound before hideReadOnlyButtons touches its buttons.
     */
    public EventEditController(final android.support.v7.app.AppCompatActivity activity,
            EditEventFragment fragment, View rootView,
            EventCursorMapper.EventSaver eventSaver, final View.OnClickListener listener,
            int editMode, boolean readOnly) {
        users.clear();
        loadTimeZones(activity);
        this.editMode = editMode;
        this.saveListener = listener;
        this.readOnly = readOnly;
        this.activity = activity;
        this.rootView = rootView;
        this.eventSaver = eventSaver;
        this.fragment = fragment;

        loadingMessage = (TextView) rootView.findViewById(R.id.loading_message);
        mainView = rootView.findViewById(R.id.main_view);
        topHalf = rootView.findViewById(R.id.top_half);
        bottomBar = rootView.findViewById(R.id.bottom_bar);
        titleEdit = (EditText) rootView.findViewById(R.id.title);
        descriptionPreview = (KCheckedPreviewView) rootView.findViewById(R.id.description_preview);
        // Keeps the title's original background drawable in the view's tag.
        titleEdit.setTag(titleEdit.getBackground());
        statusBarView = (ImageView) rootView.findViewById(R.id.status_bar);

        // Gaining focus on the title sends an analytics event and resets the save button label to
        // the save string.
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Analytics.sendEvent(EventEditController.this.activity,
                            "EVENT-VIEW_EDIT_EVENT-03");
                    saveButton.setText(R.string.save);
                }
            }
        });

        // The keyboard's Done action only hides the keyboard and consumes the event; any other
        // action returns false so the default handling runs.
        titleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CommonUtil.hideKeyboard(titleEdit);
                    return true;
                }
                return false;
            }
        });

        eventStateTracker = new EventStateTracker(activity);
        // The app's default zone is used for both Time objects until setEvent assigns the event's
        // own zone.
        final String timezone = CalendarColorUtils.getDefaultTimezone((Context) activity, (Runnable) null);

        tabletLayout = activity.getResources().getBoolean(R.bool.tablet_config);
        startTime = new Time(timezone);
        // Gives startTime an hour of 9; setEvent overwrites it whenever the event has a positive
        // startMillis.
        startTime.hour = 9;
        endTime = new Time(timezone);
        editLock = new EditLock(null);
        toDescriptionButton = rootView.findViewById(R.id.to_description);
        // Hidden at first; TitleTextWatcher shows it once the title is long and contains
        // punctuation.
        toDescriptionButton.setVisibility(View.GONE);
        descriptionView = rootView.findViewById(R.id.description);
        descriptionTitle = rootView.findViewById(R.id.description_title);
        descriptionPanel = rootView.findViewById(R.id.panel_description);

        // Looks for the first punctuation character in the title. If it sits after index 0, the
        // whole title goes to the note editor as a description and the title is cut to the text
        // before it; for example "Lunch, bring slides" has its comma at index 5, so the title
        // becomes "Lunch". A title that starts with punctuation or has none is left alone.
        toDescriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int idx = -1;
                for (int i = 0; i < titleEdit.getText().toString().length(); i++) {
                    char ch = titleEdit.getText().toString().charAt(i);
                    if (StringUtils2.isPunctuation(ch)
                            || StringUtils2.isCommonPunctuation(ch)) {
                        idx = i;
                        break;
                    }
                }

                if (idx != -1 && idx > 0) {
                    openNoteEditor(titleEdit.getText().toString(), true);
                    titleEdit.setText(titleEdit.getText().toString().substring(0, idx));
                }
            }
        });

        // Opens the note editor in full mode with the raw description kept in the preview's tag.
        descriptionPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNoteEditor((String) descriptionPreview.getTag(), false);
            }
        });

        // A null event shows the loading message and hides the main view until the host supplies
        // the loaded event.
        setEvent(null, null);
        bindHeader(rootView, listener);
        setupMode(rootView);
        bindAttachmentsPanel(rootView);
        bindCalendarsPanel(rootView);
        bindTimezonePanel(rootView);
        bindTimePanels(rootView);
        bindReminderPanel(rootView);
        bindLocationPanel(rootView);
        bindRecurrencePanel(rootView);

        bindAttendeesViews(rootView);
        bindColorPanel(rootView);

        hideReadOnlyButtons(rootView);
        // Creates the attachment adapter last; refreshAttachments and the add, update and delete
        // methods use it, so a real event can only be bound after construction has finished.
        initAttachments();

    }

    /**
     * The list's layout manager refuses vertical scrolling so the list never scrolls on its own,
     * and setHasFixedSize(false) lets its size change with the item count. The adapter reports
     * actions back to this controller through NoteActionListener.
     */
    private void initAttachments() {
        attachmentQueryHandler = new AttachmentQueryHandler(activity);
        attachmentList = (RecyclerView) rootView.findViewById(R.id.attachments);
        attachmentAdapter = new NoteListAdapter(activity, null);
        attachmentList.setHasFixedSize(false);
        attachmentList.setLayoutManager(new LinearLayoutManager(activity) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        attachmentList.setAdapter(attachmentAdapter);
        attachmentAdapter.setListener(this);
    }

    /**
     * Copies each of the event's attachments into the working list, sorts it and hands it to the
     * adapter before refreshing the panel; when the event has no attachments the working list is
     * emptied instead. Nothing happens while no event is loaded.
     */
    private void refreshAttachments() {
        if (event != null) {
            if (event.attachments != null && !event.attachments.isEmpty()) {
                for (Attachment2 attachment : event.attachments) {
                    attachments.add(attachment.copy());
                }
            } else if (!attachments.isEmpty()) {
                attachments.clear();
            }
            // Uses Attachment2's natural order, the same order addAttachment keeps after each
            // insert.
            Collections.sort(attachments);
            attachmentAdapter.setNotes(attachments);
            refreshAttachmentPanel();
        }
    }

    /**
     * Applies a date from the inline picker to the end chosen by pickerMode. A start change keeps
     * the duration: with start 09:00 and end 10:00, moving the start to the next day at 09:00 puts
     * the end at 10:00 on that day. All-day events snap the new start to midnight first. An end
     * change moves only the end, and an end earlier than the old start pulls the start back one
     * day. Both dates and times are then redrawn.
     */
    @Override
    public void onDateChanged(DatePicker datePicker, final long timestamp) {
        Log.d("EditEvent", "onDateChanged:" + new Date(timestamp));
        Time oldStart = startTime;
        Time oldEnd = endTime;
        markChanged();
        // The duration is measured before either Time changes, so the start branch can add it back
        // onto the new start.
        long oldStartMillis = oldStart.toMillis(true);
        long duration = oldEnd.toMillis(true) - oldStartMillis;
        if ((pickerMode & 2) != 0) {
            oldStart.set(timestamp);
            if (event != null && event.allDay) {
                oldStart.hour = 0;
                oldStart.minute = 0;
                oldStart.second = 0;
            }
            // normalize(true) both repairs the fields and returns the new start in millis, which
            // plus the duration becomes the end.
            oldEnd.set(oldStart.normalize(true) + duration);
            updateTimeZoneDisplay(event.timezone);
        } else if ((pickerMode & 4) != 0) {
            oldEnd.set(timestamp);
            if (timestamp < oldStartMillis) {
                oldStart.monthDay--;
            }
        } else {
            Log.e("EditEvent", "this mode is known: " + pickerMode);
        }

        // Normalizing resolves the monthDay decrement above into a valid date; for example day 1
        // becomes the last day of the previous month.
        long newStartMillis = oldStart.normalize(true);
        long newEndMillis = oldEnd.normalize(true);
        formatDateText(startDateText, newStartMillis, false, event.lunarType == 1);
        formatDateText(endDateText, newEndMillis, false, event.lunarType == 1);
        formatTimeText(startTimeText, newStartMillis);
        formatTimeText(endTimeText, newEndMillis);
    }

    /**
     * Paints the header, status bar image and color button with one color and shows its name; it
     * does not change the event.
     */
    private void applyColor(int color) {
        topHalf.setBackgroundColor(color);
        statusBarView.setImageDrawable(new ColorDrawable(color));
        colorButton.setImageDrawable(new ColorDrawable(color));
        colorNameText.setText(CalendarColorUtils.getColorName(activity, color));
    }

    /**
     * Does nothing when the color equals colorOverride. Otherwise it sends analytics only for user
     * picks (keyed by whether the event is stored), stores the color on the event, records it as
     * the override and repaints through currentColor, so passing -1 falls back to the calendar
     * color.
     */
    private void selectColor(int color, boolean fromUser) {
        if (colorOverride != color) {
            if (fromUser) {
                if (event != null && event.localId > 0) {
                    Analytics.sendEventWithParam(activity,
                            "EVENT-VIEW_EDIT_EVENT-39", "color_value", String.valueOf(color));
                } else {
                    Analytics.sendEventWithParam(activity,
                            "EVENT-NEW_EVENT-39", "color_value", String.valueOf(color));
                }
            }
            this.event.setEventColor(color);
            colorOverride = color;
            applyColor(currentColor());
        }
    }

    /**
     * Result of the date-time picker dialog, ignored once the activity is finishing or destroyed.
     * setLunar runs before updateTimeViews because that method reads event.lunarType, and
     * setAllDay runs before the zone is applied so the default reminders follow the new all-day
     * state. Reminder and recurrence texts are redrawn last since both depend on the new times.
     */
    @Override
    public void onConfirmed(long startTime, long endTime, boolean allDay, String timeZone,
            boolean needLunar) {
        if (activity == null || activity.isFinishing()
                || activity.isDestroyed()) {
            LogUtils.warn("EditEvent", "view is invalid, do nothing!");
            return;
        }

        this.startTime.set(startTime);
        this.endTime.set(endTime);
        setLunar(needLunar);
        formatDateText(startDateText, startTime, false, needLunar);
        formatDateText(endDateText, endTime, false, needLunar);
        formatTimeText(startTimeText, startTime);
        formatTimeText(endTimeText, endTime);
        this.event.startMillis = startTime;
        this.event.endMillis = endTime;

        setAllDay(allDay);
        this.event.timezone = timeZone;

        changeTimeZone(timeZone);
        updateTimeViews();
        refreshReminderText();
        updateRecurrenceText();
    }

    /**
     * Switching between solar and lunar clears rrule and rdate, so the recurrence has to be picked
     * again. Returns early when no event is loaded or the type is unchanged.
     */
    private void setLunar(boolean needLunar) {
        int lunarType = needLunar ? 1 : 0;
        if (event == null || event.lunarType == lunarType) {
            return;
        }

        event.lunarType = lunarType;
        event.rrule = null;
        event.rdate = null;
    }

    /**
     * Acts only when the all-day flag flips. The reminders are replaced by at most one default
     * read from the app settings (the all-day or the timed default minutes, with the stored
     * reminder method), and none is added when the setting equals EventReminder.UNSET. An existing
     * UNTIL in the recurrence rule is then rewritten for the new type.
     */
    private void setAllDay(boolean allDay) {
        if (event.allDay != allDay) {
            event.allDay = allDay;
            event.reminders.clear();
            event.reminders = new ArrayList<EventReminder>(1);

            int method = (Integer) CalendarApplication.getInstance().getSetting("reminderMethod");
            if (event.allDay) {
                int minutes = (Integer) CalendarApplication.getInstance().getSetting(
                        "remindTimeOfAllDayEvent");
                if (minutes != EventReminder.UNSET) {
                    event.reminders.add(EventReminder.create(minutes, method));
                }
            } else {
                event.reminders = new ArrayList<EventReminder>(1);
                int minutes = (Integer) CalendarApplication.getInstance().getSetting(
                        "remindTimeOfEvent");
                if (minutes != EventReminder.UNSET) {
                    event.reminders.add(EventReminder.create(minutes, method));
                }
            }

            // change of allDay may result in reset UNTIL in RRULE, need to parse here
            if (!TextUtils.isEmpty(event.rrule)) {
                // UNTIL is parsed into a Time and reformatted in UTC, as yyyyMMdd for all-day
                // rules or yyyyMMdd'T'HHmmss'Z' for timed ones. A parse failure is printed and
                // leaves the rule unchanged.
                if (recurrenceRule != null && recurrenceRule.until != null) {
                    try {
                        Time t = new Time();
                        t.parse(recurrenceRule.until);
                        Date d = new Date();
                        d.setTime(t.toMillis(false));

                        // for allDay event, format should be date only
                        SimpleDateFormat format = null;
                        if (event.allDay) {
                            format = new SimpleDateFormat("yyyyMMdd");
                        } else {
                            format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
                        }
                        format.setTimeZone(CalendarUtilities.utcZone);
                        recurrenceRule.until = format.format(d);
                        // The rewritten rule string replaces event.rrule so the saved event
                        // carries the new UNTIL.
                        event.rrule = recurrenceRule.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * All-day events show the year in the date slots (blank for lunar events) and the month and
     * day in the time slots, while timed events show full dates and clock times. The millis come
     * from toMillis(false), so both Time objects must already carry the zone the texts are
     * formatted in.
     */
    private void updateTimeViews() {
        long startMillis = startTime.toMillis(false);
        long endMillis = endTime.toMillis(false);
        if (event.allDay) {
            startTimeText.setVisibility(View.VISIBLE);
            endTimeText.setVisibility(View.VISIBLE);
            startDateText.setVisibility(View.VISIBLE);
            endDateText.setVisibility(View.VISIBLE);
            if (event.lunarType == 0) {
                // Writes the year number followed by a fixed suffix character.
                startDateText.setText(String.valueOf(startTime.year) + "\u5e74");
                endDateText.setText(String.valueOf(endTime.year) + "\u5e74");
            } else {
                startDateText.setText("");
                endDateText.setText("");
            }
            formatDateText(startTimeText, startMillis, true, event.lunarType == 1);
            formatDateText(endTimeText, endMillis, true, event.lunarType == 1);
        } else {
            startTimeText.setVisibility(View.VISIBLE);
            endTimeText.setVisibility(View.VISIBLE);
            formatDateText(startDateText, startMillis, false, event.lunarType == 1);
            formatDateText(endDateText, endMillis, false, event.lunarType == 1);
            formatTimeText(startTimeText, startMillis);
            formatTimeText(endTimeText, endMillis);
        }
    }

    private void refreshTimeText() {
        updateTimeViews();
    }

    @Override
    public void onTimeZoneSet(TimeZoneInfo timeZone) {
        changeTimeZone(timeZone.e);
    }

    /**
     * Public entry for time zone changes from pickers and results; it applies the zone and marks
     * the event changed.
     */
    public void changeTimeZone(String zoneTime) {
        applyTimeZone(zoneTime);
        markChanged();
    }

    /**
     * Reassigns both Time objects to the new zone and normalizes them. Time keeps its wall-clock
     * fields when its zone changes, so 09:00 stays 09:00 in the new zone and the absolute instant
     * moves.
     */
    private void applyTimeZone(String zoneTime) {

        event.timezone = zoneTime;
        startTime.timezone = zoneTime;
        startTime.normalize(true);
        this.endTime.timezone = zoneTime;
        this.endTime.normalize(true);
        updateTimeZoneDisplay(event.timezone);
    }

    /**
     * Indexes the available zones by id; null entries from the source list are skipped.
     */
    private void loadTimeZones(Context context) {
        timezoneInfos = new HashMap<String, CalendarDateUtil.TimeZoneEntry>();
        for (CalendarDateUtil.TimeZoneEntry info : CalendarDateUtil.getTimeZones(context)) {
            if (info != null) {
                timezoneInfos.put(info.getId(), info);
            }
        }
    }

    /**
     * For timed events, fills the country and GMT texts from timezoneInfos and appends the
     * local-zone label when the zone is the device default; an unknown zone gives empty texts.
     */
    private void updateTimeZoneDisplay(String zoneTime) {
        if (!event.allDay) {
            timezonePanel.setVisibility(View.GONE);
            String localTimezoneId = TimeZone.getDefault().getID();
            CalendarDateUtil.TimeZoneEntry info = timezoneInfos.get(zoneTime);
            timezoneCountryText.setText(info != null ? info.getCountry() : "");
            String gmtOffset = info != null ? info.getGmtOffset() : "";
            if (localTimezoneId.equals(zoneTime)) {
                gmtOffset = gmtOffset + "(" + activity.getResources().getString(R.string.local_timezone) + ")";
            }
            timezoneGmtText.setText(gmtOffset);
        } else {
            timezonePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Chooses the recurrence label and which controls show. An rrule gets a readable description,
     * or the custom label when none can be made. A lunar rdate gets a month and day label and has
     * its dates rebuilt. With neither, the does-not-repeat text shows and the add button comes
     * back.
     */
    private void updateRecurrenceText() {
        Resources r = activity.getResources();
        String rrule = null;

        if (!TextUtils.isEmpty(event.rrule)) {
            rrule = RecurrenceFormatter.describeRecurrence(activity, r, recurrenceRule, true, true);
            if (rrule == null) {
                rrule = r.getString(R.string.custom);
                Log.e("EditEvent", "Can't generate display string for " + event.rrule);
            } else if (!RecurrencePickerDialog.isSupported(recurrenceRule)) {
                Log.e("EditEvent", "UI can't handle " + event.rrule);
            }
            recurrencePanel.setVisibility(View.VISIBLE);
            recurrenceBottomLine.setVisibility(View.VISIBLE);
            recurrenceButton.setVisibility(View.GONE);
        } else if (!TextUtils.isEmpty(event.rdate)) {
            if (event != null) {
                long timestamp = event.startMillis;
                LunarDate lunar = new LunarDate(timestamp);
                if (activity != null) {
                    rrule = String.format(activity.getResources().getString(R.string.lunar_recurrence),
                            lunar.getMonthName(), lunar.getDayName());
                }
                // rdate is regenerated from startMillis every time, so a changed start moves the
                // lunar recurrence dates with it.
                long utcStart = RecurrenceRule.toUtcStart(timestamp);
                ArrayList<String> dates = RecurrenceRule.buildLunarRules(
                        lunar, event.allDay, utcStart);
                if (dates != null && dates.size() > 0) {
                    event.rdate = RecurrenceRule.joinDates(dates);
                }
                recurrencePanel.setVisibility(View.VISIBLE);
                recurrenceBottomLine.setVisibility(View.VISIBLE);
                recurrenceButton.setVisibility(View.GONE);
            }
        } else {
            rrule = r.getString(R.string.does_not_repeat);
            recurrencePanel.setVisibility(View.GONE);
            recurrenceBottomLine.setVisibility(View.GONE);
            recurrenceButton.setVisibility(View.VISIBLE);
        }

        recurrenceText.setText(rrule);
        if (event.parentRecurrence != null) {
        }
    }

    /**
     * Returns false while no event is loaded, or when the event has no calendar reference and no
     * calendar cursor has arrived yet; otherwise fillEventFromViews copies the views into the
     * event.
     */
    public boolean canSave() {
        if (event == null || (calendarsCursor == null && event.calendarRef == null)) {
            return false;
        }
        return fillEventFromViews();
    }

    /**
     * Runs when a stored event is given a new calendar. Only a newCalendarId that differs from the
     * original or the displayed calendar counts. A recurring event (rrule or rdate on the edited
     * or original copy) shows a tip and forces update mode 3 here and in the fragment. The new id
     * goes into pendingCalendarId, not calendarId.
     */
    private void onCalendarMoved() {
        if (newCalendarId == -1) {
            return;
        }
        if ((originalCalendarId != -1 && newCalendarId != originalCalendarId) || (selectedCalendarId != -1 && newCalendarId != selectedCalendarId)) {
            if (event != null) {
                if (!TextUtils.isEmpty(event.rdate)
                        || !TextUtils.isEmpty(event.rrule)
                        || !TextUtils.isEmpty(originalEvent.rdate)
                        || !TextUtils.isEmpty(originalEvent.rrule)) {
                    showMoveRecurrenceTips();
                    updateMode = 3;
                    if (fragment != null) {
                        fragment.updateMode = 3;
                    }
                }
                event.pendingCalendarId = newCalendarId;
                markChanged();
            }
        }
    }

    /**
     * Passes the current cursor row and, for stored events, the event's localId; the fragment
     * receives the choice.
     */
    private void showCalendarPicker() {
        long calendarId = -1;
        if (event != null && event.localId > 0) {
            calendarId = event.localId;
        }
        CalendarPickerDialog.show(fragment.getFragmentManager(), calendarIndex, calendarId,
                fragment);
    }

    /**
     * Routes taps on panels and their buttons. Most branches send analytics keyed by whether the
     * event is stored (positive localId) and start a detail activity through the fragment, each
     * with its own request code: location 0, reminders 2, recurrence 3, time zone 4, members 6.
     * Results arrive in the fragment's onActivityResult.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_reminder:
            case R.id.panel_reminders:
                if (event != null && event.localId > 0) {
                    AnalyticsSender.sendEvent(activity, "EVENT-VIEW_EDIT_EVENT-10");
                } else {
                    AnalyticsSender.sendEvent(activity, "EVENT-NEW_EVENT-10");
                }
                Intent intent = new Intent(activity, EventDetailReminderActivity.class);
                // Each current reminder becomes a ReminderItem whose key is its display text,
                // built from the all-day or the timed string arrays, so the reminder screen can
                // show the present selection.
                ArrayList<ReminderItem> remindItems = new ArrayList<ReminderItem>();
                if (event != null) {
                    ArrayList<EventReminder> reminderList = new ArrayList<EventReminder>();
                    reminderList.addAll(event.reminders);
                    String[] notAllDayArray = null; // 为了区分显示内容，需要做出两个字符串数组格式
                    String[] allDayArray = null; // 保持与notAllDayArray同步
                    String[] notAllDayTitleArray = null;
                    String[] allDayTitleArray = null;
                    // 获取不同的字符串数组，预留分支
                    if (event != null && event.allDay) {
                        allDayArray = activity.getResources().getStringArray(
                                R.array.event_detail_all_day_reminder_desc);
                        allDayTitleArray = activity.getResources().getStringArray(
                                R.array.detail_remind_allday_titles);
                    } else if (event != null && !event.allDay) {
                        notAllDayArray = activity.getResources().getStringArray(
                                R.array.event_detail_not_all_day_reminder_desc);
                        notAllDayTitleArray = activity.getResources().getStringArray(
                                R.array.detail_remind_nonallday_titles);

                    }
                    if (reminderList.size() > 0) {
                        for (EventReminder mEventReminder : reminderList) {
                            int reminderMinute = mEventReminder.getMinutes();
                            ReminderItem item = new ReminderItem();
                            item.setAmount(mEventReminder.getAmount());
                            if (event.allDay) {
                                item.setKey(ReminderItem.formatReminder(allDayArray, allDayTitleArray, reminderMinute, activity));
                            } else {
                                item.setKey(ReminderItem.formatMinutes(notAllDayArray, notAllDayTitleArray, reminderMinute));
                            }
                            remindItems.add(item);
                        }
                    }
                    intent.putParcelableArrayListExtra("remind_time_list", remindItems);
                    intent.putExtra("event_local_id", event.localId);
                    intent.putExtra("start_time", event.startMillis);
                    intent.putExtra("EXTRA_END_TIME", event.endMillis);
                    intent.putExtra("EXTRA_IS_FOR_ALL_DAY_EVENT", event.allDay);
                    fragment.startActivityForResult(intent, 2);
                }

                break;
            case R.id.button_recurrence:
            case R.id.panel_recurrence:
                if (event != null && event.localId > 0) {
                    AnalyticsSender.sendEvent(activity, "EVENT-VIEW_EDIT_EVENT-14");
                } else {
                    AnalyticsSender.sendEvent(activity, "EVENT-NEW_EVENT-14");
                }

                // Passes the raw rrule and rdate strings, the lunar flag, the start and the zone
                // so the recurrence screen can rebuild its state.
                intent = new Intent(activity, EventDetailRecurrenceActivity.class);
                intent.putExtra("event_local_id", event.localId);
                intent.putExtra("time_zone", event.timezone);
                intent.putExtra("rrule_str", event.rrule);
                intent.putExtra("rdate_str", event.rdate);
                intent.putExtra("lunar_event", event.lunarType == 1);
                intent.putExtra("start_time", event.startMillis);
                intent.putExtra("all_day", event.allDay);
                fragment.startActivityForResult(intent, 3);
                break;
            case R.id.button_location:
            case R.id.panel_location:
                if (event != null && event.localId > 0) {
                    AnalyticsSender.sendEvent(activity, "EVENT-VIEW_EDIT_EVENT-19");
                } else {
                    AnalyticsSender.sendEvent(activity, "EVENT-NEW_EVENT-19");
                }
                intent = new Intent(activity, LocationActivity.class);
                intent.putExtra("edit_text", Strings.nullToEmpty(event.location));
                intent.putExtra("event_local_id", event.localId);
                intent.putExtra("tag_text", Strings.nullToEmpty(activity.getResources().getString(R.string.event_detail_location)));
                intent.putExtra("need_geo_location", true);
                // Coordinates are added only when the stored geo location reports itself valid.
                if (event.geoLocation.isValid()) {
                    intent.putExtra("edit_geo_location",
                            event.geoLocation.toString());
                }
                fragment.startActivityForResult(intent, 0);
                break;
            case R.id.button_attachment:
            case R.id.panel_attachment:
                ActionDialogFragment.showActionDialog(fragment, this);
                break;
            case R.id.button_member:
            case R.id.attendees_count:
                // Members need a login; without one the login screen opens and nothing else
                // happens.
                if (!WpsCalendarPrefs.isLoggedIn(activity)) {
                    WXEntryActivity.startLogin(activity);
                    return;
                }

                if (event != null) {
                    intent = new Intent(activity, InviteMemberActivity.class);
                    int color = event.getEventColor();
                    // An event color of -1 means none was chosen, so the calendar color is sent
                    // instead.
                    intent.putExtra("event_color", color == -1 ? event.getCalendarColor() : color);
                    intent.putExtra("event_local_id", event.localId);
                    intent.putExtra("guest_can_modify_event", 1);// 默认情况下点击编辑按钮都是允许新成员编辑日程
                    intent.putExtra("is_organizer", true);
                    intent.putExtra("from", 2);
                    if (event.attendees != null) {
                        ArrayList<AttendeeInfo> members = new ArrayList<AttendeeInfo>();
                        members.addAll(event.attendees.values());
                        intent.putExtra("extra_members", members);
                    }
                    // The original attendees are sent separately as extra_original_members, and
                    // only when that map has at least one entry.
                    if (originalEvent != null) {
                        if (originalEvent.attendees != null
                                && originalEvent.attendees.size() > 0) {
                            ArrayList<AttendeeInfo> members = new ArrayList<AttendeeInfo>();
                            members.addAll(originalEvent.attendees.values());
                            intent.putExtra("extra_original_members", members);
                        }
                    }
                    fragment.startActivityForResult(intent, 6);
                }
                break;
            case R.id.panel_calendars:
                if (this.event != null) {
                    if (event.localId > 0) {
                        AnalyticsSender.sendEvent(activity, "EVENT-VIEW_EDIT_EVENT-25");
                    } else {
                        AnalyticsSender.sendEvent(activity, "EVENT-NEW_EVENT-25");
                    }

                    // In edit mode 0 the picker always opens; in other modes isCalendarMovable
                    // must allow the move, or a toast refuses it.
                    if (editMode != 0 && !isCalendarMovable(event)) {
                        AppUtils.showToast(activity, R.string.no_right_move_event);
                    } else {
                        showCalendarPicker();
                    }
                }
                break;
            case R.id.normal_timezone:
                Analytics.sendEvent(activity,
                        "EVENT-VIEW_EDIT_EVENT-06");
                intent = new Intent(activity, EventDetailTimezoneListActivity.class);
                // An empty event zone falls back to the device default zone id.
                if (TextUtils.isEmpty(this.event.timezone)) {
                    intent.putExtra("EXTRA_TIMEZONE_ID",
                            TimeZone.getDefault().getID());
                } else {
                    intent.putExtra("EXTRA_TIMEZONE_ID",
                            this.event.timezone);
                }
                fragment.startActivityForResult(intent, 4);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the picked rule and dates. An rrule that fails to parse is set to null while rdate is
     * kept. lunarType follows isLunar, then the label is redrawn and the event is marked changed.
     */
    @Override
    public void onRecurrenceSet(String rrule, String rdate, boolean isLunar) {
        event.rrule = rrule;
        event.rdate = rdate;
        if (event.rrule != null) {
            try {
                recurrenceRule.parse(event.rrule);
            } catch (Exception e) {
                event.rrule = null;
            }

        }
        if (isLunar) {
            event.lunarType = 1;
        } else {
            event.lunarType = 0;
        }
        updateRecurrenceText();
        markChanged();
    }

    /**
     * Cancelling the progress dialog abandons the waiting save. Cancelling the no-calendar alert
     * runs the saver in mode 1, the same as pressing one of its buttons.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (dialog == progressDialog) {
            progressDialog = null;
            pendingSave = false;
        } else if (dialog == alertDialog) {
            eventSaver.setMode(1);
            eventSaver.run();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (dialog == alertDialog) {
            eventSaver.setMode(1);
            eventSaver.run();

            if (which == DialogInterface.BUTTON_POSITIVE) {
                Intent i = new Intent(Settings.ACTION_ADD_ACCOUNT);
                i.putExtra(Settings.EXTRA_AUTHORITIES, new String[]{activity.getPackageName()});
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(i);
            }
        }
    }

    /**
     * Reconciles endTime with the all-day display. When the event is already all-day and the end
     * is at midnight, turning all-day on moves the end back a day (never before start) and turning
     * it off moves it forward a day. For example, a one-day all-day event ending at the next
     * midnight shows equal start and end dates; fillEventFromViews adds that day back when saving.
     */
    protected void applyAllDay(boolean isAllDay) {
        if (isAllDay) {
            if (endTime.hour == 0 && endTime.minute == 0) {
                if (event.allDay) {
                    endTime.monthDay--;
                }
                if (endTime.before(startTime)) {
                    endTime.set(startTime);
                }
            }
        } else if (endTime.hour == 0 && endTime.minute == 0) {
            if (event.allDay) {
                endTime.monthDay++;
            }
        }
        event.allDay = isAllDay;
    }

    /**
     * 原有附件中已不在当前附件列表里的，带上删除标记后一并保留，保存时据此删除
     */
    private void collectAttachments() {
        // The result is the working list followed by flagged copies of each original attachment
        // whose id is missing from it. For example, originals with ids 1, 2 and 3 and a working
        // list of 1 plus a new item give 1, the new item, then flagged copies of 2 and 3.
        if (event != null) {
            List<Attachment2> collectedAttachments = Lists.newArrayList();
            if (this.attachments != null && !this.attachments.isEmpty()) {
                collectedAttachments.addAll(attachments);
            }
            if (event.attachments != null) {
                for (Attachment2 attachmentImpl : event.attachments) {
                    Attachment2 copy = attachmentImpl.copy();
                    boolean found = false;
                    for (Attachment2 impl : attachments) {
                        if (impl.getAttachmentId() == copy.getAttachmentId()) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        copy.setFlags(64);
                        collectedAttachments.add(copy);
                    }
                }
            }
            event.attachments = collectedAttachments;
        }
    }

    /**
     * Copies the editable state into the event in a fixed order: title, attachments,
     * prepareForSave, the reminder and attachment flags, location and description (empty becomes
     * null), attendees, the calendar when none is referenced, and finally the start and end
     * millis. Returns false only when no event is loaded.
     */
    private boolean fillEventFromViews() {
        if (event == null) {
            return false;
        }

        event.title = titleEdit.getText().toString();
        event.normalizeText();

        collectAttachments();
        event.prepareForSave();

        // Both flags are computed after collectAttachments, so the attachment count includes
        // flagged copies of removed items.
        event.hasReminders = event.reminders.size() > 0;
        event.hasAttachments = event.attachments.size() > 0;

        event.location = locationText.getText().toString();
        event.descriptionText = (String) descriptionPreview.getTag();
        if (TextUtils.isEmpty(event.location)) {
            event.location = null;
        }
        if (TextUtils.isEmpty(event.descriptionText)) {
            event.descriptionText = null;
        }

        // If a new attendee has been added
        if (attendeeValues != null && !attendeeValues.isEmpty()) {
            // editLock is held only while event.attendees is cleared and refilled from
            // attendeeValues.
            editLock.setLocked(true);
            event.attendees.clear();
            event.setAttendeeList(attendeeValues);
            editLock.setLocked(false);
        }

        // Without a calendar reference, the cursor row at calendarIndex supplies the calendar id,
        // which is also saved as the default calendar preference, and the account name fills both
        // account fields. canSave guarantees a non-null calendarsCursor whenever calendarRef is
        // null.
        if (event.calendarRef == null && calendarsCursor.moveToPosition(calendarIndex)) {
            long calendarId = calendarsCursor.getLong(0);
            CalendarColorUtils.setPreference(activity, "preference_defaultCalendar", String.valueOf(calendarId));
            Account account = GenericAccountService.getAccount(activity, BasicContent.ACCOUNT_TYPE);
            event.accountName = account.name;
            event.accountEmail = account.name;
            event.calendarId = calendarsCursor.getLong(0);
        }

        if (event.allDay) {
            // Reset start and end time to midnight in UTC, as required for
            // all-day events; the end is moved one day later.
            event.timezone = Time.TIMEZONE_UTC;
            startTime.hour = 0;
            startTime.minute = 0;
            startTime.second = 0;
            startTime.timezone = event.timezone;
            event.startMillis = startTime.normalize(true);
            endTime.hour = 0;
            endTime.minute = 0;
            endTime.second = 0;
            endTime.timezone = event.timezone;
            // Example: start and end on the same day give an end of that midnight in UTC plus one
            // day, a one-day event. An end date before the start date falls back to start plus one
            // day.
            long newEnd = endTime.normalize(true) + DateUtils.DAY_IN_MILLIS;
            if (newEnd < event.startMillis) {
                // start date is greater than due date, end one day after the start
                event.endMillis = event.startMillis + DateUtils.DAY_IN_MILLIS;
            } else {
                event.endMillis = newEnd;
            }
        } else {
            // Timed events keep the picked wall-clock fields, which are read in event.timezone
            // when converted to millis.
            startTime.timezone = event.timezone;
            endTime.timezone = event.timezone;

            event.startMillis = startTime.toMillis(true);
            event.endMillis = endTime.toMillis(true);
        }

        // Update mode 1 drops the recurrence from the saved copy.
        if (updateMode == 1) {
            event.rrule = null;
            event.rdate = null;
        }

        return true;
    }

    /**
     * The count label sends taps to onClick, where it opens the invite screen; its text depends on
     * mode 0 or 1. The whole section starts hidden until setAttendees receives members.
     */
    private void bindAttendeesViews(View view) {
        attendeesLayout = view.findViewById(R.id.event_attendees_layout);
        memberBottomLine = view.findViewById(R.id.member_bottom_line);
        TextView textView = (TextView) view.findViewById(R.id.attendees_count);

        textView.setOnClickListener(this);
        ViewUtils.setViewVisibility(view.findViewById(R.id.horizontal_line_separator), View.GONE);
        attendeesList = (AttendeesView) view.findViewById(R.id.long_attendee_list);
        attendeesList.setOnClickListener(this);
        if (editMode == 0) {
            textView.setText(R.string.add_members);
        } else if (editMode == 1) {
            textView.setText(R.string.members);
        }
        attendeesLayout.setVisibility(View.GONE);
        memberBottomLine.setVisibility(View.GONE);

    }

    /**
     * Mode 2 blocks typing in the title, and mode 0 labels the save button, focuses the title and
     * toggles the keyboard.
     */
    private void setupMode(View view) {
        if (editMode == 2) {
            disableTitleInput();
        } else if (editMode == 0) {
            saveButton.setText(R.string.save);
            titleEdit.requestFocus();
            CommonUtil.toggleKeyboard(activity, titleEdit);
        }
    }

    private void bindCalendarsPanel(View view) {
        calendarsPanel = view.findViewById(R.id.panel_calendars);
        calendarsPanel.setOnClickListener(this);
        if (editMode != 0) {
            isCalendarMovable(event);
        }
    }

    /**
     * In mode 0 the attachment panel starts hidden; refreshAttachmentPanel later decides from the
     * working list.
     */
    private void bindAttachmentsPanel(View view) {
        attachmentButton = view.findViewById(R.id.button_attachment);
        attachmentButton.setOnClickListener(this);
        attachmentPanel = view.findViewById(R.id.panel_attachment);
        attachmentPanel.setOnClickListener(this);
        if (editMode == 0) {
            attachmentPanel.setVisibility(View.GONE);
        }
    }

    /**
     * 判断一个日程的日历是否可以进行修改
     *
     * @param event
     */
    public boolean isCalendarMovable(CalendarConstants event) {
        // Read-only mode answers false and also makes the calendars panel unclickable. Status 600
        // is movable. Status 700 is movable when the event has neither a creator email nor an
        // account email, when it can be modified, or when its access type is not 1. A null event
        // answers false.
        boolean movable = false;
        if (event != null) {
            if (readOnly) {
                calendarsPanel.setClickable(false);
            } else if (event.status == 600) {
                movable = true;
            } else if (event.status == 700 && (TextUtils.isEmpty(event.creatorEmail) && TextUtils.isEmpty(event.accountEmail)
                    || event.canModify || event.canModify || event.accessType != 1)) {
                movable = true;
            }
        }
        return movable;
    }

    /**
     * Shows the event's calendar name, records its id as selectedCalendarId and requeries the
     * calendar cursor so setCalendarsCursor reselects that calendar. When the calendar can be
     * queried, its color repaints the header.
     */
    public void displayEvent(CalendarConstants event) {
        if (event != null) {
            calendarTitle.setText(event.calendarName);
            selectedCalendarId = event.calendarId;
            setCalendarsCursor(CalendarColorUtils.requeryCursor(calendarsCursor), activity != null && !activity.isFinishing() && !activity.isDestroyed(), event.calendarId, event.localId);
            if (event.calendarId > 0) {
                CalendarModel model = CalendarModel.queryById(activity, event.calendarId);
                if (model != null) {
                    applyColor(model.getColor());
                }
            }
        }
    }

    /**
     * Mode 0 shows only the add button and mode 2 disables both controls. Otherwise, with an event
     * bound, the panel shows, or everything hides for an event that has a parentRecurrence.
     */
    private void bindRecurrencePanel(View view) {
        recurrenceButton = view.findViewById(R.id.button_recurrence);
        recurrencePanel = view.findViewById(R.id.panel_recurrence);
        recurrenceText = (TextView) view.findViewById(R.id.recurrence_text);
        recurrenceBottomLine = view.findViewById(R.id.recurrence_bottom_line);
        recurrencePanel.setOnClickListener(this);
        recurrenceButton.setOnClickListener(this);

        if (editMode == 0) {
            recurrencePanel.setVisibility(View.GONE);
            recurrenceBottomLine.setVisibility(View.GONE);
            recurrenceButton.setVisibility(View.VISIBLE);
        } else if (editMode == 2) {
            disableRecurrenceButtons();
        } else if (event != null) {
            if (!TextUtils.isEmpty(event.parentRecurrence)) {
                hideRecurrence();
            } else {
                recurrencePanel.setVisibility(View.VISIBLE);
                recurrenceBottomLine.setVisibility(View.VISIBLE);
                recurrenceButton.setVisibility(View.GONE);
            }
        }
    }

    private void hideRecurrence() {
        recurrencePanel.setVisibility(View.GONE);
        recurrenceBottomLine.setVisibility(View.GONE);
        recurrenceButton.setVisibility(View.GONE);
    }

    /**
     * Mode 2 keeps both reminder controls enabled; mode 0 shows the add button and other modes
     * show the panel.
     */
    private void bindReminderPanel(View view) {
        reminderButton = view.findViewById(R.id.button_reminder);
        reminderPanel = view.findViewById(R.id.panel_reminders);
        reminderText = (TextView) view.findViewById(R.id.remind_text);
        reminderBottomLine = view.findViewById(R.id.reminder_bottom_line);
        reminderButton.setOnClickListener(this);
        reminderPanel.setOnClickListener(this);

        if (editMode == 0) {
            reminderPanel.setVisibility(View.GONE);
            reminderButton.setVisibility(View.VISIBLE);
            reminderBottomLine.setVisibility(View.GONE);
        } else if (editMode == 2) {
            enableReminderButtons();
        } else {
            reminderPanel.setVisibility(View.VISIBLE);
            reminderButton.setVisibility(View.GONE);
            reminderBottomLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The member button is bound here too and shares onClick. Mode 2 disables the location
     * controls and hides the add button.
     */
    private void bindLocationPanel(View view) {
        locationButton = view.findViewById(R.id.button_location);
        locationText = (TextView) view.findViewById(R.id.location_text);
        locationPanel = view.findViewById(R.id.panel_location);
        locationBottomLine = view.findViewById(R.id.location_bottom_line);
        memberButton = view.findViewById(R.id.button_member);
        locationButton.setOnClickListener(this);
        locationPanel.setOnClickListener(this);
        memberButton.setOnClickListener(this);
        if (editMode == 0) {
            locationPanel.setVisibility(View.GONE);
            locationButton.setVisibility(View.VISIBLE);
            locationBottomLine.setVisibility(View.GONE);

        } else if (editMode == 2) {
            disableLocationButtons();
            locationButton.setVisibility(View.GONE);
        } else {

            locationPanel.setVisibility(View.VISIBLE);
            locationButton.setVisibility(View.GONE);
            locationBottomLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mode 2 hides every location control. Otherwise a non-empty location shows the panel and an
     * empty one the add button. Ends by re-evaluating the bottom bar.
     */
    public void refreshLocation() {
        if (!TextUtils.isEmpty(event.location)) {
            if (editMode == 2) {
                locationButton.setVisibility(View.GONE);
                locationPanel.setVisibility(View.GONE);
                locationBottomLine.setVisibility(View.GONE);
            } else {
                locationButton.setVisibility(View.GONE);
                locationPanel.setVisibility(View.VISIBLE);
                locationBottomLine.setVisibility(View.VISIBLE);
            }
        } else {
            if (editMode == 2) {
                locationPanel.setVisibility(View.GONE);
                locationBottomLine.setVisibility(View.GONE);
                locationButton.setVisibility(View.GONE);
            } else {
                locationPanel.setVisibility(View.GONE);
                locationBottomLine.setVisibility(View.GONE);
                locationButton.setVisibility(View.VISIBLE);
            }
        }
        locationText.setText(event.location);
        refreshActionsVisibility();
    }

    /**
     * geoLatLng is parsed by EventCursorMapper.parseGeoLocation; the call is ignored while no
     * event is loaded.
     */
    public void setLocation(String location, String geoLatLng) {
        if (event != null) {
            event.location = location;
            event.geoLocation = EventCursorMapper
                    .parseGeoLocation(geoLatLng);
            refreshLocation();
            markChanged();
        }
    }

    /**
     * The color panel refuses read-only events with a toast and otherwise opens the picker;
     * analytics are sent either way.
     */
    private void bindColorPanel(View view) {
        colorButton = (CircleImageView) view.findViewById(R.id.button_color);
        colorNameText = (TextView) view.findViewById(R.id.button_color_name);
        LinearLayout colorPanel = (LinearLayout) view.findViewById(R.id.event_color_panel);

        colorPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (event != null && event.localId > 0) {
                    AnalyticsSender.sendEvent(activity,
                            "EVENT-VIEW_EDIT_EVENT-02");
                } else {
                    AnalyticsSender.sendEvent(activity,
                            "EVENT-NEW_EVENT-02");
                }

                if (readOnly) {
                    AppUtils.showToast(activity, R.string.no_right_modify_color_google);
                } else {
                    showColorPicker();
                }
            }
        });
    }

    /**
     * The offered colors are the calendar color followed by the presets; for example presets A and
     * B give calendar color, A, B. Without presets the list argument is null. The dialog also gets
     * the current color, with from set to 1 when the calendar color stands in for a missing event
     * color. commitAllowingStateLoss lets the dialog be added even after the activity saved its
     * state.
     */
    private void showColorPicker() {
        if (event != null) {
            // check preset colors
            int[] colors = null;
            if (presetColors != null && presetColors.length > 0) {
                colors = new int[presetColors.length + 1];
                colors[0] = event.getCalendarColor();
                for (int i = 0; i < presetColors.length; i++) {
                    colors[i + 1] = presetColors[i];
                }
            }

            final FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
            ActionDialogFragment newFragment = new ActionDialogFragment();
            newFragment.setListener(this);
            Bundle args = new Bundle();
            args.putIntArray("extra_items", colors);
            int color = event.getEventColor();
            int from = 0;
            if (color == -1) {
                color = event.getCalendarColor();
                from = 1;
            }
            args.putInt("extra_color", color);
            args.putInt("from", from);
            args.putInt("extra_view_type", 1);
            newFragment.setArguments(args);
            ft.add(newFragment, "ActionDialogFragment");
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Fetches presets for the app account when the event has a color provider, then applies the
     * event's own color without counting it as a user pick.
     */
    private void loadPresetColors() {
        if (event.colorProvider != null) {
            Account account = GenericAccountService.getAccount(activity, BasicContent.ACCOUNT_TYPE);
            presetColors = event.colorProvider.getColors(account.name, account.type);
        }

        selectColor(event.getEventColor(), false);
    }

    private void applyCurrentColor() {
        selectColor(event.getEventColor(), false);
    }

    /**
     * Back finishes at once in mode 0 with an empty title, or when nothing changed; otherwise the
     * discard dialog asks. The save button starts disabled until markChanged enables it.
     */
    private void bindHeader(View rootView, final View.OnClickListener listener) {
        ViewUtils.setChildVisibility(rootView, R.id.cancel, View.GONE);
        backButton = rootView.findViewById(R.id.navigator_back_image);
        calendarTitle = (TextView) rootView.findViewById(R.id.calendar_title);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.sendEvent(activity, "EVENT-VIEW_EDIT_EVENT-24");
                if (editMode == 0 && TextUtils.isEmpty(titleEdit.getText())) {
                    activity.finish();
                    return;
                } else if (!eventChanged) {
                    activity.finish();
                    return;
                }
                showDiscardDialog();
            }
        });

        saveButton = (TextView) rootView.findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked(v);
            }
        });

        disableSave();
    }

    /**
     * An empty title shows a toast and stops; an unchanged event just finishes the activity;
     * otherwise the host's save listener runs.
     */
    private void onSaveClicked(View v) {
        Analytics.sendEvent(activity,
                "EVENT-VIEW_EDIT_EVENT-01");
        if (TextUtils.isEmpty(titleEdit.getText())) {
            AppUtils.showToast(activity, R.string.empty_event);
            return;
        }

        if (!eventChanged) {
            activity.finish();
        } else if (saveListener != null) {
            saveListener.onClick(v);
        }
    }

    private void disableSave() {
        saveButton.setEnabled(false);
        saveButton.setTextColor(activity.getResources().getColor(R.color.white_hint));
    }

    private void enableSave() {
        saveButton.setEnabled(true);
        saveButton.setTextColor(Color.WHITE);
    }

    /**
     * The single place that flags an edit; it also enables the save button.
     */
    private void markChanged() {
        LogUtils.debug("EditEvent", "event: is changed!");
        eventChanged = true;
        enableSave();
    }

    private void bindTimezonePanel(View view) {
        timezonePanel = view.findViewById(R.id.panel_timezone);
        timezoneCountryText = (TextView) view.findViewById(R.id.time_zone_country);
        timezoneGmtText = (TextView) view.findViewById(R.id.time_zone_gmt);
        if (editMode == 0) {
            timezonePanel.setVisibility(View.GONE);
        } else if (event != null && event.allDay) {
            timezonePanel.setVisibility(View.GONE);
        } else {
            timezonePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Both panels use the same listener class, and the tapped view decides whether the start or
     * the end is edited. Date and time patterns come from string resources in the default locale.
     */
    private void bindTimePanels(View view) {
        startDateText = (TextView) view.findViewById(R.id.start_time_date);
        startTimeText = (TextView) view.findViewById(R.id.start_time_time);

        endDateText = (TextView) view.findViewById(R.id.end_time_date);
        endTimeText = (TextView) view.findViewById(R.id.end_time_time);

        startTimePanel = (LinearLayout) view.findViewById(R.id.panel_start_time);
        endTimePanel = (LinearLayout) view.findViewById(R.id.panel_end_time);
        timeBottomLine = view.findViewById(R.id.time_bottom_line);
        ViewUtils.setViewVisibility(timeBottomLine, View.VISIBLE);
        // 开始结束时间
        startTimePanel.setOnClickListener(new DateTimeClickListener(startTime));
        endTimePanel.setOnClickListener(new DateTimeClickListener(endTime));
        dateFormat = new SimpleDateFormat(activity.getString(R.string.detail_date_format_date), Locale.getDefault());
        timeFormat = new SimpleDateFormat(activity.getString(R.string.detail_date_format_time_hh_mm), Locale.getDefault());

        if (editMode == 2) {
            disableTimePanels();
        }

    }

    /**
     * Runs after all panels are bound because it hides buttons that the earlier bind methods
     * found.
     */
    private void hideReadOnlyButtons(View view) {
        if (editMode == 2) {
            recurrenceButton.setVisibility(View.GONE);
            locationButton.setVisibility(View.GONE);
        }
    }

    private void disableTitleInput() {
        titleEdit.setInputType(InputType.TYPE_NULL);
    }

    private void disableTimePanels() {
        startTimePanel.setEnabled(false);
        endTimePanel.setEnabled(false);
    }

    private void enableReminderButtons() {
        reminderButton.setEnabled(true);
        reminderPanel.setEnabled(true);
    }

    private void disableRecurrenceButtons() {
        recurrencePanel.setEnabled(false);
        recurrenceButton.setEnabled(false);
    }

    private void disableLocationButtons() {
        locationButton.setEnabled(false);
        locationPanel.setEnabled(false);
    }

    /**
     * Uses zero when hasReminders is false, even if the list still has entries.
     */
    private void refreshReminderCount() {
        refreshReminderPanel(event.hasReminders ? event.reminders.size() : 0);
    }

    /**
     * A null zone falls back to the app's default timezone before any Time takes it.
     */
    private void ensureTimeZone(CalendarConstants event) {
        if (event != null && event.timezone == null) {
            event.timezone = CalendarColorUtils.getDefaultTimezone((Context) activity, (Runnable) null);
        }
    }

    public void dismissDialog() {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Binds a new event, or shows the loading state for null. The zone is ensured before the Time
     * objects take it, the rule is parsed before display, applyAllDay adjusts the end before texts
     * are drawn, and color, reminders, location, times, recurrence and attendees render before the
     * main view becomes visible.
     */
    public void setEvent(CalendarConstants event, CalendarConstants originalEvent) {
        this.event = event;
        this.originalEvent = originalEvent;
        if (chipsAdapter != null && chipsAdapter instanceof RecipientChipsHolder) {
            ((RecipientChipsHolder) chipsAdapter).release();
            chipsAdapter = null;
        }
        if (event == null) {
            loadingMessage.setVisibility(View.VISIBLE);
            mainView.setVisibility(View.GONE);
        } else {
            // Remembered so onCalendarMoved can tell a move away from the loaded calendar.
            originalCalendarId = event.calendarId;
            ensureTimeZone(event);
            long startMillis = event.startMillis;
            long endMillis = event.endMillis;
            // A start or end of zero or less leaves the Time at its previous value.
            if (startMillis > 0) {
                startTime.timezone = this.event.timezone;
                startTime.set(startMillis);
                startTime.normalize(true);
            }
            if (endMillis > 0) {
                endTime.timezone = this.event.timezone;
                endTime.set(endMillis);
                endTime.normalize(true);
            }
            if (!TextUtils.isEmpty(event.rrule)) {
                recurrenceRule.parse(event.rrule);
            }
            // startDate is filled only when the parsed rule brought none.
            if (recurrenceRule.startDate == null) {
                // This is the same Time object as startTime, not a copy, so later edits to
                // startTime are seen through startDate too.
                recurrenceRule.startDate = startTime;
            }
            // All-day events are shown in the app's default zone. Since changing a Time's zone
            // keeps its wall-clock fields, a start stored at midnight UTC stays at midnight of the
            // same day in the default zone.
            if (event.allDay) {
                applyAllDay(true);
                this.event.timezone = CalendarColorUtils.getDefaultTimezone((Context) activity, (Runnable) null);
                startTime.timezone = this.event.timezone;
                endTime.timezone = this.event.timezone;
                endTime.normalize(true);
            } else {
                applyAllDay(false);
            }
            updateTimeZoneDisplay(this.event.timezone);
            refreshReminderCount();
            if (event.title != null) {
                titleEdit.setTextKeepState(event.title);
            }
            titleEdit.addTextChangedListener(new TitleTextWatcher());
            // In mode 0 the cursor goes to the end of the trimmed title, and a prefilled title
            // counts as a change so the save button is enabled at once.
            if (editMode == 0) {
                String defaultTitle = titleEdit.getText().toString().trim();
                titleEdit.setSelection(defaultTitle.length());
                titleEdit.requestFocus();
                if (!TextUtils.isEmpty(event.title)) {
                    markChanged();
                }
            }

            if (event.location != null) {
                locationText.setTextKeepState(event.location);
            }

            // A null description is handled as an empty one.
            setDescription(event.descriptionText == null ? "" : event.descriptionText);


            // With a calendar reference, the calendar name is shown, or the display name when the
            // name is empty.
            if (event.calendarRef != null) {
                if (TextUtils.isEmpty(this.event.calendarName)) {
                    calendarTitle.setText(this.event.calendarDisplayName);
                } else {
                    calendarTitle.setText(this.event.calendarName);
                }
            }

            applyCurrentColor();
            refreshReminderText();
            updateTimeZoneDisplay(this.event.timezone);
            refreshLocation();
            refreshTimeText();
            updateRecurrenceText();
            setAttendees((HashMap<String, AttendeeInfo>) event.attendees);
            refreshRecurrenceVisibility();
            mainView.setVisibility(View.VISIBLE);
            loadingMessage.setVisibility(View.GONE);
            announceForAccessibility();
            // Repaints first with the override or calendar color; loadPresetColors then applies
            // the event's own color.
            applyColor(currentColor());
            loadPresetColors();
            // Runs last because it copies the bound event's attachments into the working list.
            refreshAttachments();
        }
    }

    /**
     * Type 6 is sent when only the title is handed over and 1 for editing the description; the
     * result returns to the fragment under request code 16.
     */
    private void openNoteEditor(String text, boolean onlyTitle) {
        Intent intent = new Intent(fragment.getActivity(), EditNoteActivity.class);
        intent.putExtra("type", onlyTitle ? 6 : 1);
        intent.putExtra("content", text);
        if (fragment != null) {
            fragment.startActivityForResult(intent, 16);
        }
    }

    /**
     * Skipped once the activity is finishing or destroyed. Stores the text on the event and in the
     * preview's tag, swaps the title and body views on emptiness, parses the text into a note
     * created under a newly generated name and loads that note into the preview.
     */
    private void setDescription(String text) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            LogUtils.warn("EditEvent", "Invalid activity");
            return;
        }

        event.descriptionText = text;

        if (TextUtils.isEmpty(text)) {
            descriptionTitle.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.GONE);
        } else {
            descriptionTitle.setVisibility(View.GONE);
            descriptionView.setVisibility(View.VISIBLE);
        }

        String fileName = ImageFiles.generateUniqueName();
        NoteCore noteCore = NoteCore.createEmpty(ImageFiles.getNotePath(
                ImageFiles.getNoteDir(fragment.getActivity(), null, fileName)
                        .getAbsolutePath()));
        noteCore.parseText(text);
        noteCore.save();
        descriptionPreview.setTag(text);
        descriptionPreview
                .setOnMDCheckedListener(new KCheckedPreviewView.MdCheckedListener() {
                    @Override
                    public void onCheckedTap(String key) {
                        new Exception("markdown file changed:" + key).printStackTrace();
                        descriptionPreview.setTag(key);
                        markChanged();
                    }

                    @Override
                    public void onUncheckedTap() {
                        openNoteEditor((String) descriptionPreview.getTag(), false);
                    }
                });

        descriptionPreview.loadNote(noteCore.getKey());
        descriptionPreview.requestLayout();
    }

    /**
     * Marks the change first, then redraws the description from the returned text.
     */
    public void onDescriptionChanged(String text) {
        markChanged();
        setDescription(text);
    }

    /**
     * Sends an accessibility event carrying the text of all visible views
     */
    private void announceForAccessibility() {
        AccessibilityManager am =
                (AccessibilityManager) activity.getSystemService(
                        Context.ACCESSIBILITY_SERVICE);
        if (!am.isEnabled() || event == null) {
            return;
        }
        StringBuilder b = new StringBuilder();

        // Gathers the text of every visible view under rootView in tree order into one
        // announcement.
        appendViewText(b, rootView);

        CharSequence text = b.toString();
        AccessibilityEvent e =
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        e.setClassName(this.getClass().getName());
        e.setPackageName(activity.getPackageName());
        e.getText().add(text);
        e.setAddedCount(text.length());
        am.sendAccessibilityEvent(e);
    }

    /**
     * Depth-first walk that skips hidden views and their subtrees. Text views add their text when
     * it is not blank, radio groups the label of their checked button, spinners a selected string
     * item, and other groups recurse into their children. Each piece ends with ". ".
     */
    private void appendViewText(StringBuilder b, View v) {
        if (v != null && v.getVisibility() == View.VISIBLE) {
            if (v instanceof TextView) {
                CharSequence tv = ((TextView) v).getText();
                if (!TextUtils.isEmpty(tv.toString().trim())) {
                    b.append(tv + ". ");
                }
            } else if (v instanceof RadioGroup) {
                int id = ((RadioGroup) v).getCheckedRadioButtonId();
                if (id != -1) {
                    RadioButton b1 = (RadioButton) v.findViewById(id);
                    b.append(b1.getText() + ". ");
                }
            } else if (v instanceof Spinner) {
                Object item = ((Spinner) v).getSelectedItem();
                if (item instanceof String) {
                    String str = ((String) item).trim();
                    if (!TextUtils.isEmpty(str)) {
                        b.append(str + ". ");
                    }
                }
            } else if (v instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) v;
                int count = group.getChildCount();
                for (int i = 0; i < count; i++) {
                    appendViewText(b, group.getChildAt(i));
                }
            }
        }
    }

    public void setCalendarsCursor(Cursor cursor, boolean userVisible, long selectedCalendarId,
            long localEventId) {
        // If there are no syncable calendars, then we cannot allow
        // creating a new event.
        calendarsCursor = cursor;
        // An empty or null cursor cancels a waiting save's progress dialog. When the screen is
        // visible, a stored event gets a locked calendars panel and a new event gets the
        // no-calendar alert.
        if (cursor == null || cursor.getCount() == 0) {
            if (pendingSave) {
                progressDialog.cancel();
            }
            if (userVisible) {
                if (localEventId > 0) {
                    if (calendarsPanel != null) {
                        calendarsPanel.setClickable(false);
                        calendarsPanel.setEnabled(false);
                        calendarsPanel.setFocusable(false);
                    }
                } else {
                    alertDialog = BottomActionDialog.create(activity, this);
                    alertDialog.show();
                }
            }
            return;
        }

        // Find the calendar position in the cursor that matches calendar Id
        calendarIndex = selectedCalendarId != -1 ? findCalendarPosition(cursor, selectedCalendarId) : findPrimaryCalendarPosition(cursor);
        if (!cursor.moveToPosition(calendarIndex)) {
            calendarIndex = 0;
            cursor.moveToPosition(calendarIndex);
        }
        // Falls back to the name column when the display name is empty.
        int nameColumn = cursor.getColumnIndexOrThrow("calendar_displayName");
        if (nameColumn != -1) {
            String name = cursor.getString(nameColumn);
            if (TextUtils.isEmpty(name)) {
                nameColumn = cursor.getColumnIndexOrThrow("name");
                if (nameColumn != -1) {
                    name = cursor.getString(nameColumn);
                }
            }
            calendarTitle.setText(name);
        }
        // Read-only events take the color from the stored calendar model; others read column 3 of
        // the chosen row.
        if (readOnly) {
            CalendarModel model = CalendarModel.queryById(activity, selectedCalendarId);
            if (model != null) {
                calendarColor = model.getColor();
            }
        } else {
            calendarColor = cursor.getInt(3);
        }

        if (pendingSave) {
            // Save the event
            progressDialog.cancel();
            // The saver mode ORs 2 with 1 when the screen is visible, giving 3 for a visible save
            // and 2 otherwise; when filling fails, a visible screen still runs the saver in mode
            // 1.
            if (canSave() && fillEventFromViews()) {
                int code = userVisible ? 1 : 0;
                eventSaver.setMode(code | 2);
                eventSaver.run();

            } else if (userVisible) {
                eventSaver.setMode(1);
                eventSaver.run();

            } else {
                if (Log.isLoggable("EditEvent", Log.DEBUG)) {
                    Log.d("EditEvent", "SetCalendarsCursor:" + "Save failed and unable to exit view");
                }
            }
        }
    }


    /**
     * Callback from the calendar picker; a negative index or null model is ignored. The header
     * shows the new calendar and its color unless an event color overrides it. A stored event goes
     * through onCalendarMoved, while a new event takes the id directly and counts as changed only
     * when it already has a title.
     */
    public void onCalendarSelected(int index, CalendarModel calendarModel) {
        if (index < 0 || calendarModel == null) {
            return;
        }
        calendarIndex = index;
        newCalendarId = calendarModel.getId();
        calendarTitle.setText(calendarModel.getDisplayName());
        calendarColor = calendarModel.getColor();
        applyColor(currentColor());

        if (event != null) {
            if (event.localId > 0) {
                onCalendarMoved();
            } else {
                event.calendarId = newCalendarId;
                if (!TextUtils.isEmpty(event.title)) {
                    markChanged();
                }
            }
        }
    }

    public void setRecurrenceEnabled(boolean enabled) {
        // Only turns the flag on, and only once: flagged and hasFlagged become true when enabled
        // is true and hasFlagged is still false.
        if (event != null && !event.hasFlagged & enabled) {
            event.flagged = enabled;
            event.hasFlagged = enabled;
            markChanged();
        }
    }

    /**
     * Rebuilds the attendee view with the logged-in user first, when one is stored, followed by
     * the given attendees in their map order. If the given map also has the user's id, that key
     * keeps first place but takes the given value. Null or empty input hides the section and shows
     * the member button.
     */
    private void bindAttendeeMap(LinkedHashMap<String, AttendeeInfo> attendees) {
        if (attendees != null && attendees.size() > 0) {
            attendeesList.clear();
            LinkedHashMap<String, AttendeeInfo> map = new LinkedHashMap<String, AttendeeInfo>();
            // 如果是登录后创建成员的第一个参与人应该是创建者

            long userId = WpsCalendarPrefs.getInstance(activity).getLatestUserIdLong();
            if (userId > 0) {
                User user = User.restoreContentWithServerId(activity, userId);
                if (user != null) {
                    AttendeeInfo info = new AttendeeInfo(user.getUserName(), null, 1, String.valueOf(userId), "calendar.example");
                    map.put(String.valueOf(userId), info);
                }
            }
            map.putAll(attendees);
            attendeesList.setAttendees(map);
            attendeesList.setTag(Integer.valueOf(0));
            attendeesLayout.setVisibility(View.VISIBLE);
            memberBottomLine.setVisibility(View.VISIBLE);
            attendeesList.setVisibility(View.VISIBLE);
            memberButton.setVisibility(View.GONE);
        } else {
            attendeesLayout.setVisibility(View.GONE);
            memberBottomLine.setVisibility(View.GONE);
            attendeesList.setVisibility(View.GONE);
            memberButton.setVisibility(View.VISIBLE);
        }

        refreshActionsVisibility();
    }

    /**
     * Example: with colorOverride -1 and calendar color C the result is C; any other override
     * wins.
     */
    private int currentColor() {
        return colorOverride != -1 ? colorOverride : calendarColor;
    }

    /**
     * Shown when a recurring event changes calendar; the single button only dismisses it.
     */
    private void showMoveRecurrenceTips() {
        if (activity != null) {
            final BottomActionDialog dialog = new BottomActionDialog(activity);
            dialog.reset();
            dialog.setMessage(R.string.move_recurrence_event_tips);
            dialog.prepare();
            dialog.setPositive(R.string.i_know);
            dialog.setPositiveListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Recurring events use updateMode; others pass 0, which hideRecurrenceForMode leaves alone.
     */
    public void refreshRecurrenceVisibility() {
        if (event != null) {
            if (EventCursorMapper.isRecurringEvent(event)) {
                hideRecurrenceForMode(updateMode);
            } else {
                hideRecurrenceForMode(0);
            }
        }
    }

    /**
     * 处理返回按钮，检查是否需要弹出提示对话框
     *
     * @return true 如果需要修改日程， false 表示不需要做什么，继续执行返回按钮事件
     */
    public boolean handleBackPressed() {

        // Acts only while the activity is alive, in a mode other than 0 or with a non-empty title,
        // and after a change. When the save button reads the done string, back saves directly;
        // otherwise the discard dialog asks.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            if (this.editMode != 0
                    || !TextUtils.isEmpty(titleEdit.getText())) {
                if (eventChanged) {
                    if (activity.getResources().getString(R.string.done).equals(saveButton.getText().toString())) {
                        onSaveClicked(this.saveButton);
                    } else {
                        showDiscardDialog();
                    }
                    return true;
                }
            }
        }
        return false;

    }

    /**
     * Mode 1 asks the update question, other modes the save question. Abort finishes without
     * saving. Save runs the host listener and then finishes the activity straight after it
     * returns.
     */
    private void showDiscardDialog() {
        final BottomActionDialog dialog = new BottomActionDialog(activity);
        dialog.reset();
        dialog.setCancelable(true);
        int resAlert;
        if (editMode == 1) {
            resAlert = R.string.update_event_or_not;
        } else {
            resAlert = R.string.save_event_or_not;
        }
        dialog.setPositive(R.string.save);
        dialog.setNegative(R.string.abort);
        dialog.setMessage(activity.getString(resAlert));
        dialog.setNegativeListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });
        dialog.setPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveListener.onClick(saveButton);
                dialog.dismiss();
                activity.finish();

            }
        });
        dialog.show();
    }

    /**
     * Hides all recurrence controls only for a recurring event in mode 1; any other mode leaves
     * visibility untouched.
     */
    private void hideRecurrenceForMode(int mode) {
        if (EventCursorMapper.isRecurringEvent(event) && mode == 1) {

            recurrencePanel.setVisibility(View.GONE);
            recurrenceBottomLine.setVisibility(View.GONE);
            recurrenceButton.setVisibility(View.GONE);
        }
    }

    /**
     * Stores the mode and redraws the recurrence controls for it.
     */
    public void setUpdateMode(int mode) {
        updateMode = mode;
        refreshRecurrenceVisibility();
    }

    /**
     * Linear scan by _id starting before the first row. Returns the matching row index, 0 when the
     * id is absent and -1 only for an empty cursor; the cursor is left on the match or past the
     * last row.
     */
    private int findCalendarPosition(Cursor cursor, long calendarId) {
        int position = -1;
        if (cursor.getCount() > 0) {

            final int idColumn = cursor.getColumnIndexOrThrow("_id");
            cursor.moveToPosition(-1);
            position = 0;
            int i = 0;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                if (id == calendarId) {
                    position = i;
                    break;
                }
                i++;
            }
        }
        return position;
    }

    /**
     * Prefers the calendar saved under preference_defaultCalendar; with no usable preference the
     * first primary calendar wins. While a preferred id is sought, the last primary seen is kept
     * as a fallback. Example: rows A, B (primary), C give 2 when C is preferred, 1 when an absent
     * D is preferred, and 1 with no preference.
     */
    private int findPrimaryCalendarPosition(Cursor cursor) {
        int position = -1;
        if (cursor.getCount() > 0) {
            String defaultCalendar = CalendarColorUtils.getPreference(activity, "preference_defaultCalendar", (String) null);
            long wantedId = -1;

            if (!TextUtils.isEmpty(defaultCalendar)) {
                try {
                    wantedId = Long.parseLong(defaultCalendar);
                } catch (NumberFormatException e) {
                }
            }
            int idColumn = cursor.getColumnIndex("_id");
            final int primaryColumn = cursor.getColumnIndexOrThrow("isPrimary");
            cursor.moveToPosition(-1);
            int i = 0;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                if (cursor.getInt(primaryColumn) == 1) {
                    position = i;
                }
                if (wantedId == -1) {
                    if (cursor.getInt(primaryColumn) == 1) {
                        position = i;
                        break;
                    }
                } else if (wantedId == id) {
                    position = i;
                    break;
                }
                i++;
            }
        }

        return position;
    }

    /**
     * Replaces the event's attendees inside the existing map object; nothing happens without an
     * event or map. attendeeValues is not touched, and fillEventFromViews overwrites
     * event.attendees from it when it is non-empty.
     */
    public void setAttendeesMap(LinkedHashMap<String, AttendeeInfo> attendees) {
        if (event != null && event.attendees != null) {
            event.attendees.clear();
            event.attendees.putAll(attendees);
        }
    }

    /**
     * Read-only events hide the section and the member button. A non-empty map becomes the new
     * attendeeValues and is drawn by bindAttendeeMap, which needs it to be a LinkedHashMap. Null
     * or empty input shows the member button.
     */
    public void setAttendees(HashMap<String, AttendeeInfo> attendeeInfos) {

        if (readOnly) {
            ViewUtils.setViewVisibility(attendeesLayout, View.GONE);
            memberBottomLine.setVisibility(View.GONE);
            ViewUtils.setViewVisibility(memberButton, View.GONE);
            refreshActionsVisibility();
        } else if (attendeeInfos != null && !attendeeInfos.isEmpty()) {
            attendeeValues.clear();
            attendeeValues.addAll(attendeeInfos.values());
            ViewUtils.setViewVisibility(attendeesLayout, View.VISIBLE);
            memberBottomLine.setVisibility(View.VISIBLE);
            ViewUtils.setViewVisibility(memberButton, View.GONE);
            bindAttendeeMap((LinkedHashMap<String, AttendeeInfo>) attendeeInfos);
        } else {
            ViewUtils.setViewVisibility(attendeesLayout, View.GONE);
            memberBottomLine.setVisibility(View.GONE);
            ViewUtils.setViewVisibility(memberButton, View.VISIBLE);
            refreshActionsVisibility();
        }
    }

    /**
     * Zero shows the add button; any other count shows the panel and its bottom line.
     */
    private void refreshReminderPanel(int count) {
        if (count == 0) {
            reminderPanel.setVisibility(View.GONE);
            reminderButton.setVisibility(View.VISIBLE);
            reminderBottomLine.setVisibility(View.GONE);
        } else {
            reminderPanel.setVisibility(View.VISIBLE);
            reminderButton.setVisibility(View.GONE);
            reminderBottomLine.setVisibility(View.VISIBLE);
        }
        refreshActionsVisibility();
    }

    /**
     * The bottom bar hides only when the reminder, location, attendee, recurrence and attachment
     * sections all show at once.
     */
    private void refreshActionsVisibility() {
        if (reminderPanel.getVisibility() == View.VISIBLE && locationPanel.getVisibility() == View.VISIBLE && attendeesLayout.getVisibility() == View.VISIBLE && recurrencePanel.getVisibility() == View.VISIBLE && attachmentPanel.getVisibility() == View.VISIBLE) {
            bottomBar.setVisibility(View.GONE);
        } else {
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Replaces the list reference, null included, and records each reminder's minutes;
     * refreshReminderText then sorts the new list in place.
     */
    public void setReminders(ArrayList<EventReminder> reminders) {
        if (event != null) {
            event.reminders = reminders;
            if (event.reminders != null && event.reminders.size() > 0) {
                for (EventReminder eventReminder : reminders) {
                    addedReminders.add(Integer.valueOf(eventReminder.getMinutes()));
                }
            }
            refreshReminderText();
            markChanged();
        }
    }

    /**
     * Keeps the working list sorted after each insert; ignored without an event or attachment.
     */
    public void addAttachment(Attachment2 attachment) {
        if (event != null && attachment != null) {
            attachments.add(attachment);
            Collections.sort(attachments);
            attachmentAdapter.refresh();
            refreshAttachmentPanel();
            markChanged();
        }
    }

    /**
     * A stored attachment is matched by id, an unsaved one (id 0 or less) by type, taking the
     * first of that type. Only the state is copied onto the match.
     */
    public void updateAttachment(Attachment2 attachment) {
        if (attachment.getAttachmentId() > 0) {
            for (Attachment2 attachmentImpl : attachments) {
                if (attachment.getAttachmentId() == attachmentImpl.getAttachmentId()) {
                    attachmentImpl.setState(attachment.getState());
                    break;
                }
            }
        } else {
            for (Attachment2 attachmentImpl : attachments) {
                if (attachment.getType() == attachmentImpl.getType()) {
                    attachmentImpl.setState(attachment.getState());
                    break;
                }
            }
        }

        markChanged();
        refreshAttachmentList();
    }

    public void refreshAttachmentList() {
        attachmentAdapter.refresh();
        refreshAttachmentPanel();
    }

    /**
     * Read-only hides the panel and the add button. Otherwise an empty working list shows the add
     * button and a non-empty one shows the panel and list.
     */
    private void refreshAttachmentPanel() {
        if (readOnly) {
            attachmentPanel.setVisibility(View.GONE);
            attachmentButton.setVisibility(View.GONE);
            return;
        }
        if (attachments == null || attachments.isEmpty()) {
            attachmentPanel.setVisibility(View.GONE);
            attachmentList.setVisibility(View.GONE);
            attachmentButton.setVisibility(View.VISIBLE);
            refreshActionsVisibility();
        } else {
            attachmentPanel.setVisibility(View.VISIBLE);
            attachmentList.setVisibility(View.VISIBLE);
            attachmentButton.setVisibility(View.GONE);
            refreshActionsVisibility();
        }
    }

    /**
     * Sorts event.reminders in place by minutes ascending, then joins their display texts with a
     * fixed separator, using the all-day or the timed string arrays. Example: reminders at 30 and
     * 10 minutes are reordered to 10, 30 and shown in that order. An empty or null list shows the
     * add button instead.
     */
    private void refreshReminderText() {
        List<EventReminder> reminderList = event.reminders;
        if (reminderList != null && !reminderList.isEmpty()) {
            String[] desc = null; // 为了区分显示内容，需要做出两个字符串数组格式
            String[] allDayAcrray = null; // 保持与notAllDayArray同步
            String[] desc2 = null;
            String[] allDayAcrray2 = null;
            // 获取不同的字符串数组，预留分支
            if (event != null && event.allDay) {
                allDayAcrray = activity.getResources().getStringArray(
                        R.array.event_detail_all_day_reminder_desc);
                allDayAcrray2 = activity.getResources().getStringArray(
                        R.array.detail_remind_allday_titles);
            } else if (event != null && !event.allDay) {
                desc = activity.getResources().getStringArray(
                        R.array.event_detail_not_all_day_reminder_desc);
                desc2 = activity.getResources().getStringArray(
                        R.array.detail_remind_nonallday_titles);
            }
            if (reminderList.size() > 0) {
                Collections.sort(reminderList, new Comparator() {

                    public int compare(Object o1, Object o2) {
                        return compareReminders((EventReminder) o1, (EventReminder) o2);
                    }

                    public int compareReminders(EventReminder o1, EventReminder o2) {
                        return o1.getMinutes() > o2.getMinutes() ? 1 : -1;
                    }
                });
            }

            StringBuilder builder = new StringBuilder();

            String text;
            for (int j = 0; j < reminderList.size(); j++) {
                int reminderMinute = reminderList.get(j).getMinutes();
                if (event != null && event.allDay) {
                    text = ReminderItem.formatReminder(allDayAcrray, allDayAcrray2, reminderMinute, activity);
                    if (j == 0) {
                        builder.append(text);
                    } else {
                        builder.append("\u3001").append(text);
                    }
                } else {
                    text = ReminderItem.formatMinutes(desc, desc2, reminderMinute);
                    if (j == 0) {
                        builder.append(text);
                    } else {
                        builder.append("\u3001").append(text);
                    }
                }
            }

            reminderText.setText(builder.toString().trim());
            reminderPanel.setVisibility(View.VISIBLE);
            reminderButton.setVisibility(View.GONE);
            reminderBottomLine.setVisibility(View.VISIBLE);
            refreshActionsVisibility();
        } else {
            reminderPanel.setVisibility(View.GONE);
            reminderButton.setVisibility(View.VISIBLE);
            reminderBottomLine.setVisibility(View.GONE);
            refreshActionsVisibility();
        }
    }

    /**
     * Formats in event.timezone: month and day when timesOfDay is true, full year, month and day
     * otherwise. Lunar dates show month and day names within the current year and the full lunar
     * name for other years. The zone lookup and formatting run under a lock on TimeZone.class.
     */
    private void formatDateText(TextView textView, long timestamp, boolean timesOfDay, boolean
            isLunar) {

        SimpleDateFormat dateFormat2 = timesOfDay ?
                new SimpleDateFormat(activity.getString(R.string.detail_date_format_mm_dd), Locale.getDefault())
                : new SimpleDateFormat(activity.getString(R.string.detail_date_format_yyyy_mm_dd), Locale.getDefault());
        String text = null;
        synchronized (TimeZone.class) {
            dateFormat2.setTimeZone(TimeZone.getTimeZone(event.timezone));

            if (!isLunar) {
                text = dateFormat2.format(timestamp);
            } else {
                LunarDate lunarDate = new LunarDate(timestamp);

                if (CalendarDateUtil.isThisYear(timestamp)) {
                    text = lunarDate.getMonthName() + lunarDate.getDayName();
                } else {
                    text = lunarDate.getFullName();
                }
            }

        }
        textView.setText(text);
    }

    private void formatTimeText(TextView textView, long startMillis) {
        // show time with capitalized noon/midnight, 24-hour when the system uses it
        int formatFlags = DateFormat.is24HourFormat(activity) ? 5249 : 5121;
        // Formats a zero-length range at startMillis, so only one time of day appears, in
        // event.timezone.
        Formatter f = new Formatter(new StringBuilder(50), Locale.getDefault());
        textView.setText(DateUtils.formatDateRange(activity, f, startMillis, startMillis,
                formatFlags, event.timezone).toString());
    }

    @Override
    public void onItemClick(int id, int position, View item, int value) {
        switch (id) {
            case 0:
                AttachmentController controller = AttachmentController.getInstance();
                if (controller == null) {
                    return;
                }

                switch (position) {
                    case 0:
                        controller.addAttachment(new Attachment2(), colorOverride != -1 ? colorOverride : calendarColor);
                        break;
                    case 1:
                        controller.startAction(12);
                        break;
                    case 2:
                        controller.startAction(14);
                        break;
                    case 3:
                        controller.startAction(13);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                selectColor(value == 0 ? -1 : position, true);
                break;
            default:
                break;
        }

        markChanged();
    }

    @Override
    public void onDataChanged() {
        attachmentAdapter.refresh();
        markChanged();
    }

    private void syncAttachment(Attachment2 attachment) {
        if (attachment != null) {
            SyncService.startReUploadAttachment(activity, attachment.getAttachmentId());
        }
    }

    /**
     * Stored attachments are re-read by id so the latest path and URL are used. An existing local
     * file opens directly after a re-upload request. Otherwise a URL starts a download, first
     * setting the row's status to 1, and a missing URL shows a not-found toast.
     */
    public void openAttachment(int position) {
        if (attachments != null) {
            Attachment2 att = attachments.get(position);
            if (att == null) {
                LogUtils.warn("EditEvent", "attachment is missing!");
                return;
            }

            if (att.getAttachmentId() > 0) {
                att = AttachmentInfo.queryById(activity, att.getAttachmentId());
            }

            if (att == null) {
                LogUtils.warn("EditEvent", "attachment is missing!");
                return;
            }
            String path = att.getPath();
            if (!TextUtils.isEmpty(path)) {
                String type = Strings.nullToEmpty(FileUriUtils.resolveMimeType(path, null));
                if (type.startsWith("image")) {
                    AnalyticsSender.sendEvent(activity,
                            "EVENT-VIEW_EVENT_INFO-23");
                }
                syncAttachment(att);
                File file = new File(path);

                if (file.exists()) {
                    CommonUtil.openFile(activity, file);
                    return;
                }
            }

            if (TextUtils.isEmpty(att.getUrl())) {
                AppUtils.showToast(activity, R.string.file_not_exist, 0);
            } else {
                AppUtils.showToast(activity, R.string.downloading_attachment, 0);

                ContentValues values = new ContentValues();
                values.put("status", Integer.valueOf(1));
                attachmentQueryHandler.startUpdate(0, null,
                        ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri, att.getAttachmentId()),
                        values, null, null);
                SyncService.startDownloadAttachment(activity, att.getAttachmentId());
            }
        }
    }

    @Override
    public void onNoteClick(int position, Attachment2 attachment2) {
        if (attachment2 != null) {
            // A checklist note (type 0) of status 0 goes back to the controller for editing,
            // stamped with the current time. Anything else opens the attachment.
            if (attachment2.getType() == 0 && attachment2.getStatus() == 0) {
                AttachmentController controller = AttachmentController.getInstance();
                attachment2.setLastUpdate(System.currentTimeMillis());
                // The color argument equals what currentColor returns.
                controller.updateAttachment(attachment2, colorOverride != -1 ? colorOverride : calendarColor);
            } else {
                openAttachment(position);
            }
        }
    }

    @Override
    public void onItemDeleted(Attachment2 attachment2) {
        int index = attachments.indexOf(attachment2);
        if (index != -1) {
            attachments.remove(index);
            attachmentAdapter.refresh();
            refreshAttachmentPanel();
            markChanged();
        }
    }

    /**
     * TitleTextWatcher uses the returned line index to decide when the title is long enough to
     * offer moving text into the description; -1 means no selection.
     */
    public int getCursorLine(EditText editText) {
        int cursorPos = Selection.getSelectionStart(editText.getText());
        Layout layout = editText.getLayout();
        int line = -1;
        if (cursorPos != -1) {
            line = layout.getLineForOffset(editText.length() - 1);
        }
        return line;
    }

    /**
     * Marks a change whenever the text differs from event.title. Only while no description exists,
     * it shows the to-description button once the title passes line index 2 and contains
     * punctuation, and hides it otherwise.
     */
    private class TitleTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (activity != null) {
                String title = Strings.nullToEmpty(s.toString());
                if (event != null && !title.equals(event.title)) {
                    markChanged();
                }
                if (event != null && !TextUtils.isEmpty(event.descriptionText)) {
                    LogUtils.warn("EditEvent",
                            "description has already been here, click and update it!");
                    return;
                }
                if (getCursorLine(titleEdit) > 2) {
                    boolean hasPunct = false;
                    String str = s.toString();
                    for (int i = 0; i < str.length(); i++) {
                        char ch = str.charAt(i);
                        if (StringUtils2.isPunctuation(ch)
                                || StringUtils2.isCommonPunctuation(ch)) {
                            hasPunct = true;
                            break;
                        }
                    }

                    if (toDescriptionButton.getVisibility() == View.GONE) {
                        if (hasPunct) {
                            toDescriptionButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (!hasPunct) {
                            toDescriptionButton.setVisibility(View.GONE);
                        }
                    }
                } else {
                    if (toDescriptionButton.getVisibility() == View.VISIBLE) {
                        toDescriptionButton.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Opens the date-time picker for the tapped panel; taps are ignored while the screen lacks
     * window focus. pickerMode records the end being edited and goes to both the fragment
     * arguments and PickerState, and the presenter gets this controller as its listener for
     * onConfirmed and onDateChanged.
     */
    private class DateTimeClickListener implements View.OnClickListener {
        public DateTimeClickListener(Time time) {
        }

        @Override
        public void onClick(View v) {
            if (rootView.hasWindowFocus()) {
                if (v == startTimePanel) {
                    pickerMode = 2;
                    if (event != null && event.localId > 0) {
                        AnalyticsSender.sendEvent(activity,
                                "EVENT-VIEW_EDIT_EVENT-04");
                    } else {
                        AnalyticsSender.sendEvent(activity,
                                "EVENT-NEW_EVENT-04");
                    }
                } else {
                    pickerMode = 4;
                    if (event != null && event.localId > 0) {
                        AnalyticsSender.sendEvent(activity,
                                "EVENT-VIEW_EDIT_EVENT-05");
                    } else {
                        AnalyticsSender.sendEvent(activity,
                                "EVENT-NEW_EVENT-05");
                    }
                }
                CommonUtil.hideKeyboard(activity.getCurrentFocus());

                dateTimePickerFragment = new DateTimePickerFragment();

                Bundle bundle = new Bundle();
                bundle.putLong("event_local_id", event.localId);
                bundle.putBoolean("extra_all_day", event.allDay);
                bundle.putBoolean("lunar_event", event.lunarType == 1);
                // Both picker copies get millis from toMillis(false), which read the fields in the
                // Time's current zone, the same zone sent as extra_time_zone.
                bundle.putLong("startTime", startTime.toMillis(false));
                bundle.putLong("endTime", endTime.toMillis(false));
                bundle.putString("extra_time_zone", event.timezone);
                bundle.putInt("from", pickerMode);
                dateTimePickerFragment.setArguments(bundle);

                PickerState pickerState = new PickerState();
                pickerState.anchorTime = event.localId;
                pickerState.allDay = event.allDay;
                pickerState.lunar = event.lunarType == 1;
                pickerState.startTime = startTime.toMillis(false);
                pickerState.endTime = endTime.toMillis(false);
                pickerState.timezone = event.timezone;
                pickerState.editingField = pickerMode;

                new DatePickerPresenter(activity, pickerState, dateTimePickerFragment, EventEditController.this);
                dateTimePickerFragment.setAnalytics(new PickerAnalytics(activity, pickerState));
                android.support.v4.app.FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
                ft.add(dateTimePickerFragment, null);
                ft.commit();
            }
        }
    }
}
