/*
 * Routes each touch event either to a month event child or through normal dispatch. Every event
 * first feeds a GestureDetector, whose callbacks update a local clickRect and shared flags in the
 * CalendarLayoutCache singleton. A single tap that lands on an event rectangle sets clickRect and
 * marks the layout valid. A scroll clears both, and a long press below the action bar sets
 * needsLayout. dispatchTouchEvent then reads that state to choose the target, and the month event
 * view is picked from the direct children when the layout is attached.
 */
package com.android.calendar.view;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.calendar.DragListener;
import com.android.calendar.EventItem;
import com.android.calendar.state.CalendarLayoutCache;
import com.android.calendar.state.CollectionUtils;
import com.velberia.calendar.R;

import java.util.ArrayList;

public class CalendarRelativeLayout extends RelativeLayout implements GestureDetector.OnGestureListener {

    private GestureDetector gestureDetector = null;
    /**
     * Static, so each new instance overwrites the value shared by all instances.
     */
    private static int actionBarHeight;
    /**
     * Rectangle of the event hit by the last single tap. getClickRect sets it; a scroll clears it,
     * and so does routing an event with it.
     */
    private Rect clickRect = null;
    private CalendarMonthEventView monthEventView;
    private float downX;
    private DragListener dragTriggerListener;
    private boolean debugEnabled = false;
    private String logTag = "CalendarRelativeLayout";

    public CalendarRelativeLayout(Context context) {
        super(context);
        init(context);

    }

    public CalendarRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CalendarRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, this);
        actionBarHeight = context.getResources().getDimensionPixelSize(R.dimen.all_in_one_actionbar_height);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        CalendarMonthEventView monthEventView;
        // If several children are CalendarMonthEventView, the last one wins. If none is, the field
        // keeps its earlier value, initially null, and every touch then takes normal dispatch.
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            if (!(view instanceof CalendarMonthEventView)) {
                continue;
            }
            monthEventView = (CalendarMonthEventView) view;
            this.monthEventView = monthEventView;
        }
    }

    /**
     * 拦截触摸事件,手势判断
     * 处于等待draw的状态,或点击的日程已经选中时,把事件交给monthEventView,并把mClickRect置空
     */


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector runs before routing, so a tap's ACTION_UP can set clickRect through
        // onSingleTapUp and then be routed to the month view in this same call. The detector's
        // return value is ignored.
        this.gestureDetector.onTouchEvent(ev);

        if (this.monthEventView == null) {
            return super.dispatchTouchEvent(ev);
        }

        // needsLayout, set by a long press, sends every event to the month view for as long as it
        // stays true.
        if (CalendarLayoutCache.getInstance().getNeedsLayout()) {
            return monthEventView.dispatchTouchEvent(ev);
        } else if (clickRect == null || !CalendarLayoutCache.getInstance().getLayoutValid()) {
            return super.dispatchTouchEvent(ev);
        } else {

            if (debugEnabled)
                Log.e(logTag, "dispatchTouchEvent monthEventView mClickRect= " + clickRect);

            // Cleared so the tap routes only this one event; later events need a new hit.
            clickRect = null;

            return monthEventView.dispatchTouchEvent(ev);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Raw x of the press, paired in getClickRect with the tap's adjusted y.
        this.downX = e.getX();
        return false;
    }

    /**
     * 打印日志"onShowPress"
     */
    @Override
    public void onShowPress(MotionEvent e) {
        if (debugEnabled)
            Log.e(logTag, "onShowPress");
    }

    /**
     * 打印日志"onSingleTapUp",
     * 点击的是事件区域时,mClickRect不等于空
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (debugEnabled)
            Log.e(logTag, "onSingleTapUp");
        if (null != dragTriggerListener)
            dragTriggerListener.onDragStart();
        // Subtracts the action bar height before the lookup: a tap at y 300 with a 100 px bar asks
        // the cache for events at 200.
        getClickRect((int) e.getY() - actionBarHeight);

        return false;
    }

    public void setDragTriggerListener(DragListener dragTriggerListener) {

        this.dragTriggerListener = dragTriggerListener;
    }

    /**
     * 把mClickRect置空
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // Clearing both the hit and the valid flag stops a scroll that began on an event from
        // being routed to the month view.
        clickRect = null;
        CalendarLayoutCache.getInstance().setLayoutValid(false);
        if (debugEnabled)
            Log.e(logTag, "onScroll mClickRect=null");
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

        // Presses at or above the action bar height (y <= actionBarHeight) are ignored.
        if (e.getY() <= actionBarHeight) {
            return;
        }
        if (debugEnabled)
            Log.e(logTag, "onTouch onLongPress");
        if (null != dragTriggerListener) {
            dragTriggerListener.onDragStart();
        }
        CalendarLayoutCache.getInstance().setNeedsLayout(true);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (debugEnabled)
            Log.e(logTag, "onTouch onFling");
        return false;
    }


    @Nullable
    private Rect getClickRect(int top) {
        // Each event returned for that y is tested against (downX, top), and when several contain
        // the point the last one becomes clickRect. For example, a rect spanning x 10 to 150 and y
        // 180 to 240 is hit by downX 50 and top 200.
        ArrayList<EventItem> eventItems = CalendarLayoutCache.getInstance().getEventsAt(top);

        if (CollectionUtils.isEmpty(eventItems)) {
            return null;
        }

        for (int i = 0; i < eventItems.size(); i++) {
            Rect rect = CalendarLayoutCache.getInstance().getEventRect(eventItems.get(i), (int) eventItems.get(i).x, (int) eventItems.get(i).y);
            if (downX >= rect.left && downX <= Math.abs(rect.right) && top >= rect.top && top <= rect.bottom) {
                clickRect = rect;
            }
        }
        if (clickRect == null) {
            return null;
        }
        if (debugEnabled)
            Log.e(logTag, "getClickRect mClickRect != null" + clickRect);
        // The layout is marked valid only when a hit exists, and dispatchTouchEvent requires that
        // flag before routing.
        CalendarLayoutCache.getInstance().setLayoutValid(true);
        return clickRect;
    }


}
