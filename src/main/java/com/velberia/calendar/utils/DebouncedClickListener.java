/*
 * A click listener that forwards to onSafeClick only when more than 1000 ms have passed since the
 * last forwarded click. The timing state is kept per listener instance.
 */
package com.velberia.calendar.utils;

import android.view.View;

/**
 * <p>防快速点击监听器类 </p>
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private long lastClickTime = 0;

    /**
     * 1000毫秒内重复点击仅处理第一次点击事件
     */
    @Override
    public void onClick(View v) {
        long elapsedDuringMillis = System.currentTimeMillis();
        if (elapsedDuringMillis - lastClickTime > 1000) {
            // The time is updated only on accepted clicks. With taps at 0, 600 and 1200 ms after
            // an accepted click, the tap at 600 is dropped and the tap at 1200 is forwarded.
            lastClickTime = elapsedDuringMillis;
            onSafeClick(v);
        }
    }

    /**
     * <p> 这里需要回调的是用户的点击事件 </p>
     * @param v
     */
    public abstract void onSafeClick(View v);

}
