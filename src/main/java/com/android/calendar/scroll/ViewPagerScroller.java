/*
 * A Scroller whose two startScroll overloads both use a fixed 700 ms duration and ignore any
 * duration the caller passes. attachToPager uses reflection to put this scroller into a
 * ViewPager's private mScroller field, so the pager's page animations take this duration. If the
 * field lookup or assignment fails, the error is logged and the pager keeps its own scroller.
 */
package com.android.calendar.scroll;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.Scroller;

import com.velberia.log.LogUtils;

import java.lang.reflect.Field;

public class ViewPagerScroller extends Scroller {

    private int duration = 700;

    public ViewPagerScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The duration argument is ignored in favor of the field's 700 ms.
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    public void attachToPager(ViewPager pager){
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(pager, this);
        }catch (Exception e){
            LogUtils.error("FixedViewPagerSpeedScroller", e.toString());
        }
    }
}
