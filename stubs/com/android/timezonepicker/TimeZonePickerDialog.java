// Stand-in for the AOSP timezonepicker library's dialog: the app only implements its listener
// (the event editor picks zones on its own time zone screen), so only the listener is here.
package com.android.timezonepicker;

import android.app.DialogFragment;

import com.velberia.util.TimeZoneInfo;

public class TimeZonePickerDialog extends DialogFragment {

    public interface OnTimeZoneSetListener {
        void onTimeZoneSet(TimeZoneInfo tzi);
    }
}
