/*
 * Callback receiving a new checked state together with the DifferentColorCheckBox it came from.
 */
package com.velberia.calendar.widget;

/**
 * 选中状态改变监听器
 */
public interface CheckedChangeListener {
    void onCheckedChanged(boolean isChecked, DifferentColorCheckBox checkBox);
}
