package com.android.calendar.event;

/**
 * A colour picked from a palette.
 */
public interface OnColorSelectedListener {
    /**
     * Gets the picked colour as a single int value.
     */
    void onColorSelected(int color);
}
