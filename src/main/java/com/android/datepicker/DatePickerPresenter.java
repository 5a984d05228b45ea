/*
 * Presenter that owns a PickerState, turns user edits into changes to it, and pushes the formatted
 * results to the view. The constructor registers itself with the view and prepares two time zone
 * collections: a map by id for lookups, and a display list with the device default zone first.
 * start() must run before any update*Text call, because applyInitialState creates dateFormat.
 * start() pushes every part of the state to the view and only at the end asks the view to bind its
 * listeners. After that, each view callback calls a setter followed by the matching update
 * methods.
 */
package com.android.datepicker;

import android.content.Context;
import android.text.format.Time;

import com.google.common.base.Preconditions;
import com.velberia.calendar.R;
import com.velberia.util.CalendarDateUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DatePickerPresenter implements PickerContract.PickerPresenter {
    private static final int ONE_HOUR_MILLIS = 3600000;
    private static final int THIRTY_MINS_MILLIS = 1800000;
    private final Context context;
    private PickerContract.PickerView view;
    private SimpleDateFormat dateFormat;
    private PickerState state;
    private DateTimePickerFragment.ConfirmListener listener;

    /**
     * Display order for the zone list; timezoneMap holds the same entries keyed by id, where a
     * repeated id keeps the last entry.
     */
    private List<CalendarDateUtil.TimeZoneInfo> timeZones;
    private Map<String, CalendarDateUtil.TimeZoneInfo> timezoneMap;

    public DatePickerPresenter(Context context, PickerState state, PickerContract.PickerView view, DateTimePickerFragment.ConfirmListener listener) {
        this.context = Preconditions.checkNotNull(context);
        this.view = Preconditions.checkNotNull(view);
        this.state = Preconditions.checkNotNull(state);
        this.listener = listener;

        view.setPresenter(this);

        loadTimezones(this.context);

        sortTimezones();
    }

    private void loadTimezones(Context context) {
        timezoneMap = new HashMap<>();
        for (CalendarDateUtil.TimeZoneInfo info : CalendarDateUtil.getTimeZones(context)) {
            if (info != null) {
                timezoneMap.put(info.getId(), info);
            }
        }
    }

    /**
     * Keeps the order getTimeZones returns and drops null entries. Any entry whose id equals the
     * device default zone is inserted at index 0.
     */
    private void sortTimezones() {
        List<CalendarDateUtil.TimeZoneInfo> displayTimezones = CalendarDateUtil.getTimeZones(context);
        timeZones = new ArrayList<>();
        Iterator<CalendarDateUtil.TimeZoneInfo> iterator = displayTimezones.iterator();
        while (iterator.hasNext()) {
            CalendarDateUtil.TimeZoneInfo timezoneInfo = iterator.next();
            if (timezoneInfo == null) {
                iterator.remove();
            } else {
                if (timezoneInfo.getId().equals(TimeZone.getDefault().getID())) {
                    timeZones.add(0, timezoneInfo);
                } else {
                    timeZones.add(timezoneInfo);
                }
            }
        }
    }

    /**
     * Order matters here. shiftStartTime with the current start leaves start and end as they are.
     * setEndTime then moves the start back by whole days if the end precedes it. updateDateFormat
     * runs last, so it uses the zone that setTimeZone stored.
     */
    private void applyInitialState() {
        setLunar(state.lunar);

        shiftStartTime(state.startTime);
        setEndTime(state.endTime);

        setEditingField(state.editingField);
        setTimeZone(state.timezone);

        updateDateFormat();
    }

    private void updateDateFormat() {
        if (state.allDay) {
            dateFormat = new SimpleDateFormat(context.getString(R.string.detail_date_format_date), Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone(state.timezone));
        } else {
            dateFormat = new SimpleDateFormat(context.getString(R.string.detail_date_format_date_time), Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone(state.timezone));
        }
    }

    @Override
    public void start() {
        applyInitialState();

        updateLunarView();
        updateStartTimeText();
        updateEndTimeText();
        updateFieldSelection();
        updateTimezoneView();
        updateAllDayView();
        updateDisplayMode();

        view.showTimezoneList(timeZones);
        view.bindListeners();
    }

    private void updateDisplayMode() {
        // date-only mode for all-day events, date and time otherwise
        int mode = 52;
        if (!state.allDay) {
            mode = 31;
        }

        // 0x40 is the lunar display bit
        if (state.lunar) {
            mode |= 0x40;
        } else {
            mode &= ~0x40;
        }

        view.setPickerMode(mode, state.timezone);
    }

    /**
     * Moves the start and keeps the duration: start 09:00 and end 10:00, shifted to 14:00, gives
     * an end of 15:00.
     */
    public void shiftStartTime(long originStartTimeMillis) {
        long duration = state.endTime - state.startTime;

        state.startTime = originStartTimeMillis;
        state.endTime = duration + state.startTime;
    }

    /**
     * The start moves back in 24-hour steps until it is not after the end. For example, an end of
     * 09:00 with a start of 10:00 on the same day puts the start at 10:00 the day before, making
     * the duration 23 hours.
     */
    public void setEndTime(long originEndTimeMillis) {
        state.endTime = originEndTimeMillis;

        while (state.endTime < state.startTime) {
            state.startTime -= 24 * 3600 * 1000;
        }
    }

    @Override
    public void setTime(long timeMills) {
        // Field 2 is the start and field 4 the end; any other value leaves the state unchanged.
        if (state.editingField == 2) {
            shiftStartTime(timeMills);
        } else if (state.editingField == 4) {
            setEndTime(timeMills);
        }
    }

    @Override
    public void setAllDay(boolean allDay) {
        state.allDay = allDay;
        if (state.allDay) {
            dateFormat = new SimpleDateFormat(context.getString(R.string.detail_date_format_date), Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone(state.timezone));
            // 82800000 + 3540000 + 59000 ms = 23h 59m 59s. The day start is taken in the event
            // zone, and the text is formatted in the same zone.
            state.startTime = CalendarDateUtil.startOfDayMillis(state.startTime, state.timezone);
            // ends at 23:59:59 of the same day
            state.endTime = state.startTime + 82800000L + 3540000L + 59000L;
        } else {
            dateFormat = new SimpleDateFormat(context.getString(R.string.detail_date_format_date_time), Locale.getDefault());
            dateFormat.setTimeZone(TimeZone.getTimeZone(state.timezone));
            // Rounds the current time up to the next 30-minute multiple of epoch millis, always to
            // a strictly later time. In a zone with a whole-hour offset, 10:10 becomes 10:30 and
            // 10:30 becomes 11:00. The event then lasts one hour from there.
            Time now = new Time(state.timezone);
            now.setToNow();
            now.set(((now.toMillis(true) + THIRTY_MINS_MILLIS) / THIRTY_MINS_MILLIS) * THIRTY_MINS_MILLIS);
            now.normalize(true);
            state.startTime = now.toMillis(false);
            state.endTime = state.startTime + ONE_HOUR_MILLIS;
        }
    }

    @Override
    public void setLunar(boolean lunar) {
        state.lunar = lunar;
    }

    @Override
    public void setTimeZone(String timezone) {
        state.timezone = timezone;

        Time start = new Time(state.timezone);
        start.set(state.startTime);
        state.startTime = start.normalize(true);

        Time end = new Time(state.timezone);
        end.set(state.endTime);
        state.endTime = end.normalize(true);
    }

    @Override
    public void setEditingField(int editingField) {
        state.editingField = editingField;
    }

    @Override
    public void updateStartTimeText() {
        // dateFormat is null until applyInitialState or setAllDay has run.
        view.setStartTime(dateFormat.format(state.startTime));
    }

    @Override
    public void updateEndTimeText() {
        view.setEndTime(dateFormat.format(state.endTime));
    }

    public void updateAllDayView() {
        view.setAllDay(state.allDay);
    }

    @Override
    public void updateLunarView() {
        view.setLunar(state.lunar, state.timezone);
    }

    @Override
    public void updateTimezoneView() {
        String currentTimeZone = TimeZone.getDefault().getID();
        // A null lookup is allowed. For all-day state it goes to the view as is. For timed state
        // the device default zone is tried next and, if found, replaces state.timezone.
        CalendarDateUtil.TimeZoneInfo currentTimeZoneInfo = timezoneMap.get(state.timezone);

        if (state.allDay) {
            view.hideTimezoneViews();
        } else {
            view.showTimezoneViews();
            if (currentTimeZoneInfo == null) {
                currentTimeZoneInfo = timezoneMap.get(currentTimeZone);
                if (currentTimeZoneInfo != null) {
                    state.timezone = currentTimeZoneInfo.getId();
                }
            }
        }

        view.showTimezoneInfo(currentTimeZoneInfo, state.timezone, currentTimeZone);
    }

    @Override
    public void updateFieldSelection() {
        updatePickerValue();

        view.highlightField(state.editingField);
    }

    @Override
    public void updatePickerValue() {
        long value = state.startTime;
        // The picker shows the end time while field 4 is being edited and the start time for any
        // other field; the mode is built the same way as in updateDisplayMode.
        if (state.editingField == 4) {
            value = state.endTime;
        }
        int mode = 52;
        if (!state.allDay) {
            mode = 31;
        }

        if (state.lunar) {
            mode |= 0x40;
        }

        view.setDateTime(value, mode, state.timezone);
    }

    @Override
    public void confirm() {
        // The listener may be null, since the constructor does not check it; in that case
        // confirming reports nothing.
        if (listener != null) {
            listener.onConfirmed(state.startTime, state.endTime, state.allDay, state.timezone, state.lunar);
        }
    }

    @Override
    public void showTimezonePicker() {
        view.showTimezonePicker(state.timezone);
    }
}
