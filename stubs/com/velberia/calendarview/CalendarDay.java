// Stand-in for the AOSP day picker library's CalendarDay: one day (year, month 0-11, day of month).
package com.velberia.calendarview;

import java.util.Calendar;

public class CalendarDay {
    public final int year;
    public final int month;
    public final int day;

    public CalendarDay(Calendar calendar) {
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
    }
}
