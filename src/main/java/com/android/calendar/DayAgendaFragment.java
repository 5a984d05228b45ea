/*
 * Shows one day's agenda as a single pager page. onCreate splits the day's start instant from the
 * "extra_time_in_millis" argument into the year, month, day and weekday fields, and onCreateView
 * fills the header from them and wires the list. onResume asks the EventLoader for that day, and
 * the loader's callback hands the result to showEvents. showEvents sorts it into the events list
 * that the AgendaAdapter was built on, then switches between the list and the empty view.
 * showEvents uses views assigned in onCreateView, which the fragment lifecycle runs before
 * onResume starts a load.
 */
package com.android.calendar;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.velberia.analytics.BaseFragment;
import com.velberia.calendar.R;
import com.velberia.calendar.widget.TextViewWithoutPadding;
import com.velberia.util.CalendarDateUtil;
import com.velberia.util.CommonUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class DayAgendaFragment extends BaseFragment {

    private View rootView;
    private TextViewWithoutPadding dateView;
    private TextView monthView;
    private TextView weekdayView;
    private TextView todayView;
    private ListView listView;
    private AgendaAdapter adapter;
    private LinearLayout emptyView;
    private View topLineView;
    /**
     * Start instant of the day this page shows. A value of -1 or lower skips both the calendar
     * split in onCreate and the load in onResume; without an arguments bundle it stays 0.
     */
    private long timeMillis;

    private int year;
    /**
     * Zero-based Calendar.MONTH value, so January is 0; onCreateView adds 1 before display.
     */
    private int month;
    private int dayOfMonth;
    /**
     * Holds a Calendar.DAY_OF_WEEK constant, or 0 if onCreate had no arguments; getWeekdayName
     * turns it into a label.
     */
    private int dayOfWeek;

    private EventLoader loader = null;

    /**
     * This same list instance is handed to AgendaAdapter in onCreateView, so onResume and
     * showEvents change the adapter's data in place. The row click handler also indexes into it by
     * position.
     */
    private List<EventItem> events = Lists.newArrayList();

    private CalendarController controller;

    /**
     * loadEvents returns early while this equals timeMillis. resetLoadedTimeTask, passed to the
     * loader as its second Runnable, sets it back to 0 so that the guard does not block a later
     * load of a non-zero day.
     */
    private long lastLoadedTime;
    private final Runnable resetLoadedTimeTask = new Runnable() {
        @Override
        public void run() {
            lastLoadedTime = 0;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The current time is used when the key is absent. This branch runs only when an
            // arguments bundle exists at all.
            timeMillis = getArguments().getLong("extra_time_in_millis", System.currentTimeMillis());
            if (timeMillis > -1) {
                // Calendar.getInstance uses the default time zone, so the header fields give the
                // device's local date for timeMillis.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(timeMillis);
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                Date nowDate = new Date();
                nowDate.setTime(timeMillis);
            }
        }
        // Created here, started in onResume and stopped in both onPause and onDestroy.
        loader = new EventLoader(getActivity());
        // 初始化 CalendarController
        controller = CalendarController.getInstance(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // The old rows are dropped from events before the new load, but the adapter only learns of
        // the change when showEvents calls setItems.
        loader.startLoading();
        events.clear();
        if (timeMillis > -1) {
            loadEvents();
        }
    }

    /**
     * Public so that DayAgendaListFragment.refreshEvents can reload the visible page. Nothing
     * happens when the fragment is detached or the lastLoadedTime guard matches.
     */
    public void loadEvents() {
        if (getActivity() == null || lastLoadedTime == timeMillis) {
            return;
        }
        // The loader fills this list, and the success Runnable reads it. It is final so the
        // anonymous class can capture it.
        final ArrayList<EventItem> list = new ArrayList<EventItem>();
        Time t = new Time();
        t.set(timeMillis);
        // 显示当前时间到未来第 duration天的事件
        int duration = 1;
        // t.set fills gmtoff with the local offset, so the start is the local calendar day of
        // timeMillis; with duration 1 only that one day is requested.
        int startJulianDay = Time.getJulianDay(timeMillis, t.gmtoff);
        loader.loadEvents(duration, list, startJulianDay, new Runnable() {
            @Override
            public void run() {
                showEvents(list);
            }
        }, resetLoadedTimeTask);
    }

    /**
     * Runs from the loader's success callback. It replaces the contents of events with the loaded
     * list and sorts them, then shows either the list or the empty view.
     */
    private void showEvents(ArrayList<EventItem> list) {
        events.clear();
        if (list != null) {
            events.addAll(list);
        }
        //对事件排序
        Collections.sort(events, new Comparator<EventItem>() {
            @Override
            public int compare(EventItem eventItem, EventItem eventItem2) {
                return compareEvents(eventItem, eventItem2);
            }

            // Events whose start and end fall on different Julian days sort before single-day
            // events. Within either group, two all-day events are ordered by start millis, and
            // every other pair compares as equal. Example: a trip spanning two days against a 9:00
            // meeting gives singleEvent1 false and singleEvent2 true, so compare(trip, meeting)
            // returns -1 and the trip comes first.
            public int compareEvents(EventItem e1, EventItem e2) {
                //是否单天事件
                boolean singleEvent1 = CalendarDateUtil.isSameJulianDay(e1.getStartMillis(), e1.getEndMillis());
                boolean singleEvent2 = CalendarDateUtil.isSameJulianDay(e2.getStartMillis(), e2.getEndMillis());
                boolean allDay1 = e1.allDay;
                boolean allDay2 = e2.allDay;
                if (singleEvent1 && !singleEvent2) {
                    return 1;
                } else if (!singleEvent1 && singleEvent2) {
                    return -1;
                } else if (!singleEvent1 && !singleEvent2) {
                    if (allDay1 && allDay2) {
                        if (e1.getStartMillis() < e2.getStartMillis()) {
                            return -1;
                        } else {
                            return e1.getStartMillis() > e2.getStartMillis() ? 1 : 0;
                        }
                    } else {
                        return 0;
                    }
                } else if (singleEvent1 && singleEvent2) {
                    if (allDay1 && allDay2) {
                        if (e1.getStartMillis() < e2.getStartMillis()) {
                            return -1;
                        } else {
                            return e1.getStartMillis() > e2.getStartMillis() ? 1 : 0;
                        }
                    } else {
                        return 0;
                    }
                } else {
                    return 0;
                }
            }
        });

        // With nothing to show, the list and its top line are hidden. The empty view's own add
        // button is wired on every empty result.
        if (events == null || events.size() <= 0) {
            listView.setVisibility(View.GONE);
            topLineView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.add_agenda_btn).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // This is the same createEvent call as the header add button, with
                            // this page's timeMillis as the time passed on.
                            controller.createEvent(getActivity(),
                                    1L,
                                    -1L,
                                    timeMillis, 0L, 0, 0, -1L);
                        }
                    }
            );
        } else {
            // setItems hands the sorted list to the adapter; the list is visible only in this
            // branch.
            adapter.setItems(events);
            listView.setVisibility(View.VISIBLE);
            topLineView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        loader.stopLoading();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        loader.stopLoading();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's params are not resolved against
        // container.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_day_agenda_list_view, null);
        dateView = (TextViewWithoutPadding) rootView.findViewById(R.id.date);
        monthView = (TextView) rootView.findViewById(R.id.month);
        weekdayView = (TextView) rootView.findViewById(R.id.weekday);
        todayView = (TextView) rootView.findViewById(R.id.today);
        listView = (ListView) rootView.findViewById(R.id.day_agenda_list_view);

        dateView.setText(dayOfMonth + "");
        // Adds 1 because month is zero-based: Calendar month 2 is shown as 3 in the year_month
        // string.
        monthView.setText(getActivity().getResources().getString(R.string.year_month, year, month + 1));
        weekdayView.setText(getWeekdayName());
        // DateUtils.isToday compares timeMillis with the current local date, so only the page for
        // today shows the marker.
        if (DateUtils.isToday(timeMillis)) {
            todayView.setVisibility(View.VISIBLE);
        } else {
            todayView.setVisibility(View.GONE);
        }
        ImageView addBtn = (ImageView) rootView.findViewById(R.id.add_btn);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                controller.createEvent(getActivity(),
                        1L,
                        -1L,
                        timeMillis, 0L, 0, 0, -1L);
            }
        });
        topLineView = rootView.findViewById(R.id.day_agenda_list_top_line);
        emptyView = (LinearLayout) rootView.findViewById(R.id.day_agenda_list_empty);
        // The adapter shares the events list itself, which lets showEvents refresh it through
        // setItems.
        adapter = new AgendaAdapter(getActivity(), events);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                if (events == null || events.size() <= 0) {
                    return;
                }
                // The row position indexes events directly, because the adapter is built on that
                // list and no header views are added here.
                EventItem item = events.get(position);
                if (item == null) {
                    return;
                }
                // launchEventInfo chooses between the in-app EventInfoActivity, which is given the
                // time, colour and title extras, and CommonUtil.openCalendarEvent.
                if (item.launchEventInfo) {
                    Intent intent=new Intent(Intent.ACTION_VIEW);
                    // The data URI is the Events content URI with the event id appended as its
                    // last path segment.
                    Uri uri=ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, item.id);
                    intent.setData(uri);
                    intent.setClass(getActivity(),EventInfoActivity.class);
                    // SINGLE_TOP with REORDER_TO_FRONT brings an existing EventInfoActivity
                    // instance to the front instead of stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("beginTime", item.getStartMillis());
                    intent.putExtra("endTime", item.getEndMillis());
                    intent.putExtra("beginTime", item.getStartMillis());
                    intent.putExtra("eventColor", item.color);
                    intent.putExtra("title", item.title);
                    startActivity(intent);
                } else {
                    // 跳转至系统详情
                    CommonUtil.openCalendarEvent(getActivity(),item.id,item.startMillis,item.endMillis);
                }
            }
        });

        return rootView;
    }

    /**
     * Maps dayOfWeek to a short Chinese weekday label. It returns null for any value that is not
     * one of the seven Calendar constants, such as the default 0.
     */
    @Nullable
    private String getWeekdayName() {
        String weekday = null;
        if (Calendar.MONDAY == dayOfWeek) {
            weekday = "周一";
        } else if (Calendar.TUESDAY == dayOfWeek) {
            weekday = "周二";
        } else if (Calendar.WEDNESDAY == dayOfWeek) {
            weekday = "周三";
        } else if (Calendar.THURSDAY == dayOfWeek) {
            weekday = "周四";
        } else if (Calendar.FRIDAY == dayOfWeek) {
            weekday = "周五";
        } else if (Calendar.SATURDAY == dayOfWeek) {
            weekday = "周六";
        } else if (Calendar.SUNDAY == dayOfWeek) {
            weekday = "周日";
        }
        return weekday;
    }
}
