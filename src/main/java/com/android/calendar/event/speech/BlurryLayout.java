package com.android.calendar.event.speech;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The speech screen's root: it shows the picture of the screen behind it as its background.
 */
public class BlurryLayout extends FrameLayout {

    public BlurryLayout(Context context) {
        super(context);
    }

    public BlurryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces any earlier background with this picture, drawn to fill the layout's bounds.
     */
    public void setBitmap(Bitmap bitmap) {
        setBackground(new BitmapDrawable(getResources(), bitmap));
    }
}
