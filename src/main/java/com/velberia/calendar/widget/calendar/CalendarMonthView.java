package com.velberia.calendar.widget.calendar;

import android.content.Context;
import android.text.format.Time;

import java.util.Calendar;

/**
 * One month page of the older home's month pager: the app's month grid
 * (com.android.calendar.CalendarMonthView) taking and giving its date as a Calendar.
 */
public class CalendarMonthView extends com.android.calendar.CalendarMonthView implements CalendarView {

    public interface CalendarViewListener {
        void onSelectedTime(CalendarMonthView calendarMonthView, long selectTimeInMills);
    }

    /**
     * Passes the measured height of the calendar area to the calendar's dimension helper.
     */
    public static class CalendarViewHelper {
        /**
         * Static, so it holds the helper of the last month view built; until one is built, heights
         * are dropped.
         */
        private static CalendarDimensionHelper sDimensionHelper;

        public static void updateFullScreenHeight(int fullScreenHeight) {
            if (sDimensionHelper != null) {
                sDimensionHelper.setFullScreenHeight(fullScreenHeight);
            }
        }
    }

    public CalendarMonthView(Context context, Calendar date) {
        super(context, toTime(date), com.android.calendar.CalendarController.getInstance(context));
        // Set on every construction, so the newest view's context wins.
        CalendarViewHelper.sDimensionHelper = CalendarDimensionHelper.getInstance(context);
    }

    public void setCalendarViewListener(final CalendarViewListener listener) {
        // A null listener clears the grid's listener instead of wrapping null.
        setCalendarViewListener(listener == null ? null : new com.android.calendar.CalendarMonthView.CalendarViewListener() {
            @Override
            public void onDateSelected(com.android.calendar.CalendarMonthView monthView, long days) {
                listener.onSelectedTime(CalendarMonthView.this, days);
            }

            // Vertical swipes of the grid are not passed on.
            @Override
            public void onSwipeDown() {
            }

            @Override
            public void onSwipeUp() {
            }
        });
    }

    @Override
    public void setDate(Calendar date) {
        setDate(toTime(date));
    }

    @Override
    public Calendar getDate() {
        Calendar calendar = Calendar.getInstance();
        // toMillis(true) has Time work out daylight saving itself rather than use its isDst field.
        calendar.setTimeInMillis(getSelectedDate().toMillis(true));
        return calendar;
    }

    /** Loads the month's events when the page is shown. */
    public void onResume() {
        reloadEvents();
    }

    /** Drops the month's events when the page leaves the pager. */
    public void onPause() {
        clearEvents();
    }

    /**
     * Same reload as onResume.
     */
    public void restartLoader(Context context) {
        reloadEvents();
    }

    /** The grid holds nothing that a back press closes. */
    public boolean onBackPressed() {
        return false;
    }

    private static Time toTime(Calendar date) {
        Time time = new Time();
        // Time is in the default zone, so the Calendar's own zone is not carried over: only the
        // instant is.
        time.set(date.getTimeInMillis());
        return time;
    }
}
