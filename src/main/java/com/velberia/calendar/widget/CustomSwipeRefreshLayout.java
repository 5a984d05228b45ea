package com.velberia.calendar.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A pull-to-refresh layout whose pull can be switched off, e.g. while a row is swiped sideways.
 */
public class CustomSwipeRefreshLayout extends SwipeRefreshLayout {
    private boolean mCanRefresh = true;

    public CustomSwipeRefreshLayout(Context context) {
        super(context);
    }

    public CustomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanRefresh(boolean canRefresh) {
        mCanRefresh = canRefresh;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When false, super is not consulted and the layout never takes the gesture, so it reaches
        // the children; the flag holds until set back.
        return mCanRefresh && super.onInterceptTouchEvent(ev);
    }
}
