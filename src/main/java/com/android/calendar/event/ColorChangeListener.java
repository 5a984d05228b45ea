/*
 * Callback that receives a newly selected color as an int.
 */
package com.android.calendar.event;

public interface ColorChangeListener {

    public void onColorChanged(int mSelectedColor);
}
