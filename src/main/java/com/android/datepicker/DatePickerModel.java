/*
 * Calendar model for the date picker. It supplies the day, month and year column formatters and
 * keeps the current time between minCalendar and maxCalendar. The formatters read currentCalendar
 * and minCalendar on each call, so the labels follow the latest value. setYear funnels into
 * setCurrentMillis, which clamps the time and notifies only when it changes.
 */
package com.android.datepicker;

import com.android.simonvt.NumberPicker;
import com.velberia.util.CalendarDateUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DatePickerModel extends DatePicker.BaseCalendarModel {

    public DatePickerModel(String timezone, String locale, TimeZone platformTimezone) {
        super(timezone, locale, platformTimezone);

        setupFormatters(platformTimezone);
    }

    private void setupFormatters(final TimeZone platformTimezone) {
        dayFormatter = new NumberPicker.Formatter() {

            private SimpleDateFormat dayFormat = new SimpleDateFormat("dd\u65e5 E");

            @Override
            public String format(int value) {
                Calendar cal = Calendar.getInstance(platformTimezone);
                cal.set(Calendar.YEAR, currentCalendar.get(Calendar.YEAR));
                cal.set(Calendar.DAY_OF_MONTH, value);
                cal.set(Calendar.MONTH, currentCalendar.get(Calendar.MONTH));
                String text;
                // today is marked after the day number
                if (CalendarDateUtil.isSameDay(cal, Calendar.getInstance(platformTimezone))) {
                    text = dayFormat.format(cal.getTime());
                    // Cutting at the first space drops the weekday, leaving only the day text
                    // before the marker.
                    text = text.substring(0, text.indexOf(' ')) + " (\u4eca)";
                } else {
                    text = dayFormat.format(cal.getTime());
                }
                return text;
            }
        };

        monthFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // value is zero-based like Calendar.MONTH: 0 gives "01" plus the suffix, and 11
                // gives "12" plus the suffix.
                String text = String.valueOf(value + 1) + "\u6708";
                if (value + 1 < 10) {
                    text = "0" + text;
                }
                return text;
            }
        };

        yearFormatter = new NumberPicker.Formatter() {
            private SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy\u5e74");

            @Override
            public String format(int value) {
                Calendar cal = Calendar.getInstance(platformTimezone);
                // value is an offset from the minimum year: with minimum year Y, value 3 formats
                // year Y + 3.
                cal.set(Calendar.YEAR, minCalendar.get(Calendar.YEAR) + value);
                return yearFormat.format(cal.getTime());
            }
        };
    }

    @Override
    public NumberPicker.Formatter getHourFormatter() {
        return hourFormatter;
    }

    @Override
    public NumberPicker.Formatter getMinuteFormatter() {
        return minuteFormatter;
    }

    @Override
    public void setYear(int year) {
        // Copying the current time keeps the month, day and time of day; only the year changes,
        // and the result still passes through the range clamp in setCurrentMillis.
        tempCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());
        tempCalendar.set(Calendar.YEAR, minCalendar.get(Calendar.YEAR) + year);
        setCurrentMillis(tempCalendar.getTimeInMillis());
    }

    @Override
    public void setCurrentMillis(long currentMillis) {
        tempCalendar.setTimeInMillis(currentMillis);
        // Out-of-range input is pinned to the nearest bound: a time earlier than minCalendar
        // becomes minCalendar's time, and a time later than maxCalendar becomes maxCalendar's.
        if (tempCalendar.before(minCalendar)) {
            tempCalendar.setTimeInMillis(minCalendar.getTimeInMillis());
        } else if (tempCalendar.after(maxCalendar)) {
            tempCalendar.setTimeInMillis(maxCalendar.getTimeInMillis());
        }
        // Equal times skip both the update and the notification, so a call that ends on the
        // current time raises no change event.
        if (tempCalendar.getTimeInMillis() != currentCalendar.getTimeInMillis()) {
            updateCurrent(tempCalendar.getTimeInMillis());
            notifyChanged();
        }
    }
}
