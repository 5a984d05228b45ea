// Stand-in for the AOSP day picker library's listener: the host's selected day changed.
package com.velberia.calendarview;

public interface OnDateChangedListener {
    void onDateChanged();
}
