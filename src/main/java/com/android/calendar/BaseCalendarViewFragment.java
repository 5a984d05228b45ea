/*
 * Base fragment for calendar pagers in which each ViewPager page is one period built by a
 * subclass. The subclass supplies the page count, the layout for a given time, and the mapping
 * between page positions and times. selectedTime is the shared state here: goToMillisAnimated,
 * page selection and timezoneUpdater all change it, and updateTitle passes it on to a hosting
 * AllInOneActivity. The inner adapter keys two SparseArrays by page position, one for the page
 * FrameLayouts and one for the MonthViewDelegate that each page holds as child 0.
 * onActivityCreated must run before any paging, since it creates the adapter and wires up the
 * pager that findViewPager returns.
 */
package com.android.calendar;

import com.android.calendar.utils.CalendarColorUtils;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.calendar.state.CalendarLayoutCache;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.analytics.CalendarEvents;
import com.velberia.calendar.R;
import com.velberia.log.LogUtils;

import java.util.Calendar;

public abstract class BaseCalendarViewFragment extends BaseToolBarFragment implements ViewPager.OnPageChangeListener {

    /**
     * Page containers keyed by ViewPager position. Entries are added in instantiateItem and
     * removed in destroyItem, so lookups find only pages the pager currently holds.
     */
    private SparseArray<FrameLayout> layouts;
    /**
     * Delegates keyed by the same positions as layouts. Both arrays are created in the adapter's
     * constructor, so they stay null until onActivityCreated has run.
     */
    private SparseArray<MonthViewDelegate> monthViews;

    FragmentManager fragmentManager;
    ViewPager viewPager;

    /**
     * Overlay on the current page that is shown while the user drags the pager; it carries the
     * month label and the event count.
     */
    private LinearLayout moveLayer;
    private TextView moveTimeView;
    private TextView moveEventCountView;

    Calendar calendar = Calendar.getInstance();

    /**
     * Page range bounds shared by all instances. The constructor sets them to 1 January 1970 and
     * 31 December 2070; Time months are zero-based, so 11 is December.
     */
    final static Time minTime = new Time();

    final static Time maxTime = new Time();

    public BaseCalendarViewFragment() {
        minTime.set(1, Calendar.JANUARY, 1970);
        maxTime.set(31, 11, 2070);
    }


    /**
     * The selected date. timezoneUpdater keeps its zone current, and its year and month feed the
     * title and the drag overlay.
     */
    Time selectedTime = new Time();

    abstract int getPageCount();

    abstract FrameLayout createMonthLayout(Time time);

    /**
     * Counterpart of getPositionForTime: goToMillisAnimated maps a time to a page, and
     * onPageSelected maps the new page back to a time.
     */
    abstract Time getTimeForPosition(int position);

    /**
     * Any result outside 0 to getPageCount() - 1 makes goToMillisAnimated return without changing
     * anything.
     */
    abstract int getPositionForTime(Time targetTime);


    /**
     * Returns the pager from the subclass's view tree. onActivityCreated and goToMillisAnimated
     * both allow for a null result.
     */
    abstract ViewPager findViewPager();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public void goToMillis(long timeMillis){
        goToMillisAnimated(timeMillis, true);
    }

    /**
     * The copy constructor gives the target selectedTime's zone before the millis are applied. The
     * target is then mapped to a page, and only when that page exists is the selection stored and
     * the pager moved.
     */
    public void goToMillisAnimated(long timeMillis, boolean isAnimated){
        Time targetTime = new Time(selectedTime);
        targetTime.set(timeMillis);
        targetTime.normalize(false);
        int targetPosition = getPositionForTime(targetTime);
        // A target outside the range is dropped before selectedTime is touched, so the selection
        // never points past the pager.
        if(targetPosition < 0 || targetPosition >= getPageCount()){
            return;
        }

        updateSelectedTime(timeMillis);

        // viewPager is null until onActivityCreated. The selection is still updated in that case,
        // but no page change happens.
        if(viewPager != null){
            viewPager.setCurrentItem(targetPosition, isAnimated);
        }
    }

    /**
     * Fetches the current zone and re-normalizes selectedTime so its fields are expressed in that
     * zone. The isAdded check keeps it from calling getActivity() while the fragment is not
     * attached.
     */
    final Runnable timezoneUpdater = new Runnable() {
        @Override
        public void run() {

            if(isAdded()){
                String tz = CalendarColorUtils.getTimeZone(getActivity(), timezoneUpdater);
                selectedTime.timezone = tz;
                selectedTime.normalize(true);
            }
        }
    };


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter has to exist before setAdapter. Its constructor also allocates the layouts
        // and monthViews arrays.
        adapter = new MonthPagerAdapter();
        viewPager = findViewPager();
        if(viewPager != null){
            // The position is computed before the adapter is attached and applied without
            // animation, so the pager opens directly on the selected date's page.
            int targetPosition = getPositionForTime(selectedTime);
            viewPager.addOnPageChangeListener(this);
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(targetPosition, false);
        }

        updateTitle();
    }


    /**
     * finishUpdate commits this transaction and resets it to null, but only when fragmentManager
     * is set.
     */
    private FragmentTransaction pendingTransaction = null;
    MonthPagerAdapter adapter = null;
    /**
     * Adapter whose page objects are the FrameLayouts themselves, which is why isViewFromObject
     * compares by identity.
     */
    class MonthPagerAdapter extends PagerAdapter {


        public MonthPagerAdapter(){
            layouts = new SparseArray<>(getPageCount());
            monthViews = new SparseArray<>(getPageCount());
        }

        @Override
        public int getCount() {
            return getPageCount();
        }

        /**
         * Returns the delegate of the pager's current page, or null if that page has not been
         * built or has already been destroyed.
         */
        public MonthViewDelegate getCurrentView(){
            return monthViews.get(findViewPager().getCurrentItem());
        }

        public SparseArray<MonthViewDelegate> getMonthViews(){
            return monthViews;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            Time time = getTimeForPosition(position);

            FrameLayout layout = createMonthLayout(time);

            // createMonthLayout must put the month view at child index 0, and that view must be a
            // CalendarMonthView, because of the cast a few lines below. getItemPosition reads
            // child 0 the same way.
            final MonthViewDelegate monthDelegate = (MonthViewDelegate) layout.getChildAt(0);

            monthDelegate.setDate(time);
            layouts.put(position, layout);
            monthViews.put(position, monthDelegate);
            container.addView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ((CalendarMonthView) monthDelegate).reloadEvents();

            // Only the page at the current item publishes its anchor date, provider and event
            // lists to the shared layout cache and hides its drag overlay. Neighbouring pages
            // built for offscreen paging skip this step.
            int currentPos = viewPager.getCurrentItem();
            if (position == currentPos) {
                CalendarLayoutCache.getInstance().setAnchorTime(monthDelegate.getBaseCellDate());
                CalendarLayoutCache.getInstance().setProvider(monthDelegate.getHelper());
                CalendarLayoutCache.getInstance().setEventLists(monthDelegate.getEventArray());
                moveLayer = (LinearLayout) layout.findViewById(R.id.month_view_move_layer);
                moveLayer.setVisibility(View.GONE);
            }


            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            FrameLayout layout = (FrameLayout) object;

            // The delegate is looked up before its entry is removed, because clearEvents below
            // still needs it.
            MonthViewDelegate monthDelegate = monthViews.get(position);


            container.removeView(layout);

            ((CalendarMonthView) monthDelegate).clearEvents();
            // Destroying a page past the current item sends one analytics event; destroying a page
            // at or before it sends the other.
            if (viewPager.getCurrentItem() < position) {
                AnalyticsSender.sendEvent(getActivity(), CalendarEvents.CalendarMonthEvents.monthViewEvent03);
            } else {
                AnalyticsSender.sendEvent(getActivity(), CalendarEvents.CalendarMonthEvents.monthViewEvent02);
            }
            layouts.remove(position);
            monthViews.remove(position);
        }

        @Override
        public int getItemPosition(Object object) {
            FrameLayout layout = (FrameLayout) object;
            MonthViewDelegate monthDelegate = (MonthViewDelegate) layout.getChildAt(0);

            return getPositionForTime(monthDelegate.getSelectedDate());
        }


        @Override
        public void startUpdate(ViewGroup container) {
            // Without a fragmentManager the base PagerAdapter hooks run. With one, startUpdate
            // does nothing and finishUpdate commits any pending transaction.
            if(fragmentManager == null){
                super.startUpdate(container);
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if(fragmentManager == null){
                super.finishUpdate(container);
                return;
            }
            if(pendingTransaction != null){
                // commitAllowingStateLoss allows the commit even after state has been saved.
                // executePendingTransactions then runs it at once rather than on a later pass.
                pendingTransaction.commitAllowingStateLoss();
                pendingTransaction = null;
                fragmentManager.executePendingTransactions();
            }
        }

    }


    @Override
    public void onPageSelected(int position) {
        // Rebuilds the selection from the new current page through getTimeForPosition, refreshes
        // the title, and then mirrors that page's data into the shared cache as instantiateItem
        // does.
        updateSelectedTime(getTimeForPosition(viewPager.getCurrentItem()).normalize(true));
        updateTitle();

        // Null when the selected page has not been instantiated yet; in that case the cache keeps
        // its previous contents.
        MonthViewDelegate delegate = adapter.getCurrentView();
        if (delegate != null) {
            CalendarLayoutCache.getInstance().setAnchorTime(delegate.getBaseCellDate());
            CalendarLayoutCache.getInstance().setProvider(delegate.getHelper());
            CalendarLayoutCache.getInstance().setEventLists(delegate.getEventArray());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if(this.isDetached()){
            LogUtils.warn("BaseCalendarViewFgm", "The fragment is detached!");
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // When a drag starts, the current page's overlay is filled with the selected year, the
        // one-based month (Time months start at 0, hence +1) and the delegate's event total, then
        // shown. The current page must already be built here, because neither lookup is checked
        // for null.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            moveLayer = (LinearLayout) layouts.get(findViewPager().getCurrentItem()).findViewById(R.id.month_view_move_layer);

            moveTimeView = (TextView) moveLayer.findViewById(R.id.month_move_time_id);
            moveEventCountView = (TextView) moveLayer.findViewById(R.id.month_move_event_count_id);

            String time = String.format(getResources().getString(R.string.month_view_move_view_time), selectedTime.year, selectedTime.month+1);
            moveTimeView.setText(time);
            MonthViewDelegate monthView = adapter.getCurrentView();
            String count = String.format(getResources().getString(R.string.month_view_move_view_event_count), monthView.getEventTotals());
            moveEventCountView.setText(count);

            moveLayer.setVisibility(View.VISIBLE);
        } else {

            // moveLayer stays null until a current page has been built or dragged, so scroll
            // states that arrive before then skip the lookup.
            if (moveLayer != null) {
                FrameLayout layout = layouts.get(findViewPager().getCurrentItem());
                if (layout != null) {
                    layout.findViewById(R.id.month_view_move_layer).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sets the selection from millis, normalizes it with daylight saving time taken into account,
     * and refreshes the title on every call.
     */
    protected void updateSelectedTime(long timeMillis){
        selectedTime.set(timeMillis);
        selectedTime.normalize(false);

        updateTitle();
    }

    protected void updateTitle(){
        // Only an AllInOneActivity host shows the date. normalize(true) returns the millis that
        // are passed along.
        if(getActivity() != null && getActivity() instanceof AllInOneActivity){
            ((AllInOneActivity) getActivity()).updateTitleDate(selectedTime.normalize(true));
        }
    }

    @Override
    public void onDetach() {
        // Clears the position maps so no detached page views stay referenced. A new adapter
        // created in onActivityCreated replaces both arrays.
        layouts.clear();
        monthViews.clear();
        super.onDetach();
    }
}
