/*
 * Radio group of color swatches that tracks the color of the checked SimpleColorPickerItem and
 * reports each change to one optional listener. The group registers itself as its own check
 * listener, so checks made by touch, setSelectedIndex or setSelectedColor all pass through
 * onCheckedChanged. That method updates mSelectedColor before it notifies. Children that are not
 * SimpleColorPickerItem are skipped when counting or matching.
 */
package com.velberia.calendar.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

/**
 * Description: Simple intput-less color picker
 */
public class SimpleColorPicker extends RadioGroup implements RadioGroup.OnCheckedChangeListener {

    private SimpleColorPickerListener mColorPickerListener;
    /**
     * Stays white while nothing is checked or while the checked child is not a picker item.
     */
    private int mSelectedColor = Color.WHITE;

    public SimpleColorPicker(Context context) {
        this(context, null);
    }

    public SimpleColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        mSelectedColor = 0xffffffff;
        // RadioGroup reports -1 when the check is cleared, so that case resets the color to white.
        if (i <= 0) {
            mSelectedColor = 0xffffffff;
        } else {
            View v = SimpleColorPicker.this.findViewById(i);
            if (v instanceof SimpleColorPickerItem) {
                SimpleColorPickerItem item = (SimpleColorPickerItem) v;
                mSelectedColor = item.getColor();
            }
        }
        if (mColorPickerListener != null) {
            mColorPickerListener.onSelectColorChanged(SimpleColorPicker.this, mSelectedColor);
        }
    }

    public void setSelectedIndex(int index) {
        int count = 0;
        // The index counts only picker items: with children [divider, item, item], index 1 checks
        // the third child. An out-of-range index leaves the check unchanged.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SimpleColorPickerItem) {
                if (count == index) {
                    ((SimpleColorPickerItem) getChildAt(i)).setChecked(true);
                    break;
                }
                count++;
            }
        }
    }

    public void setSelectedColor(int color) {
        // may slow on large getChildCount
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SimpleColorPickerItem) {
                SimpleColorPickerItem item = (SimpleColorPickerItem) getChildAt(i);
                // The first item whose color matches exactly wins; if none matches, the check is
                // cleared and the color falls back to white.
                if (color == item.getColor()) {
                    item.setChecked(true);
                    return;
                }
            }
        }
        clearCheck();
    }

    public int getSelectedColor() {
        return mSelectedColor;
    }

    public void setColorPickerListener(SimpleColorPickerListener colorPickerListener) {
        mColorPickerListener = colorPickerListener;
    }

    @Override
    public void clearCheck() {
        // super.clearCheck leads into onCheckedChanged with -1, which already sets white and
        // notifies the listener.
        super.clearCheck();
        mSelectedColor = Color.WHITE;
    }

    public static interface SimpleColorPickerListener {
        void onSelectColorChanged(SimpleColorPicker colorPicker, int newColor);
    }
}
