/*
 * A ListView that passes touch dispatch, touch handling, scroll computation and pull checks to
 * mSwipeHelper when that field is non-null. Without it, touches get plain ListView behaviour and
 * both pull checks return false. The dispatchTouchEventOriginal and onTouchEventOriginal methods
 * let the helper reach the plain ListView behaviour. Swipe rules: every row may be swiped, never
 * to the right, and to the left only when the SWIPE_LEFT flag is set and the adapter's item has no
 * Android event data.
 */
package com.velberia.calendar.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.velberia.calendar.event.EventCursorAdapter;
import com.velberia.calendar.event.EventView;

public class EventListView extends ListView implements Pullable, ISwipeEventController, ISwipeableListViewDataSource {
    /**
     * Bit flags combined in mSWipeDirection. Only SWIPE_LEFT is read, in getSwipeLeftEnable.
     */
    public static final int SWIPE_LEFT = 1;
    public static final int SWIPE_RIGHT = 1 << 1;
    private SwipeHelper mSwipeHelper;
    private Context mContext;
    private EventCursorAdapter mAdapter;
    private int mSWipeDirection = 0;

    public EventListView(Context context) {
        this(context, null);
    }

    public EventListView(Context context, AttributeSet attrs) {
        this(context, attrs, -1);
    }

    public EventListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    @Override
    public boolean dispatchTouchEventOriginal(
            MotionEvent event) {
        // Calls super directly and skips the override below, so the helper can get default
        // dispatch without looping back into itself.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEventOriginal(
            MotionEvent event) {
        // Like dispatchTouchEventOriginal, this goes straight to ListView's onTouchEvent and skips
        // the override below.
        return super.onTouchEvent(event);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    public void setMoveListener(SwipeHelper.MoveListener listener) {
        if (mSwipeHelper != null) {
            mSwipeHelper.setMoveListener(listener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSwipeHelper != null) {
            return mSwipeHelper.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // Without a helper, nothing runs here, because super.computeScroll is not called.
        if (mSwipeHelper != null) {
            mSwipeHelper.computeScroll();
        }
    }

    public void setActionListener(SwipeHelper.ActionListener listener) {
        if (mSwipeHelper != null) {
            mSwipeHelper.setActionListener(listener);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // Only an EventCursorAdapter is kept for getSwipeLeftEnable. It is also registered as the
        // action listener, which only takes effect if mSwipeHelper already exists when the adapter
        // is set.
        if (adapter instanceof EventCursorAdapter) {
            mAdapter = (EventCursorAdapter) adapter;
            this.setActionListener(((EventCursorAdapter) adapter));
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mSwipeHelper != null) {
            return mSwipeHelper.dispatchTouchEvent(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean canPullDown() {
        return mSwipeHelper != null ? mSwipeHelper.canPullDown() : false;
    }

    @Override
    public boolean canPullUp() {
        return mSwipeHelper != null ? mSwipeHelper.canPullUp() : false;
    }

    public void setRefreshLayout(CustomSwipeRefreshLayout refreshLayout) {
        if (mSwipeHelper != null) {
            mSwipeHelper.setRefreshLayout(refreshLayout);
        }
    }

    @Override
    public boolean getSwipeEnable(int position) {
        return true;
    }

    @Override
    public boolean getSwipeRightEnable(int position) {
        return false;
    }

    public void enableSwipeLeft() {
        mSWipeDirection |= SWIPE_LEFT;
    }

    public void disableSwipeLeft() {
        mSWipeDirection &= ~SWIPE_LEFT;
    }

    @Override
    public boolean getSwipeLeftEnable(int position) {
        if (mAdapter != null) {
            EventView eventView = mAdapter.getItem(position);
            // Left swipe needs an adapter, an item with no Android event data, and the SWIPE_LEFT
            // bit. If any of these is missing, the method returns false.
            if (eventView.getAndroidEventData() == null && (mSWipeDirection & SWIPE_LEFT) != 0) {
                return true;
            }
        }
        return false;
    }
}
