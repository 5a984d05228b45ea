/*
 * Shows one day per pager page, where page n stands for the nth local date after 1 January 1970,
 * and lists that day's events beside the pager. A CursorLoader on the events view acts as a change
 * observer: each delivery calls reloadEvent, which restarts an EventLoaderInDayCallback loader;
 * that loader fills mEventAdapter and reports back through onUpdate, which switches between the
 * list and the empty view. Selecting a page re-registers the observer for the new page's midnight,
 * and controller events received while the fragment is resumed reload the same day. The host
 * activity must implement OnFragmentInteractionListener, which receives the events opened from the
 * list.
 */
package com.velberia.calendar.widget.calendar;

import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velberia.calendar.CalendarController;
import com.velberia.calendar.R;
import com.velberia.calendar.event.EventListAdapter;
import com.velberia.calendar.event.EventLoaderInDayCallback;
import com.velberia.calendar.event.EventObserver;
import com.velberia.calendar.event.EventView;
import com.velberia.calendar.model.Event;
import com.velberia.calendar.provider.EventContract;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;
import com.velberia.calendar.utils.CalendarDateUtils;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.widget.SwipeHelper;
import com.velberia.mail.utils.LogUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.TimeZone;

/**
 * 按日期进行显示.
 */
public class CalendarDayFragment extends BaseCalendarViewFragment implements EventLoaderInDayCallback.UICallback,
        SwipeHelper.MoveListener, EventObserver.IEventObserver, LoaderManager.LoaderCallbacks<Cursor>,
        CalendarController.EventHandler {
    /**
     * Argument key for the start date, written by newInstance and read in onCreate.
     */
    private static final String ARG_DATE_MILLIS = "extra_date";
    private static final String TAG = "CalendarDayFragment";
    /**
     * Id of the fragment-scoped change-observer loader; restarting under the same id replaces the
     * previous loader.
     */
    private static final int ID_LOADER_DAY_EVENTS = 0x0453;
    private View mRoot;
    private View mEmptyView;
    /**
     * 事件列表.
     */
    private SwipeMenuRecyclerView mListView;
    private LinearLayoutManager mLinearLayoutManager;
    private EventListAdapter mEventAdapter;
    /**
     * Day whose events are loaded; it is set from the arguments, by registerContentObserver and by
     * goToDay.
     */
    private long mDateInMillis;
    /**
     * Host activity, set in onAttach and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * 长按时间，进入编辑.
     */
    private AdapterView.OnItemLongClickListener mEventListItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            EventView item = mEventAdapter.getItem(position);
            // Type 0 items are not opened for editing, but the long click is consumed in every
            // case.
            if (item.getType() != 0) {
                long eventId = item.getId();
                // restoreContentWithId can return null, and then nothing is sent to the listener.
                Event event = Event.restoreContentWithId(getActivity(), eventId);
                if (event != null) {
                    mListener.initWithEvent(event);
                }
            }
            return true;
        }
    };
    private AdapterView.OnItemClickListener mEventListOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            EventView item = mEventAdapter.getItem(position);
            // Type 0 items open the detail screen; any other type is restored by id and handed to
            // the host for editing.
            if (item.getType() == 0) {
                CommonUtil.showEventDetailActivity(getActivity(), item);
            } else {
                long eventId = item.getId();
                Event event = Event.restoreContentWithId(getActivity(), eventId);
                if (event != null) {
                    mListener.initWithEvent(event);
                }
            }
        }
    };
    /**
     * Shadows the base-class field of the same name; the base class fills its own copy through
     * getViewPager(), so both fields end up pointing at this pager.
     */
    private ViewPager mViewPager;

    @Override
    ViewPager getViewPager() {
        return mViewPager;
    }

    @Override
    int getPageCount() {
        // Takes the current time, moves it to 31 December 2050 and counts whole days since the
        // epoch. In UTC this gives 29,584, so the last page, 29,583, is 30 December 2050; the time
        // of day and the zone carried over from now can shift the count by one.
        Calendar maxDate = Calendar.getInstance();
        maxDate.set(Calendar.YEAR, 2050);
        maxDate.set(Calendar.MONTH, 11);
        maxDate.set(Calendar.DATE, 31);
        long mills = maxDate.getTimeInMillis();
        long days = mills / DateUtils.DAY_IN_MILLIS;
        int result = (int) days;
        return result;
    }

    @Override
    CalendarView newCalendarViewForDate(Calendar date) {
        CalendarView result;
        // The new DayFragment receives the date as its millisecond value in string form.
        result = DayFragment.newInstance("", String.valueOf(date.getTimeInMillis()));
        return result;
    }

    @Override
    Calendar getDateForPosition(int position) {
        Calendar date = Calendar.getInstance();
        // Position n means the local midnight of the date that lies n days after the epoch.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(position * DateUtils.DAY_IN_MILLIS);
        // clear() wipes the time fields, so set() yields local midnight rather than the current
        // time of day.
        date.clear();
        date.set(utc.get(Calendar.YEAR), utc.get(Calendar.MONTH), utc.get(Calendar.DATE));
        return date;
    }

    @Override
    int getPositionForDate(Calendar date) {
        int result = 0;
        long millis = date.getTimeInMillis();
        TimeZone timeZone = TimeZone.getDefault();
        // Adds the zone offset at that instant, daylight saving included, so the day index follows
        // local dates.
        millis += timeZone.getOffset(millis);
        // For example, in UTC+8 local midnight of 2 January 1970 is 57,600,000 ms; adding the
        // 28,800,000 ms offset gives 86,400,000, which divides to position 1, the same day
        // getDateForPosition(1) returns.
        result = (int) (millis / DateUtils.DAY_IN_MILLIS);
        return result;
    }

    @Override
    public boolean isSameUnitValue(Calendar date1, Calendar date2) {
        boolean result = false;
        if (date1 != null && date2 != null) {
            // A null on either side counts as a different day.
            result = CalendarDateUtils.isSameDay(date1, date2);
        }
        return result;
    }

    @Override
    public void reloadEvents() {
        // Only logs; the event list is refreshed through reloadEvent instead.
        LogUtils.w(TAG, "reloadEvents");
    }

    @Override
    public long getCurrentSelectedTime() {
        long result = 0;
        if (mViewPager == null) {
            // Before onCreateView the pager is null, so the current time is reported.
            result = System.currentTimeMillis();
        } else {
            int position = mViewPager.getCurrentItem();
            // Derived from the page index, not from mCurrentSelectedDate: the page's local
            // midnight.
            result = getDateForPosition(position).getTimeInMillis();
        }
        return result;
    }

    @Override
    public void goToDay(long toMills) {
        goToDay(toMills, true);
    }

    @Override
    public void goToDay(long toMills, boolean isSmoothScoll) {
        // Stores the target day and then computes the page the same way getPositionForDate does.
        // Unlike the base version it does no bounds check, and ViewPager clamps an out-of-range
        // index to its first or last page. The selected time changes only through onPageSelected,
        // and only if the page actually changes.
        mDateInMillis = toMills;
        int position = 0;

        TimeZone timeZone = TimeZone.getDefault();
        long targetInMills = mDateInMillis + timeZone.getOffset(mDateInMillis);
        position = (int) (targetInMills / DateUtils.DAY_IN_MILLIS);
        mViewPager.setCurrentItem(position, isSmoothScoll);
    }

    /**
     * @param dateInMillis 毫秒数
     * @return A new instance of fragment CalendarDayFragment.
     */
    public static CalendarDayFragment newInstance(long dateInMillis) {
        // The date travels in the arguments, so the no-argument constructor is used and onCreate
        // reads the value back.
        CalendarDayFragment fragment = new CalendarDayFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DATE_MILLIS, dateInMillis);
        fragment.setArguments(args);
        return fragment;
    }

    private void registerContentObserver(long dateInMillis) {
        // The day is stored first because onLoadFinished reloads whatever mDateInMillis holds when
        // the cursor arrives.
        this.mDateInMillis = dateInMillis;
        getLoaderManager().restartLoader(ID_LOADER_DAY_EVENTS, null, this);
    }

    private void unregisterContentObserver() {
        getLoaderManager().destroyLoader(ID_LOADER_DAY_EVENTS);
    }

    @Override
    public void reloadEvent(long dateMillion) {
        if (getActivity() != null) {
            // The controller's event-set filter is read on each call, so every reload applies the
            // current filter.
            CalendarController mController = CalendarController.getInstance(getActivity().getApplicationContext());
            Set<Long> mFilter = mController.getEventSetFilter();
            // Uses the activity's LoaderManager with id 5, so a newer reload replaces one that is
            // still pending on that activity.
            Loader<ArrayList<EventView>> intervalLoader = getActivity().getLoaderManager().restartLoader(
                    5,
                    null,
                    new EventLoaderInDayCallback(getActivity(), mEventAdapter, dateMillion,
                            1,
                            mFilter, this));
            // forceLoad makes the new loader fetch at once.
            intervalLoader.forceLoad();
        }
    }

    /**
     * 初始化内容滑动的列表.
     *
     * @param view view
     */
    private void initEventListView(View view) {
        if (view != null) {
            mListView = (SwipeMenuRecyclerView) view.findViewById(R.id.event_list);
            // setHasFixedSize tells the RecyclerView that adapter changes do not change its own
            // size, so it can skip re-measuring.
            mListView.setHasFixedSize(true);
            mLinearLayoutManager = new LinearLayoutManager(getActivity());
            mListView.setLayoutManager(mLinearLayoutManager);
            mEmptyView = view.findViewById(R.id.empty_view);
            // The adapter already exists from onCreate; the day loader fills it later.
            mListView.setAdapter(mEventAdapter);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView, because initEventListView attaches it and reloadEvent
        // passes it to the loader.
        mEventAdapter = new EventListAdapter(getActivity());
        if (getArguments() != null) {
            mDateInMillis = getArguments().getLong(ARG_DATE_MILLIS, System.currentTimeMillis());
        } else {
            mDateInMillis = System.currentTimeMillis();
        }
        // Normalized to midnight, so the first load and the first page both refer to the start of
        // the day.
        mDateInMillis = CalendarDateUtils.toMidnightOfDay(mDateInMillis);
        LogUtils.d(TAG, new Date(mDateInMillis).toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The pager comes from this layout and must be assigned before the base onActivityCreated
        // reads it through getViewPager().
        mRoot = inflater.inflate(R.layout.fragment_calendar_day, container, false);
        // UI.
        mViewPager = (ViewPager) mRoot.findViewById(R.id.view_pager);
        initEventListView(mRoot);
        // Starts the change-observer loader as soon as the view exists, so the start day's events
        // begin loading at once.
        registerContentObserver(mDateInMillis);
        return mRoot;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && (getActivity() instanceof AppCompatActivity)) {
            CalendarController mController = CalendarController.getInstance(getActivity().getApplicationContext());
            // Registered under hashCode(), the same key that onPause deregisters, so handleEvent
            // is called only while the fragment is resumed.
            mController.registerEventHandler(hashCode(), this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() != null && (getActivity() instanceof AppCompatActivity)) {
            CalendarController mController = CalendarController.getInstance(getActivity().getApplicationContext());
            mController.deregisterEventHandler(hashCode());
        }
    }

    @Override
    public long getSupportedEventTypes() {
        return 3L;
    }

    @Override
    public void handleEvent(CalendarController.EventInfo event) {
        // Any handled event reloads the stored day.
        reloadEvent(mDateInMillis);
    }

    @Override
    public void onDestroyView() {
        // Stops the observer loader before the view it feeds is torn down.
        unregisterContentObserver();
        super.onDestroyView();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The base call fills the page pool, adds its own page listener and sets the adapter, all
        // around the position of mCurrentSelectedDate. With the no-argument constructor, that date
        // is the creation time.
        super.onActivityCreated(savedInstanceState);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                LogUtils.w(TAG, "page: " + position);
                // Derives the day from the pager's current item, then re-registers the observer
                // loader for that day's midnight, which reloads the list.
                long millis = getCurrentSelectedTime();
                millis = CalendarDateUtils.toMidnightOfDay(millis);
                registerContentObserver(millis);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Fails fast if the base class did not attach its adapter.
        if (mViewPager.getAdapter() == null) {
            throw new IllegalArgumentException("No adapter for view pager!");
        }
        // Then jumps, without animation, to the day from the arguments; if that is a different
        // page, both page listeners fire.
        goToDay(mDateInMillis, false);
    }

    @Override
    protected void notifyActivity() {
        super.notifyActivity();
        LogUtils.w(TAG, "selected is changed: ");
    }

    @Override
    public void onUpdate(int weekNumber, ArrayList<EventView> eventViews) {
        // Decides from the adapter's item count, so the loader callback must have updated
        // mEventAdapter before it calls this.
        if (mEventAdapter.getItemCount() == 0) {
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void scrollLeft(int index) {

    }

    @Override
    public void scrollRight(int index) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws, so while attached the
        // click handlers can use mListener without a null check.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Watches the whole events view with no projection, selection or sort order; CursorLoader
        // reloads when that content changes, which is what lets it act as a change observer.
        return new CursorLoader(
                getActivity(),
                EventContract.EventsView.CONTENT_URI, null,
                null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Every delivery, both the first and each one after a content change, reloads the list for
        // the stored day rather than reading the cursor.
        reloadEvent(mDateInMillis);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the event restored from a clicked or long-clicked list item.
         */
        void initWithEvent(Event event);
    }
}
