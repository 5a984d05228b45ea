/*
 * Hosts a ViewPager of calendar pages and leaves the page count, page creation and the mapping
 * between pager positions and dates to subclasses. Pages are CalendarView objects that move
 * between a free pool (mDatas) and an in-use list (mUsingDatas): the adapter takes a page from the
 * pool, retargets it with setDate and attaches it, and when a page is destroyed it detaches the
 * page and returns it to the pool. Fragment pages are added and removed through one batched
 * transaction that finishUpdate commits; other pages are added to the container directly and
 * resumed or paused. The selected date lives in mCurrentSelectedDate, and notifyActivity pushes
 * each change to a MainActivity host.
 */
package com.velberia.calendar.widget.calendar;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.velberia.calendar.MainActivity;
import com.velberia.calendar.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * general view pager fragment.
 */
public abstract class BaseCalendarViewFragment extends Fragment implements ViewPager.OnPageChangeListener {
    public static final String TAG = "BaseCalendarViewFgm";
    /**
     * Static, so every instance shares these two Calendar objects and rewrites them in its
     * constructor.
     */
    final static Calendar MIN_DATE = Calendar.getInstance();
    final static Calendar MAX_DATE = Calendar.getInstance();
    /**
     * 缓存数量.
     */
    final static int PAGE_CACHED_COUNT = 4;
    /**
     * Offset of the selected page inside the pre-filled pool: with 4 cached pages and a selected
     * position of 100, onActivityCreated creates pages for positions 98, 99, 100 and 101.
     */
    final static int PAGER_CENTER_POSITION = 2;

    /**
     * 滑动控件.
     */
    ViewPager mViewPager;
    /**
     * Free pool of pages that are not attached to the pager; instantiateItem takes pages from it
     * and destroyItem returns them.
     */
    ArrayList<CalendarView> mDatas = new ArrayList<>();
    /**
     * Pages currently attached to the pager.
     */
    ArrayList<CalendarView> mUsingDatas = new ArrayList<>();
    /**
     * Set by the three-argument constructor and overwritten with getFragmentManager() on each
     * instantiateItem; while it is null, startUpdate and finishUpdate use the default adapter
     * behaviour.
     */
    FragmentManager mFragmentManager;
    Calendar mCurrentSelectedDate = Calendar.getInstance();
    /**
     * Pending batch of fragment adds and removes, opened lazily by instantiateItem or destroyItem
     * and committed and cleared in finishUpdate.
     */
    private FragmentTransaction mCurTransaction = null;
    PagerAdapter mViewPagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return getPageCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            boolean result;
            // A fragment page is matched by its root view, because the adapter returns the
            // fragment itself as the page key.
            if (object instanceof Fragment) {
                result = (((Fragment) object).getView() == view);
            } else {
                result = (view == object);
            }
            return result;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Prefers a pooled page that already shows the same unit, as isSameUnitValue decides,
            // and otherwise reuses the first pooled page; a new page is created only when the pool
            // is empty.
            Calendar date = getDateForPosition(position);
            CalendarView view = null;
            if (mDatas.size() != 0) {
                for (CalendarView baseFragment : mDatas) {
                    if (isSameUnitValue(date, baseFragment.getDate())) {
                        view = baseFragment;
                        break;
                    }
                }
                if (view == null) {
                    view = mDatas.get(0);
                }
            } else {
                view = newCalendarViewForDate(date);
                // Added to the pool only so that the remove below moves it to the in-use list, the
                // same as a reused page.
                mDatas.add(view);
            }

            // setDate retargets a reused page, so the date it showed before is replaced.
            view.setDate(date);
            mFragmentManager = getFragmentManager();
            if (view instanceof Fragment) {
                if (mCurTransaction == null) {
                    mCurTransaction = mFragmentManager.beginTransaction();
                }
                mCurTransaction.add(container.getId(), (Fragment) view);
            } else {
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                container.addView((View) view, params);
                // A page that is not a Fragment must be a CalendarMonthView, or this cast throws
                // ClassCastException.
                CalendarMonthView tempView = (CalendarMonthView) view;
                tempView.onResume();
            }

            mDatas.remove(view);
            mUsingDatas.add(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            CalendarView view = (CalendarView) object;
            if (view instanceof Fragment && mFragmentManager != null) {
                if (mCurTransaction == null) {
                    mCurTransaction = mFragmentManager.beginTransaction();
                }
                mCurTransaction.remove((Fragment) view);
            } else {
                container.removeView((View) view);
                CalendarMonthView tempView = (CalendarMonthView) view;
                tempView.onPause();
            }

            // The detached page goes back to the pool, where the next instantiateItem can reuse it
            // for another date.
            mDatas.add(view);
            mUsingDatas.remove(view);
        }

        @Override
        public int getItemPosition(Object object) {
            CalendarView view = (CalendarView) object;
            // Returns the page's index recomputed from its date, so after notifyDataSetChanged the
            // pager places the page where its date now falls.
            int itemPos = getPositionForDate(view.getDate());
            return itemPos;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            // When a fragment manager exists, nothing happens here; the transaction is opened only
            // once a page is actually added or removed.
            if (mFragmentManager == null) {
                super.startUpdate(container);
            }
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            if (mFragmentManager == null) {
                super.finishUpdate(container);
            } else {
                if (mCurTransaction != null) {
                    // commitAllowingStateLoss lets the commit go through even after the host has
                    // saved its state; executePendingTransactions then runs it at once, so the
                    // fragment pages have their views straight away.
                    mCurTransaction.commitAllowingStateLoss();
                    mCurTransaction = null;
                    mFragmentManager.executePendingTransactions();
                }
            }
        }

    };

    public BaseCalendarViewFragment() {
        // Months are zero-based, so this sets 1 January 1970 and 31 December 2070 and keeps the
        // time of day the fields were created with.
        MIN_DATE.set(1970, 0, 1);
        MAX_DATE.set(2070, 11, 31);
    }

    /**
     * 通过指定时间来初始化.
     *
     * @param selectedTime 毫秒数
     */
    public BaseCalendarViewFragment(long selectedTime) {
        this();
        // Runs after this(), so the given time replaces the default of the current time.
        mCurrentSelectedDate.setTimeInMillis(selectedTime);
    }

    /**
     * @param selectedTime    毫秒数
     * @param fragmentManager 内嵌的fragmentage的管理器
     */
    public BaseCalendarViewFragment(long selectedTime, FragmentManager fragmentManager) {
        this(selectedTime);
        mFragmentManager = fragmentManager;
    }

    abstract ViewPager getViewPager();

    abstract int getPageCount();

    abstract CalendarView newCalendarViewForDate(Calendar date);

    /**
     * Must be the inverse of getPositionForDate, because the adapter, goToDay and onPageSelected
     * all translate back and forth between the two.
     */
    abstract Calendar getDateForPosition(int position);

    abstract int getPositionForDate(Calendar date);

    /**
     * instantiateItem uses this to find a pooled page that already shows the requested date's
     * unit.
     */
    public abstract boolean isSameUnitValue(Calendar date1, Calendar date2);

    public abstract void reloadEvents();

    /**
     * 到现在天数.
     *
     * @param toMills mills
     */
    public void goToDay(long toMills) {
        goToDay(toMills, true);
    }

    /**
     * 到现在天数.
     *
     * @param toMills mills
     */
    public void goToDay(long toMills, boolean isSmoothScoll) {
        // A date whose position falls outside 0 to getPageCount() minus 1 is ignored, and neither
        // the selected time nor the page changes.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(toMills);
        int position = getPositionForDate(calendar);
        if (position < 0 || position >= getPageCount()) {
            return;
        }
        // The selected time is stored before the pager moves; if the page changes, onPageSelected
        // then replaces it with that page's own date.
        setCurrentSelectedTime(toMills);
        mViewPager.setCurrentItem(position, isSmoothScoll);
    }

    /**
     * 获取选择的时间.
     *
     * @return mills
     */
    public long getCurrentSelectedTime() {
        return mCurrentSelectedDate.getTimeInMillis();
    }

    /**
     * 按键反馈.
     *
     * @return 是否消费
     */
    public boolean onBackPressed() {
        // The base behaviour never consumes the back key.
        boolean result = false;
        return result;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without a ViewPager, no pool or adapter is set up and only the host is notified.
        mViewPager = getViewPager();
        if (mViewPager != null) {
            int currentPosition = getPositionForDate(mCurrentSelectedDate);
            CalendarView view;
            Calendar date;
            for (int i = 0; i < PAGE_CACHED_COUNT; i++) {
                // Pre-fills the pool around the selected position so that the first pages the
                // pager asks for find pooled pages with matching dates.
                date = getDateForPosition(currentPosition + i - PAGER_CENTER_POSITION);
                view = newCalendarViewForDate(date);
                mDatas.add(view);
            }
            mViewPager.addOnPageChangeListener(this);
            // The pool and the listener are in place before the adapter is set, so any page the
            // pager instantiates can be taken from the pool.
            mViewPager.setAdapter(mViewPagerAdapter);
            // 刷新数据.
            mViewPager.setCurrentItem(currentPosition, false);
        }
        notifyActivity();
    }

    @Override
    public void onPageSelected(int position) {
        // Stores the date of the pager's current item, so a time of day given earlier to goToDay
        // is replaced by the page's date.
        int currentItem = mViewPager.getCurrentItem();
        setCurrentSelectedTime(getDateForPosition(currentItem).getTimeInMillis());
        notifyActivity();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * 设置选择的时间.
     *
     * @param toMills mills
     */
    protected void setCurrentSelectedTime(long toMills) {
        mCurrentSelectedDate.setTimeInMillis(toMills);
        notifyActivity();
    }

    /**
     * 通知.
     */
    protected void notifyActivity() {
        // Only a MainActivity host is told; other hosts and a detached fragment get nothing.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            MainActivity activity = (MainActivity) getActivity();
            activity.updateDate(mCurrentSelectedDate);
        }
    }

    /**
     * 获取内部包含的View 上面的控件控件的.
     *
     * @param resId id
     * @return view
     */
    protected View findViewById(int resId) {
        View result = null;
        // getView() is null before onCreateView and after onDestroyView, so callers get null at
        // those times.
        if (getView() != null) {
            result = getView().findViewById(resId);
        }
        return result;
    }

    public void updateFullScreenHeight(Context context) {
        // Works only after the root view has been laid out, because its height is 0 before that.
        // For example, an 1800 px view with a 150 px navigator gives 1650 px for the month-view
        // helper.
        if (getView() != null && ViewCompat.isLaidOut(getView())) {
            int activityNavgationHeight = context.getResources()
                    .getDimensionPixelSize(R.dimen.activity_navigator_height);
            int actuallyHeight = getView().getHeight();
            int fullScreenHeight = actuallyHeight - activityNavgationHeight;
            CalendarMonthView.CalendarViewHelper.updateFullScreenHeight(fullScreenHeight);
        }
    }
}
