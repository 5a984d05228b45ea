// Stand-in for the clock face of the AOSP datetimepicker library (RadialPickerLayout): the
// platform time picker, which the dialog reads the chosen hour and minute from.
package com.android.datetimepicker.time;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

public class RadialPickerLayout extends TimePicker {

    public RadialPickerLayout(Context context) {
        super(context);
    }

    public RadialPickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
