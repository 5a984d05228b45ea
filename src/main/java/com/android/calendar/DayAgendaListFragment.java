/*
 * Hosts a horizontal ViewPager with one DayAgendaFragment per day, so that page index equals
 * Julian day minus firstJulianDay. currentJulianDay holds the selected day and is kept in step
 * with CalendarController. Swipes and taps on the left or right mask layers move the pager and
 * broadcast event type 32 with the selected Time. Incoming type 32 events move the pager, and type
 * 128 events reload the visible page. ScaleTransformer shrinks and covers the side pages, while
 * DayPagerAdapter records the pages it creates so refreshEvents can find the current one.
 */
package com.android.calendar;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.text.format.Time;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.calendar.scroll.ViewPagerScroller;
import com.velberia.analytics.BaseFragment;
import com.velberia.calendar.R;
import com.velberia.calendar.widget.SavedFragmentPagerAdapter;
import com.velberia.log.LogUtils;

public class DayAgendaListFragment extends BaseFragment implements View.OnClickListener, CalendarController.EventObserver {

    private ViewPager viewPager;
    private DayPagerAdapter pagerAdapter;

    /**
     * firstJulianDay and lastJulianDay bound the pager, and dayCount counts them inclusively. For
     * example, a first day of 100 and a last day of 102 give 3 pages, indexed 0 to 2.
     */
    private int firstJulianDay;
    private int lastJulianDay;
    private int dayCount;

    private CalendarController controller;
    /**
     * The selected day as a Julian day. It is -1 until onCreate resolves it from the arguments or
     * from today.
     */
    private int currentJulianDay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Time time = new Time();
        // The pager covers the days from the epoch up to 2038
        firstJulianDay = Time.getJulianDay(0, time.gmtoff);
        lastJulianDay = Time.getJulianDay(2145801600000L, time.gmtoff);
        dayCount = lastJulianDay - firstJulianDay + 1;
        currentJulianDay = -1;
        if (getArguments() != null) {
            // The argument's int value is used directly as a Julian day; -1 means it is absent.
            currentJulianDay = getArguments().getInt("extra_time_in_millis", -1);
        }
        if (currentJulianDay == -1) {
            // setToNow fills gmtoff with the local offset before getJulianDay uses it, so the
            // fallback is today's local date.
            time.setToNow();
            currentJulianDay = Time.getJulianDay(System.currentTimeMillis(), time.gmtoff);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // onAttach runs before onCreate and onCreateView, so controller is set before any pager
        // callback can use it.
        super.onAttach(activity);
        // 初始化 CalendarController
        controller = CalendarController.getInstance(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_day_agenda_list, container, false);

        // All four mask layers send their clicks to onClick, which tells them apart by view id.
        rootView.findViewById(R.id.mask_layer_top).setOnClickListener(this);
        rootView.findViewById(R.id.mask_layer_bottom).setOnClickListener(this);
        rootView.findViewById(R.id.mask_layer_left).setOnClickListener(this);
        rootView.findViewById(R.id.mask_layer_right).setOnClickListener(this);

        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // Keeps three pages alive on each side of the current one, so neighbours stay built while
        // the user swipes.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageMargin((int) getActivity().getResources().getDimension(R.dimen.ui_10_dp));
        ViewPagerScroller scroller = new ViewPagerScroller(getActivity());
        scroller.attachToPager(viewPager);
        pagerAdapter = new DayPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Julian day to page index; with no arguments currentJulianDay is today.
        viewPager.setCurrentItem(currentJulianDay - firstJulianDay);

        // The first argument reverses the drawing order, so ScaleTransformer's scaled side pages
        // draw behind the centered page.
        viewPager.setPageTransformer(true, new ScaleTransformer());
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int positon, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // This is the inverse of the index mapping: position 0 is firstJulianDay.
                currentJulianDay = firstJulianDay + position;
                if (getActivity() != null) {
                    Time time = getSelectedTime();
                    // Broadcasts event type 32 with the same Time as both start and end. The
                    // getActivity check skips it once the fragment is detached.
                    controller.sendEvent(this, 32L,
                            time, time, -1L, 0);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.mask_layer_left: {
                // Steps one page back; currentJulianDay is set from the new index rather than
                // waiting for onPageSelected.
                int current = viewPager.getCurrentItem() - 1;
                viewPager.setCurrentItem(current, true);
                currentJulianDay = current + firstJulianDay;
                if (getActivity() != null) {
                    Time time = getSelectedTime();
                    controller.sendEvent(this, 32L,
                            time, time, -1L, 0);
                }
            }
            break;
            case R.id.mask_layer_right: {
                int current = viewPager.getCurrentItem() + 1;
                viewPager.setCurrentItem(current, true);
                currentJulianDay = current + firstJulianDay;
                if (getActivity() != null) {
                    Time time = getSelectedTime();
                    controller.sendEvent(this, 32L,
                            time, time, -1L, 0);
                }
            }
            break;
            // Both the top and bottom mask layers share the goToToday path.
            case R.id.mask_layer_top:
            case R.id.mask_layer_bottom: {
                goToToday();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Builds a Time at local midnight of currentJulianDay. normalize(false) recomputes the derived
     * fields, such as the weekday, from the set date.
     */
    private Time getSelectedTime() {
        Time time = new Time();
        time.setJulianDay(currentJulianDay);
        time.normalize(false);
        return time;
    }

    /**
     * Sends event type 32 for the currently selected day, not the current date, with 4 as the last
     * argument. It does nothing before onAttach has set controller.
     */
    private void goToToday() {
        if (controller == null) {
            return;
        }
        Time time = getSelectedTime();
        controller.sendEvent(this, 32L,
                time, time, -1L, 4);
    }

    /**
     * When the pager cannot be moved (no view yet, the fragment is being removed, or it is
     * detached), it only records the day. onCreateView later opens the page for that recorded day.
     */
    private void moveToTime(Time time) {
        if (viewPager == null || isRemoving() || getActivity() == null) {
            currentJulianDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);
            return;
        }
        currentJulianDay = Time.getJulianDay(time.toMillis(false), time.gmtoff);
        int position = currentJulianDay - firstJulianDay;
        // Jumps without animation to the page for the requested day.
        viewPager.setCurrentItem(position);
    }

    @Override
    public long getSupportedEventTypes() {
        // A bitmask of the two event types that handleEvent acts on.
        return 32L | 128L;
    }

    @Override
    public void handleEvent(CalendarController.EventUpdate event) {
        if (event.eventType == 32L) {
            moveToTime(event.selectedTime);
        } else if (event.eventType == 128L) {
            refreshEvents();
        }
    }

    /**
     * Reloads only the visible page, which it looks up through the adapter's map; off-screen pages
     * are not reloaded here.
     */
    public void refreshEvents() {
        LogUtils.error("DayAgendaListFragment", "eventsChanged");
        if (viewPager != null) {
            // pagerAdapter is set together with viewPager in onCreateView. getFragment returns
            // null when that position has no recorded page.
            DayAgendaFragment fragment = pagerAdapter.getFragment(viewPager.getCurrentItem());
            if (fragment != null) {
                fragment.loadEvents();
            }
        }
    }

    // Shrinks the side pages and covers them with a layer
    private class ScaleTransformer implements ViewPager.PageTransformer {

        private ListView listView;
        private View layerView;

        @Override
        public void transformPage(View page, float position) {
            // Looked up on every call, because the same transformer runs over every page.
            listView = (ListView) page.findViewById(R.id.day_agenda_list_view);
            layerView = page.findViewById(R.id.day_agenda_list_layer);
            // position is the page's offset from the centered page. Pages one or more widths away
            // keep the minimum scale of 0.9629069 with the layer shown. Closer pages scale
            // linearly up to 1.0 at offset 0 with the layer hidden. For example, offset -0.5 gives
            // 0.9629069 + 0.5 × 0.037093103 ≈ 0.98145.
            if (position <= -1.0F) {
                page.setScaleX(0.9629069F);
                page.setScaleY(0.9629069F);
                layerView.setVisibility(View.VISIBLE);
            } else if (position <= 0.0F) {
                float scale = 0.9629069F + (1.0F + position) * 0.037093103F;
                page.setScaleY(scale);
                page.setScaleX(scale);
                layerView.setVisibility(View.INVISIBLE);
            } else if (position < 1.0F) {
                float scale = 0.9629069F + (1.0F - position) * 0.037093103F;
                page.setScaleY(scale);
                page.setScaleX(scale);
                layerView.setVisibility(View.INVISIBLE);
            } else {
                page.setScaleY(0.9629069F);
                page.setScaleX(0.9629069F);
                layerView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Creates a DayAgendaFragment for each position and records the live pages by position for
     * refreshEvents.
     */
    private class DayPagerAdapter extends SavedFragmentPagerAdapter {

        /**
         * Keyed by page position. The initial capacity is dayCount, which onCreate sets before
         * onCreateView builds this adapter.
         */
        private SparseArray<DayAgendaFragment> fragments2 = new SparseArray<DayAgendaFragment>(getCount());

        public DayPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Called whenever the fragment manager needs a new page for a position; it creates a
            // fresh fragment each time.
            DayAgendaFragment fragment = new DayAgendaFragment();
            final Bundle args = new Bundle();
            // Page n starts at local midnight of the Julian day firstJulianDay + n.
            long timeMillis = new Time().setJulianDay(firstJulianDay + position);
            args.putLong("extra_time_in_millis", timeMillis);
            fragment.setArguments(args);
            // Recorded so that getFragment can return it; destroyItem removes the entry again.
            fragments2.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            fragments2.remove(position);
        }

        @Override
        public int getCount() {
            return dayCount;
        }

        public DayAgendaFragment getFragment(int position) {
            return fragments2.get(position);
        }
    }
}
