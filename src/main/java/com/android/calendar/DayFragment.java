/*
 * Shows a time grid of one or more days, starting from a time and day count read from the fragment
 * arguments (defaults: now and 7). onCreate builds the controller, event loader and drag
 * controller. onCreateView then wires the switcher, whose factory makeView creates DayViews around
 * those objects, so onCreate has to run first. The loader thread runs from onResume to onPause,
 * and handleEvent either moves the current view to a new date or reloads its events.
 */
package com.android.calendar;

import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.android.calendar.drag.DayViewDragController;
import com.android.calendar.drag.DayViewDragCover;
import com.velberia.calendar.R;

/**
 * Host of the day/week time grid: two DayViews in a switcher (the days shown and the next or
 * previous ones), the drag cover over them and the toolbar.
 */
public class DayFragment extends BaseToolBarFragment implements CalendarController.EventObserver,
        ViewSwitcher.ViewFactory {

    public static final String EXTRA_TIME = "extra_time";
    public static final String EXTRA_NUM_DAYS = "extra_num_days";

    /**
     * The last chosen day. onCreate and goTo set it, onResume uses it for the title, and
     * onCreateView uses it for the first day shown.
     */
    private final Time selectedDay = new Time();
    /**
     * Only a count of 7 makes getFirstDay align the grid to the configured week start. Other
     * counts start on the selected day itself.
     */
    private int numDays = 7;
    private CalendarController controller;
    private EventLoader eventLoader;
    private DayViewDragController dragController;
    private ViewSwitcher viewSwitcher;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long millis = System.currentTimeMillis();
        if (getArguments() != null) {
            millis = getArguments().getLong(EXTRA_TIME, millis);
            numDays = getArguments().getInt(EXTRA_NUM_DAYS, numDays);
        }
        selectedDay.set(millis);
        controller = CalendarController.getInstance(getActivity());
        eventLoader = new EventLoader(getActivity());
        dragController = new DayViewDragController(getActivity());
        dragController.setListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_day, container, false);
        bindViews(rootView);
        viewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.day_switcher);
        // setFactory builds both views of the switcher at once through makeView, so getCurrentView
        // below already returns a DayView.
        viewSwitcher.setFactory(this);
        DayViewDragCover cover = (DayViewDragCover) rootView.findViewById(R.id.day_drag_cover);
        cover.setCoveredViewSwitcher(viewSwitcher);
        cover.setDragHelper(dragController);
        ((DayView) viewSwitcher.getCurrentView()).setFirstDay(getFirstDay(selectedDay));
        return rootView;
    }

    @Override
    public View makeView() {
        // Both views of the switcher share this fragment's controller, loader and drag controller.
        DayView view = new DayView(getActivity(), controller, eventLoader, dragController, numDays);
        view.setLayoutParams(new ViewSwitcher.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return view;
    }

    /**
     * A week starts on the configured first day of the week.
     */
    private Time getFirstDay(Time time) {
        Time first = new Time(time);
        if (numDays == 7) {
            Object start = CalendarApplication.getInstance().getSetting("weekStart");
            // A missing or non-integer setting counts as 0, which is Sunday in Time.weekDay.
            int weekStart = start instanceof Integer ? (Integer) start : 0;
            // Steps back to the week start. For example, with weekStart 1 (Monday) and a Thursday
            // (weekDay 4), (4 - 1 + 7) % 7 = 3 days back. A Sunday (weekDay 0) gives (0 - 1 + 7) %
            // 7 = 6, the previous Monday. The +7 keeps the value non-negative.
            first.monthDay -= (first.weekDay - weekStart + 7) % 7;
        }
        first.hour = 0;
        first.minute = 0;
        first.second = 0;
        // normalize turns a monthDay of zero or below into a day of the previous month. For
        // example, the 2nd minus 3 days becomes the second-to-last day of that month.
        first.normalize(true);
        return first;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests queued while the fragment was paused stay in the loader's queue and are taken
        // once this new thread runs.
        eventLoader.startLoading();
        getAllInOneActivity().setCurrentFragment(this);
        getAllInOneActivity().updateTitleDate(selectedDay.toMillis(true));
        // The switcher is null until onCreateView has run.
        if (viewSwitcher != null) {
            ((DayView) viewSwitcher.getCurrentView()).reloadEvents();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        eventLoader.stopLoading();
    }

    @Override
    public void onDestroy() {
        dragController.release();
        super.onDestroy();
    }

    private void goTo(Time time) {
        selectedDay.set(time);
        // A GO_TO that arrives before the view exists is kept only in selectedDay, which
        // onCreateView later uses for the first day.
        if (viewSwitcher == null) {
            return;
        }
        DayView view = (DayView) viewSwitcher.getCurrentView();
        Time first = getFirstDay(time);
        // The first day is reset only when the range start changes. Moving within the shown days
        // only moves the selection.
        if (Time.getJulianDay(first.toMillis(true), first.gmtoff) != view.getFirstJulianDay()) {
            view.setFirstDay(first);
        }
        view.setSelectedTime(time, false, false);
    }

    @Override
    public long getSupportedEventTypes() {
        // A bit mask of the two event types; handleEvent acts only on these.
        return CalendarController.GO_TO | CalendarController.EVENTS_CHANGED;
    }

    @Override
    public void handleEvent(CalendarController.EventUpdate event) {
        if (event.eventType == CalendarController.GO_TO) {
            goTo(event.selectedTime);
        } else if (event.eventType == CalendarController.EVENTS_CHANGED && viewSwitcher != null) {
            ((DayView) viewSwitcher.getCurrentView()).reloadEvents();
        }
    }
}
