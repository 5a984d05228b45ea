/*
 * Computes pixel heights for the calendar widget in week, month and full-screen modes. It combines
 * fixed dimension resources with two mutable values, the week row count and the full-screen
 * height. A shared instance is built lazily by getInstance, which also seeds the full-screen
 * height from CalendarPreference. The setters for mode, row count and full-screen height notify
 * registered listeners with a change flag only when the stored value changes, and the full-screen
 * height only ever grows. The "full" height getters add the slide bar to the matching calendar
 * height.
 */
package com.velberia.calendar.widget.calendar;

import android.content.Context;
import android.content.res.Resources;

import com.velberia.calendar.R;
import com.velberia.calendar.common.CalendarPreference;

import java.util.ArrayList;
import java.util.List;

public class CalendarDimensionHelper {
	
	public interface CalendarRemeasureListener {
		void onCalendarRemeasure(int changeFlag);
	}

	public enum CalendarMode {
		CALENDAR_MODE_WEEK(1),
		CALENDAR_MODE_MONTH(2), 
		CALENDAR_MODE_FULL_SCREEN(3);
		
		int value;
		
		private CalendarMode(int value) {
			this.value = value;
		}
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Clamps any int to a mode: 1 or less gives week, 3 or more gives full screen, and only 2
		 * gives month. For example, 0 maps to week and 7 maps to full screen.
		 */
		public static CalendarMode valueOf(int value) {
			return value <= CALENDAR_MODE_WEEK.value ? CALENDAR_MODE_WEEK : value >= CALENDAR_MODE_FULL_SCREEN.value ? CALENDAR_MODE_FULL_SCREEN
			    : CALENDAR_MODE_MONTH;
		}
	}
	
	/**
	 * Passed to onCalendarRemeasure to tell listeners which of the three stored values changed.
	 */
	public static final int REAMEASURE_CHANGE_FLAG_FULL_SCREEN_HEIGHT = 0;
	public static final int REAMEASURE_CHANGE_FLAG_MODE = 1;
	public static final int REAMEASURE_CHANGE_FLAG_WEEK_ROW_COUNT = 2;
	
	private CalendarMode mMode = CalendarMode.CALENDAR_MODE_MONTH;
	/**
	 * Must stay positive, because getFullScreenModeWeekRowHeight divides by it.
	 */
	private int mWeekRowCount = 6;
	/**
	 * Starts at 0 until set, and setFullScreenHeight only ever raises it.
	 */
	private int mFullScreenHeight;
	
	private List<CalendarRemeasureListener> mRemeasureListeners = new ArrayList<CalendarRemeasureListener>();
	
	private static CalendarDimensionHelper sInstance;
	
	public final int CALENDAR_TOOL_BAR_HEIGHT;
	public final int CALENDAR_DAY_HEADER_HEIGHT;
	public final int CALENDAR_WEEK_ROW_HEIGHT;
	public final int CALENDAR_EDITOR_BAR_HEIGHT;
	public final int CALENDAR_SLIDE_BAR_HEIGHT;
	public final int DAY_COLUNM_GAP;
	public final int WEEK_ROW_GAP;
	
	public CalendarDimensionHelper(Context context) {
		Resources res = context.getResources();
		CALENDAR_TOOL_BAR_HEIGHT = res.getDimensionPixelSize(R.dimen.activity_navigator_height);
		CALENDAR_DAY_HEADER_HEIGHT = res.getDimensionPixelSize(R.dimen.calendar_day_header_height);
		CALENDAR_WEEK_ROW_HEIGHT = res.getDimensionPixelSize(R.dimen.calendar_week_row_min_height);
		CALENDAR_EDITOR_BAR_HEIGHT = res.getDimensionPixelSize(R.dimen.bottom_bar_height);
		CALENDAR_SLIDE_BAR_HEIGHT = res.getDimensionPixelSize(R.dimen.calendar_slide_bar_height);
		DAY_COLUNM_GAP = res.getDimensionPixelSize(R.dimen.calendar_day_column_gap);
		WEEK_ROW_GAP = res.getDimensionPixelSize(R.dimen.calendar_week_row_gap);
	}
	
	/**
	 * Only the first call builds the instance and reads its context; later calls return that same
	 * instance whatever context they pass.
	 */
	public static CalendarDimensionHelper getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CalendarDimensionHelper(context);
			// No listeners are registered yet at this point, so the dispatch this may trigger
			// reaches nobody.
			sInstance.setFullScreenHeight(CalendarPreference.get(context).getCalendarFullScreenHeight());
		}
		return sInstance;
	}
	
	public void addRemeasureListener(CalendarRemeasureListener listener) {
		if (listener != null) {
			mRemeasureListeners.add(listener);
		}
	}
	
	public void removeRemeasureListener(CalendarRemeasureListener listener) {
		if (listener != null) {
			mRemeasureListeners.remove(listener);
		}
	}
	
	/**
	 * Walks the list by index and skips null entries.
	 */
	private void dispatchRemeasureChanged(int changeFlag) {
		for (int i = 0; i < mRemeasureListeners.size(); i++) {
			CalendarRemeasureListener listener = mRemeasureListeners.get(i);
			if (listener != null) {
				listener.onCalendarRemeasure(changeFlag);
			}
		}
	}
	
	public int getWeekRowCount() {
		return mWeekRowCount;
	}
	
	public void setWeekRowCount(int weekRowCount) {
		if (weekRowCount != mWeekRowCount) {
			mWeekRowCount = weekRowCount;
			dispatchRemeasureChanged(REAMEASURE_CHANGE_FLAG_WEEK_ROW_COUNT);
		}
	}
	
	public CalendarMode getMode() {
		return mMode;
	}
	
	public void setMode(CalendarMode mode) {
		if (mode != mMode) {
			mMode = mode;
			dispatchRemeasureChanged(REAMEASURE_CHANGE_FLAG_MODE);
		}
	}
	
	/**
	 * A smaller or equal height is ignored, so the stored height never shrinks for the life of the
	 * instance.
	 */
	public void setFullScreenHeight(int fullScreenHeight) {
		if (fullScreenHeight > mFullScreenHeight) {
			mFullScreenHeight = fullScreenHeight;
			dispatchRemeasureChanged(REAMEASURE_CHANGE_FLAG_FULL_SCREEN_HEIGHT);
		}
	}
	
	public int getWeekModeCalendarHeight() {
		// One row with a gap above and below it. For example, header 30, row 50 and gap 2 give 30
		// + 50 + 4 = 84.
		return CALENDAR_DAY_HEADER_HEIGHT + CALENDAR_WEEK_ROW_HEIGHT + WEEK_ROW_GAP * 2;
	}
	
	public int getWeekModeFullHeight() {
		return getWeekModeCalendarHeight() + CALENDAR_SLIDE_BAR_HEIGHT;
	}
	
	public int getMonthModeCalendarHeight() {
		// Gaps surround every row, so n rows have n + 1 gaps. For example, header 30, six rows of
		// 50 and gap 2 give 30 + 300 + 14 = 344.
		return CALENDAR_DAY_HEADER_HEIGHT + mWeekRowCount * CALENDAR_WEEK_ROW_HEIGHT + WEEK_ROW_GAP * (mWeekRowCount + 1) ;
	}
	
	public int getMonthModeFullHeight() {
		return getMonthModeCalendarHeight() + CALENDAR_SLIDE_BAR_HEIGHT;
	}
	
	public int getFullScreenModeCalendarHeight() {
		return getFullScreenModeFullHeight() - CALENDAR_SLIDE_BAR_HEIGHT;
	}
	
	public int getFullScreenModeFullHeight() {
		return mFullScreenHeight - CALENDAR_EDITOR_BAR_HEIGHT;
	}
	
	public int getFullScreenModeWeekRowHeight() {
		// Spreads the leftover height evenly over the rows, and integer division drops any
		// remainder. For example, full height 1000, editor bar 100 and slide bar 20 give 880.
		// Taking away 7 gaps of 2 and a header of 30 leaves 836, and 836 / 6 gives 139.
		return (getFullScreenModeCalendarHeight() - WEEK_ROW_GAP * (mWeekRowCount + 1) - CALENDAR_DAY_HEADER_HEIGHT) / mWeekRowCount;
	}
	
	public int getCalendarHeightForMode() {
		return getCalendarHeightForMode(mMode);
	}
	
	public int getWeekRowHeight() {
		// Only full-screen mode stretches the rows; week and month modes use the minimum row
		// height.
		return mMode == CalendarMode.CALENDAR_MODE_FULL_SCREEN ? getFullScreenModeWeekRowHeight() : CALENDAR_WEEK_ROW_HEIGHT;
	}
	
	public int getCalendarHeightForMode(CalendarMode mode) {
		int height = 0;
		switch (mode) {
			case CALENDAR_MODE_FULL_SCREEN:
				height = getFullScreenModeCalendarHeight();
				break;
			case CALENDAR_MODE_MONTH:
				height = getMonthModeCalendarHeight();
				break;
			case CALENDAR_MODE_WEEK:
				height = getWeekModeCalendarHeight();
				break;
			// Never reached for the three constants, and a null mode throws NullPointerException
			// at the switch before getting here.
			default:
				break;
		}
		return height;
	}
	
	public int getFullHeightForMode(CalendarMode mode) {
		int height = 0;
		switch (mode) {
			case CALENDAR_MODE_FULL_SCREEN:
				height = getFullScreenModeFullHeight();
				break;
			case CALENDAR_MODE_MONTH:
				height = getMonthModeFullHeight();
				break;
			case CALENDAR_MODE_WEEK:
				height = getWeekModeFullHeight();
				break;
			default:
				break;
		}
		return height;
	}
	
}
