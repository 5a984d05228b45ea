/*
 * Reuses the three-column date picker data source to pick a day and a time by giving each column a
 * new meaning: the year column holds the day of the year, the month column the hour of day, and
 * the day column the minute. The formatters render these as "MM月dd日 E", a two-digit hour with 时
 * and a two-digit minute with 分. Each update method writes its column into a copy of mCurrentDate.
 * updateDate then clamps that copy to mMinDate and mMaxDate, and it commits and calls
 * onDateChanged only when the time has really changed.
 */
package com.velberia.calendar.widget;

import android.content.Context;

import com.velberia.calendar.simonvt.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateTimePickerDataSource extends DatePicker.AbstractDatePickerDataSource {
    /**
     * Minutes between the entries of the minute column. At 1, each of the 60 entries is one
     * minute. Entries are 1-based, so entry v means (v - 1) * mSeparator minutes.
     */
    private int mSeparator = 1;

    public DateTimePickerDataSource(Context mContext, String minDate, String maxDate) {
        super(mContext, minDate, maxDate);
        this.mContext = mContext;

        /**
         * 接管Picker分钟数显示格式定义
         */
        mDayFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Converts the 1-based entry to minutes. Entry 1 gives "00分" and entry 6 gives
                // "05分".
                int values = (value - 1) * mSeparator;
                String fullValue = String.valueOf(values) + "分";
                if (values < 10) {
                    fullValue = "0" + fullValue;
                }
                return fullValue;
            }
        };

        /**
         * 接管Picker小时显示格式定义
         */
        mMonthFormatter = new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Single-digit hours get a leading zero, so 7 shows as "07时" and 15 as "15时".
                String fullValue = String.valueOf(value) + "时";
                if (value < 10) {
                    fullValue = "0" + fullValue;
                }
                return fullValue;
            }
        };

        /**
         * 接管Picker 日期格式定义
         */
        mYearFormatter = new NumberPicker.Formatter() {
            // Uses the default locale, with E giving the name of the weekday.
            private SimpleDateFormat dateFormat = new SimpleDateFormat("MM月dd日 E");

            @Override
            public String format(int value) {
                // value为当前年份中的第几天
                Calendar calendar = Calendar.getInstance();
                // Day numbers are resolved in mCurrentDate's year. For example, value 32 shows as
                // 02月01日 and that date's weekday. The time of day taken from getInstance does not
                // affect the output.
                calendar.set(Calendar.YEAR, mCurrentDate.get(Calendar.YEAR));
                calendar.set(Calendar.DAY_OF_YEAR, value);
                return dateFormat.format(new Date(calendar.getTimeInMillis()));
            }
        };
    }

    @Override
    public int yearNum() {
        // 当前实例年份天数 + 1
        return mCurrentDate.getActualMaximum(Calendar.DAY_OF_YEAR) + 1;
    }

    @Override
    public int monthNum() {
        // 表示为24小时
        return 24;
    }

    @Override
    public int monthNumForYear(int year) {
        // 表示为24小时
        return 24;
    }

    @Override
    public int dayNum() {
        // 分钟列共60项
        return 60;
    }

    @Override
    public int dayNumForYearAndMonth(int year, int month) {
        // 分钟列共60项
        return 60;
    }

    // 标准年月日中的年
    @Override
    public int getYear() {
        // DatePicker的Year一列对应TimePicker的Day
        return mCurrentDate.get(Calendar.DAY_OF_YEAR);
    }

    // 标准年月日中的月
    @Override
    public int getMonth() {
        // DatePicker的Month一列对应TimePicker的Hour(小时)
        return mCurrentDate.get(Calendar.HOUR_OF_DAY);
    }

    // 标准年月日中的日
    @Override
    public int getDayOfMonth() {
        // DatePicker的DayOfMonth一列对应TimePicker的Min(分钟), 从1开始计数
        return mCurrentDate.get(Calendar.MINUTE) / mSeparator + 1;
    }

    // 标准年月日中的日
    @Override
    public void updateDay(int newDay) {
        // DatePicker的DayOfMonth一列对应TimePicker的Min(分钟)
        mTmpDate.setTimeInMillis(mCurrentDate.getTimeInMillis());
        mTmpDate.set(Calendar.MINUTE, (newDay - 1) * mSeparator);
        updateDate(mTmpDate.getTimeInMillis());
    }

    // 标准年月日中的月
    @Override
    public void updateMonth(int newMonth) {
        // DatePicker的Month一列对应TimePicker的Hour(小时)
        mTmpDate.setTimeInMillis(mCurrentDate.getTimeInMillis());
        mTmpDate.set(Calendar.HOUR_OF_DAY, newMonth);
        updateDate(mTmpDate.getTimeInMillis());
    }

    // 标准年月日中的年
    @Override
    public void updateYear(int newYear) {
        // DatePicker的Year一列对应TimePicker的Day
        mTmpDate.setTimeInMillis(mCurrentDate.getTimeInMillis());
        // Setting DAY_OF_YEAR keeps the year, hour and minute copied from mCurrentDate.
        mTmpDate.set(Calendar.DAY_OF_YEAR, newYear);
        updateDate(mTmpDate.getTimeInMillis());
    }

    // 标准年月日 setDate
    @Override
    public void updateDate(long timeInMills) {
        // mTmpDate is shared scratch space for the update methods. The value is clamped into
        // [mMinDate, mMaxDate] before it is compared with the current time.
        mTmpDate.setTimeInMillis(timeInMills);
        if (mTmpDate.before(mMinDate)) {
            mTmpDate.setTimeInMillis(mMinDate.getTimeInMillis());
        } else if (mTmpDate.after(mMaxDate)) {
            mTmpDate.setTimeInMillis(mMaxDate.getTimeInMillis());
        }
        // An unchanged time, including one that was clamped back to the current value, fires no
        // onDateChanged.
        if (mTmpDate.getTimeInMillis() != mCurrentDate.getTimeInMillis()) {
            updateCurrentTime(mTmpDate.getTimeInMillis());
            onDateChanged();
        }
    }

}
