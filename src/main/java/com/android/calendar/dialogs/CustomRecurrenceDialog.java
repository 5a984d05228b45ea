/*
 * A dialog with two number pickers, a repeat count and a unit coded 0 to 3 (day, week, month,
 * year), plus confirm and cancel buttons. onCreateView sets up both pickers, seeds them from the
 * arguments, and changes the count picker's range whenever the unit changes. Confirming reads both
 * pickers, passes (unit, count) to the RecurrenceRuleListener if one is set, and closes the
 * dialog. onStart sizes and animates the window once it exists.
 */
package com.android.calendar.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.calendar.recurrencepicker.RecurrenceRuleListener;
import com.android.simonvt.NumberPicker;
import com.velberia.calendar.R;
import com.velberia.util.CommonUtil;

import java.util.Locale;

/**
 * produce a dialog which contains numberPicker(valuePicker, typePicker)
 * and confirmMenu(confirm_yes, confirm_no)
 */
public class CustomRecurrenceDialog extends DialogFragment {

    private TextView confirmButton;
    private NumberPicker valuePicker;
    private NumberPicker typePicker;

    private RecurrenceRuleListener listener;

    /**
     * setPickerRange uses these bounds per unit. For example, switching the unit to week (1)
     * limits the count to 1 to 52.
     */
    private int dayMin = 1, dayMax = 99; //最多重复值
    private int weekMin = 1, weekMax = 52;
    private int monthMin = 1, monthMax = 36;
    private int yearMin = 1, yearMax = 30;

    private int initialValue = 1; //初始重复值
    private int initialType = 0; //初始单位

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();//获取窗口
        // The screen-wide width set here is replaced below by the ui_328_dp dimension. Only the
        // wrap-content height carries over unchanged.
        window.setLayout(CommonUtil.getScreenWidth((Context) getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialogWindowAnimFromBottom);//设置窗口动画
        window.setBackgroundDrawable(new ColorDrawable(0x00000000)); //设置窗口背景

        //获取对话框当前的参数值
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) getActivity().getResources().getDimension(R.dimen.ui_328_dp);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.dialog_custom_recurrence, container);
        confirmButton = (TextView) view.findViewById(R.id.confirm_yes);
        valuePicker = (NumberPicker) view.findViewById(R.id.recurrence_value);
        typePicker = (NumberPicker) view.findViewById(R.id.recurrence_type);

        // The count picker starts with the day range, 1 to 99.
        valuePicker.setMaxValue(99);
        valuePicker.setMinValue(1);
        valuePicker.setFocusable(true);
        valuePicker.setFocusableInTouchMode(true);

        typePicker.setMinValue(0);
        typePicker.setMaxValue(3);
        // The unit picker shows formatted unit labels instead of the raw values 0 to 3.
        typePicker.setFormatter(unitFormatter);
        typePicker.setFocusable(true);
        typePicker.setFocusableInTouchMode(true);

        if(getArguments() != null){
            // Bundle.getInt returns 0 for a missing key, so absent arguments give count 0 and unit
            // day.
            initialValue = getArguments().getInt("custom_recurrence_number");
            initialType = getArguments().getInt("custom_recurrence_type");
        }
        valuePicker.setValue(initialValue); //数值
        typePicker.setValue(initialType); //单位
        valuePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

            }
        });

        typePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Each unit change swaps the count picker's minimum and maximum to that unit's
                // bounds.
                setPickerRange(newVal);
            }
        });
        view.findViewById(R.id.confirm_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The selection is read from the pickers before dismiss tears down the view.
               submitSelection();
                dismiss();
            }
        });
        return view;
    }

    /**
     * 根据单位，设置选择器上数值范围
     * @param unit
     */
    private void setPickerRange(int unit) {
        // A unit outside 0 to 3 leaves the current range unchanged.
        if(unit == 0) { //次/天
            valuePicker.setMinValue(dayMin);
            valuePicker.setMaxValue(dayMax);
        } else if(unit == 1) { //次/周
            valuePicker.setMinValue(weekMin);
            valuePicker.setMaxValue(weekMax);
        } else if(unit == 2) { //次/月
            valuePicker.setMinValue(monthMin);
            valuePicker.setMaxValue(monthMax);
        } else if(unit == 3) { //次/年
            valuePicker.setMinValue(yearMin);
            valuePicker.setMaxValue(yearMax);
        }
    }

    /*
       * 修改时间单位
       */
    protected NumberPicker.Formatter unitFormatter = new NumberPicker.Formatter() {
        @Override
        public String format( int value ) {
            String exString = null;
            if (getActivity() != null) {
                String[] strUnits = getActivity().getResources().getStringArray(R.array.custom_recurrence_unit);

                // The unit value both indexes the string array and fills its format pattern. This
                // means the array needs at least four entries, one for each value from 0 to 3. The
                // method returns null while the fragment is detached from its activity.
                exString = String.format(Locale.getDefault(), strUnits[value], value);
            }
            return exString;
        }
    };

    private void submitSelection(){
        int value = valuePicker.getValue();
        int type = typePicker.getValue();
        String[] strUnits = getActivity().getResources().getStringArray(R.array.custom_recurrence_unit);

        if(listener != null) {
            // The listener receives the unit first and the count second.
            listener.onRecurrenceSelected(type, value);
        }
    }
}
