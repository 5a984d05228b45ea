/*
 * A dialog in which the user picks the start and end of a time range, an all-day flag and a time
 * zone, and gets them back through OnFragmentInteractionListener when OK is pressed. onCreate
 * reads the initial values from the arguments, and onCreateView builds the views and fills them.
 * After that, the date picker, the all-day toggle and the time zone list all change the same
 * fields: mStartTime, mEndTime, mIsAllDay and mTimezoneId. mMode decides whether a picker change
 * moves the start or the end. A second panel, mTimezoneView, is laid over the main view to choose
 * a zone, and the back key closes it before closing the dialog.
 */
package com.android.calendar.event;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.datepicker.DatePicker;
import com.velberia.util.CalendarDateUtil;
import com.velberia.util.CalendarDateUtil.TimeZoneInfo;
import com.android.widgets.KToggleButton;
import com.google.common.base.Strings;
import com.velberia.calendar.R;
import com.velberia.calendar.statistic.KSOStatistics;
import com.velberia.calendar.utils.AnalyzeUtil;
import com.velberia.mail.utils.LogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DatePickFragment extends DialogFragment implements View.OnClickListener, DatePicker.OnDateChangedListener{

    private OnFragmentInteractionListener mListener;
    private static final String TAG = "DatePickFragment";

    private TextView mStartTimeDate;
    private TextView mStartTimeTime;

    private TextView mEndTimeDate;
    private TextView mEndTimeTime;

    private View mCancel;
    private View mOk;

    private View mStartTimeLayout;
    private View mEndTimeLayout;
    private View mTimeSetArea;

    private DatePicker mDatePicker;

    // 2 = editing start time, 4 = editing end time
    private int mMode = 2;
    private KToggleButton mAllDayToggle;
    private long mStartTime;
    private long mEndTime;
    private TextView mTimeZoneCountry;
    private TextView mTimeZoneGMT;
    private TextView mTimeZoneCountryInPicker;
    private TextView mTimeZoneGMTInPick;

    private View mMainView;

    private SimpleDateFormat mDateFormat;

    /**
     * Thirty minutes, used both as the lead time and as the rounding step when a timed range is
     * proposed from the current clock.
     */
    public final static long REMINDER_INTERVAL = DateUtils.MINUTE_IN_MILLIS * 60 / 2;

    private View mTimezoneView;
    private ListView mTimezoneListView;
    private View mBack;
    private ArrayList<TimeZoneInfo> mTimezoneInfoList;
    private String mLocalTimezoneId;
    private TimezoneAdapter mTimezoneAdapter;
    private View mRootView;
    private long mEventLocalId;
    private long mDate;
    private boolean mIsAllDay;
    private String mTimezoneId;
    /**
     * The zone list from CalendarDateUtil.getTimeZones with null entries removed;
     * mTimezoneInfoList holds the same entries with the device zone moved to the front.
     */
    private List<TimeZoneInfo> timezoneInfos;
    private View mTimeZone;
    private View mTimeZoneIcon;
    private static final String SELECTED_TIME_ZONE = "selected_timezone";
    /**
     * Zone id to info, used to look up labels; if an id appears twice, the later entry wins.
     */
    private Map<String, TimeZoneInfo> timeZoneInfoMap;
    /**
     * Both parameters are ignored and the argument bundle is empty, so onCreate reads 0, false and
     * null defaults, which gives a mode of 0 and no zone.
     */
    public static DatePickFragment newInstance(String param1, String param2) {
        DatePickFragment fragment = new DatePickFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Overrides the back key so that an open time zone panel is closed first; the dialog is
        // dismissed only when backPressed reports nothing to close.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (!backPressed()) {
                    super.onBackPressed();
                }
            }
        };
        return dialog;
    }

    public DatePickFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);

        // A missing "from" key yields mode 0, which initDateTime treats like end-time editing and
        // then stores as 4.
        if (getArguments() != null) {
            mEventLocalId = getArguments().getLong("event_local_id");
            mStartTime = getArguments().getLong("startTime");
            mEndTime = getArguments().getLong("endTime");
            mDate = getArguments().getLong("extra_date");
            mIsAllDay = getArguments().getBoolean("extra_all_day");
            mTimezoneId = getArguments().getString("extra_time_zone");
            mMode = getArguments().getInt("from");
        }
    }

    /**
     * Returns true only when it hid a visible time zone panel, which tells the dialog that the
     * back key has been handled.
     */
    public boolean backPressed() {
        boolean ret = false;
        if (mTimezoneView != null && mTimezoneView.getVisibility() == View.VISIBLE) {
            mTimezoneView.setVisibility(View.GONE);
            ret = true;
        }
        return ret;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The zone map and the date format have to exist before the views are filled, because
        // updateTimeZone reads the map and updateStartTime formats with mDateFormat.
        initTimezoneInfoMap(getActivity());
        updateDateFormat();

        getDialog().setCanceledOnTouchOutside(true);
        mRootView = inflater.inflate(R.layout.fragment_date_pick, container, false);

        mTimeSetArea = findViewById(R.id.time_set_area);
        mStartTimeLayout = findViewById(R.id.start_time);
        mEndTimeLayout = findViewById(R.id.end_time);
        mStartTimeDate = (TextView) findViewById(R.id.start_time_date);
        mStartTimeTime = (TextView) findViewById(R.id.start_time_time);
        mEndTimeDate = (TextView) findViewById(R.id.end_time_date);
        mEndTimeTime = (TextView) findViewById(R.id.end_time_time);
        mTimeZone = findViewById(R.id.normal_timezone);
        mTimeZone.setOnClickListener(this);
        mCancel = findViewById(R.id.cancel);
        mOk = findViewById(R.id.ok);
        mOk.setOnClickListener(this);
        mCancel.setOnClickListener(this);
        mBack = findViewById(R.id.back);
        mBack.setOnClickListener(this);

        mAllDayToggle = (KToggleButton) findViewById(R.id.all_day_toggle);
        mAllDayToggle.setKToggleButtonListener(new KToggleButton.LunarToggleListener() {
            @Override
            public void onToggled(boolean checked, boolean changedByClick) {
                if (isAdded()) {
                    mIsAllDay = checked;
                    updateDatePick();
                    updateTimeWithAllDay();
                    updateTimeZone(mTimezoneId);
                    if (checked) {
                        if (mEventLocalId > 0) {
                            KSOStatistics.onEvent(DatePickFragment.this.getActivity(), "EVENT-VIEW_EDIT_EVENT-26");
                        } else {
                            KSOStatistics.onEvent(DatePickFragment.this.getActivity(), "EVENT-NEW_EVENT-26");
                        }
                    }
                }

            }
        });

        mTimeZoneCountry = (TextView) findViewById(R.id.time_zone_country);
        mTimeZoneGMT = (TextView) findViewById(R.id.time_zone_gmt);
        mTimeZoneCountryInPicker = (TextView) findViewById(R.id.timezone_country_in_pick);
        mTimeZoneGMTInPick = (TextView) findViewById(R.id.timezone_gmt_in_picker);
        mStartTimeLayout.setOnClickListener(this);
        mEndTimeLayout.setOnClickListener(this);
        mTimeSetArea.setOnClickListener(this);

        mDatePicker = (DatePicker) findViewById(R.id.date_picker);
        mDatePicker.setOnDateChangedListener(this);

        mMainView = findViewById(R.id.main_view);
        mTimezoneView = findViewById(R.id.timezone_view);


        // The picker mode is set first so that initDateTime's setTimeInMills applies under the
        // right mode, and updateTimeZone runs last so it can hide the zone row when the range is
        // all day.
        updateDatePick();

        initDateTime();
        initTimeZonePicker();
        updateTimeZone(mTimezoneId);

        return mRootView;
    }

    /**
     * All-day ranges show the date only and timed ranges show date and time; this must run again
     * whenever mIsAllDay changes, before the labels are refreshed.
     */
    private void updateDateFormat() {
        if (mIsAllDay) {
            mDateFormat = new SimpleDateFormat(
                    getString(R.string.detail_date_format_date), Locale.getDefault());
        } else {
            mDateFormat = new SimpleDateFormat(
                    getString(R.string.detail_date_format_date_time), Locale.getDefault());
        }
    }

    /**
     * Discards the previous times and proposes new ones. All day runs from the start of
     * mStartTime's day in the chosen zone to one second before the next day, for example 00:00:00
     * to 23:59:59. A timed range starts at the next half hour from now and lasts one hour.
     */
    private void updateTimeWithAllDay() {
        updateDateFormat();
        if (mIsAllDay) {
            mStartTime = CalendarDateUtil.startOfDayMillis(mStartTime, mTimezoneId);
            mEndTime = mStartTime +DateUtils.DAY_IN_MILLIS - DateUtils.SECOND_IN_MILLIS;
        } else {
            Time t = new Time(mTimezoneId);
            t.setToNow();
            // Adding the interval and then dividing and multiplying rounds down to a multiple of
            // 30 minutes of epoch time. At 10:07 this gives 10:37, which rounds to 10:30; at 10:40
            // it gives 11:10, which rounds to 11:00.
            long startTime = t.toMillis(true) + REMINDER_INTERVAL;
            t.set(startTime / REMINDER_INTERVAL * REMINDER_INTERVAL);
            t.normalize(true);
            mStartTime = t.toMillis(false);
            mEndTime = mStartTime + DateUtils.HOUR_IN_MILLIS;
        }
        updateStartTime(mStartTime);
        updateEndTime(mEndTime);
        updateDatePicker();
    }

    /**
     * Picker mode 52 (year, month, day) is date only and 31 is date and time, chosen from the
     * all-day flag.
     */
    private void updateDatePick() {
        mDatePicker.setModeAndZone(mIsAllDay ? 52 : 31, mTimezoneId);
    }

    /**
     * Skips null entries so that later lookups by id cannot hit a null key.
     */
    private void initTimezoneInfoMap(Context context) {
        timeZoneInfoMap = new HashMap<>();
        List<TimeZoneInfo> timezoneInfos = CalendarDateUtil.getTimeZones(context);
        for (TimeZoneInfo info : timezoneInfos) {
            if (info != null)
                timeZoneInfoMap.put(info.getId(), info);
        }
    }

    /**
     * For a timed range, an id missing from the map falls back to the device zone and overwrites
     * mTimezoneId with it; for an all-day range the zone row is hidden and an unknown id leaves
     * both labels empty.
     */
    private void updateTimeZone(String timeZoneId) {
        String localTimeZone = TimeZone.getDefault().getID();
        TimeZoneInfo timeZoneInfo = timeZoneInfoMap.get(timeZoneId);
        if (mIsAllDay) {
            mTimeZone.setVisibility(View.GONE);
        } else {
            mTimeZone.setVisibility(View.VISIBLE);
            if (timeZoneInfo == null) {
                timeZoneInfo = timeZoneInfoMap.get(localTimeZone);
                if (timeZoneInfo != null) {
                    mTimezoneId = timeZoneInfo.getId();
                }
            }
        }
        String id = "";
        if (timeZoneInfo != null) {
            id =timeZoneInfo.getCountry();
        }
        mTimeZoneCountry.setText(id);

        mTimeZoneCountryInPicker.setText(id);

        String offset = "";
        if (timeZoneInfo != null) {
            offset = timeZoneInfo.getGmtOffset();
        }
        // The local suffix depends on the id passed in matching the device default, not on which
        // info was finally displayed.
        if (localTimeZone.equals(timeZoneId)) {
            offset = offset + "(" + getActivity().getResources().getString(R.string.local_timezone) + ")";
        }
        mTimeZoneGMT.setText(offset);
        mTimeZoneGMTInPick.setText(offset);
    }

    /**
     * Stores the time and refreshes only the label, not the picker; callers that need the picker
     * moved call updateDatePicker as well.
     */
    private void updateStartTime(long startTime) {
        mStartTime = startTime;
        mStartTimeTime.setText(mDateFormat.format(new Date(startTime)));
    }

    private void updateEndTime(long endTime) {
        mEndTime = endTime;
        mEndTimeTime.setText(mDateFormat.format(new Date(endTime)));
    }

    /**
     * Shows both labels, highlights the side given by mMode and moves the picker to that time; any
     * mode other than 2 ends up editing the end time.
     */
    private void initDateTime() {
        updateStartTime(mStartTime);
        updateEndTime(mEndTime);
        if (mMode == 2) {
            selectStartTime();
            mDatePicker.setTimeInMills(mStartTime);
        } else {
            selectEndTime();
            mDatePicker.setTimeInMills(mEndTime);
        }

        // Sets the toggle to match the flag read from the arguments.
        mAllDayToggle.setChecked(mIsAllDay,false);


    }

    /**
     * Builds the list shown in the zone panel. Null entries are removed from timezoneInfos as the
     * loop runs, and any entry whose id equals the device zone is inserted at index 0, so the
     * local zone is listed first.
     */
    private void initTimeZonePicker() {
        timezoneInfos = CalendarDateUtil.getTimeZones(getActivity());
        mTimezoneInfoList = new ArrayList<TimeZoneInfo>();

        mLocalTimezoneId = TimeZone.getDefault().getID();

        final Iterator<TimeZoneInfo> iter = timezoneInfos.iterator();
        while (iter.hasNext()) {
            final TimeZoneInfo timezoneInfo = iter.next();
            if (timezoneInfo == null) {
                iter.remove();
                continue;
            }
            if (timezoneInfo.getId().equals(mLocalTimezoneId)) {
                mTimezoneInfoList.add(0, timezoneInfo);
            } else {
                mTimezoneInfoList.add(timezoneInfo);
            }
        }

        mTimezoneListView = (ListView) findViewById(R.id.timezone_list);
        mTimezoneAdapter = new TimezoneAdapter(mTimezoneInfoList, getActivity());
        mTimezoneListView.setAdapter(mTimezoneAdapter);
        mTimezoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TimeZoneInfo selectedTimezoneInfo = mTimezoneInfoList.get(position);
                // The adapter's selected id is set in onTimeZoneClick before the panel opens, so
                // choosing the zone already in use changes nothing and just closes the panel.
                final String oldTimezone = Strings.nullToEmpty(mTimezoneAdapter
                        .getSelectedTimezoneId());
                if (!oldTimezone.equals(selectedTimezoneInfo.getId())) {
                    mTimezoneAdapter.notifyDataSetChanged();
                    setTimeZone(selectedTimezoneInfo.getId());
                }
                mTimezoneView.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Highlights the start side and sets mMode to 2, so later picker changes move the start time.
     */
    private void selectStartTime() {

        mTimeSetArea.setBackgroundResource(R.drawable.start_time_bg);

        mStartTimeDate.setTextColor(getResources().getColor(R.color.white));
        mStartTimeTime.setTextColor(getResources().getColor(R.color.white));

        mEndTimeDate.setTextColor(getResources().getColor(R.color.time_pick_blue));
        mEndTimeTime.setTextColor(getResources().getColor(R.color.time_pick_blue));
        mMode = 2;
    }

    /**
     * Highlights the end side and sets mMode to 4, so later picker changes move the end time.
     */
    private void selectEndTime() {
        mTimeSetArea.setBackgroundResource(R.drawable.end_time_bg);
        mStartTimeDate.setTextColor(getResources().getColor(R.color.time_pick_blue));
        mStartTimeTime.setTextColor(getResources().getColor(R.color.time_pick_blue));

        mEndTimeDate.setTextColor(getResources().getColor(R.color.white));
        mEndTimeTime.setTextColor(getResources().getColor(R.color.white));
        mMode = 4;

    }

    /**
     * Looks only inside the inflated root, so it returns null if called before onCreateView has
     * set mRootView.
     */
    private View findViewById(int resId) {
        return mRootView != null ? mRootView.findViewById(resId) : null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, because onOk reports the result only through it.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * The analytics events for the zone, cancel and OK buttons depend on mEventLocalId: a positive
     * id means an existing event, and anything else means a new one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.normal_timezone:
                if (mEventLocalId > 0) {
                    KSOStatistics.onEvent(DatePickFragment.this.getActivity(), "EVENT-VIEW_EDIT_EVENT-27");
                } else {
                    KSOStatistics.onEvent(DatePickFragment.this.getActivity(), "EVENT-NEW_EVENT-27");
                }
                onTimeZoneClick(v);
                break;
            case R.id.cancel:
                if (mEventLocalId > 0) {
                    KSOStatistics.onEvent(DatePickFragment.this.getActivity(), "EVENT-VIEW_EDIT_EVENT-30");
                } else {
                    KSOStatistics.onEvent(DatePickFragment.this.getActivity(), "EVENT-NEW_EVENT-30");
                }

                onCancel(v);
                break;
            case R.id.ok:
                if (mEventLocalId > 0) {
                    KSOStatistics.onEvent(DatePickFragment.this.getActivity(), "EVENT-VIEW_EDIT_EVENT-29");
                    AnalyzeUtil.onEvent(getActivity(), "EVENT-VIEW_EDIT_EVENT-28", SELECTED_TIME_ZONE, mTimezoneId);
                } else {
                    KSOStatistics.onEvent(DatePickFragment.this.getActivity(), "EVENT-NEW_EVENT-29");
                    AnalyzeUtil.onEvent(getActivity(), "EVENT-NEW_EVENT-28", SELECTED_TIME_ZONE, mTimezoneId);
                }

                onOk(v);
                break;
            case R.id.back:
                mTimezoneView.setVisibility(View.GONE);
                break;
            case R.id.start_time:
                selectStartTime();
                updateDatePicker();
                break;
            case R.id.end_time:
                selectEndTime();
                updateDatePicker();
                break;
            // Tapping the shared time area only switches the highlight and mode to the end time;
            // the picker keeps its current value.
            case R.id.time_set_area:
                selectEndTime();
                break;
            default:
                LogUtils.w(TAG, "onClick unknown id: " + v.getId());
                break;
        }
    }

    /**
     * Moves the picker to whichever time mMode currently edits, with any value other than 2
     * treated as the end.
     */
    private void updateDatePicker() {
        if (mMode == 2) {
            mDatePicker.setTimeInMills(mStartTime);
        } else {
            mDatePicker.setTimeInMills(mEndTime);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that were cancelled or carry no data are ignored; request code 4 carries a zone
        // id that is applied through setTimeZone.
        if (data == null || resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 4:
                String timezone = data.getStringExtra("EXTRA_TIMEZONE_ID");
                setTimeZone(timezone);
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Marks the current zone in the list before showing the panel, using the device zone when
     * mTimezoneId is null or empty.
     */
    private void onTimeZoneClick(View v) {
        mTimezoneAdapter.setSelectedTimezoneId(TextUtils.isEmpty(mTimezoneId)
                ? TimeZone.getDefault().getID() : mTimezoneId);
        mTimezoneView.setVisibility(View.VISIBLE);
    }

    /**
     * Reports the current fields as they stand, then dismisses; if the listener has already been
     * cleared in onDetach, the dialog just closes.
     */
    private void onOk(View v) {

        if (mListener != null) {
            mListener.onFragmentInteraction(mStartTime, mEndTime, mIsAllDay, mTimezoneId);
        }
        dismiss();
    }

    private void onCancel(View view) {
        dismiss();
    }



    /**
     * This interface must be implemented by activities that contain this
     * fragment to receive the selected time range and time zone.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(long startTime, long endTime, boolean isAllday, String tmezoneID);
    }

    /**
     * Applies a picker change to the side being edited. Moving the start keeps the old duration: a
     * one-hour range whose start moves to 14:00 ends at 15:00. Moving the end before the start
     * pulls the start back by whole days until it is no later than the end.
     */
    @Override
    public void onDateChanged(DatePicker view, long timeInMills) {
        long startTime = mStartTime;
        long endTime = mEndTime;
        long d = endTime - startTime;
        // mMode is tested as bit flags, so any value containing neither bit is only logged and
        // both times are left unchanged.
        if ((mMode & 2) != 0) {
            mStartTime = timeInMills;
            // In all-day mode the start is snapped to the start of its day in the chosen zone
            // before the duration is added back.
            if (mIsAllDay)
                mStartTime = CalendarDateUtil.startOfDayMillis(mStartTime, mTimezoneId);
            mEndTime = mStartTime + d;
        } else if ((mMode & 4) != 0) {
            mEndTime = timeInMills;
            // For example, with a range from 10:00 to 11:00 on day 5, picking an end of 09:00 on
            // day 5 moves the start to 10:00 on day 4.
            while (mEndTime < mStartTime) {
                mStartTime = mStartTime - DateUtils.DAY_IN_MILLIS;
            }
        } else {
            Log.e(TAG, "this mode is known: " + mMode);
        }

        updateStartTime(mStartTime);
        updateEndTime(mEndTime);
    }

    /**
     * Stores the new zone, recomputes both times through a Time set in that zone, and then
     * refreshes the zone labels and the fallback through updateTimeZone.
     */
    public void setTimeZone(String timeZone) {
        mTimezoneId = timeZone;
        Time startT = new Time(timeZone);
        startT.set(mStartTime);
        mStartTime = startT.normalize(true);

        Time endT = new Time(timeZone);
        endT.set(mEndTime);
        mEndTime = endT.normalize(true);
        updateTimeZone(timeZone);
    }
}
