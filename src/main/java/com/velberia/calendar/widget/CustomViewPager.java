/*
 * A ViewPager whose paging by touch can be switched on and off, first from a styleable attribute
 * and later with setCanScroll. While it is disabled, both touch handling and interception return
 * false, so swipes are neither taken from the children nor consumed by the pager.
 */
package com.velberia.calendar.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velberia.calendar.R;

/*
 * ViewPager子类, 可禁用滚动事件
 */

public class CustomViewPager extends ViewPager {
    private boolean mCanScroll = true;

    public CustomViewPager(Context context) {
        this(context, null);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Reads index 0 of the CustomViewPager styleable, defaulting to true. The finally block
        // recycles the TypedArray even if the read throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomViewPager, 0, 0);
        try {
            mCanScroll = a.getBoolean(0, true);
        } finally {
            a.recycle();
        }
    }

    public void setCanScroll(boolean b) {
        mCanScroll = b;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !mCanScroll ? false : super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !mCanScroll ? false : super.onInterceptTouchEvent(ev);
    }
}
