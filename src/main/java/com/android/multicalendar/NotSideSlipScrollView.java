/*
 * A ScrollView that declines to intercept a move once the finger is more than 30 pixels left or
 * right of where it went down, so horizontally swiping children keep the gesture; every other
 * event gets ScrollView's own handling.
 */
package com.android.multicalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class NotSideSlipScrollView extends ScrollView {

    private float downX;
    private float moveX;

    public NotSideSlipScrollView(Context context) {
        super(context);
    }

    public NotSideSlipScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotSideSlipScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * downX is reset on each down event, and the 30 is in getX units, raw pixels, checked again on
     * every move.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                moveX = event.getX();
                // 水平滑动超过阈值时不拦截，交给子视图处理
                if (downX - moveX > 30 || moveX - downX > 30) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
