/*
 * ListView whose expanded flag switches onMeasure between normal measuring and measuring at full
 * content height. setExpanded only stores the flag, so it takes effect on the next measure pass.
 */
package com.android.calendar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that, when expanded, is as tall as all its rows, so it can sit in a scrolling parent.
 */
public class HeightChangeListView extends ListView {
    private boolean expanded = false;

    public HeightChangeListView(Context context) {
        super(context);
    }

    public HeightChangeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeightChangeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // AT_MOST with a very large size lets ListView measure all its rows to get its height.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0x00FFFFFF, MeasureSpec.AT_MOST));
            // The measured height is written into the layout params, so later layouts keep the
            // full height; the layout params must not be null at this point.
            getLayoutParams().height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
