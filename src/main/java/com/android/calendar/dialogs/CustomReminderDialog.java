/*
 * Dialog that builds a custom reminder from a count and a unit, which the user picks from a column
 * of checkable rows; for all-day events it also adds a time of day. The all-day argument picks one
 * of two pairs of string arrays for the unit labels. The index of the selected row decides which
 * min/max range applyLimit clamps the typed count into. A text watcher keeps count in step with
 * the input, item clicks re-clamp the count for the new unit, and the time picker updates time.
 * The confirm button reads all three, hands them to the ReminderListener and dismisses.
 */
package com.android.calendar.dialogs;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.calendar.CalendarApplication;
import com.android.calendar.reminder.ReminderItem;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.velberia.calendar.R;
import com.velberia.calendar.widget.SimpleCheckableEventDetailItem;
import com.velberia.util.AppUtils;
import com.velberia.util.CommonUtil;

public class CustomReminderDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private EditText countInput;

    private TextView timePointView;

    private TextView confirmView;

    private TextView cancelView;

    private ReminderListener reminderListener;

    /**
     * One row per unit label, in the same order as typeNames, so a row's position doubles as
     * selectedIndex.
     */
    private SimpleCheckableEventDetailItem[] items;

    private Time time;

    private View.OnClickListener itemClickListener;

    /**
     * Index of the checked row. Both applyLimit and the confirm button read it, and exactly one
     * row is checked at a time.
     */
    private int selectedIndex = 0;

    /**
     * Last parsed value of the input. It keeps its previous value while the field is empty, so the
     * confirm button checks the text itself rather than this.
     */
    private int count = 0;

    private boolean isAllDay;
    private long startTime;

    /**
     * Parallel arrays: typeNames[i] labels an unchecked row and selectedTypeNames[i] labels the
     * same row when it is checked. The second array must therefore have at least as many entries
     * as the first.
     */
    String[] typeNames = null;
    String[] selectedTypeNames = null;

    /**
     * Inclusive ranges per unit, used by applyLimit. Every minimum is 0.
     */
    private int minMinuteCount = 0;
    private int maxMinuteCount = 600;
    private int minHourCount = 0;
    private int maxHourCount = 120;
    private int minDayCount = 0;
    private int maxDayCount = 28;
    private int minWeekCount = 0;
    private int maxWeekCount = 4;

    public void setReminderListener(ReminderListener l) {
        reminderListener = l;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        int screenWidth = CommonUtil.getScreenWidth(getActivity());
        // setLayout first asks for the full screen width, but the attributes set below replace it
        // with the ui_300_dp width. The dialog ends up that wide and centered.
        window.setLayout(screenWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialogWindowAnimFromBottom);
        // A transparent color, so only the inflated layout's own background is drawn.
        window.setBackgroundDrawable(new ColorDrawable(0));

        WindowManager.LayoutParams windowParams = window.getAttributes();
        windowParams.width = (int)getActivity().getResources().getDimension(R.dimen.ui_300_dp);
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(windowParams);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.dialog_custom_reminder,container);
        LinearLayout customReminderView = (LinearLayout)view.findViewById(R.id.custom_reminder_container);
        countInput = (EditText)view.findViewById(R.id.input);
        // The input starts at 1, with the cursor placed after the text so typing appends to it.
        count = 1;
        countInput.setText(String.valueOf(count));
        countInput.setSelection(countInput.getText().length());
        timePointView = (TextView)view.findViewById(R.id.remind_time_point);
        View timePointLine = view.findViewById(R.id.remind_time_point_line);
        confirmView = (TextView)view.findViewById(R.id.confirm_yes);
        confirmView.setText(R.string.custom_reminder_finish);
        cancelView = (TextView)view.findViewById(R.id.confirm_no);

        // Checks only the tapped row and swaps every row between its plain and selected label. It
        // then re-clamps the current count for the new unit: 500 minutes switched to hours exceeds
        // 120, so the input is rewritten to 120.
        itemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = false;
                for(int i = 0;i < items.length;i++) {
                    SimpleCheckableEventDetailItem item = items[i];
                    checked = item == (SimpleCheckableEventDetailItem)v;
                    item.setChecked(checked);
                    if(checked) {
                        selectedIndex = i;
                        item.setTagText(selectedTypeNames[i]);
                    } else {
                        item.setTagText(typeNames[i]);
                    }
                }
                applyLimit(count, countInput);
            }
        };

        // Without arguments, isAllDay stays false and the timed-event units are used.
        if(getArguments() != null) {
            isAllDay = getArguments().getBoolean("EXTRA_IS_FOR_ALL_DAY_EVENT");
            startTime = getArguments().getLong("start_time");
        }

        if(isAllDay) {
            typeNames = getActivity().getResources().getStringArray(R.array.custom_remind_allday_type);
            selectedTypeNames = getActivity().getResources().getStringArray(R.array.custom_remind_allday_type_selected);
        } else {
            typeNames = getActivity().getResources().getStringArray(R.array.custom_remind_noallday_type);
            selectedTypeNames = getActivity().getResources().getStringArray(R.array.custom_remind_noallday_type_selected);
        }

        items = new SimpleCheckableEventDetailItem[typeNames.length];
        for(int i = 0;i < typeNames.length;i++) {
            items[i] = new SimpleCheckableEventDetailItem(getActivity());
            items[i].setShowSeparator(false);
            if(i == 0) {
                items[i].setTagText(selectedTypeNames[i]);
                items[i].setChecked(true); //默认选择第一个
                selectedIndex = 0;
            } else {
                items[i].setTagText(typeNames[i]);
                items[i].setChecked(false);
            }

            items[i].setOnClickListener(itemClickListener);
            items[i].showEmptyViews();
            customReminderView.addView(items[i]);
        }

        // The time-of-day row only matters for all-day events, so otherwise it and its divider are
        // removed from the layout.
        if(isAllDay) {
            timePointView.setVisibility(View.VISIBLE);
            timePointLine.setVisibility(View.VISIBLE);
        } else {
            timePointView.setVisibility(View.GONE);
            timePointLine.setVisibility(View.GONE);
        }

        // All-day reminders default to 09:00 until onTimeSet replaces the time. The picker opens
        // at whatever time currently holds.
        time = new Time();
        time.hour = 9;
        time.minute = 0;
        timePointView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog dialog = TimePickerDialog.newInstance(CustomReminderDialog.this,time.hour,
                        time.minute,
                        DateFormat.is24HourFormat(getActivity()));
                dialog.show(getFragmentManager(), TimePickerDialog.class.getSimpleName());
            }
        });

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the display text from the count and the checked row's selected label. For
                // all-day events it also appends the chosen time, formatted with two-digit hour
                // and minute.
                StringBuffer rmd = new StringBuffer();
                rmd.append(count);
                rmd.append(items[selectedIndex].getTagText());
                if(isAllDay) {
                    rmd.append(String.format(getActivity().getResources().getString(R.string.allday_reminder_str),
                            ReminderItem.padTwoDigits(time.hour),
                            ReminderItem.padTwoDigits(time.minute)));
                }

                // The reminder method comes from the app-wide setting and is passed to the
                // listener unchanged.
                int settingValue = (Integer) CalendarApplication.getInstance().getSetting("reminderMethod");
                // Checks the text rather than count, because count keeps its old value when the
                // field is cleared. On empty input a toast is shown and the dialog stays open.
                if(!TextUtils.isEmpty(countInput.getText().toString().trim())) {
                    if(reminderListener != null) {
                        reminderListener.onReminderSet(count,selectedIndex,time.hour,time.minute,rmd.toString(),settingValue,isAllDay);
                    }

                    dismiss();
                } else {
                    AppUtils.showToast(getActivity(),R.string.reminder_cannot_empty);
                }
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        countInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field is left alone so the user can clear it and type a new number.
                // count is not updated in that case.
                if(TextUtils.isEmpty(s.toString().trim())) {
                    return;
                }
                try {
                    // Clamps first, then re-reads the field, because applyLimit may have rewritten
                    // it. Typing 700 in minute mode sets the text to 600, which fires this watcher
                    // again. 600 is in range, so that nested call returns without rewriting, and
                    // count ends up as 600.
                    int value = Integer.parseInt(s.toString().trim());
                    applyLimit(value,countInput);
                    count = Integer.parseInt(countInput.getText().toString().trim());
                    if(count == 0) {
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    count = 0;
                }
            }
        });

        return view;
    }

    /**
     * Clamps value into the range of the selected unit and writes it back only when it was out of
     * range. In-range values return early, which leaves the field untouched and ends the watcher's
     * re-entry. For all-day events, rows 0 and 1 use the day and week ranges. Otherwise rows 0 to
     * 3 use the minute, hour, day and week ranges.
     */
    private void applyLimit(int value, EditText countInput) {
        if(isAllDay) {
            if(selectedIndex == 0) {
                if(value > maxDayCount) {
                    value = maxDayCount;
                } else if(value < minDayCount) {
                    value = minDayCount;
                } else {
                    return;
                }
            } else if(selectedIndex == 1) {
                if(value > maxWeekCount) {
                    value = maxWeekCount;
                } else if(value < minWeekCount) {
                    value = minWeekCount;
                } else {
                    return;
                }
            }
        } else {
            if(selectedIndex == 0) {
                if(value > maxMinuteCount) {
                    value = maxMinuteCount;
                } else if(value < minMinuteCount) {
                    value = minMinuteCount;
                } else {
                    return;
                }
            } else if(selectedIndex == 1) {
                if(value > maxHourCount) {
                    value = maxHourCount;
                } else if(value < minHourCount) {
                    value = minHourCount;
                } else {
                    return;
                }
            } else if(selectedIndex == 2) {
                if(value > maxDayCount) {
                    value = maxDayCount;
                } else if(value < minDayCount) {
                    value = minDayCount;
                } else {
                    return;
                }
            } else if(selectedIndex == 3) {
                if(value > maxWeekCount) {
                    value = maxWeekCount;
                } else if(value < minWeekCount) {
                    value = minWeekCount;
                } else {
                    return;
                }
            }
        }
        countInput.setText(String.valueOf(value));
    }

    /**
     * Stores the picked time so the confirm button uses it and the next picker opens on it, then
     * updates the time-point label.
     */
    @Override
    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
        time.hour = hourOfDay;
        time.minute = minute;

        timePointView.setText(String.format(getActivity().getResources().getString(R.string.reminder_time_point),
                ReminderItem.padTwoDigits(hourOfDay),ReminderItem.padTwoDigits(minute)));
    }
}
