/*
 * Dialog for jumping to a date that reports the picked time to a DateSelectListener when OK is
 * tapped, with an optional lunar display. showQuickPicker passes the start time and the mode
 * through arguments, and onCreate reads them into selectedTime and lunarMode. onViewCreated then
 * configures the picker from those fields. Picker changes overwrite selectedTime, and the lunar
 * toggle switches the picker's display mode without changing the selected time.
 */
package com.android.calendar.dialogs;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.datepicker.DatePicker;
import com.android.widgets.KToggleButton;
import com.velberia.calendar.R;
import com.velberia.log.LogUtils;

/**
 * 用来显示快速切换日期的对话框<br>
 */
public class QuickTimePickerDialog extends DialogFragment
        implements View.OnClickListener, DatePicker.OnDateChangedListener, KToggleButton.LunarToggleListener{
    /**
     * 显示对话框的快捷方式
     *
     * @param fm 对话框的父fragment所属的FragmentManager
     * @param initTime 初始选中的时间
     * @param isLunarMode 是否是农历模式
     * @param listener 确定选择日期时的回调
     */
    public static void showQuickPicker(FragmentManager fm,long initTime, boolean isLunarMode, DateSelectListener listener) {
        // The listener is set after show. That is enough, because it is read only when OK is
        // tapped.
        QuickTimePickerDialog dialog = new QuickTimePickerDialog();
        Bundle args = new Bundle();
        args.putLong("init_time", initTime);
        args.putBoolean("is_lunar_mode", isLunarMode);
        dialog.setArguments(args);

        dialog.show(fm, "QuickTimePickerDialog");
        dialog.setListener(listener);
    }

    private DatePicker datePicker;
    private TextView cancelView;
    private TextView okView;
    /**
     * Placeholder until onCreate replaces it with the argument or the current time.
     */
    private long selectedTime = -1l;
    private DateSelectListener listener;
    private Time time;
    private KToggleButton lunarToggle;
    private boolean lunarMode;

    private void setListener(DateSelectListener listener) {
        this.listener = listener;
    }

    public interface DateSelectListener{

        void onDateConfirmed(long selectTime);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // A missing init_time falls back to now, and a missing lunar flag leaves lunarMode
            // false.
            selectedTime = args.getLong("init_time",System.currentTimeMillis());
            lunarMode = args.getBoolean("is_lunar_mode");
        } else {
            selectedTime = System.currentTimeMillis();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.quick_date_picker_dialog,container,false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        datePicker = (DatePicker)view.findViewById(R.id.date_picker);

        cancelView = (TextView)view.findViewById(R.id.tv_cancel);

        okView = (TextView)view.findViewById(R.id.tv_ok);

        lunarToggle = (KToggleButton)view.findViewById(R.id.tg_lunar);
        // Shows the initial mode. onToggled ignores state changes not flagged as coming from the
        // user.
        lunarToggle.setToggleState(lunarMode,false);

        time = new Time();
        // time is used only for its timezone, which refreshPicker passes on to the picker.
        time.setToNow();
        // Mode and zone are applied before the initial time is set on the picker.
        refreshPicker();

        datePicker.setTimeInMills(selectedTime);
        datePicker.setOnDateChangedListener(this);
        cancelView.setOnClickListener(this);
        okView.setOnClickListener(this);
        lunarToggle.setKToggleButtonListener(this);
    }

    private void refreshPicker() {
        // Lunar mode passes 116 and solar mode passes 52, together with the device's current zone.
        int displayMode = lunarMode ? 116 : 52;

        datePicker.setModeAndZone(displayMode,time.timezone);
    }

    @Override
    public void onClick(View v1) {
        // Ignores clicks once the fragment is detached. Dismissing with allowed state loss avoids
        // the exception a plain dismiss throws after state has been saved.
        if (!isAdded() || v1 == null) {
            return;
        }
        switch (v1.getId()) {
            case R.id.tv_cancel:
                dismissAllowingStateLoss();
                break;
            case R.id.tv_ok:
                if (listener != null) {
                    // Sends the last value the picker reported, or the initial time if the user
                    // never changed the date.
                    listener.onDateConfirmed(selectedTime);
                }
                dismissAllowingStateLoss();
                break;
            default:
                LogUtils.warn("QuickTimePickerDialog",v1.getId() +": 设置了点击监听却没有处理");
        }
    }


    @Override
    public void onToggled(boolean isLunar, boolean fromUser) {
        if (!isAdded()) {
            return;
        }
        // Only user toggles that actually change the mode refresh the picker. selectedTime stays
        // as it was.
        if(fromUser && lunarMode != isLunar) {
            lunarMode = isLunar;
            refreshPicker();
        }

    }

    @Override
    public void onDateChanged(DatePicker view, long time) {
        selectedTime = time;
    }
}
