/*
 * Dialog that picks a date with a DatePicker and returns it as epoch milliseconds through
 * DateTimeListener. The chosen moment lives in calendar: setTime and the picker's change callback
 * write it, onPause copies the picker into it, and onResume pushes it back to the picker together
 * with the display mode and zone. When a zone other than the device default has been set, incoming
 * times are shifted from that zone to the default for display. They are shifted back before they
 * reach the listener. Save, the back key and the other-options button each read the picker first,
 * while cancel just dismisses.
 */
package com.android.calendar.dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.velberia.util.ViewUtils;
import com.android.datepicker.DatePicker;
import com.android.simonvt.NumberPicker;
import com.velberia.calendar.R;
import com.velberia.log.LogUtils;
import com.velberia.util.CalendarDateUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class DateTimePickerDialogFragment extends DialogFragment implements View.OnClickListener{
    private TextView cancelButton;
    private TextView saveButton;
    private TextView otherOptionsButton;
    private DatePicker datePicker;
    private Calendar calendar;
    private DateTimeListener listener;
    private String title;
    private TextView titleView;
    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    /**
     * Zone the caller's times are expressed in. Null means the device default, and then no
     * shifting is done.
     */
    private String timeZoneId;
    /**
     * Mode passed to the picker. The value 23 also selects the wide year column and the narrow
     * month and day columns in updateNumberPickerWidths.
     */
    private int displayMode = 23;

    private String otherOptionsText;

    public DateTimePickerDialogFragment() {
        calendar = Calendar.getInstance();
    }

    public void setListener(DateTimeListener listener) {
        this.listener = listener;
    }

    public interface DateTimeListener{
        void onTimeConfirmed(long time);
        void onOtherOptionsSelected(long time);
    }

    /**
     * Before the view exists only the field is stored, and refreshPickers applies it in onResume.
     * Once the view exists, the picker is updated at once with the given zone.
     */
    public void setDisplayMode(int mode, String timeZone) {
        displayMode = mode;
        if((datePicker != null) && (getActivity() != null)) {
            datePicker.setModeAndZone(mode, timeZone);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialogWindowAnimFromBottom);
        window.setBackgroundDrawable(new ColorDrawable(0));

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean ret = false;
                // A detached fragment lets the key through unhandled. Returning true below
                // consumes the back key, so the dialog's own back handling does not also run.
                if (isDetached()) {
                    LogUtils.warn("DateTimePickerDialogFragment", "fragment is detached, do nothing!");
                    return ret;
                }
                //按返回键时保存所选日期
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && getDialog() != null && getDialog().isShowing()) {
                    saveSelection();
                    ret = true;
                }
                return ret;
            }
        });

        View view = inflater.inflate(R.layout.dialog_date_time_picker,container);

        cancelButton = (TextView)view.findViewById(R.id.cancel_btn);
        saveButton = (TextView)view.findViewById(R.id.save);
        otherOptionsButton = (TextView)view.findViewById(R.id.other_options);

        titleView = (TextView)view.findViewById(R.id.title);

        datePicker = (DatePicker)view.findViewById(R.id.date_picker);
        yearPicker = (NumberPicker) view.findViewById(R.id.year);
        monthPicker = (NumberPicker) view.findViewById(R.id.month);
        dayPicker = (NumberPicker) view.findViewById(R.id.day);

        datePicker.setOnDateChangedListener(new DateListener());
        cancelButton.setOnClickListener(this);

        ViewUtils.applyStyle(cancelButton);

        saveButton.setOnClickListener(this);
        ViewUtils.applyStyle(saveButton);

        otherOptionsButton.setOnClickListener(this);
        ViewUtils.applyStyle(otherOptionsButton);

        // The title and the other-options text may be set before the view exists. They are kept in
        // fields and applied here.
        if(title != null) {
            titleView.setText(title);
        }

        if(otherOptionsText != null) {
            otherOptionsButton.setText(otherOptionsText);
        }

        return view;

    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // Fixes the width to ui_328_dp while keeping the height the window already has. It also
        // replaces the entry animation set in onCreateView with the alpha one.
        int width = (int)getActivity().getResources().getDimension(R.dimen.ui_328_dp);
        int height = getDialog().getWindow().getAttributes().height;
        window.setLayout(width, height);
        window.setWindowAnimations(R.style.dialogWindowAnimAlpha);
        window.setBackgroundDrawable(new ColorDrawable(0));


        // Applied again here so the button is hidden when no text was given. onCreateView only
        // sets the text when it is non-null.
        setOtherOptionsText(otherOptionsText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                saveSelection();
                break;
            case R.id.cancel_btn:
                dismiss();
                break;
            case R.id.other_options:
                if (listener != null) {
                    // Reads the picker directly, then shifts the time back to the caller's zone
                    // the same way saveSelection does.
                    readDateFromPicker();

                    long time = calendar.getTimeInMillis();
                    if(timeZoneId != null) {
                        time = CalendarDateUtil.getTimeZoneOffsetDiff(null, time,
                                TimeZone.getDefault().getID(), timeZoneId);
                    }
                    listener.onOtherOptionsSelected(time);
                }
                // Dismisses whether or not a listener is set.
                dismiss();
                break;
        }
    }

    /**
     * Keeps calendar in step with each change in the picker.
     */
    private class DateListener implements DatePicker.OnDateChangedListener{
        @Override
        public void onDateChanged(DatePicker view, long time) {
            calendar.setTimeInMillis(time);
        }
    }

    /**
     * Mode 23 gets the large year width and the small month and day widths. Any other mode uses
     * the standard width for all three columns.
     */
    private void updateNumberPickerWidths(int displayMode) {
        if (yearPicker != null) {
            int yearWidthId =
                    (displayMode == 23) ?
                            R.dimen.number_picker_item_width_large :
                            R.dimen.number_picker_item_width;
            int width = getResources().getDimensionPixelSize(yearWidthId);
            yearPicker.getLayoutParams().width = width;
            yearPicker.requestLayout();
        }
        int monthDayWidthId =
                (displayMode == 23) ?
                        R.dimen.number_picker_item_width_small :
                        R.dimen.number_picker_item_width;
        int monthDayWidth = getResources().getDimensionPixelSize(monthDayWidthId);
        if (monthPicker != null) {
            monthPicker.getLayoutParams().width = monthDayWidth;
            monthPicker.requestLayout();
        }
        if (dayPicker != null) {
            dayPicker.getLayoutParams().width = monthDayWidth;
            dayPicker.requestLayout();
        }
    }

    public void setOtherOptionsText(String text) {
        otherOptionsText = text;
        if(otherOptionsButton != null) {
            // Empty or null text hides the button, so the other-options action is reachable only
            // when a label is supplied.
            if(!TextUtils.isEmpty(otherOptionsText)) {
                otherOptionsButton.setText(otherOptionsText);
                otherOptionsButton.setVisibility(View.VISIBLE);
            } else {
                otherOptionsButton.setText("");
                otherOptionsButton.setVisibility(View.GONE);
            }
        }
    }

    public void setTitle(String titleResId) {
        // A null argument keeps the previous title.
        if(titleResId != null) {
            title = titleResId;

            if(titleView != null) {
                titleView.setText(title);
            }
        }
    }

    /**
     * Expects a non-null id. A zone equal to the device default is ignored only while none has
     * been set, so timeZoneId stays null and no shifting happens. Once a zone is set, any later
     * zone replaces it, the default included. Call this before setTime, which converts using the
     * zone stored when it is called.
     */
    public void setTimeZone(String timeZone) {
        if(timeZoneId == null &&
                TimeZone.getDefault().getID().equals(timeZone)) {
            //未设置过且就是默认时区,不用设置
            return;
        }
        if (!timeZone.equals(timeZoneId)) {
            timeZoneId = timeZone;
        }
    }

    public void setTime(long time) {
        // Shifts the instant so the device-default calendar shows the same wall-clock date the
        // caller sees in timeZoneId. saveSelection applies the reverse shift.
        if(timeZoneId != null) {
            time = CalendarDateUtil.getTimeZoneOffsetDiff(null, time,
                    timeZoneId, TimeZone.getDefault().getID());
        }
        calendar.setTimeInMillis(time);
        if(datePicker != null) {
            datePicker.setTimeInMills(time);
        }
    }

    /**
     * Called both by the save button and by the back-key handler. It dismisses even when no
     * listener is set.
     */
    public void saveSelection() {
        if(listener != null) {
            readDateFromPicker();

            long time = calendar.getTimeInMillis();
            if(timeZoneId != null) {
                time = CalendarDateUtil.getTimeZoneOffsetDiff(null, time,
                        TimeZone.getDefault().getID(), timeZoneId);
            }
            listener.onTimeConfirmed(time);
        }
        dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the picker from calendar after view creation or a pause, so setTime calls made
        // before the view existed still take effect.
        refreshPickers();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Copies the picker into calendar so onResume can put the same date back.
        readDateFromPicker();
    }

    private void refreshPickers() {
        datePicker.setTimeInMills(calendar.getTimeInMillis());
        datePicker.setModeAndZone(displayMode, timeZoneId);
        updateNumberPickerWidths(displayMode);
    }

    private void readDateFromPicker() {
        calendar.setTimeInMillis(datePicker.getTimeInMills());
    }
}
