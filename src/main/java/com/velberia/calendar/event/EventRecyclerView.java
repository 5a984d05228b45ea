/*
 * A RecyclerView that sends its touch handling, scroll computation and pull checks to a
 * SwipeHelper built in the constructor. The constructor passes this view for all three of the
 * helper's view arguments. The helper can reach the plain RecyclerView behavior through
 * dispatchTouchEventOriginal and onTouchEventOriginal. It asks per row whether swiping is allowed
 * through the getSwipe...Enable methods. Left swipes depend on a bit flag toggled by
 * enableSwipeLeft and disableSwipeLeft, and on which adapter types have been set.
 */
package com.velberia.calendar.event;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velberia.calendar.widget.CustomSwipeRefreshLayout;
import com.velberia.calendar.widget.ISwipeEventController;
import com.velberia.calendar.widget.ISwipeableListViewDataSource;
import com.velberia.calendar.widget.Pullable;
import com.velberia.calendar.widget.SwipeHelper;

public class EventRecyclerView extends RecyclerView implements Pullable, ISwipeEventController,
        ISwipeableListViewDataSource {

    /**
     * Distinct bits, 1 and 2, so both directions can be held in one int.
     */
    public static final int SWIPE_LEFT = 1;
    public static final int SWIPE_RIGHT = 1<<1;
    private final Context mContext;
    private final SwipeHelper mSwipeHelper;
    private EventListAdapter mListAdapter;
    /**
     * Starts at 0, so left swipes stay off until enableSwipeLeft is called.
     */
    private int mSWipeDirection = 0;
    private SectionEventListAdapter mSectionedAdapter;

    public EventRecyclerView(Context context) {
        this(context, null);
    }

    public EventRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EventRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        // Every constructor funnels into this one, so each instance gets the helper.
        mSwipeHelper = new SwipeHelper(mContext, this,
                this, this);

    }

    public void setMoveListener(SwipeHelper.MoveListener clickListener) {
        if (mSwipeHelper != null) {
            mSwipeHelper.setMoveListener(clickListener);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSwipeHelper != null) {
            // When the helper exists, it alone decides what the touch consumes. RecyclerView's own
            // handling stays available to it through onTouchEventOriginal.
            return mSwipeHelper.onTouchEvent(event);
        } else {
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void computeScroll() {
        if (mSwipeHelper != null) {
            mSwipeHelper.computeScroll();
        }
    }

    public void setActionListener(SwipeHelper.ActionListener removeListener) {
        if (mSwipeHelper != null) {
            mSwipeHelper.setActionListener(removeListener);
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Each adapter type is kept in its own field for getSwipeLeftEnable to read.
        super.setAdapter(adapter);
        if (adapter instanceof SectionEventListAdapter) {
            mSectionedAdapter = (SectionEventListAdapter)adapter;
        }
        if (adapter instanceof EventListAdapter) {
            mListAdapter = (EventListAdapter) adapter;
        }
    }

    @Override
    public boolean dispatchTouchEventOriginal(MotionEvent event) {
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEventOriginal(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public Object getItem(int currentItemIndex) {
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mSwipeHelper != null) {
            return mSwipeHelper.dispatchTouchEvent(event);
        } else {
            return super.dispatchTouchEvent(event);
        }
    }

    @Override
    public boolean canPullDown() {
        if (mSwipeHelper != null) {
            return mSwipeHelper.canPullDown();
        }
        return false;
    }

    @Override
    public boolean canPullUp() {
        if (mSwipeHelper != null) {
            return mSwipeHelper.canPullUp();
        }
        return false;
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
        // For example, with an EventListAdapter whose row 2 has Android event data, row 2 cannot
        // swipe left whatever the flag says. Any other row, or any row when only a
        // SectionEventListAdapter is set, swipes left only if SWIPE_LEFT is set. With neither
        // adapter set, the result is false.
        if (mSectionedAdapter != null || mListAdapter != null) {
            EventView eventView;
            if (mListAdapter != null) {
                // getItem returns null for an out-of-range position, which is treated as having
                // no Android event data.
                eventView = mListAdapter.getItem(position);
                if (eventView != null && eventView.getAndroidEventData() != null) {
                    return false;
                }
            }
            return (mSWipeDirection & SWIPE_LEFT) != 0;
        }
        return false;
    }
}
