/*
 * Callback receiving a checked state and the DifferentColorCheckBox that changed.
 */
package com.velberia.calendar.widget;

public interface OnCheckChangeListener {

	void OnCheckChange(boolean isChecked, DifferentColorCheckBox differentColorCheckBox);
}
