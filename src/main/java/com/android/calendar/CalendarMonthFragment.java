/*
 * Month pager built on BaseCalendarViewFragment: each page is a CalendarMonthView placed in a
 * move-layer FrameLayout, and each position is a count of months from minTime. Date taps,
 * controller events and scroll requests become changes to selectedTime and to the pager's
 * position. On resume every live page reloads its events, and on pause every live page clears
 * them. Toolbar, window-change and drag callbacks are turned into page refreshes, redraws and
 * month scrolling.
 */
package com.android.calendar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.calendar.view.CalendarMonthEventView;
import com.android.calendar.view.CalendarRelativeLayout;
import com.velberia.calendar.R;
import com.velberia.log.LogUtils;
import com.velberia.util.CalendarDateUtil;

import java.util.Calendar;

public class CalendarMonthFragment extends BaseCalendarViewFragment
        implements
        BaseToolBarFragment.ToolBarListener,
        CalendarMonthView.CalendarViewListener,
        CalendarController.EventObserver,
        CalendarMonthEventView.WindowChangeListener {

    /**
     * Cached page count, which stays -1 until getPageCount first computes it.
     */
    private int monthCount = -1;

    private CalendarMonthEventView eventView;

    private CalendarController controller;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When present, the extra_date argument sets calendar; when the key is missing, the
        // current time is used.
        if (getArguments() != null) {
            calendar.setTimeInMillis(getArguments().getLong("extra_date", System.currentTimeMillis()));
        }
        controller = CalendarController.getInstance(getActivity());
    }

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_month_calendar, container, false);

        CalendarRelativeLayout parent = (CalendarRelativeLayout) rootView.findViewById(R.id.calendar_parent_id);
        parent.setDragTriggerListener(this);

        eventView = (CalendarMonthEventView) rootView.findViewById(R.id.calendar_event_view);
        eventView.setWindowChangeListener(this);
        eventView.setDragTriggerListener(this);

        bindViews(rootView);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        toggleTopCheckView(false);
    }

    @Override
    ViewPager findViewPager() {
        return (ViewPager) rootView.findViewById(R.id.month_calendar_pager);
    }

    @Override
    int getPageCount() {
        if (monthCount <= 0) {
            // Computed once from the two bounds and then reused on later calls.
            monthCount = CalendarDateUtil.countMonthsBetween(minTime, maxTime) + 1;
        }

        return monthCount;
    }

    @Override
    FrameLayout createMonthLayout(Time time) {
        // Brings selectedTime's zone up to date before each page is built.
        timezoneUpdater.run();
        CalendarMonthView monthView = new CalendarMonthView(
                getActivity(), time, CalendarController.getInstance(getActivity()));

        monthView.setCalendarViewListener(this);
        // The month view goes in at index 0 of the inflated move layer, which is where the base
        // adapter reads it with getChildAt(0).
        FrameLayout layout = (FrameLayout) getActivity().getLayoutInflater().inflate(R.layout.layout_move_layer, null);

        layout.addView(monthView, 0);
        return layout;
    }

    @Override
    Time getTimeForPosition(int position) {
        // Adds position months to minTime in a Calendar, then copies selectedTime's day of month
        // through setMonthDaySafe. The copy constructor keeps selectedTime's zone in the result.
        Time result = new Time(selectedTime);

        Calendar calendar = Calendar.getInstance();
        // normalize(true) updates minTime in place and returns its millis, which become the
        // Calendar's starting point.
        calendar.setTimeInMillis(minTime.normalize(true));
        calendar.add(Calendar.MONTH, position);
        result.set(calendar.getTimeInMillis());
        result.normalize(false);

        CalendarDateUtil.setMonthDaySafe(result, selectedTime.monthDay);

        return result;
    }

    @Override
    int getPositionForTime(Time time) {
        // The page index is the month count from minTime to the given time.
        return CalendarDateUtil.countMonthsBetween(minTime, time);
    }

    /**
     * Asks every instantiated page in the adapter's map to refresh itself.
     */
    public void notifyMonthViewsChanged() {
        if (adapter != null) {
            SparseArray<MonthViewDelegate> monthDelegates = adapter.getMonthViews();
            if (monthDelegates != null && monthDelegates.size() > 0) {
                for (int i = 0; i < monthDelegates.size(); i++) {
                    MonthViewDelegate monthView = monthDelegates.valueAt(i);

                    if (monthView != null) {
                        monthView.notifyChanged();
                    }

                }
            }
        }
    }


    @Override
    public void onDateSelected(CalendarMonthView monthView, long days) {
        Time selectedDate = new Time(selectedTime);
        selectedDate.set(days);
        selectedDate.normalize(false);

        if (!CalendarDateUtil.isSameDayTime(selectedDate, selectedTime)) {
            updateSelectedTime(days);
            setSelectedMonthDay(selectedDate.monthDay);
        }

        if (controller != null) {
            controller.setTime(days);
        }
    }


    @Override
    public void onSwipeDown() {
        revealTopCheckView();
    }

    @Override
    public void onSwipeUp() {
        dismissTopCheckView();
    }

    @Override
    public void goToMillis(long timeMillis) {
        goToMillisAnimated(timeMillis, true);
    }

    @Override
    public void goToMillisAnimated(long timeMillis, boolean isAnimated) {
        // Before the pager exists only the selection is stored, and onActivityCreated later opens
        // the pager on that month.
        if (viewPager == null) {
            selectedTime.set(timeMillis);
            return;
        }
        Time selectedDate = new Time(selectedTime);
        selectedDate.set(timeMillis);
        CalendarDateUtil.clearTimeOfDay(selectedDate);

        // Within the same month the page stays put and the tap path runs. Otherwise the current
        // page's day is set first, and then the base method moves the pager.
        if (CalendarDateUtil.isSameMonthTime(selectedDate, selectedTime)) {
            onDateSelected(null, timeMillis);
        } else {
            setSelectedMonthDay(selectedDate.monthDay);
            super.goToMillisAnimated(timeMillis, isAnimated);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        timezoneUpdater.run();
        if (adapter != null) {
            SparseArray<MonthViewDelegate> monthDelegates = adapter.getMonthViews();
            // keyAt walks every stored position, so every live page reloads its events; onPause
            // mirrors this with clearEvents.
            for (int i = 0; i < monthDelegates.size(); i++) {
                MonthViewDelegate monthDelegate = monthDelegates.get(monthDelegates.keyAt(i));
                if (monthDelegate != null) {
                    monthDelegate.reloadEvents();
                }
            }
        }
        getAllInOneActivity().setCurrentFragment(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adapter != null) {
            SparseArray<MonthViewDelegate> monthDelegates = adapter.getMonthViews();
            for (int i = 0; i < monthDelegates.size(); i++) {
                MonthViewDelegate monthDelegate = monthDelegates.get(monthDelegates.keyAt(i));
                if (monthDelegate != null) {
                    monthDelegate.clearEvents();
                }
            }
        }
    }

    /**
     * Changes the day within the current page's month, passing it through setMonthDaySafe before
     * setting the page's date again.
     */
    private void setSelectedMonthDay(int monthDay) {
        if (adapter != null) {
            MonthViewDelegate monthView = adapter.getCurrentView();
            if (monthView != null) {
                Time selectedDate = monthView.getSelectedDate();
                CalendarDateUtil.setMonthDaySafe(selectedDate, monthDay);
                monthView.setDate(selectedDate);
            }
        }
    }

    // mask of the two event types handled in handleEvent (32 | 128)
    @Override
    public long getSupportedEventTypes() {
        return 160L;
    }

    @Override
    public void handleEvent(CalendarController.EventUpdate event) {
        // Type 32 moves the pager to the event's selected time, and type 128 refreshes all pages.
        if (event.eventType == 32L) {
            goToMillis(event.selectedTime.toMillis(true));
        } else if (event.eventType == 128L) {
            onEventsChanged();
        }
    }

    public void onEventsChanged() {
        notifyMonthViewsChanged();
        LogUtils.error("CalendarMonthFragment", "eventsChanged");
    }

    /**
     * Swipe throttle timestamps. lastSwipeTime starts at construction, so a scroll request within
     * 500 ms of creation is ignored.
     */
    private long swipeTime;
    private long lastSwipeTime = System.currentTimeMillis();

    @Override
    public void scrollMonth(boolean up) {

        swipeTime = System.currentTimeMillis();
        // A request less than 500 ms after the last accepted one is dropped. Up moves one month
        // later and down moves one month earlier.
        if (swipeTime - lastSwipeTime >= 500) {
            if (up) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            } else {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
            }
            lastSwipeTime = System.currentTimeMillis();
        }

    }

    @Override
    public void onEventPicked(EventItem event) {
        adapter.getCurrentView().addEvent(event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onToolBarHidden() {
        onEventsChanged();
    }

    @Override
    public void onToolBarShown() {
        // Redraws only the current page, whereas hiding the toolbar refreshes all pages.
        MonthViewDelegate delegate = adapter.getCurrentView();
        if (delegate != null) {
            delegate.redraw();
        }
    }
}
