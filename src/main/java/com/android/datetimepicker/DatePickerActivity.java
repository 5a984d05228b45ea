/*
 * Activity that hosts a SimpleDayPickerView and also serves as its controller. It logs year and
 * day selections and supplies a fixed range of 1900 to 2100, Sunday as the first weekday and today
 * as the selected day. Listener registration and vibration do nothing.
 */
package com.android.datetimepicker;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.velberia.calendar.R;
import com.velberia.calendarview.CalendarDay;
import com.velberia.calendarview.DatePickerController;
import com.velberia.calendarview.OnDateChangedListener;
import com.velberia.calendarview.SimpleDayPickerView;
import com.velberia.mail.utils.LogUtils;

import java.util.Calendar;

public class DatePickerActivity extends Activity implements DatePickerController {

    private ViewGroup mDatePickerContainer;
    private static final String TAG = "DatePickerActivity";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_date_picker);
        mDatePickerContainer = (ViewGroup) findViewById(R.id.date_picker_container);
        // The activity is passed as both context and controller, so the view takes its range and
        // selection from the methods below.
        SimpleDayPickerView datePicker = new SimpleDayPickerView(this, this);
        mDatePickerContainer.addView(datePicker);
    }

    @Override
    public void onYearSelected(int year) {
        LogUtils.d(TAG, "YEAR: " + year);
    }


    @Override
    public void onDayOfMonthSelected(int year, int month, int day) {
        LogUtils.d(TAG, "Select day: " + year + "-" + month + "-" + day);
    }

    @Override
    public void registerOnDateChangedListener(OnDateChangedListener listener) {

    }

    @Override
    public void unregisterOnDateChangedListener(OnDateChangedListener listener) {

    }

    @Override
    public void tryVibrate() {

    }

    @Override
    public CalendarDay getSelectedDay() {
        // Each call builds a new CalendarDay from the current moment.
        return new CalendarDay(Calendar.getInstance());
    }

    @Override
    public CalendarDay getStartDay() {
        // No start or end day is supplied; both return null.
        return null;
    }

    @Override
    public CalendarDay getEndDay() {
        return null;
    }

    @Override
    public int getFirstDayOfWeek() {
        return Calendar.SUNDAY;
    }

    @Override
    public int getMinYear() {
        return 1900;
    }

    @Override
    public int getMaxYear() {
        return 2100;
    }

    @Override
    public Calendar getMinDate() {
        // Only year, month and day are set, so the time-of-day fields keep the current clock time;
        // the result is 1 January 1900.
        Calendar minDate = Calendar.getInstance();
        minDate.set(Calendar.YEAR, getMinYear());
        minDate.set(Calendar.MONTH, Calendar.JANUARY);
        minDate.set(Calendar.DAY_OF_MONTH, 1);
        return minDate;
    }

    @Override
    public Calendar getMaxDate() {
        Calendar maxDate = Calendar.getInstance();
        // 31 December 2100, with the time of day again taken from the current clock.
        maxDate.set(Calendar.YEAR, getMaxYear());
        maxDate.set(Calendar.MONTH, Calendar.DECEMBER);
        maxDate.set(Calendar.DAY_OF_MONTH, 31);
        return maxDate;
    }
}
