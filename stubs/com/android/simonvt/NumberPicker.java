// Stand-in for the simonvt NumberPicker wheel (a backport of the platform number picker that the
// app customised): the platform NumberPicker with the wheel's own formatter and listener types and
// its size for the selected text.
package com.android.simonvt;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

    public interface Formatter extends android.widget.NumberPicker.Formatter {
    }

    public interface OnValueChangeListener {
        void onValueChange(NumberPicker picker, int oldVal, int newVal);
    }

    public NumberPicker(Context context) {
        super(context);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnValueChangedListener(final OnValueChangeListener listener) {
        super.setOnValueChangedListener(listener == null ? null
                : new android.widget.NumberPicker.OnValueChangeListener() {
                    @Override
                    public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
                        listener.onValueChange(NumberPicker.this, oldVal, newVal);
                    }
                });
    }

    /** Size in pixels of the selected value's text; 0 keeps the theme's size. */
    public void setSelectedTextSize(int size) {
        if (size > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextSize(size);
        }
    }
}
