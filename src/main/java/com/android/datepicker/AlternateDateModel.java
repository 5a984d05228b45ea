/*
 * Maps the picker's year, month and day wheels onto lunar dates, while the selected moment stays
 * in the Gregorian currentCalendar. Every read converts currentCalendar to a LunarDate through its
 * Julian day. Every write works out the target lunar date, takes the day difference, and shifts a
 * copy of the calendar by whole days before calling setCurrentMillis. In a year with a leap month
 * the month wheel has 13 positions, and monthOfIndex and indexOfMonth translate between wheel
 * positions and month numbers.
 */
package com.android.datepicker;

import com.android.simonvt.NumberPicker;
import com.velberia.lunar.LunarDate;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Lunar picker model: the year, month and day wheels show lunar years (2024甲辰年), months with the
 * leap month in its place (正月 ... 闰二月 ...) and days (初一 ... 三十). The current time is still
 * kept as solar millis, so hours and minutes work as in the Gregorian model.
 */
public class AlternateDateModel extends DatePicker.BaseCalendarModel {

    public AlternateDateModel(String minDate, String maxDate, TimeZone timeZone) {
        super(minDate, maxDate, timeZone);

        yearFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Wheel value 0 is the lunar year of minCalendar.
                int year = getMinLunarYear() + value;
                return year + LunarDate.getYearText(year);
            }
        };

        monthFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // The leap month is read from the current year, so the month labels follow the
                // year being shown.
                LunarDate current = lunarOf(currentCalendar);
                int leap = LunarDate.getLeapMonth(current.getYear());
                return LunarDate.getMonthName(monthOfIndex(value, leap), leap != 0 && value == leap);
            }
        };

        dayFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                return LunarDate.getDayName(value);
            }
        };
    }

    private static LunarDate lunarOf(Calendar calendar) {
        // Conversion uses the calendar's own time zone, so the lunar day is the local date of the
        // moment.
        return LunarDate.fromJulianDay(LunarDate.toJulianDay(calendar.getTimeInMillis(), calendar.getTimeZone()));
    }

    private int getMinLunarYear() {
        return lunarOf(minCalendar).getYear();
    }

    /** Month (1-12) at a 0-based wheel index of a year whose leap month is leap (0 = none). */
    private static int monthOfIndex(int index, int leap) {
        // With leap month 4, indices 0 to 3 give months 1 to 4, index 4 gives 4 again (the callers
        // flag it as the leap month), and index 5 gives 5. With no leap month, index i gives month
        // i + 1.
        return leap == 0 || index < leap ? index + 1 : index;
    }

    private static int indexOfMonth(LunarDate date) {
        int leap = LunarDate.getLeapMonth(date.getYear());
        int month = date.getMonth();
        // This is the inverse of monthOfIndex: the leap month and every month after it sit one
        // position later. With leap month 4, ordinary 4 is index 3, leap 4 is index 4 and month 5
        // is index 5.
        if (leap != 0 && (month > leap || date.isLeapMonth())) {
            return month;
        }
        return month - 1;
    }

    /** Moves to the lunar date, keeping the time of day. */
    private void moveTo(int year, int month, boolean leap, int day) {
        LunarDate current = lunarOf(currentCalendar);
        // The day is clamped to the target month's length, so day 30 moved into a 29-day month
        // lands on day 29.
        day = Math.min(day, LunarDate.getMonthDays(year, month, leap));
        int julianDay = LunarDate.toJulianDay(year, month, day, leap);
        // Shifting a copy by the Julian day difference keeps the hours and minutes, and leaves
        // currentCalendar untouched until setCurrentMillis runs.
        tempCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());
        tempCalendar.add(Calendar.DAY_OF_MONTH, julianDay - current.getJulianDay());
        setCurrentMillis(tempCalendar.getTimeInMillis());
    }

    @Override
    public int getYearSpan() {
        return lunarOf(maxCalendar).getYear() - getMinLunarYear();
    }

    @Override
    public int getMonthCount() {
        return LunarDate.getLeapMonth(lunarOf(currentCalendar).getYear()) == 0 ? 12 : 13;
    }

    @Override
    public int getDayCount() {
        LunarDate current = lunarOf(currentCalendar);
        return LunarDate.getMonthDays(current.getYear(), current.getMonth(), current.isLeapMonth());
    }

    /**
     * The wheels' limits at the range ends are Gregorian fields in DatePicker, which do not fit
     * lunar wheels; the range is kept by setCurrentMillis clamping instead.
     */
    @Override
    public boolean isAtMinDay() {
        return false;
    }

    @Override
    public boolean isAtMaxDay() {
        return false;
    }

    @Override
    public int getYearIndex() {
        return lunarOf(currentCalendar).getYear() - getMinLunarYear();
    }

    @Override
    public int getMonthIndex() {
        return indexOfMonth(lunarOf(currentCalendar));
    }

    @Override
    public int getDayIndex() {
        // Unlike the year and month indices, the day index is 1-based: it is the lunar day itself.
        return lunarOf(currentCalendar).getDay();
    }

    /** Same lunar month and day in the chosen year; a leap month missing there becomes the ordinary one. */
    @Override
    public void setYear(int index) {
        LunarDate current = lunarOf(currentCalendar);
        int year = getMinLunarYear() + index;
        // The leap flag survives only if the target year's leap month is the same month; otherwise
        // the ordinary month with that number is used.
        boolean leap = current.isLeapMonth() && LunarDate.getLeapMonth(year) == current.getMonth();
        moveTo(year, current.getMonth(), leap, current.getDay());
    }

    /** Wrapping past the last month goes to the next year's first, and back. */
    @Override
    public void setMonth(int index) {
        LunarDate current = lunarOf(currentCalendar);
        int year = current.getYear();
        int last = getMonthCount() - 1;
        int curIndex = indexOfMonth(current);
        // A jump from the last index to 0 is read as a forward wrap, and a jump from 0 to the last
        // index as a backward wrap. The previous year's last index is its month 12, which is the
        // leap 12 when that year's leap month is 12.
        if (curIndex == last && index == 0) {
            moveTo(year + 1, 1, false, current.getDay());
        } else if (curIndex == 0 && index == last) {
            moveTo(year - 1, 12, LunarDate.getLeapMonth(year - 1) == 12, current.getDay());
        } else {
            int leap = LunarDate.getLeapMonth(year);
            moveTo(year, monthOfIndex(index, leap), leap != 0 && index == leap, current.getDay());
        }
    }

    /** Wrapping past the last day goes to the next month's first, and back. */
    @Override
    public void setDay(int day) {
        int curDay = lunarOf(currentCalendar).getDay();
        int dayMax = getDayCount();
        tempCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());
        // Only a wrap crosses the month boundary, moving by one day. Other changes shift by the
        // day difference within the month; for example, going from day 10 to day 3 moves back 7
        // days.
        if (curDay == dayMax && day == 1) {
            tempCalendar.add(Calendar.DAY_OF_MONTH, 1);
        } else if (curDay == 1 && day == dayMax) {
            tempCalendar.add(Calendar.DAY_OF_MONTH, -1);
        } else {
            tempCalendar.add(Calendar.DAY_OF_MONTH, day - curDay);
        }
        setCurrentMillis(tempCalendar.getTimeInMillis());
    }
}
