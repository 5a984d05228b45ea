package com.android.calendar.attachment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A list row that slides left to show its menu (the child with id menu_layout) beside the content.
 */
public class SwipeLayout extends LinearLayout {

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // the content takes the whole row; the menu lies beyond its right edge
        View content = getChildAt(0);
        if (content != null) {
            content.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }

    public int getMenuWidth() {
        View menu = findViewById(com.velberia.calendar.R.id.menu_layout);
        return menu == null ? 0 : menu.getWidth();
    }

    /** Slides the row by the given distance, within closed (0) and open (the menu's width). */
    public void slideTo(int x) {
        scrollTo(Math.max(0, Math.min(getMenuWidth(), x)), 0);
    }

    public boolean isOpen() {
        return getScrollX() > 0;
    }

    public void open() {
        slideTo(getMenuWidth());
    }

    public void close() {
        scrollTo(0, 0);
    }
}
