/*
 * Contract between the picker view and its presenter. The presenter changes state through its
 * setters and pushes results through the view methods, while the view forwards user input back to
 * the presenter.
 */
package com.android.datepicker;

import com.velberia.util.CalendarDateUtil;

import java.util.List;

public interface PickerContract {

    public interface PickerView {
        void setPresenter(PickerPresenter presenter);

        void setStartTime(String timeText);

        void setEndTime(String timeText);

        void setAllDay(boolean allDay);

        void setLunar(boolean isLunar, String timezone);

        void showTimezoneInfo(CalendarDateUtil.TimeZoneInfo timezoneInfo, String timezone, String localTimezone);

        /**
         * 2 marks the start field; the fragment treats any other value as the end field.
         */
        void highlightField(int editingField);

        void setDateTime(long timeMills, int mode, String timezone);

        void hideTimezoneViews();

        void showTimezoneViews();

        void showTimezonePicker(String timezone);

        void setPickerMode(int mode, String timezone);

        void bindListeners();

        void showTimezoneList(List<CalendarDateUtil.TimeZoneInfo> items);
    }

    public interface PickerPresenter {
        /**
         * Applies the time to whichever field is currently being edited.
         */
        void setTime(long time);

        void start();

        void setTimeZone(String timezone);

        void setAllDay(boolean allDay);

        void setEditingField(int editingField);

        void updateStartTimeText();

        void setLunar(boolean isLunar);

        void updateEndTimeText();

        void updateTimezoneView();

        void updateLunarView();

        void updateFieldSelection();

        void updatePickerValue();

        void confirm();

        void showTimezonePicker();
    }
}
