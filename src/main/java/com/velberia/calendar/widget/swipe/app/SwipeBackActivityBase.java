package com.velberia.calendar.widget.swipe.app;

import com.velberia.calendar.widget.swipe.SwipeBackLayout;

/**
 * 响应侧滑返回的Activity，所有响应侧滑的Activity都必须实现该接口。
 */
public interface SwipeBackActivityBase {
    /**
     * @return the SwipeBackLayout associated with this activity.
     */
    public abstract SwipeBackLayout getSwipeBackLayout();

    /**
     * Enable swipe back feature for current activity.
     */
    public abstract void setSwipeBackEnable(boolean enable);

    /**
     * Finishes the activity through the same sliding-out animation a swipe would trigger.
     */
    public abstract void scrollToFinishActivity();
}
