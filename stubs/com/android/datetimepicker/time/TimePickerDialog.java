// Stand-in for the AOSP datetimepicker library's TimePickerDialog: a dialog with the time picker and
// cancel / ok buttons; ok hands the picked hour and minute to the listener.
package com.android.datetimepicker.time;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Unlike the library's dialog, which draws its own radial clock face, this stub shows the platform
 * TimePicker, and it keeps the listener, time and mode only in fields set by newInstance.
 */
public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private int hour;
    private int minute;
    private boolean is24Hour;
    private RadialPickerLayout picker;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute,
            boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.listener = listener;
        dialog.hour = hourOfDay;
        dialog.minute = minute;
        dialog.is24Hour = is24HourMode;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        picker = new RadialPickerLayout(getActivity());
        picker.setIs24HourView(is24Hour);
        picker.setHour(hour);
        picker.setMinute(minute);
        root.addView(picker);
        LinearLayout buttons = new LinearLayout(getActivity());
        Button cancel = new Button(getActivity());
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        Button ok = new Button(getActivity());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimeSet(picker, picker.getHour(), picker.getMinute());
                }
                dismiss();
            }
        });
        buttons.addView(cancel);
        buttons.addView(ok);
        root.addView(buttons);
        return root;
    }
}
