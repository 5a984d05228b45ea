// Stand-in for the AOSP day picker library's scrolling month list: the platform calendar view,
// limited to the controller's dates, showing its selected day and reporting the day the user taps.
package com.velberia.calendarview;

import android.content.Context;
import android.widget.CalendarView;

import java.util.Calendar;

public class SimpleDayPickerView extends CalendarView implements OnDateChangedListener {
    private final DatePickerController controller;

    public SimpleDayPickerView(Context context, DatePickerController controller) {
        super(context);
        this.controller = controller;
        setFirstDayOfWeek(controller.getFirstDayOfWeek());
        setMinDate(controller.getMinDate().getTimeInMillis());
        setMaxDate(controller.getMaxDate().getTimeInMillis());
        controller.registerOnDateChangedListener(this);
        onDateChanged();
        setOnDateChangeListener(new OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                SimpleDayPickerView.this.controller.tryVibrate();
                SimpleDayPickerView.this.controller.onDayOfMonthSelected(year, month, dayOfMonth);
            }
        });
    }

    @Override
    public void onDateChanged() {
        CalendarDay day = controller.getSelectedDay();
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(day.year, day.month, day.day);
        setDate(calendar.getTimeInMillis(), false, true);
    }
}
