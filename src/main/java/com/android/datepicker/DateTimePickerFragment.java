/*
 * Dialog fragment that acts as the picker view. It inflates the layout and looks up its widgets in
 * onCreateView, then calls presenter.start() in onActivityCreated. start() pushes the state into
 * the widgets and finally calls showTimezoneList and bindListeners. After that, clicks, toggle
 * changes, date changes and time zone choices are forwarded to the presenter, usually as a setter
 * followed by update calls that write back through the PickerView methods here. The presenter
 * (through setPresenter) and the analytics (through setAnalytics) must both be set before the
 * dialog starts or is clicked.
 */
package com.android.datepicker;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.utils.CalendarColorUtils;
import com.android.calendar.event.TimezoneAdapter;
import com.android.widgets.KToggleButton;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.velberia.calendar.R;
import com.velberia.log.LogUtils;
import com.velberia.util.CalendarDateUtil;

import java.util.List;
import java.util.TimeZone;

public class DateTimePickerFragment extends DialogFragment implements View.OnClickListener, DatePicker.OnDateChangedListener, PickerContract.PickerView {
    /**
     * Chooses event names from the PickerState it holds; the ok, cancel, time zone and all-day
     * handlers all call it without a null check.
     */
    private PickerAnalytics analytics;
    private KToggleButton allDayToggle;
    private KToggleButton lunarToggle;
    private ListView timezoneList;
    private View timezonePanel;
    /**
     * Set by the presenter's constructor through setPresenter; every user action is forwarded to
     * it.
     */
    private PickerContract.PickerPresenter presenter;
    private TimezoneAdapter timezoneAdapter;
    private TextView timezoneCountryText;
    private TextView timezoneGmtText;
    private TextView timezoneCountryInPicker;
    private TextView timezoneGmtInPicker;
    private TextView startTimeText;
    private TextView endTimeText;
    private TextView startDateText;
    private TextView endDateText;
    private DatePicker datePicker;
    private View cancelButton;
    private View okButton;
    private View timezoneRow;
    private View timezoneBottomLine;
    private View startTimeView;
    private View endTimeView;
    private View backButton;
    private View timeSetArea;
    private View rootView;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back closes the time zone panel if it is open; otherwise the dialog's default back
        // handling runs.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                if (!dismissTimezoneList()) {
                    super.onBackPressed();
                }
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A theme of 0 lets DialogFragment pick the default theme for the no-title style.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    private boolean dismissTimezoneList() {
        boolean dismissed;
        // Returns true only when the panel was visible and has just been hidden, which tells
        // onBackPressed that the key was consumed.
        if (this.timezonePanel != null && this.timezonePanel.getVisibility() == View.VISIBLE) {
            this.timezonePanel.setVisibility(View.GONE);
            dismissed = true;
        } else {
            dismissed = false;
        }
        return dismissed;
    }

    @Override
    public void onStart() {
        super.onStart();
        // On non-compact screens the dialog width is fixed to the ui_340_dp dimension, while the
        // height stays whatever the window already has.
        if (!CalendarColorUtils.isCompactScreen(getResources())) {
            int width = (int) getActivity().getResources().getDimension(R.dimen.ui_340_dp);
            getDialog().getWindow().setLayout(width, getDialog().getWindow().getAttributes().height);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        // rootView must be assigned before any findView call, because findView returns null
        // without it.
        rootView = inflater.inflate(R.layout.fragment_date_pick, container, false);

        timeSetArea = findView(R.id.time_set_area);
        startTimeView = findView(R.id.start_time);
        endTimeView = findView(R.id.end_time);
        startDateText = (TextView) findView(R.id.start_time_date);
        startTimeText = (TextView) findView(R.id.start_time_time);
        endDateText = (TextView) findView(R.id.end_time_date);
        endTimeText = (TextView) findView(R.id.end_time_time);

        timezoneRow = findView(R.id.normal_timezone);
        timezoneBottomLine = findView(R.id.time_zone_bottom_line);

        cancelButton = findView(R.id.cancel);
        okButton = findView(R.id.ok);
        backButton = findView(R.id.back);

        allDayToggle = (KToggleButton) findView(R.id.all_day_toggle);
        lunarToggle = (KToggleButton) findView(R.id.lunar_toggle);
        timezoneCountryText = (TextView) findView(R.id.time_zone_country);
        timezoneGmtText = (TextView) findView(R.id.time_zone_gmt);
        timezoneCountryInPicker = (TextView) findView(R.id.timezone_country_in_pick);
        timezoneGmtInPicker = (TextView) findView(R.id.timezone_gmt_in_picker);

        datePicker = (DatePicker) findView(R.id.date_picker);

        timezonePanel = findView(R.id.timezone_view);
        timezoneList = (ListView) findView(R.id.timezone_list);
        return rootView;
    }

    /**
     * Called by the presenter at the end of start(), so no listener is attached while the initial
     * state is being pushed into the widgets.
     */
    @Override
    public void bindListeners() {
        timezoneRow.setOnClickListener(this);
        okButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        allDayToggle.setKToggleButtonListener(new KToggleButton.LunarToggleListener() {
            @Override
            public void onToggled(boolean checked, boolean shouldAnim) {
                // The isAdded check ignores toggles that arrive after the fragment is detached,
                // and only events with shouldAnim true change the state.
                if (!isAdded()) return;
                if (shouldAnim) {
                    // setAllDay runs first because it replaces both times and the date format. The
                    // timezone row, both texts and the picker then refresh from the new state.
                    presenter.setAllDay(checked);
                    presenter.updateTimezoneView();
                    presenter.updateStartTimeText();
                    presenter.updateEndTimeText();
                    presenter.updatePickerValue();

                    // reportAllDay reads allDay from its own PickerState, so it sends an event
                    // only if that object is the presenter's state and all-day was just switched
                    // on.
                    analytics.reportAllDay();
                }
            }
        });

        startTimeView.setOnClickListener(this);
        endTimeView.setOnClickListener(this);
        timeSetArea.setOnClickListener(this);

        datePicker.setOnDateChangedListener(this);

        lunarToggle.setKToggleButtonListener(new KToggleButton.LunarToggleListener() {
            @Override
            public void onToggled(boolean isChecked, boolean shouldAnim) {
                if (!isAdded()) {
                    return;
                }

                if (shouldAnim) {
                    presenter.setLunar(isChecked);
                    presenter.updateLunarView();
                }
            }
        });

    }

    @Override
    public void setPresenter(PickerContract.PickerPresenter presenter) {
        this.presenter = Preconditions.checkNotNull(presenter);
    }

    public void setAnalytics(PickerAnalytics analytics) {
        this.analytics = Preconditions.checkNotNull(analytics);
    }

    @Override
    public void setStartTime(String startTimeTextStr) {
        startTimeText.setText(startTimeTextStr);
    }

    @Override
    public void setEndTime(String endTimeTextStr) {
        endTimeText.setText(endTimeTextStr);
    }

    @Override
    public void setAllDay(boolean allDayChecked) {
        allDayToggle.setChecked(allDayChecked, false);
    }

    @Override
    public void setLunar(boolean isLunar, String timezone) {
        // Starting from the picker's current mode keeps its other bits: 31 with lunar on becomes
        // 95, and 95 with lunar off becomes 31.
        int mode = datePicker.getMode();
        // 0x40 is the lunar display bit of the picker mode
        if (isLunar) {
            mode |= 0x40;
        } else {
            mode &= ~0x40;
        }

        datePicker.setModeAndZone(mode, timezone);
        lunarToggle.setChecked(isLunar, false);
    }

    @Override
    public void showTimezoneInfo(CalendarDateUtil.TimeZoneInfo timezoneInfo, String timezone, String systemTimeZone) {
        // A null info leaves the country and offset empty; the local suffix is still appended when
        // the zone equals the system zone.
        String country = timezoneInfo != null ? timezoneInfo.getCountry() : "";
        timezoneCountryText.setText(country);
        timezoneCountryInPicker.setText(country);

        String gmt = timezoneInfo != null ? timezoneInfo.getGmtOffset() : "";
        if (systemTimeZone.equals(timezone)) {
            gmt = gmt + "(" + getActivity().getResources().getString(R.string.local_timezone) + ")";
        }
        timezoneGmtText.setText(gmt);
        timezoneGmtInPicker.setText(gmt);
    }

    @Override
    public void highlightField(int field) {
        // 2 is the start field, anything else the end field
        if (field == 2) {
            showStartTimeStyle();
        } else {
            showEndTimeStyle();
        }
    }

    @Override
    public void setDateTime(long timeMills, int mode, String timezone) {
        datePicker.setModeAndZone(mode, timezone);
        datePicker.setTimeInMills(timeMills);
    }

    @Override
    public void hideTimezoneViews() {
        timezoneRow.setVisibility(View.GONE);
        timezoneBottomLine.setVisibility(View.GONE);
    }

    @Override
    public void showTimezoneViews() {
        timezoneRow.setVisibility(View.VISIBLE);
        timezoneBottomLine.setVisibility(View.VISIBLE);
    }

    @Override
    public void showTimezonePicker(String timezone) {
        // timezoneAdapter exists only after showTimezoneList, so this needs start() to have run.
        // An empty or null zone falls back to the device default id.
        String selectedTimezone = TextUtils.isEmpty(timezone) ? TimeZone.getDefault().getID() : timezone;
        timezoneAdapter.setSelectedTimezoneId(selectedTimezone);
        timezonePanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void showTimezoneList(final List<CalendarDateUtil.TimeZoneInfo> timezones) {
        timezoneAdapter = new TimezoneAdapter(timezones, getActivity());
        timezoneList.setAdapter(timezoneAdapter);
        timezoneList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter shows; choosing the zone that is
                // already selected only closes the panel.
                CalendarDateUtil.TimeZoneInfo item = timezones.get(position);
                if (!Strings.nullToEmpty(timezoneAdapter.getSelectedTimezoneId()).equals(item.getId())) {
                    timezoneAdapter.notifyDataSetChanged();
                    selectTimezone(item.getId());
                }

                timezonePanel.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void setPickerMode(int mode, String timezone) {
        datePicker.setModeAndZone(mode, timezone);
    }

    /**
     * The two styles swap the background, and swap white and blue text between the start and end
     * rows.
     */
    private void showStartTimeStyle() {
        timeSetArea.setBackgroundResource(R.drawable.start_time_bg);
        startDateText.setTextColor(getResources().getColor(R.color.white));
        startTimeText.setTextColor(getResources().getColor(R.color.white));
        endDateText.setTextColor(getResources().getColor(R.color.time_pick_blue));
        endTimeText.setTextColor(getResources().getColor(R.color.time_pick_blue));
    }

    private void showEndTimeStyle() {
        timeSetArea.setBackgroundResource(R.drawable.end_time_bg);
        startDateText.setTextColor(getResources().getColor(R.color.time_pick_blue));
        startTimeText.setTextColor(getResources().getColor(R.color.time_pick_blue));
        endDateText.setTextColor(getResources().getColor(R.color.white));
        endTimeText.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        presenter.start();
    }

    private View findView(int id) {
        return rootView != null ? rootView.findViewById(id) : null;
    }

    @Override
    public void onClick(View v) {
        // The start and end clicks set editing field 2 or 4, then refresh the picker value and the
        // highlight. The time set area only switches to the end style, without changing the field.
        // ok and cancel send their analytics before acting.
        switch (v.getId()) {
            case R.id.ok:
                analytics.reportSave();
                onOkClicked(v);
                break;
            case R.id.cancel:
                analytics.reportCancel();
                onCancelClicked(v);
                break;
            case R.id.time_set_area:
                showEndTimeStyle();
                break;
            case R.id.start_time:
                presenter.setEditingField(2);
                presenter.updateFieldSelection();
                break;
            case R.id.end_time:
                presenter.setEditingField(4);
                presenter.updateFieldSelection();
                break;
            case R.id.normal_timezone:
                analytics.reportTimezoneClick();
                presenter.showTimezonePicker();
                break;
            case R.id.back:
                timezonePanel.setVisibility(View.GONE);
                break;
            default:
                LogUtils.warn("DatePickFragment", "onClick unknown id: " + v.getId());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1 is Activity.RESULT_OK. Results without data or with another result code are dropped,
        // and request code 4 carries a time zone id in EXTRA_TIMEZONE_ID.
        if (data != null && resultCode == -1) {
            switch (requestCode) {
                case 4:
                    String timezone = data.getStringExtra("EXTRA_TIMEZONE_ID");
                    // setTimeZone must come first so that the zone row and the picker value read
                    // the new zone.
                    presenter.setTimeZone(timezone);
                    presenter.updateTimezoneView();
                    presenter.updatePickerValue();
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        }
    }

    private void onOkClicked(View v) {
        presenter.confirm();
        dismiss();
    }

    private void onCancelClicked(View v) {
        dismiss();
    }

    @Override
    public void onDateChanged(DatePicker datePicker, long date) {
        // Both texts refresh because shifting the start also moves the end, and setting the end
        // can move the start back by days.
        presenter.setTime(date);
        presenter.updateStartTimeText();
        presenter.updateEndTimeText();
    }

    private void selectTimezone(String timezone) {
        presenter.setTimeZone(timezone);
        presenter.updateTimezoneView();
    }

    /**
     * Receives the final start, end, all-day flag, zone and lunar flag when the user presses ok.
     */
    public interface ConfirmListener {
        void onConfirmed(long beginMills, long endMills, boolean isAllDay, String timezone, boolean isLunar);
    }
}
