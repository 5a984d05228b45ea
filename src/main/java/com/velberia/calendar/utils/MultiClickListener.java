/*
 * A click listener that counts clicks, each within 500 ms of the previous one, and calls
 * onTripleClick on the third and then resets the count. The timing state is per instance.
 */
package com.velberia.calendar.utils;

import android.view.View;

/**
 * <p> 多击事件监听器 </p>
 */
public abstract class MultiClickListener implements View.OnClickListener {
    private long lastClickTime = 0;
    private long clickCounts = 0;

    /**
     * 连续快速点击三次触发三击事件
     */
    @Override
    public void onClick(View v) {
        long elapsedDuringMillis = System.currentTimeMillis();
        // The first click of a sequence only records its time.
        if (clickCounts == 0) {
            lastClickTime = elapsedDuringMillis;
            clickCounts ++;
        } else {
            // Clicks at 0, 300 and 700 ms have gaps of 300 and 400, so the third click fires
            // onTripleClick.
            if (elapsedDuringMillis - lastClickTime < 500) {
                lastClickTime = elapsedDuringMillis;
                clickCounts ++;
                if (clickCounts == 3) {
                    onTripleClick(v);
                    clickCounts = 0;
                }
            } else {
                // A gap of 500 ms or more restarts the count at 1, with this click as the new
                // start.
                if (clickCounts > 0) {
                    clickCounts = 1;
                    lastClickTime = elapsedDuringMillis;
                    return;
                } else {
                    lastClickTime = 0;
                    clickCounts = 0;
                }
            }
        }
    }

    public abstract void onTripleClick(View v);
}
