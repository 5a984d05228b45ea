// Stand-in for the AOSP day picker library's controller interface (what a day picker asks its host).
package com.velberia.calendarview;

import java.util.Calendar;

public interface DatePickerController {
    void onYearSelected(int year);

    void onDayOfMonthSelected(int year, int month, int day);

    void registerOnDateChangedListener(OnDateChangedListener listener);

    void unregisterOnDateChangedListener(OnDateChangedListener listener);

    void tryVibrate();

    CalendarDay getSelectedDay();

    CalendarDay getStartDay();

    CalendarDay getEndDay();

    int getFirstDayOfWeek();

    int getMinYear();

    int getMaxYear();

    Calendar getMinDate();

    Calendar getMaxDate();
}
