/*
 * Turns a generic three-column date picker into a day, hour and minute picker: the year column
 * holds the day of the year, the month column the hour 0–23, and the day column a 1-based minute
 * index. The formatters label those columns, and the get methods read each column's value from
 * mCurrentDate. Each update method edits a copy of mCurrentDate in mTmpDate and passes the result
 * to updateDate. updateDate clamps that time to mMinDate..mMaxDate and reports a change only when
 * the time actually moved.
 */
package com.android.datepicker;

import android.content.Context;

import com.android.simonvt.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class DateTimePickerDataSource extends DatePicker.AbstractDatePickerDataSource {

    // 分钟间隔
    private int mSeparator = 1;

    public DateTimePickerDataSource(Context context, String minDate, String maxDate, TimeZone timeZone) {
        super(context, minDate, maxDate, timeZone);
        mContext = context;
        mDayFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int input) {
                // Converts the 1-based index back to a minute and pads it to two digits, e.g.
                // input 6 gives 5 and the label "05分".
                int newIntputVal = (input - 1) * mSeparator;
                String valueText = String.valueOf(newIntputVal) + "分";
                if (newIntputVal < 10) {
                    valueText = "0" + valueText;
                }
                return valueText;
            }
        };
        mMonthFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int input) {
                // Hours below ten get a leading zero, e.g. 7 becomes "07时".
                String valueText = String.valueOf(input) + "时";
                if (input < 10) {
                    valueText = "0" + valueText;
                }
                return valueText;
            }
        };
        mYearFormatter = new NumberPicker.Formatter() {
            private SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 E");

            @Override
            public String format(int input) {
                // The label uses the year of mCurrentDate plus the given day of the year, so day
                // 32 shows as 02月01日 followed by that date's weekday.
                Calendar tmpCalendar = Calendar.getInstance(timeZone);
                tmpCalendar.set(Calendar.YEAR, mCurrentDate.get(Calendar.YEAR));
                tmpCalendar.set(Calendar.DAY_OF_YEAR, input);
                dateFormat.setTimeZone(timeZone);
                return dateFormat.format(tmpCalendar.getTime());
            }
        };
    }

    @Override
    public int yearNum() {
        // Column count is the current year's day count plus one, e.g. 365 + 1 = 366.
        return mCurrentDate.getActualMaximum(Calendar.DAY_OF_YEAR) + 1;
    }

    @Override
    public int monthNum() {
        return 24;
    }

    @Override
    public int monthNumForYear(int year) {
        return 24;
    }

    @Override
    public int dayNum() {
        return 60;
    }

    @Override
    public int dayNumForYearAndMonth(int year, int month) {
        return 60;
    }

    @Override
    public int getYear() {
        return mCurrentDate.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public int getMonth() {
        return mCurrentDate.get(Calendar.HOUR_OF_DAY);
    }

    @Override
    public int getDayOfMonth() {
        return mCurrentDate.get(Calendar.MINUTE) / mSeparator + 1;
    }

    @Override
    public void updateDay(int newDay) {
        mTmpDate.setTimeInMillis(mCurrentDate.getTimeInMillis());
        // Moving from 60 to 1 adds one minute, so the hour (and maybe the day) rolls forward
        // instead of jumping back to minute 0 of the same hour. Moving from 1 to 60 subtracts one
        // and rolls back. Any other value just sets the minute.
        int currentDay = (mTmpDate.get(Calendar.MINUTE)) + 1;
        if (currentDay == 60 && newDay == 1) {
            mTmpDate.add(Calendar.MINUTE, 1);
        } else if (currentDay == 1 && newDay == 60) {
            mTmpDate.add(Calendar.MINUTE, -1);
        } else {
            mTmpDate.set(Calendar.MINUTE, (newDay - 1) * mSeparator);
        }
        updateDate(mTmpDate.getTimeInMillis());
    }

    @Override
    public void updateMonth(int newMonth) {
        mTmpDate.setTimeInMillis(mCurrentDate.getTimeInMillis());
        int hour = mTmpDate.get(Calendar.HOUR_OF_DAY);
        // Wrapping from 23 to 0 adds an hour and moves to the next day; 0 to 23 steps back one
        // day. Other values set the hour in place.
        if (hour == 23 && newMonth == 0) {
            mTmpDate.add(Calendar.HOUR_OF_DAY, 1);
        } else if (hour == 0 && newMonth == 23) {
            mTmpDate.add(Calendar.HOUR_OF_DAY, -1);
        } else {
            mTmpDate.set(Calendar.HOUR_OF_DAY, newMonth);
        }
        updateDate(mTmpDate.getTimeInMillis());
    }

    @Override
    public void updateYear(int newYear) {
        mTmpDate.setTimeInMillis(mCurrentDate.getTimeInMillis());
        // Only the day of the year changes; hour and minute are kept from the current date.
        mTmpDate.set(Calendar.DAY_OF_YEAR, newYear);
        updateDate(mTmpDate.getTimeInMillis());
    }

    @Override
    public void updateDate(long timeInMills) {
        mTmpDate.setTimeInMillis(timeInMills);
        // Keeps the chosen time within mMinDate..mMaxDate; out-of-range picks snap to the nearest
        // bound.
        if (mTmpDate.before(mMinDate)) {
            mTmpDate.setTimeInMillis(mMinDate.getTimeInMillis());
        } else if (mTmpDate.after(mMaxDate)) {
            mTmpDate.setTimeInMillis(mMaxDate.getTimeInMillis());
        }
        // No update or callback fires when the clamped time equals the current one, e.g. when a
        // pick past mMaxDate snaps back to a current value that already equals mMaxDate.
        if (mTmpDate.getTimeInMillis() != mCurrentDate.getTimeInMillis()) {
            updateCurrentTime(mTmpDate.getTimeInMillis());
            onDateChanged();
        }
    }
}
