/*
 * Shows one CalendarMonthView per month from MIN_DATE to MAX_DATE in a pager, supplying the base
 * fragment with the page count, the mapping between positions and dates, and view creation. It
 * keeps the selected day of month in step across every view in mUsingDatas. A day picked inside
 * the current month is simply selected. A day in another month is first pushed to each view, and
 * then the base class navigates. Resume, pause and back presses are forwarded to each month view.
 */
package com.velberia.calendar.widget.calendar;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velberia.calendar.R;
import com.velberia.calendar.utils.CalendarDateUtils;

import java.util.Calendar;

public class CalendarMonthFragment extends BaseCalendarViewFragment implements CalendarMonthView.CalendarViewListener {
	public static final String TAG = "CalendarFragment";
	private FrameLayout mRootView;

	private int mPageCount = -1;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Takes the starting selection from "extra_date", and falls back to the current time when
		// that key is absent.
		if (getArguments() != null) {
			mCurrentSelectedDate.setTimeInMillis(getArguments().
					getLong("extra_date", System.currentTimeMillis()));
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		mRootView = (FrameLayout) inflater.inflate(R.layout.fragment_month_calendar, container, false);
		return mRootView;
	}

	@Override
	ViewPager getViewPager() {
		return (ViewPager) mRootView.findViewById(R.id.month_calendar_pager);
	}

	@Override
	int getPageCount() {
		// Computed once and cached, with -1 meaning not yet computed. For example, MIN_DATE in
		// January and MAX_DATE in December of the same year give a gap of 11, so 12 pages.
		if (mPageCount <= 0) {
			mPageCount = CalendarDateUtils.getMonthGap(MIN_DATE, MAX_DATE) + 1;
		}
		return mPageCount;
	}

	@Override
	CalendarView newCalendarViewForDate(Calendar date) {
		CalendarMonthView calendarMonthView = new CalendarMonthView(getActivity(), date);
		calendarMonthView.setCalendarViewListener(this);
		return calendarMonthView;
	}

	/**
	 * Counts months forward from MIN_DATE, so position 2 from a January start gives March. The day
	 * number of the current selection is then applied through savelySetDayOfMonth.
	 */
	@Override
	Calendar getDateForPosition(int position) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(MIN_DATE.getTimeInMillis());
		calendar.add(Calendar.MONTH, position);
		CalendarDateUtils.savelySetDayOfMonth(calendar, mCurrentSelectedDate.get(Calendar.DAY_OF_MONTH));
		return calendar;
	}

	@Override
	int getPositionForDate(Calendar date) {
		// The inverse of getDateForPosition: the number of whole months between MIN_DATE and the
		// date.
		return CalendarDateUtils.getMonthGap(MIN_DATE, date);
	}

	@Override
	public boolean isSameUnitValue(Calendar l, Calendar r) {
		return CalendarDateUtils.isSameMonth(l, r);
	}

	@Override
	public void reloadEvents() {
		for (CalendarView view : mUsingDatas) {
			CalendarMonthView monthView = (CalendarMonthView) view;
			monthView.restartLoader(getActivity());
		}
	}

	@Override
	public void onSelectedTime(CalendarMonthView calendarMonthView, long selectTimeInMills) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(selectTimeInMills);
		if (!CalendarDateUtils.isSameDay(calendar, mCurrentSelectedDate)) {
			setCurrentSelectedTime(selectTimeInMills);

			int selectedDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);

			updateDayOfMonthForEachUsingView(selectedDayOfMonth);
		}
	}

	@Override
	public void goToDay(long timeMillis) {
		goToDay(timeMillis, true);
	}

	@Override
	public void goToDay(long timeMillis, boolean justSelection) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeMillis);
		// The time is cleared so that only the date takes part in the comparisons below.
		CalendarDateUtils.clearTime(calendar);

		// Within the same month no page change is needed, so this is treated as a plain selection.
		if (CalendarDateUtils.isSameMonth(calendar, mCurrentSelectedDate)) {
			onSelectedTime(null, timeMillis);
		} else {
			int selectedDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
			// The views get the target day before the base class navigates, so the pages already
			// show that day number when they appear.
			updateDayOfMonthForEachUsingView(selectedDayOfMonth);
			super.goToDay(timeMillis, justSelection);
		}
	}

	@Override
	public boolean onBackPressed() {
		boolean returnValue = false;
		for (CalendarView view : mUsingDatas) {
			CalendarMonthView monthView = (CalendarMonthView) view;
			// Using |= lets every view see the back press even after one has consumed it. The base
			// class handles it only if none did.
			returnValue |= monthView.onBackPressed();
		}

		return returnValue || super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		for (CalendarView view : mUsingDatas) {
			CalendarMonthView monthView = (CalendarMonthView) view;
			monthView.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		for (CalendarView view : mUsingDatas) {
			CalendarMonthView monthView = (CalendarMonthView) view;
			monthView.onPause();
		}
	}

	/**
	 * Rewrites the day of month on each view's Calendar and sets it back, so the view picks up the
	 * change.
	 */
	private void updateDayOfMonthForEachUsingView(int selectedDayOfMonth) {
		for (CalendarView view : mUsingDatas) {
			Calendar oldCalendar = view.getDate();
			CalendarDateUtils.savelySetDayOfMonth(oldCalendar, selectedDayOfMonth);
			view.setDate(oldCalendar);
		}
	}
}
