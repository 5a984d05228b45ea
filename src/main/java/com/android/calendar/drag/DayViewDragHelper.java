/*
 * Runs the drag-to-move and drag-to-resize gesture for events in a day view. trigger starts a drag
 * from a press in the DayView, builds a DragRect and hands it to the DragListener. Touch events
 * then flow through onTouchEvent into onDown, onMove and onUp, which move or resize the rect and
 * report each change to the listener. mHandleMode records which view owns the gesture: the DayView
 * for the first press, then the drag cover after a tap-like release. While the finger sits near a
 * view edge, ScrollHandler repeatedly scrolls the rect vertically or shifts it by days, and when
 * handling ends the rect's times are written back or passed on as a new event.
 */
package com.android.calendar.drag;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.android.calendar.AsyncQueryService;
import com.android.calendar.CalendarController;
import com.android.calendar.DayView;
import com.android.calendar.EventItem;
import com.velberia.calendar.R;
import com.velberia.calendar.statistic.KSOStatistics;
import com.velberia.calendar.provider.CalendarContract2;

public class DayViewDragHelper {
    private final CalendarController mController;
    private final Context mContext;
    private DragListener mDragListener;
    private DragRect mDragRect;
    /**
     * Values of mHandleMode: 1 while the DayView owns the gesture, 2 once the drag cover owns it,
     * and DO_NOT_HANDLE (0) when touches are ignored.
     */
    private static final int HANDLE_BY_DAY_VIEW = 1;
    private static final int HANDLE_BY_COVER = 2;
    private int mHandleMode = 0;
    /**
     * Values of mDragMode; CANCEL marks a cover press that landed outside the rect and its resize
     * handles.
     */
    static final int DRAG_MODE_NO = 0;
    static final int DRAG_MODE_NORMAL = 1;
    static final int DRAG_MODE_RESIZE_TOP = 2;
    static final int DRAG_MODE_RESIZE_BOTTOM = 3;
    static final int DRAG_MODE_CANCEL = 4;
    private int mDragMode = 0;
    private float mStartX = 0;
    private float mStartY = 0;
    private float mLastX = 0;
    private float mLastY = 0;
    /**
     * These statics are read from resources in the constructor, so the newest instance's values
     * apply to every instance.
     */
    private static float DRAG_VALID_DISTANCE;
    private final int DRAG_VALID_RESIZE_AREA_RECT_SIZE;
    private static float SCROLL_AREA;
    /**
     * Base pixels per vertical scroll step; each trigger replaces it with the DayView's suggested
     * speed.
     */
    private static int BASE_Y_SCROLL_SPEED = 4;
    private static final int DO_NOT_HANDLE = 0;
    private static final long VIBRATE_LONG = 100L;
    /**
     * Edge-scroll direction, one of the SCROOL_ values; onMove only picks a new direction while it
     * is SCROOL_NO, and onUp and onCancel set it back to SCROOL_NO.
     */
    private int mScrollMode = 1;
    static final int SCROOL_NO = 0;
    static final int SCROOL_VERTICAL_BOTTOM = 1;
    static final int SCROOL_VERTICAL_TOP = 2;
    static final int SCROOL_HORIZONTAL_LEFT = 3;
    static final int SCROOL_HORIZONTAL_RIGHT = 4;
    private ScrollHandler mScrollHandler;
    private QueryHandler mQueryHandler;
    /**
     * Extra pixels of finger movement added to the first vertical scroll steps; ScrollHandler
     * zeroes both after each tick.
     */
    private int mDeltaX;
    private int mDeltaY;
    private static final String TAG = "Drag";
    private Vibrator mVibrator;
    private static String mNewEventHint;

    public DayViewDragHelper(Context context) {
        mContext = context;
        mQueryHandler = new QueryHandler(context);
        Resources res = context.getResources();
        DRAG_VALID_DISTANCE = res.getDimension(R.dimen.day_view_cover_drag_valid_distance);
        SCROLL_AREA = res.getDimension(R.dimen.day_view_cover_scroll_area);
        DRAG_VALID_RESIZE_AREA_RECT_SIZE = (int) res.getDimension(R.dimen.day_view_cover_resize_valid_rect_size);
        mNewEventHint = res.getString(R.string.day_view_new_event_hint);
        mScrollHandler = new ScrollHandler();
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mController = CalendarController.getInstance(context);
    }

    /**
     * Starts a drag from the DayView, for the given event or, when event is null, for a
     * placeholder showing the new-event hint. setDragListener must have been called first, since
     * the listener is used here without a null check.
     */
    public void trigger(MotionEvent motionEvent, int firstJulianDay, EventItem event,
            DayView dayView) {
        mHandleMode = 1;
        BASE_Y_SCROLL_SPEED = dayView.getSuitScrollSpeed();
        mDragMode = 1;
        initDragStartPosition(motionEvent);
        if (event != null) {
            KSOStatistics.onEvent(mContext, "EVENT-VIEW_DAY-09");
            mDragRect = new DragRect(motionEvent, firstJulianDay, event, dayView, dayView.getNumDays(), 0);
        } else {
            KSOStatistics.onEvent(mContext, "EVENT-VIEW_DAY-08");
            mDragRect = new DragRect(motionEvent, firstJulianDay, mNewEventHint, dayView, dayView.getNumDays(), 0);
        }
        // Picks the rect's day column from the touch x before the listener builds its model.
        mDragRect.updateDayIndex(motionEvent.getX());
        mDragListener.createDragModel(mDragRect);
    }

    /**
     * Also vibrates, so both a trigger and every later press on the cover give haptic feedback.
     */
    private void initDragStartPosition(MotionEvent motionEvent) {
        vibrate();
        float x = motionEvent.getX();
        mLastX = x;
        mStartX = x;
        x = motionEvent.getY();
        mLastY = x;
        mStartY = x;
    }

    public void vibrate() {
        mVibrator.vibrate(100L);
    }

    /**
     * Returns false, leaving the event to the view, when no drag is active or the event comes from
     * the view that does not own the gesture.
     */
    public boolean onTouchEvent(View view, MotionEvent motionEvent) {
        if (doNotHandle(view)) {
            return false;
        }
        boolean onTouch = true;
        switch (MotionEventCompat.getActionMasked(motionEvent)) {
            case MotionEvent.ACTION_DOWN: {
                onTouch = onDown(motionEvent);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                onTouch = onMove(motionEvent);
                break;
            }

            case MotionEvent.ACTION_UP: {
                onTouch = onUp(motionEvent);
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                onTouch = onCancel(motionEvent);
                break;
            }
            default:
                onTouch = false;
        }
        return onTouch;
    }

    private boolean onDown(MotionEvent motionEvent) {
        initDragStartPosition(motionEvent);
        // Only presses on the cover re-pick the mode; while the DayView owns the gesture the
        // NORMAL mode set by trigger stays.
        if (isHandleByCover()) {
            mDragMode = determineDragMode();
        }
        if (mDragMode == DRAG_MODE_NORMAL) {
            mDragRect.clampToView(motionEvent);
        }
        return true;
    }

    /**
     * Chooses from the press point: a square of half-width DRAG_VALID_RESIZE_AREA_RECT_SIZE
     * centred on the top edge's midpoint resizes the top, one on the bottom edge resizes the
     * bottom, anywhere else inside the rect moves it, and outside cancels. E.g. left 100, right
     * 300 and size 20 give mid 200, so x must lie strictly between 180 and 220 for a resize; the
     * top square is tested first, so it wins where the two overlap on a short rect.
     */
    private int determineDragMode() {
        int mode;
        int mid = (int) ((mDragRect.getLeft() + mDragRect.getRight()) / 2.0F);
        boolean xArea = mStartX > mid - DRAG_VALID_RESIZE_AREA_RECT_SIZE
                && mStartX < mid + DRAG_VALID_RESIZE_AREA_RECT_SIZE;
        boolean yTopArea = isYArea(mDragRect.getTop());
        if (xArea && yTopArea) {
            mode = DRAG_MODE_RESIZE_TOP;
        } else {
            boolean yBottomArea = isYArea(mDragRect.getBottom());
            if (xArea && yBottomArea) {
                mode = DRAG_MODE_RESIZE_BOTTOM;
            } else if (mStartX >= mDragRect.getLeft() && mStartX <= mDragRect.getRight()
                    && mStartY >= (mDragRect.getTop() - mDragRect.getScrollY())
                    + mDragRect.getOffsetY()
                    && mStartY <= (mDragRect.getBottom() - mDragRect.getScrollY())
                    + mDragRect.getOffsetY()) {
                mode = DRAG_MODE_NORMAL;
            } else {
                mode = DRAG_MODE_CANCEL;
            }
        }
        return mode;
    }

    /**
     * Converts a rect y to view coordinates (subtract scrollY, add offsetY) and tests whether the
     * press lies within the resize distance of it.
     */
    private boolean isYArea(float y) {
        float topYOnView = y - mDragRect.getScrollY() + mDragRect.getOffsetY();
        return mStartY > topYOnView - DRAG_VALID_RESIZE_AREA_RECT_SIZE
                && mStartY < topYOnView + DRAG_VALID_RESIZE_AREA_RECT_SIZE;
    }

    private boolean onMove(MotionEvent motionEvent) {
        float endX = motionEvent.getX();
        float endY = motionEvent.getY();
        float deltaX = endX - mLastX;
        float deltaY = endY - mLastY;
        // Moves under 5 px on both axes are treated as jitter: nothing moves and the last position
        // is kept, so small moves add up until one step reaches 5 px.
        boolean shake = isShake(deltaX, deltaY);

        float top = mDragRect.getTop() + deltaY;
        float bottom = mDragRect.getBottom() + deltaY;
        float right = mDragRect.getRight() + deltaX;
        float left = mDragRect.getLeft() + deltaX;
        // The rect only follows the finger while it stays inside the view's bounds on that axis;
        // outside, that axis stays frozen.
        boolean yToLimited = endY > mDragRect.getOffsetY()
                && endY < mDragRect.getMaxBottom();
        boolean xToLimited = endX > mDragRect.getScrollX()
                && endX < mDragRect.getScrollX() + mDragRect.getViewWidth();
        switch (mDragMode) {
            case DRAG_MODE_NO:
            default: {
                return false;
            }
            case DRAG_MODE_NORMAL: {
                if (shake) {
                    break;
                }
                if (yToLimited) {
                    mDragRect.setTop(top);
                    mDragRect.setBottom(bottom);
                }
                if (xToLimited) {
                    mDragRect.setLeft(left);
                    mDragRect.setRight(right);
                }
                break;
            }
            case DRAG_MODE_RESIZE_TOP: {
                // A resize is dropped if it would leave the rect no taller than one minimum cell.
                if (!shake && yToLimited && mDragRect.getBottom() - top > mDragRect.getMinCellHeight()) {
                    mDragRect.setTop(top);
                }
                break;
            }
            case DRAG_MODE_RESIZE_BOTTOM: {
                if (!shake && yToLimited && bottom - mDragRect.getTop() > mDragRect.getMinCellHeight()) {
                    mDragRect.setBottom(bottom);
                }
                break;
            }
        }

        int lastScrollMode = mScrollMode;
        // Edge zones are only entered from SCROOL_NO, and vertical zones are checked first, so a
        // corner scrolls vertically. The top zone is SCROLL_AREA deep below offsetY, while the
        // bottom, left and right zones are twice that.
        if (mScrollMode == SCROOL_NO) {
            // 上下滚动
            if (motionEvent.getY() < mDragRect.getOffsetY() + SCROLL_AREA) {
                mScrollMode = SCROOL_VERTICAL_TOP;
            } else if (motionEvent.getY() > mDragRect.getViewHeight() - 2 * SCROLL_AREA) {
                mScrollMode = SCROOL_VERTICAL_BOTTOM;
            }
        }
        if (mScrollMode == SCROOL_NO) {
            // 左右滚动
            if (motionEvent.getX() < mDragRect.getScrollX() + 2 * SCROLL_AREA) {
                mScrollMode = SCROOL_HORIZONTAL_LEFT;
            } else if (motionEvent.getX() > mDragRect.getScrollX()
                    + mDragRect.getViewWidth() - 2 * SCROLL_AREA) {
                mScrollMode = SCROOL_HORIZONTAL_RIGHT;
            }
        }
        // Scrolling stops only once the finger is back in the central area clear of all four
        // zones, so the direction cannot jump straight from one edge to another.
        if (mScrollMode != SCROOL_NO
                && (motionEvent.getX() < mDragRect.getScrollX()
                        + mDragRect.getViewWidth() - 2 * SCROLL_AREA && motionEvent.getX()
                            > mDragRect.getScrollX() + 2 * SCROLL_AREA)
                        && (motionEvent.getY() > mDragRect.getOffsetY()
                                + SCROLL_AREA && motionEvent.getY()
                                < mDragRect.getViewHeight() - 2 * SCROLL_AREA)) {
            mScrollMode = SCROOL_NO;
        }

        // A scroll loop is started only when the direction changes, so repeated moves inside one
        // zone do not stack more loops.
        if (mScrollMode == SCROOL_NO) {
            mScrollHandler.removeCallbacksAndMessages(null);
        } else if (lastScrollMode != mScrollMode) {
            if (mScrollMode == SCROOL_VERTICAL_TOP) {
                // Seeds the first steps with this move's finger distance toward the edge; e.g. a 6
                // px step up with base speed 4 scrolls 10 px up.
                mDeltaY = (int) (mDragRect.getTop() - top);
                mScrollHandler.scrollVertical();
            } else if (mScrollMode == SCROOL_VERTICAL_BOTTOM) {
                mDeltaY = (int) (bottom - mDragRect.getBottom());
                mScrollHandler.scrollVertical();
            } else if (mScrollMode == SCROOL_HORIZONTAL_LEFT) {
                mDeltaX = (int) (right - mDragRect.getRight());
                mScrollHandler.scrollHorizontal();
            } else if (mScrollMode == SCROOL_HORIZONTAL_RIGHT) {
                mDeltaX = (int) (mDragRect.getLeft() - left);
                mScrollHandler.scrollHorizontal();
            }
        }
        // Only NORMAL and the two resize modes reach here, as other modes returned above.
        if (mDragMode == DRAG_MODE_NORMAL) {
            updateInDrag();
        } else {
            updateInSizeChanged();
        }
        if (!shake) {
            mLastY = endY;
            mLastX = endX;
        }
        return true;
    }

    private boolean isShake(float deltaX, float deltaY) {
        return !(Math.abs(deltaX) >= 5.0F || Math.abs(deltaY) >= 5.0F);
    }

    /**
     * Ends a gesture. From the DayView, a release near the press point hands the gesture to the
     * cover with the rect reset and snapped to the grid, so later touches on the cover can move or
     * resize it; a longer drag ends handling. On the cover, a cancel or a move ends handling,
     * while a finished resize switches to NORMAL and keeps the cover active. Whenever handling
     * ends, resetToOriginal runs, the listener is told, and the times are saved.
     */
    private boolean onUp(MotionEvent motionEvent) {
        mScrollMode = SCROOL_NO;
        if (isHandleByDayView()) {
            // mLastX and mLastY skip jitter moves, so this measures the last accepted position.
            if (Math.abs(mStartX - mLastX) < DRAG_VALID_DISTANCE
                    && Math.abs(mStartY - mLastY) < DRAG_VALID_DISTANCE) {
                mHandleMode = 2;
                mDragRect.resetToOriginal();
                mDragRect.snapToGrid();
                update(true);
            } else {
                mHandleMode = 0;
                mDragMode = 0;
            }
        } else if (isHandleByCover()) {
            if (mDragMode == DRAG_MODE_CANCEL) {
                mHandleMode = 0;
                mDragMode = 0;
            } else if (mDragMode == DRAG_MODE_NORMAL) {
                mHandleMode = 0;
            } else {
                mDragMode = DRAG_MODE_NORMAL;
            }
        }

        if (isDoNotHandle()) {
            mDragRect.resetToOriginal();
            dragDone();
            updateToDB();
        }
        return true;
    }

    private boolean onCancel(MotionEvent motionEvent) {
        // Stops the scroll loop and lets the listener clear its drag model.
        mScrollMode = SCROOL_NO;
        mScrollHandler.removeCallbacksAndMessages(null);
        clear();
        return true;
    }

    private void update(boolean selectFocusDay) {
        if (mDragListener != null)
            mDragListener.update(selectFocusDay);
    }

    private void updateInDrag() {
        if (mDragListener != null)
            mDragListener.updateInDrag();
    }

    private void updateInSizeChanged() {
        if (mDragListener != null)
            mDragListener.updateInSizeChanged(mDragMode);
    }

    private void clear() {
        if (mDragListener != null)
            mDragListener.clear();
    }

    private void dragDone() {
        if (mDragListener != null)
            mDragListener.done();
    }

    /**
     * Always writes dtstart; dtend is left out for repeating events.
     */
    private void updateToDB() {
        long begin = mDragRect.getStartMillis();
        long end = mDragRect.getEndMillis();
        ContentValues values = new ContentValues();
        values.put("dtstart", Long.valueOf(begin));
        if (!mDragRect.isRepeating()) {
            values.put("dtend", Long.valueOf(end));
        }
        // Existing events are updated through the query handler and the controller is sent event
        // type 128; a new event with a negative id goes to the controller with its begin and end
        // instead of being stored; any other new event is updated by _id in the CalendarContract2
        // table with the rect as cookie.
        if (!mDragRect.isNewEvent()) {
            mQueryHandler.updateEvent(values, mDragRect.getEventId(), mContext);
            mController.sendEvent(this, 128L, null, null, -1L, 0);
        } else if (mDragRect.getEventId() < 0) {
            mController.sendEventRelatedEvent(this, 1L, -1L, begin, end, 0, 0, -1L);
        } else {
            mQueryHandler.startUpdate(0, mDragRect, CalendarContract2.CalendarColumns2.contentUri,
                    values, "_id= ?",
                    new String[] { String.valueOf(mDragRect.getEventId()) }, 0L);
        }
        // Dropping the rect also makes any pending ScrollHandler tick end its loop.
        mDragRect = null;
    }

    /**
     * Ownership is checked by the view's simple class name, so only a view whose class is named
     * exactly DayView or DayViewDragCover matches.
     */
    private boolean doNotHandle(View view) {
        if (isDoNotHandle() || view == null) {
            return true;
        }
        if (isHandleByDayView()) {
            return !isFromDayView(view);
        }
        return !isFromCover(view);
    }

    private boolean isHandleByDayView() {
        return mHandleMode == HANDLE_BY_DAY_VIEW;
    }

    private boolean isHandleByCover() {
        return mHandleMode == HANDLE_BY_COVER;
    }

    private boolean isDoNotHandle() {
        return mHandleMode == DO_NOT_HANDLE;
    }

    void setDragListener(DragListener dragListener) {
        mDragListener = dragListener;
    }

    private boolean isFromCover(View view) {
        return DayViewDragCover.class.getSimpleName()
                .equals(view.getClass().getSimpleName());
    }

    private boolean isFromDayView(View view) {
        return DayView.class.getSimpleName().equals(view.getClass().getSimpleName());
    }

    /**
     * Removes pending messages from both handlers and releases them.
     */
    public void onDestroy() {

        if (mScrollHandler != null) {
            mScrollHandler.removeCallbacksAndMessages(null);
            mScrollHandler = null;
        }
        if (mQueryHandler != null) {
            mQueryHandler.removeCallbacksAndMessages(null);
            mQueryHandler = null;
        }
    }

    /**
     * Skips null and empty messages.
     */
    public void log(String log) {
        if (log != null && !"".equals(log)) {
            Log.d(TAG, log);
        }
    }

    /**
     * Update completions only delegate to AsyncQueryService.
     */
    private class QueryHandler extends AsyncQueryService {
        public QueryHandler(Context context) {
            super(context);
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);
        }
    }

    /**
     * Drives edge scrolling: each message runs one step, and the step reposts itself while
     * scrolling continues.
     */
    private class ScrollHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // The loop ends once the rect is gone, the press was a cancel, or the finger has left
            // the edge zones.
            if (mDragRect == null || mDragMode == DRAG_MODE_CANCEL || mScrollMode == SCROOL_NO) {
                mScrollMode = 0;
                removeCallbacksAndMessages(null);
            } else {
                switch (mScrollMode) {
                    case SCROOL_VERTICAL_BOTTOM:
                    case SCROOL_VERTICAL_TOP: {
                        scrollVertical();
                        break;
                    }

                    case SCROOL_HORIZONTAL_LEFT:
                    case SCROOL_HORIZONTAL_RIGHT: {
                        scrollHorizontal();
                        break;
                    }
                }
            }
            // Zeroing the deltas after each tick means only the direct call from onMove and the
            // first tick carry the finger's extra distance; later vertical steps use the base
            // speed alone.
            mDeltaY = 0;
            mDeltaX = 0;
        }

        /**
         * Each tick moves the rect one page of days left or right and repeats every second while the mode
         * stays horizontal.
         */
        void scrollHorizontal() {
            boolean isLeft = mScrollMode == SCROOL_HORIZONTAL_LEFT;
            mDragRect.shiftDay(isLeft);
            if (mDragListener != null) {
                // Left reports -1 and right +1 to the listener.
                mDragListener.dateChanged(isLeft ? -1 : 1);
            }
            mScrollHandler.sendEmptyMessageDelayed(0, 1000L);
        }

        /**
         * Scrolls by base speed plus mDeltaY, negated toward the top. In NORMAL mode the whole
         * rect scrolls; in a resize mode only the dragged edge does. The step repeats after 1 ms
         * while the rect's call returns true; once it returns false, the loop stops and the
         * listener gets a final update without refocusing the day.
         */
        void scrollVertical() {
            int scroll = mDeltaY + BASE_Y_SCROLL_SPEED;
            if (mScrollMode == SCROOL_VERTICAL_TOP) {
                scroll = -scroll;
            }
            boolean needScroll;
            if (mDragMode == DRAG_MODE_NORMAL) {
                needScroll = mDragRect.scrollBy(scroll);
            } else {
                needScroll = mDragRect.scrollEdge(scroll,
                        mDragMode == DayViewDragHelper.DRAG_MODE_RESIZE_TOP);
            }
            if (needScroll) {
                sendEmptyMessageDelayed(0, 1L);
            } else {
                mScrollMode = 0;
                removeCallbacksAndMessages(null);
                update(false);
            }
        }
    }
}
