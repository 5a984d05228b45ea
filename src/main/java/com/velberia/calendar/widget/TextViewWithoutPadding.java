package com.velberia.calendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView without the font's extra top and bottom spacing, for big date numbers set flush with
 * the text beside them.
 */
public class TextViewWithoutPadding extends TextView {

    public TextViewWithoutPadding(Context context) {
        this(context, null);
    }

    public TextViewWithoutPadding(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Drops the font's extra space above and below the glyphs; the one-argument constructor
        // passes through here too.
        setIncludeFontPadding(false);
    }
}
