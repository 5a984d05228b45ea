package com.android.calendar;

import android.text.format.Time;

import java.util.ArrayList;

/**
 * A month page of the month pager.
 */
public interface MonthViewDelegate {

    /**
     * The picked day of the page; getBaseCellDate is the grid's first cell, not this date.
     */
    Time getSelectedDate();

    void setDate(Time time);

    /** The day of the first cell of the grid. */
    Time getBaseCellDate();

    CalendarMonthView.MonthMetrics getHelper();

    /** The laid-out events of each grid row. */
    ArrayList<ArrayList<EventItem>> getEventArray();

    int getEventTotals();

    void notifyChanged();

    void reloadEvents();

    void clearEvents();

    void redraw();

    void addEvent(EventItem event);

    void setCalendarViewListener(CalendarMonthView.CalendarViewListener listener);
}
