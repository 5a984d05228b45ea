/*
 * Provides a FrameLayout that lets a user pick a date and time on up to five NumberPicker wheels,
 * backed by a DateModel that holds the current, minimum and maximum instants as Calendars. The
 * view builds a model and a PickerDelegate. The delegate inflates the layout, binds each wheel to
 * the model's formatters and ranges, and forwards every wheel change to a model setter. The model
 * clamps the new instant into its bounds and, only when the value actually changed, calls back to
 * the delegate, which refreshes every wheel's range and value and then tells the external
 * OnDateChangedListener. Mode bits choose which wheels are visible and which model class is built,
 * and instance state is saved and restored through the model.
 */
package com.android.datepicker;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.android.simonvt.NumberPicker;
import com.google.common.base.Strings;
import com.velberia.calendar.R;
import com.velberia.crypto.CalendarConfig;
import com.velberia.log.LogUtils;
import com.velberia.util.CalendarDateUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The public setters only touch the model; the wheels follow through the delegate, which is
 * registered as the model's listener.
 */
public class DatePicker extends FrameLayout {

	/**
	 * Replaced by a new instance in setModeAndZone, so the delegate must be handed each new model
	 * through setModel.
	 */
	private DateModel model;
	private PickerController delegate;
	// mode bits: 0x20 year, 0x10 month, 4 day, 2 hour, 1 minute, 0x40 alternate model
	private int mode = 23;
			
	/**
	 * Stays null until setModeAndZone runs, because the constructor uses the default zone without
	 * storing its ID. The first call therefore never returns early, since equalsIgnoreCase(null)
	 * is false.
	 */
	private String timeZoneId = null;

	private static final String TAG = DatePicker.class.getSimpleName();

	public interface OnDateChangedListener {

		void onDateChanged(DatePicker view, long currentTimeInMillis);
	}

	public DatePicker(Context context) {
		this(context, null);
	}

	public DatePicker(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DatePicker(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	/**
	 * Attributes are read by index. A missing mode gives 52 (0x34: year, month and day). Missing
	 * min or max strings give null, so the model keeps its default bounds. A missing text size or
	 * layout gives 0, and the delegate then falls back to its default layout.
	 */
	public DatePicker(Context context, AttributeSet attrs, int defStyleAttr, int defStyleData){
		super(context, attrs, defStyleAttr);
		TypedArray type = context.obtainStyledAttributes(attrs,
				R.styleable.DatePicker, defStyleAttr, defStyleData);
		mode = type.getInt(0, 52);
		String minDate = type.getString(1);
		String maxDate = type.getString(2);
		int textSize = type.getDimensionPixelSize(4, 0);
		int layoutId = type.getResourceId(3, 0);
		// Recycled only after every read, since a recycled TypedArray must not be read again.
		type.recycle();
		
		// The model must exist before the delegate is built, because the delegate constructor
		// calls setModel, which reads the model's ranges.
		model = createModel(mode, minDate, maxDate, TimeZone.getDefault());
		delegate = new PickerDelegate(this, context, model, layoutId, textSize, mode);
	}

	public int getMode() {
		return mode;
	}

	/**
	 * A null zone means the device default ID. The call returns early only when both the mode and
	 * the zone (compared ignoring case) are unchanged. Otherwise it builds a fresh model and
	 * copies min, max and then current, so the current time is clamped against the copied bounds
	 * rather than the new model's defaults. The new model has no listener during the copy, so no
	 * change is reported; the delegate refreshes the wheels in setModel, and the external listener
	 * is not called.
	 */
	public void setModeAndZone(int newMode, String newTimeZoneId) {

		if (newTimeZoneId == null) {
			newTimeZoneId = Strings.nullToEmpty(TimeZone.getDefault().getID());
		}

		if (mode == newMode && newTimeZoneId.equalsIgnoreCase(timeZoneId)) {
			return;
		}

		mode = newMode;
		timeZoneId = newTimeZoneId;
		
		DateModel oldModel = model;
		// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown ID does
		// not throw.
		DateModel newModel = createModel(newMode, null, null, TimeZone.getTimeZone(timeZoneId));
		newModel.setMinMillis(oldModel.getMinCalendar().getTimeInMillis());
		newModel.setMaxMillis(oldModel.getMaxCalendar().getTimeInMillis());
		newModel.setCurrentMillis(oldModel.getCurrentMillis());
		model = newModel;
		delegate.applyMode(mode);
		delegate.setModel(model);
	}

	/**
	 * Bit 0x40 alone selects the model class; both classes receive the same bound strings and
	 * zone.
	 */
	private static DateModel createModel(int mode, String minDate, String maxDate, TimeZone timeZone) {
		if ((mode & 0x40) != 0) {
			return new AlternateDateModel(minDate, maxDate, timeZone);
		} else {
			return new DatePickerModel(minDate, maxDate, timeZone);
		}
	}

	/**
	 * Always inside the model's min/max range, because every path that sets the current time
	 * clamps it.
	 */
	public long getTimeInMills() {
		return model.getCurrentMillis();
	}

	public void setOnDateChangedListener(OnDateChangedListener callback) {
		delegate.setListener(callback);
	}

	/**
	 * Update the current date.
	 * 
	 * @param timeInMillis
	 *            The new date in milliseconds.
	 */
	public void setTimeInMills(long timeInMillis) {
		// The value is clamped to the bounds first. The date-changed listener fires only when the
		// clamped value differs from the current one.
		model.setCurrentMillis(timeInMillis);
	}

	/**
	 * @return The minimal date supported by this {@link DatePicker} in
	 *         milliseconds.
	 */
	public long getMinDate() {
		return model.getMinCalendar().getTimeInMillis();
	}

	/**
	 * Sets the minimal date supported by this {@link DatePicker} in
	 * milliseconds.
	 * 
	 * @param minDate
	 *            The minimal supported date.
	 */
	public void setMinDate(long minDate) {
		// Nothing changes when the new minimum falls on the same day as the old one, not even its
		// time of day. If the current time is now before the minimum, it moves to the minimum and
		// listeners are notified.
		model.setMinMillis(minDate);
	}

	/**
	 * @return The maximal date supported by this {@link DatePicker} in
	 *         milliseconds.
	 */
	public long getMaxDate() {
		return model.getMaxCalendar().getTimeInMillis();
	}

	/**
	 * Sets the maximal date supported by this {@link DatePicker} in
	 * milliseconds.
	 * 
	 * @param maxDate
	 *            The maximal supported date.
	 */
	public void setMaxDate(long maxDate) {
		// Mirrors setMinDate: a same-day maximum is ignored, and a current time after the new
		// maximum is pulled back to it.
		model.setMaxMillis(maxDate);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// The model wraps the parent state with the current millis and marks itself as having a
		// pending save.
		return model.saveState(superState);
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The cast assumes the state came from onSaveInstanceState, which returns a
		// DatePickerSavedState, a BaseSavedState.
		BaseSavedState ss = (BaseSavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());
		model.restoreState(ss);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Compares against the delegate's flag rather than the View's own state, so
		// super.setEnabled is skipped whenever the flag already matches.
		if (delegate.isPickersEnabled() != enabled) {
			super.setEnabled(enabled);
			delegate.setPickersEnabled(enabled);
		}
	}

	@Override
	public boolean isEnabled() {
		return delegate.isPickersEnabled();
	}

	/**
	 * Carries only the current instant. Mode and bounds come back from the layout attributes when
	 * the view is recreated.
	 */
	private static class DatePickerSavedState extends BaseSavedState {
		private final long time;

		private DatePickerSavedState(Parcelable superState, long time) {
			super(superState);
			this.time = time;
		}

		private DatePickerSavedState(Parcel in) {
			super(in);
			// Reads the super state and then the long, in the same order writeToParcel writes
			// them.
			time = in.readLong();
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeLong(time);
		}

		@SuppressWarnings("all")
		public static final Parcelable.Creator<DatePickerSavedState> CREATOR = new Creator<DatePicker.DatePickerSavedState>() {

			@Override
			public DatePickerSavedState createFromParcel(Parcel source) {
				return new DatePickerSavedState(source);
			}

			@Override
			public DatePickerSavedState[] newArray(int size) {
				return new DatePickerSavedState[size];
			}
		};
	}

	/**
	 * In setModeAndZone applyMode runs before setModel, so visibility is updated before the new
	 * model's ranges are applied.
	 */
	static interface PickerController {

		void applyMode(int mode);

		void setModel(DateModel model);

		void setListener(OnDateChangedListener callback);

		void setPickersEnabled(boolean enabled);

		boolean isPickersEnabled();
	}

	/**
	 * Acts both as the wheels' change listener and as the model's listener. A wheel change calls a
	 * model setter, the model calls onDateChanged, and that refreshes all wheels and then calls
	 * the external listener.
	 */
	static class PickerDelegate implements PickerController, ModelListener, NumberPicker.OnValueChangeListener {

		protected boolean enabled = true;
		/**
		 * Starts at -1 so that the constructor's applyMode is not skipped by the equality check,
		 * unless the mode passed in is itself -1.
		 */
		protected int mode = -1;
		protected DatePicker datePicker;
		protected Context context;
		protected DateModel model;
		protected final NumberPicker dayPicker;
		protected final NumberPicker monthPicker;
		protected final NumberPicker yearPicker;
		protected final NumberPicker hourPicker;
		protected final NumberPicker minutePicker;
		OnDateChangedListener listener;

		public PickerDelegate(DatePicker view, Context context, DateModel model, int layout, int textSize, int mode) {
			datePicker = view;
			this.context = context;
			// A layout id of 0 or below uses the default layout. It must contain NumberPickers
			// with ids day, month, year, hour and minute, or the casts and calls below fail.
			layout = layout <=0 ? R.layout.layout_date_picker : layout;
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflation attaches to the DatePicker, which is why findViewById on that view finds
			// the wheels.
			inflater.inflate(layout, datePicker, true);
			dayPicker = (NumberPicker) datePicker.findViewById(R.id.day);
			dayPicker.setOnLongPressUpdateInterval(100L);
			dayPicker.setOnValueChangedListener(this);
			dayPicker.setSelectedTextSize(textSize);
			monthPicker = (NumberPicker) datePicker.findViewById(R.id.month);
			// The month wheel repeats more slowly on long press (200 ms) than the other wheels
			// (100 ms).
			monthPicker.setOnLongPressUpdateInterval(200L);
			monthPicker.setOnValueChangedListener(this);
			monthPicker.setSelectedTextSize(textSize);
			yearPicker = (NumberPicker) datePicker.findViewById(R.id.year);
			yearPicker.setOnLongPressUpdateInterval(100L);
			yearPicker.setOnValueChangedListener(this);
			yearPicker.setSelectedTextSize(textSize);
			hourPicker = (NumberPicker) datePicker.findViewById(R.id.hour);
			hourPicker.setOnLongPressUpdateInterval(100L);
			hourPicker.setOnValueChangedListener(this);
			hourPicker.setSelectedTextSize(textSize);
			minutePicker = (NumberPicker) datePicker.findViewById(R.id.minute);
			minutePicker.setOnLongPressUpdateInterval(100L);
			minutePicker.setOnValueChangedListener(this);
			minutePicker.setSelectedTextSize(textSize);

			// Must run after all five wheels are assigned, because setModel calls updatePickers,
			// which touches every wheel.
			setModel(model);
			// The mode is applied as given, so visibility matches the configured mode.
			applyMode(mode);
		}

		@Override
		public void applyMode(int mode) {
			// Each wheel is visible only when its bit is set. For example, 52 (0x34) shows year,
			// month and day and hides hour and minute. Bit 0x40 has no effect here.
			if (this.mode == mode) {
				return;
			}
			this.mode = mode;
			dayPicker.invalidate();
			yearPicker.setVisibility((this.mode & 0x20) != 0 ? View.VISIBLE
					: View.GONE);
			monthPicker.setVisibility((this.mode & 0x10) != 0 ? View.VISIBLE
					: View.GONE);
			dayPicker.setVisibility((this.mode & 4) != 0 ? View.VISIBLE
					: View.GONE);
			hourPicker.setVisibility((this.mode & 2) != 0 ? View.VISIBLE
					: View.GONE);
			minutePicker.setVisibility((this.mode & 1) != 0 ? View.VISIBLE
					: View.GONE);
		}

		@Override
		public void setModel(DateModel model) {
			// Ignores a null model or the same instance. Otherwise it registers this delegate as
			// the listener so model changes reach the wheels, then rebinds the formatters and
			// ranges.
			if (this.model == model || model == null) {
				return;
			}
			this.model = model;
			this.model.setModelListener(this);

			this.dayPicker.setFormatter(this.model.getDayFormatter());
			this.monthPicker.setFormatter(this.model.getMonthFormatter());
			this.yearPicker.setFormatter(this.model.getYearFormatter());
			this.hourPicker.setFormatter(this.model.getHourFormatter());
			this.minutePicker.setFormatter(this.model.getMinuteFormatter());
			this.updatePickers();
		}

		@Override
		public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
			if (oldVal == picker.getMaxValue() && newVal == picker.getMinValue()) {
			}
			else if (newVal == picker.getMaxValue() && oldVal == picker.getMinValue()) {
			}
			else {
			}

			// Dispatches by wheel identity. The model setters read newVal as a year offset from
			// the minimum year, a 0-based month, a 1-based day, an hour from 0 to 23 or a minute
			// from 0 to 59.
			if (picker == dayPicker) {
				model.setDay(newVal);
			} else if (picker == monthPicker) {
				model.setMonth(newVal);
			} else if (picker == yearPicker) {
				model.setYear(newVal);
			} else if (picker == hourPicker) {
				model.setHour(newVal);
			} else if (picker == minutePicker) {
				model.setMinute(newVal);
			} else {
				LogUtils.warn(TAG, "invalid picker: " + picker);
			}
		}

		@Override
		public void onDateChanged( DateModel model) {
			// The wheels are refreshed before the external listener runs, so the listener sees the
			// wheels already updated. The value reported is read from this.model, not from the
			// argument.
			updatePickers();
			if (listener != null) {
				listener.onDateChanged(datePicker, this.model.getCurrentMillis());
			}
		}

		/**
		 * Day and month ranges depend on whether the current day is the minimum day, the maximum
		 * day or neither. Example: with min 2020/03/15 and current on that day, the day wheel runs
		 * from 15 to 31 and the month wheel from 2 to 11, without wrapping. If min and max fall on
		 * the same day, only the minimum branch runs.
		 */
		private void updatePickers() {
			if (model.isAtMinDay()) {
				dayPicker.setMinValue(model.getMinCalendar().get(Calendar.DAY_OF_MONTH));
				dayPicker.setMaxValue(model.getDayCount());
				dayPicker.setWrapSelectorWheel(false);
				monthPicker.setMinValue(model.getMinCalendar().get(Calendar.MONTH));
				monthPicker.setMaxValue(model.getMonthCount() - 1);
				monthPicker.setWrapSelectorWheel(false);
			} else if (model.isAtMaxDay()) {
				dayPicker.setMinValue(1);
				dayPicker.setMaxValue(model.getMaxCalendar().get(Calendar.DAY_OF_MONTH));
				dayPicker.setWrapSelectorWheel(false);
				monthPicker.setMinValue(0);
				monthPicker.setMaxValue(model.getMaxCalendar().get(Calendar.MONTH));
				monthPicker.setWrapSelectorWheel(false);
			} else {
				dayPicker.setMinValue(1);
				dayPicker.setMaxValue(model.getDayCount());
				dayPicker.setWrapSelectorWheel(true);
				monthPicker.setMinValue(0);
				monthPicker.setMaxValue(model.getMonthCount() - 1);
				monthPicker.setWrapSelectorWheel(true);
			}

			// Hour and minute wheels always cover their full range regardless of the bounds; the
			// model clamps any out-of-range choice.
			minutePicker.setMinValue(0);
			minutePicker.setMaxValue(model.getMinuteCount() - 1);
			minutePicker.setWrapSelectorWheel(true);
			hourPicker.setMinValue(0);
			hourPicker.setMaxValue(model.getHourCount() - 1);
			hourPicker.setWrapSelectorWheel(true);
			// The year wheel holds offsets from the minimum year. For min 2000 and max 2030 it
			// runs from 0 to 30, and the formatter turns 5 back into 2005.
			yearPicker.setMinValue(0);
			yearPicker.setMaxValue(model.getYearSpan());
			yearPicker.setWrapSelectorWheel(true);

			// Values are set after the ranges, so each value falls inside its wheel's new range.
			yearPicker.setValue(model.getYearIndex());
			monthPicker.setValue(model.getMonthIndex());
			dayPicker.setValue(model.getDayIndex());
			hourPicker.setValue(model.getHourIndex());
			minutePicker.setValue(model.getMinuteIndex());
		}

		@Override
		public void setListener(OnDateChangedListener callback) {
			listener = callback;
		}

		@Override
		public void setPickersEnabled(boolean enabled) {
			dayPicker.setEnabled(enabled);
			monthPicker.setEnabled(enabled);
			yearPicker.setEnabled(enabled);
			hourPicker.setEnabled(enabled);
			minutePicker.setEnabled(enabled);
			// The flag is what isPickersEnabled, and thus DatePicker.isEnabled, report.
			this.enabled = enabled;
		}

		@Override
		public boolean isPickersEnabled() {
			return enabled;
		}

	}

	private interface ModelListener {

		void onDateChanged(DateModel model);
	}

	/**
	 * Index conventions: the year is an offset from the minimum year, the month is 0-based as in
	 * Calendar, the day is 1-based, and hours and minutes are 0-based.
	 */
	public static interface DateModel {

		int getYearSpan();

		int getMonthCount();

		void setYear(int index);

		void setMonth(int index);

		void setDay(int index);

		void setHour(int index);

		void setMinute(int index);

		int getDayCount();

		int getHourCount();

		int getMinuteCount();

		void setMaxMillis(long timeInMillis);

		void setMinMillis(long timeInMillis);

		Calendar getMinCalendar();
		Calendar getMaxCalendar();

		boolean isAtMinDay();
		boolean isAtMaxDay();

		long getCurrentMillis();

		void setCurrentMillis(long timeInMillis);

		int getYearIndex();

		int getMonthIndex();

		int getDayIndex();

		int getHourIndex();

		int getMinuteIndex();

		NumberPicker.Formatter getDayFormatter();

		NumberPicker.Formatter getMonthFormatter();

		NumberPicker.Formatter getYearFormatter();

		NumberPicker.Formatter getHourFormatter();

		NumberPicker.Formatter getMinuteFormatter();

		void setModelListener(ModelListener listener);

		Parcelable saveState(Parcelable superState);

		void restoreState(Parcelable source);
	}

	/**
	 * The default bounds run from 1 January of MIN_YEAR to the last day of the last month of
	 * MAX_YEAR. Calendar.set(year, month, day) keeps the time of day, so both defaults carry the
	 * clock time at which the model was built.
	 */
	public static abstract class BaseCalendarModel implements DateModel {

		protected final static int MIN_YEAR = CalendarConfig.MIN_DATE.get(Calendar.YEAR);
		protected final static int MAX_YEAR = CalendarConfig.MAX_DATE.get(Calendar.YEAR);

		/**
		 * A SimpleDateFormat without an explicit zone parses in the JVM default time zone, not the
		 * model's zone. Parsed bounds fall at that zone's midnight.
		 */
		protected final DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
		/**
		 * A scratch calendar shared by almost every method; each call overwrites it, so one
		 * method's work in it must not span a call to another method that also uses it.
		 */
		protected Calendar tempCalendar;
		protected Calendar currentCalendar;
		protected Calendar minCalendar;
		protected Calendar maxCalendar;
		protected ModelListener listener;

		public BaseCalendarModel(String sMin, String sMax, TimeZone tz) {
			tempCalendar = Calendar.getInstance(tz);
			currentCalendar = Calendar.getInstance(tz);

			minCalendar = Calendar.getInstance(tz);
			minCalendar.set(MIN_YEAR, 0, 1);
			maxCalendar = Calendar.getInstance(tz);
			// getActualMaximum gives the months in MAX_YEAR, so for the Gregorian calendar this is
			// month 11 with 31 days, i.e. 31 December.
			int month = getMonthCountInYear(MAX_YEAR) - 1;
			maxCalendar.set(MAX_YEAR, month, getDayCountInMonth(MAX_YEAR, month));

			// If parsing fails, the exception is swallowed and the default bound stays in place.
			if (sMin != null) {
				try {
					Date minDate = dateFormat.parse(sMin);
					minCalendar.setTimeInMillis(minDate.getTime());
				} catch (final ParseException e) {
				}
			}

			if (sMax != null) {
				try {
					Date maxDate = dateFormat.parse(sMax);
					maxCalendar.setTimeInMillis(maxDate.getTime());
				} catch (final ParseException e) {
				}
			}
		}

		@Override
		public int getYearSpan() {
			// Used as the year wheel's maximum, e.g. 2000 to 2030 gives 30.
			return this.maxCalendar.get(Calendar.YEAR) - this.minCalendar.get(Calendar.YEAR);
		}

		@Override
		public int getMonthCount() {
			return this.getMonthCountInYear(this.currentCalendar.get(Calendar.YEAR));
		}

		@Override
		public int getHourCount() {
			return 24;
		}

		@Override
		public int getMinuteCount() {
			// 60 / 1 evaluates to 60, so the minute wheel runs from 0 to 59.
			return 60 / 1;
		}

		public int getMonthCountInYear(int year) {
			// Overwrites tempCalendar's year; callers that rely on tempCalendar pass the year it
			// already holds.
			this.tempCalendar.set(Calendar.YEAR, year);
			return this.tempCalendar.getActualMaximum(Calendar.MONTH) + 1;
		}

		@Override
		public int getDayCount() {
			return getDayCountInMonth(this.currentCalendar.get(Calendar.YEAR),
					this.currentCalendar.get(Calendar.MONTH));
		}

		public int getDayCountInMonth(int year, int month) {
			this.tempCalendar.set(Calendar.YEAR, year);
			this.tempCalendar.set(Calendar.MONTH, month);
			return this.tempCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		}

		protected NumberPicker.Formatter minuteFormatter = new NumberPicker.Formatter() {
			@Override
			public String format(int val) {
				val *= 1;
				String minuteText = String.valueOf(val) + "分";
				// Pads values below 10 with a leading zero before the suffix, so 5 formats as "05"
				// followed by the suffix.
				return val < 10 ? "0" + minuteText : minuteText;
			}
		};

		protected NumberPicker.Formatter hourFormatter = new NumberPicker.Formatter() {
			@Override
			public String format(int val) {
				String hourText = String.valueOf(val) + "时";
				return val < 10 ? "0" + hourText : hourText;
			}
		};

		protected NumberPicker.Formatter dayFormatter = new NumberPicker.Formatter() {
			@Override
			public String format(int val) {
				return String.format(Locale.getDefault(), "%d", val);
			}
		};

		protected NumberPicker.Formatter monthFormatter = new NumberPicker.Formatter() {
			@Override
			public String format(int val) {
				// Adds one because Calendar months are 0-based, so wheel value 0 shows as 1.
				return String.format(Locale.getDefault(), "%d", val + 1);
			}
		};

		protected NumberPicker.Formatter yearFormatter = new NumberPicker.Formatter() {

			@Override
			public String format(int value) {
				// Reads minCalendar each time it formats, so the labels follow later setMinMillis
				// calls.
				return String.format(Locale.getDefault(), "%d年", minCalendar.get(Calendar.YEAR) + value);
			}
		};

		@Override
		public NumberPicker.Formatter getDayFormatter() {
			return dayFormatter;
		}

		@Override
		public NumberPicker.Formatter getMonthFormatter() {
			return monthFormatter;
		}

		@Override
		public NumberPicker.Formatter getYearFormatter() {
			return yearFormatter;
		}

		@Override
		public NumberPicker.Formatter getHourFormatter() {
			return hourFormatter;
		}

		@Override
		public NumberPicker.Formatter getMinuteFormatter() {
			return minuteFormatter;
		}

		@Override
		public void setCurrentMillis(long timeInMillis) {
			// Clamps into [min, max] in the scratch calendar, e.g. a time before min becomes
			// exactly min. Current is updated and listeners notified only if the clamped value
			// differs.
			tempCalendar.setTimeInMillis(timeInMillis);
			if (tempCalendar.before(minCalendar)) {
				tempCalendar.setTimeInMillis(minCalendar.getTimeInMillis());
			} else if (tempCalendar.after(maxCalendar)) {
				tempCalendar.setTimeInMillis(maxCalendar.getTimeInMillis());
			}
			if (tempCalendar.getTimeInMillis() != currentCalendar.getTimeInMillis()) {
				updateCurrent(tempCalendar.getTimeInMillis());
				// Clearing this makes a later restoreState on this same model ignore the saved
				// time, because the user has changed the value since the save.
				pendingSave = false;
				notifyChanged();
			}
		}

		@Override
		public Calendar getMinCalendar() {
			return minCalendar;
		}

		@Override
		public Calendar getMaxCalendar() {
			return maxCalendar;
		}

		@Override
		public boolean isAtMinDay() {
			return CalendarDateUtil.isSameDay(currentCalendar, minCalendar);
		}

		@Override
		public boolean isAtMaxDay() {
			return CalendarDateUtil.isSameDay(currentCalendar, maxCalendar);
		}

		@Override
		public void setMaxMillis(long timeInMillis) {
			tempCalendar.setTimeInMillis(timeInMillis);
			// A new maximum on the same day as the old one is dropped entirely, so its time of day
			// is not applied.
			if (!CalendarDateUtil.isSameDay(tempCalendar, maxCalendar)) {
				maxCalendar.setTimeInMillis(timeInMillis);
				// Uses after(), so a current time exactly equal to the new maximum stays where it
				// is.
				if (currentCalendar.after(maxCalendar)) {
					updateCurrent(maxCalendar.getTimeInMillis());
					notifyChanged();
				}
			}
		}

		@Override
		public void setMinMillis(long timeInMillis) {
			tempCalendar.setTimeInMillis(timeInMillis);
			if (!CalendarDateUtil.isSameDay(tempCalendar, minCalendar)) {
				minCalendar.setTimeInMillis(timeInMillis);
				if (currentCalendar.before(minCalendar)) {
					updateCurrent(minCalendar.getTimeInMillis());
					notifyChanged();
				}
			}
		}

		@Override
		public long getCurrentMillis() {
			return currentCalendar.getTimeInMillis();
		}

		@Override
		public int getYearIndex() {
			// For example, current 2024 with min 2000 gives 24, matching the year wheel's offset
			// values.
			return currentCalendar.get(Calendar.YEAR) - minCalendar.get(Calendar.YEAR);
		}

		@Override
		public int getMonthIndex() {
			return currentCalendar.get(Calendar.MONTH);
		}

		@Override
		public int getDayIndex() {
			return currentCalendar.get(Calendar.DAY_OF_MONTH);
		}

		@Override
		public int getHourIndex() {
			return currentCalendar.get(Calendar.HOUR_OF_DAY);
		}

		@Override
		public int getMinuteIndex() {
			return currentCalendar.get(Calendar.MINUTE);
		}

		@Override
		public void setYear(int year) {
			// Calendar is lenient by default, so moving 29 February to a non-leap year rolls over
			// to 1 March before the result is clamped.
			tempCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());
			tempCalendar.set(Calendar.YEAR, minCalendar.get(Calendar.YEAR) + year);
			this.setCurrentMillis(tempCalendar.getTimeInMillis());
		}

		@Override
		public void setMonth(int month) {
			tempCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());
			// getMonthCount only resets tempCalendar's year to the value it already holds, so
			// tempCalendar still equals current.
			int monthMax = getMonthCount();
			int curMonth = tempCalendar.get(Calendar.MONTH);
			// Going from the last month to 0 adds a month, e.g. December to January of the next
			// year. Going from 0 to the last month goes back into the previous year. Otherwise the
			// difference is added; Calendar.add pins the day to the end of a shorter month, so 31
			// January becomes 28 or 29 February.
			if (curMonth == monthMax - 1 && month == 0) {
				tempCalendar.add(Calendar.MONTH, 1);
			} else if (curMonth == 0 && month == monthMax - 1) {
				tempCalendar.add(Calendar.MONTH, -1);
			} else {
				tempCalendar.add(Calendar.MONTH, month - curMonth);
			}
			this.setCurrentMillis(tempCalendar.getTimeInMillis());
		}

		@Override
		public void setDay(int day) {
			tempCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());
			int dayMax = getDayCount();
			int curDay = tempCalendar.get(Calendar.DAY_OF_MONTH);
			// Going from the last day to 1 moves to the first day of the next month. Going from 1
			// to the last day moves back one day, e.g. 1 March becomes 28 or 29 February.
			// Otherwise the difference is added within the month.
			if (curDay == dayMax && day == 1) {
				tempCalendar.add(Calendar.DAY_OF_MONTH, 1);
			} else if (curDay == 1 && day == dayMax) {
				tempCalendar.add(Calendar.DAY_OF_MONTH, -1);
			} else {
				tempCalendar.add(Calendar.DAY_OF_MONTH, day - curDay);
			}
			this.setCurrentMillis(tempCalendar.getTimeInMillis());
		}

		@Override
		public void setHour(int hour) {
			tempCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());
			int curHour = tempCalendar.get(Calendar.HOUR_OF_DAY);
			// Going from 23 to 0 moves to midnight of the next day, and from 0 to 23 to 23:00 of
			// the previous day. Any other value is set within the same day.
			if (curHour == 23 && hour == 0) {
				tempCalendar.add(Calendar.HOUR_OF_DAY, 1);
			} else if (curHour == 0 && hour == 23) {
				tempCalendar.add(Calendar.HOUR_OF_DAY, -1);
			} else {
				tempCalendar.set(Calendar.HOUR_OF_DAY, hour);
			}
			this.setCurrentMillis(tempCalendar.getTimeInMillis());
		}

		@Override
		public void setMinute(int minute) {
			tempCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());
			int curMinute = tempCalendar.get(Calendar.MINUTE);
			// Going from 59 to 0 adds one minute, carrying into the next hour, and from 0 to 59
			// goes back into the previous hour.
			if (curMinute == 59 && minute == 0) {
				tempCalendar.add(Calendar.MINUTE, 1);
			} else if (curMinute == 0 && minute == 59) {
				tempCalendar.add(Calendar.MINUTE, -1);
			} else {
				tempCalendar.set(Calendar.MINUTE, minute * 1);
			}
			this.setCurrentMillis(tempCalendar.getTimeInMillis());
		}

		/**
		 * True from saveState until the current time next changes through setCurrentMillis.
		 */
		private boolean pendingSave = false;
		// whether this model saved a state itself
		private boolean saved = false;

		@Override
		public Parcelable saveState(Parcelable superState) {
			pendingSave = true;
			saved = true;
			return new DatePickerSavedState(superState, this.getCurrentMillis());
		}

		@Override
		public void restoreState(Parcelable source) {
			// A new model (a recreated picker) takes the saved time. The model that saved it
			// ignores it once the current time has changed since the save.
			if(pendingSave || !saved){
				// The cast expects a DatePickerSavedState. The saved time is clamped to this
				// model's bounds, and listeners fire only if it differs from the current time.
				this.setCurrentMillis(((DatePickerSavedState)source).time);
			}
		}

		@Override
		public void setModelListener(ModelListener listener) {
			this.listener = listener;
		}

		/**
		 * Does nothing without a listener, as for a model still being filled in setModeAndZone.
		 */
		protected void notifyChanged() {
			if (listener != null) {
				listener.onDateChanged(this);
			}
		}

		/**
		 * Only moves the current time. It does not notify and leaves pendingSave alone, so moves
		 * forced by a bound change do not cancel a pending restore.
		 */
		protected void updateCurrent(long timeInMillis) {
			currentCalendar.setTimeInMillis(timeInMillis);
		}
	}
}
