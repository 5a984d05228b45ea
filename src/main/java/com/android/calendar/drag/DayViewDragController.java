/*
 * Turns touches on a day or week view into a drag of one rectangle that creates a new event or
 * moves or resizes an existing one, then saves it or passes it to the memo area. startDrag must
 * run first: it builds the DragRect, sets state and dragMode and informs the DragCallback.
 * handleTouch then routes down, move, up and cancel events through shared fields (state, dragMode,
 * scrollMode, memoState), edits the rect and reports each step to the callback and the optional
 * DragListener. An inner Handler keeps scrolling while the finger rests near an edge. On release
 * the change is written through an AsyncQueryService, the CalendarController or a
 * ConvertEventHelper.
 */
package com.android.calendar.drag;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.CalendarContract.Events;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;

import com.android.calendar.CalendarController;
import com.android.calendar.AsyncQueryService;
import com.android.calendar.ConvertEventHelper;
import com.android.calendar.DayView;
import com.android.calendar.DragListener;
import com.android.calendar.EventItem;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.R;
import com.velberia.calendar.provider.CalendarContract2;

/**
 * 日视图拖动处理
 */
public class DayViewDragController {
    /**
     * Delay in milliseconds between horizontal auto-scroll steps, so a finger resting at a side
     * edge turns one page per second.
     */
    private static final int AUTO_SCROLL_DELAYED = 1000;
    /**
     * Anchor of the last applied move: handleActionMove measures each step from here and advances
     * it only once a step passes the 5 px slop, so small moves add up until they count.
     */
    private float downX;
    /**
     * Set only in recordTouch, at drag start and on each down; handleActionUp compares them with
     * the moving anchor to tell a tap from a drag.
     */
    private float currentX;
    private float downY;
    private float currentY;
    // 备忘录区域宽度
    private static float memoWidth = 200;
    /**
     * Length of the finger's last vertical move when vertical auto-scroll began; it is added to
     * scrollSpeed for the first scroll steps.
     */
    private int pendingScrollOffset;
    private int scrollOffset;
    /**
     * These statics are reloaded from resources by every constructor, so all instances share the
     * values of the latest one.
     */
    private static float dragValidDistance;
    private static float actionBarHeight;
    private static float scrollAreaHeight;
    private static String newEventHint;
    /**
     * Pixels per vertical auto-scroll step, replaced by DayView.getSuitScrollSpeed on each
     * startDrag.
     */
    private static int scrollSpeed = 4;
    /**
     * isSelecting tests STATE_MOVE, a drag started by startDrag; isMoving tests STATE_RESIZE, a
     * rect kept on screen after a tap and waiting for a move or resize touch.
     */
    private static final int STATE_NONE = 0;// 空闲状态
    private static final int STATE_MOVE = 1;
    private static final int STATE_RESIZE = 2;
    /**
     * 0 means no mode; handleActionMove ignores moves while dragMode is 0 or DRAG_MODE_CANCEL.
     */
    private int dragMode = 0;
    private static final int DRAG_MODE_CREATE = 1;// 移动整个矩形
    private static final int DRAG_MODE_TOP = 2;// 调整顶部
    private static final int DRAG_MODE_BOTTOM = 3;// 调整底部
    private static final int DRAG_MODE_CANCEL = 4;// 取消拖动
    /**
     * Scroll modes are compared with ==, not as bits. The field starts as SCROLL_MODE_UP; up,
     * cancel and the scroll handler set it back to NONE.
     */
    private int scrollMode = 0x01;
    private static final int SCROLL_MODE_NONE = 0;// 不滚动
    private static final int SCROLL_MODE_UP = 0x01;// 向上滚动
    private static final int SCROLL_MODE_DOWN = 0x02;// 向下滚动
    private static final int SCROLL_MODE_LEFT = 0x03;// 向左滚动
    private static final int SCROLL_MODE_RIGHT = 0x04;// 向右滚动
    private int state = STATE_NONE;
    /**
     * Half-size in pixels of the touch box around the centre of the top and bottom edges that
     * selects resizing.
     */
    private final int resizeValidRectSize;// 设置拖动矩形中心的有效反馈区域
    private DragRect dragRect;// 当前正在拖动的矩形
    private AutoScrollHandler scrollHandler;
    private AsyncEventHandler asyncHandler;
    private final Context context;
    private final CalendarController calendarHelper;
    public DragListener listener;
    /**
     * Stays MEMO_STATE_NONE unless startDrag got an existing event while a listener was set; then
     * it flips between APPEAR and ENTER as the finger enters or leaves the memo area.
     */
    private int memoState = 0;
    private final int MEMO_STATE_NONE = 0;
    private final int MEMO_STATE_APPEAR = 1;
    private final int MEMO_STATE_ENTER = 2;
    /**
     * startDrag calls this without a null check, so setDragCallback must run before the first
     * drag.
     */
    private DragCallback dragCallback;// 拖动回调

    /**
     * Loads every size and the hint text from resources and gets the vibrator that vibrate uses
     * without a check.
     */
    public DayViewDragController(Context context) {
        this.context = context;
        asyncHandler = new AsyncEventHandler(context);
        dragValidDistance = context.getResources().getDimension(R.dimen.day_view_cover_drag_valid_distance);
        scrollAreaHeight = context.getResources().getDimension(R.dimen.day_view_cover_scroll_area);
        resizeValidRectSize = (int) context.getResources().getDimension(R.dimen.day_view_cover_resize_valid_rect_size);
        newEventHint = context.getResources().getString(R.string.day_view_new_event_hint);
        actionBarHeight = context.getResources().getDimension(R.dimen.all_in_one_actionbar_height);
        memoWidth = context.getResources().getDimension(R.dimen.memo_fame_width);
        scrollHandler = new AutoScrollHandler();
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        calendarHelper = CalendarController.getInstance(context);
    }

    /**
     * Starts a drag at the touch point: an existing eventItem is copied into the rect and opens
     * the memo flow, while a null eventItem gives a one-cell rect for a new event.
     */
    public void startDrag(MotionEvent event, int julianDay, EventItem eventItem, DayView view, int dayCount,
                          int dayIndex) {
        state = STATE_MOVE;
        scrollSpeed = view.getSuitScrollSpeed();// 获取当前dayView合适的滚动速度
        dragMode = DRAG_MODE_CREATE;
        recordTouch(event);
        memoState = MEMO_STATE_NONE;
        // 如果拖动的不是新建日程
        if (eventItem != null) {
            // dayCount 1 is logged as the day view, any other count as the week view.
            AnalyticsSender.sendEvent(context, dayCount == 1 ? "EVENT-VIEW_DAY-09" : "EVENT-VIEW_WEEK-09");
            dragRect = new DragRect(event, julianDay, eventItem, view, dayCount, dayIndex);
            if (listener != null) {
                memoState = MEMO_STATE_APPEAR;
                listener.onMemoShow();// 拖动一个已存在事件， 备忘录态势开启
            }
        } else {
            AnalyticsSender.sendEvent(context, dayCount == 1 ? "EVENT-VIEW_DAY-08" : "EVENT-VIEW_WEEK-08");
            dragRect = new DragRect(event, julianDay, newEventHint, view, dayCount, dayIndex);
        }
        // Must follow rect creation: it adds actionBarHeight to top and bottom and makes the
        // shifted values the rect's originals.
        dragRect.setTopOffset(actionBarHeight);// 创建日程时使用，减去actionbar的高度
        dragCallback.onDragRectChanged(dragRect);
    }

    private Vibrator vibrator;

    /**
     * Vibrates and puts both the anchor and the current point on the touch, so the next move
     * starts from a zero difference.
     */
    private void recordTouch(MotionEvent event) {
        vibrate();
        downX = event.getX();
        downY = event.getY();
        currentX = event.getX();
        currentY = event.getY();
    }

    public void vibrate() {
        vibrator.vibrate(100);
    }

    /**
     * Returns false without changing any state when isDragDisabledFor rejects the view; actions
     * other than the four below also return false.
     */
    public boolean handleTouch(View view, MotionEvent event) {
        if (isDragDisabledFor(view)) {
            return false;
        }
        boolean result = false;
        switch (MotionEventCompat.getActionMasked(event)) {
            case MotionEvent.ACTION_DOWN:
                result = handleActionDown(event);
                break;
            case MotionEvent.ACTION_UP:
                result = handleActionUp(event);
                break;
            case MotionEvent.ACTION_MOVE:
                result = handleActionMove(event);
                break;
            case MotionEvent.ACTION_CANCEL:
                result = handleActionCancel(event);
                break;
        }
        return result;
    }

    /**
     * A new drag mode is chosen only in the isMoving state, after an earlier up left a rect
     * waiting; while selecting, dragMode stays DRAG_MODE_CREATE. A touch off the rect ends the
     * drag on screen here, and state is cleared on the following up.
     */
    private boolean handleActionDown(MotionEvent event) {
        recordTouch(event);
        if (isMoving()) {
            dragMode = computeDragMode();
        }
        if (dragMode == DRAG_MODE_CANCEL) {
            notifyDragEnd();
        } else if (dragMode == DRAG_MODE_CREATE) {
            // Re-clamps the rect into the visible grid, which may scroll the view so its top
            // shows.
            dragRect.clampToView(event);
        }
        return true;
    }

    /**
     * 计算触摸模式
     *
     * @return
     */
    private int computeDragMode() {
        // Uses the point recorded by recordTouch. The top handle is tested before the bottom one,
        // so on a rect short enough for both bands to overlap the top wins. Example: left 100,
        // right 300 and resizeValidRectSize 30 give a handle column of x in (170, 230).
        int mode;
        int centerX = (int) ((dragRect.getLeft() + dragRect.getRight()) / 2);
        boolean isTouchingCenterX = currentX > centerX - resizeValidRectSize//
                && currentX < centerX + resizeValidRectSize;
        boolean canResizingFromTop = isTouchingCenterX && isInVerticalRange(dragRect.getTop());
        if (canResizingFromTop) {
            mode = DRAG_MODE_TOP;
        } else {
            boolean canResizingFromBottom = isTouchingCenterX //
                    && isInVerticalRange(dragRect.getBottom());
            if (canResizingFromBottom) {
                mode = DRAG_MODE_BOTTOM;
            } else {
                // 如果点到空白区域，取消拖动
                boolean outsideLeft = currentX < dragRect.getLeft();
                boolean outsideRight = currentX > dragRect.getRight();
                // Rect edges are in grid coordinates; subtracting scrollY and adding offsetY turns
                // them into touch coordinates, so top 900, scrollY 600 and offsetY 100 compare at
                // y 400.
                boolean outsideTop = currentY < dragRect.getTop() - dragRect.getScrollY() + dragRect.getOffsetY();
                boolean outsideBottom = currentY > dragRect.getBottom() - dragRect.getScrollY()
                        + dragRect.getOffsetY();
                if (outsideLeft //
                        || outsideRight //
                        || outsideTop //
                        || outsideBottom) {
                    mode = DRAG_MODE_CANCEL;
                } else {
                    mode = DRAG_MODE_CREATE;
                }
            }
        }
        return mode;
    }

    /**
     * Applies the same grid-to-touch conversion; target 900, scrollY 600, offsetY 100 and size 30
     * accept y in (370, 430).
     */
    private boolean isInVerticalRange(float target) {
        float topVariety = target - dragRect.getScrollY() + dragRect.getOffsetY();
        boolean valid = //
                currentY > topVariety - resizeValidRectSize//
                        && currentY < topVariety + resizeValidRectSize;
        return valid;
    }

    /**
     * Applies the finger's move since the anchor to the rect according to dragMode, then decides
     * auto-scroll and memo hover, notifies the callback, and advances the anchor if the step was
     * large enough.
     */
    private boolean handleActionMove(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        float moveDiffX = x - downX;
        float moveDiffY = y - downY;
        // True while the step is still inside the slop, so every edit below runs only on !valid.
        boolean valid = isWithinTapSlop(moveDiffX, moveDiffY);
        boolean moving = isMoving();
        final float mvTop = dragRect.getTop() + moveDiffY;
        final float mvBottom = dragRect.getBottom() + moveDiffY;
        final float mvRight = dragRect.getRight() + moveDiffX;
        final float mvLeft = dragRect.getLeft() + moveDiffX;
        // In the isMoving state the allowed vertical band is shifted down by the rect's top offset
        // too.
        final float no_drag_range = dragRect.getOffsetY();// headerView的高度
        boolean canMoveVertical = y > no_drag_range + (moving ? dragRect.getTopOffset() : 0)//
                && y < dragRect.getMaxBottom() + (moving ? dragRect.getTopOffset() : 0);
        // Horizontal moves are accepted only while x lies inside the visible width that starts at
        // the view's x scroll.
        boolean canMoveHorizontal = x > dragRect.getScrollX()//
                && x < dragRect.getScrollX() + dragRect.getViewWidth();
        switch (dragMode) {
            case DRAG_MODE_CREATE:
                // 移动整个矩形
                if (!valid) {
                    dragRect.setTop(mvTop);
                    dragRect.setBottom(mvBottom);
                }
                if (!valid && canMoveHorizontal) {
                    dragRect.setLeft(mvLeft);
                    dragRect.setRight(mvRight);
                    // Moves julianDay along with the column under the finger.
                    dragRect.updateDayIndex(x);
                }
                break;
            case DRAG_MODE_TOP:
                // 当滑动的y坐标没在可调整范围外时，或者滑动距离过小时，不做调整片的时间大小的处理
                // canMoveVertical是判断触摸点的y坐标是否超出可视区域
                if (!valid && canMoveVertical) {
                    // 调整时，矩形的高度至少为一个最小高度
                    if (dragRect.getBottom() - mvTop > dragRect.getMinCellHeight()) {
                        // Example: bottom 500 and a proposed top of 460 leave 40 px; with a
                        // minimum cell height of 48 the top stays put.
                        dragRect.setTop(mvTop);
                    }
                }
                break;
            case DRAG_MODE_BOTTOM:
                // 当滑动的y坐标没在可调整范围外时，或者滑动距离过小时，不做调整片的时间大小的处理
                if (!valid && canMoveVertical) {
                    // 调整时，矩形的高度至少为一个最小高度
                    if (mvBottom - dragRect.getTop() > dragRect.getMinCellHeight()) {
                        dragRect.setBottom(mvBottom);
                    }
                }
                break;
            default:
                return false;
        }
        // Kept so scrolling starts only when the mode changes, not again on every move.
        int lastScrollMode = scrollMode;
        // 确定自动滚动的模式
        if (scrollMode == SCROLL_MODE_NONE) {
            // Vertical edges are checked first: y within scrollAreaHeight below the header picks
            // DOWN, y within twice that above the bottom picks UP. Example: offsetY 100,
            // scrollAreaHeight 40 and no top offset give DOWN for y below 140.
            if (event.getY() < no_drag_range + (moving ? dragRect.getTopOffset() : 0) + scrollAreaHeight) {
                scrollMode = SCROLL_MODE_DOWN;
            } else if (event.getY() > dragRect.getViewHeight()//
                    + (moving ? dragRect.getTopOffset() : 0)//
                    - scrollAreaHeight * 2) {
                scrollMode = SCROLL_MODE_UP;
            }
        }
        // Only when no vertical edge matched, a left band twice scrollAreaHeight wide picks LEFT
        // and a right band once as wide picks RIGHT.
        if (scrollMode == SCROLL_MODE_NONE) {
            if (event.getX() < dragRect.getScrollX() + scrollAreaHeight * 2) {
                scrollMode = SCROLL_MODE_LEFT;
            } else if (event.getX() > dragRect.getScrollX() + dragRect.getViewWidth()//
                    - scrollAreaHeight) {
                scrollMode = SCROLL_MODE_RIGHT;
            }
        }
        // 当滑动的y坐标在备忘录范围
        boolean memoState = event.getY() < (moving ? dragRect.getTopOffset() : 0)
                && event.getX() > dragRect.getViewWidth() - memoWidth;
        // 当触摸点在自动滚动区域时
        if (scrollMode != SCROLL_MODE_NONE) {
            // The finger back in the inner area, bounded by the same band widths as the edge
            // tests, or over the memo area stops auto-scroll.
            if (event.getX() < dragRect.getScrollX() + dragRect.getViewWidth() - scrollAreaHeight
                    && event.getX() > dragRect.getScrollX() + 2 * scrollAreaHeight
                    && event.getY() > dragRect.getOffsetY() + (moving ? dragRect.getTopOffset() : 0)//
                    + scrollAreaHeight//
                    && event.getY() < dragRect.getViewHeight() + (moving ? dragRect.getTopOffset() : 0)//
                    - 2 * scrollAreaHeight//
            ) {
                // 离开自动滚动区域时取消滚动
                scrollMode = SCROLL_MODE_NONE;
            } else if (memoState) {
                // 在备忘录区域时也取消滚动
                scrollMode = SCROLL_MODE_NONE;
            }
        }
        // 备忘录态势开启状态下， 拖动事件到备忘录
        if (this.memoState != MEMO_STATE_NONE) {
            // memoState here is the local hover flag, which shadows the field: true when y is
            // above the rect's top offset (above 0 outside the isMoving state) and x within
            // memoWidth of the right edge. Enter and exit are each reported once per crossing.
            if (memoState && this.memoState == MEMO_STATE_APPEAR) {
                this.memoState = MEMO_STATE_ENTER;
                if (listener != null) {
                    listener.onMemoEnter();  //备忘录态势下，拖动事件到备忘录，备忘录区域显示为红色
                }
            } else if (!memoState && this.memoState == MEMO_STATE_ENTER) {
                this.memoState = MEMO_STATE_APPEAR;
                if (listener != null) {
                    listener.onMemoExit();  //拖动事件移出备忘录，备忘录区域显示恢复原状
                }
            }
        }
        // 如果滚动状态为无
        if (scrollMode == SCROLL_MODE_NONE) {
            // Drops any queued scroll step, so leaving the edge stops scrolling at once.
            scrollHandler.removeCallbacksAndMessages((null));
        } else {
            if (lastScrollMode != scrollMode) {
                // 记录本次移动的距离，供自动滚动使用
                if (scrollMode == SCROLL_MODE_DOWN) {
                    // Compares the rect's current edges with the proposed ones; where the edges
                    // were already moved above, the difference is 0.
                    pendingScrollOffset = (int) (dragRect.getTop() - mvTop);
                    scrollHandler.performVerticalScroll();
                } else if (scrollMode == SCROLL_MODE_UP) {
                    pendingScrollOffset = (int) (mvBottom - dragRect.getBottom());
                    scrollHandler.performVerticalScroll();
                } else if (scrollMode == SCROLL_MODE_LEFT) {
                    scrollOffset = (int) (mvRight - dragRect.getRight());
                    scrollHandler.performHorizontalScroll();
                } else if (scrollMode == SCROLL_MODE_RIGHT) {
                    scrollOffset = (int) (dragRect.getLeft() - mvLeft);
                    scrollHandler.performHorizontalScroll();
                }
            }
        }
        // 通知数据更新
        if (dragMode == DRAG_MODE_CREATE) {
            // Whole-rect moves report onDragStart, edge moves report onDragModeChanged with the
            // mode.
            notifyDragUpdate();
        } else {
            notifyDragScroll();
        }
        // Advances the anchor only after a step beyond the slop, so moves under 5 px add up until
        // one passes it.
        if (!valid) {
            downY = y;
            downX = x;
        }
        return true;
    }

    /**
     * True when both axes moved under 5 px: dx 3 and dy 4 are ignored, dy 5 is not.
     */
    private boolean isWithinTapSlop(float moveDiffX, float moveDiffY) {
        return Math.abs(moveDiffX) < 5//
                && Math.abs(moveDiffY) < 5;
    }

    /**
     * Ends the gesture. A tap while selecting restores the rect and keeps an existing event in the
     * isMoving state, while a real drag goes idle. In the isMoving state a cancel gesture ends the
     * drag, a whole-rect move goes idle and an edge resize returns to DRAG_MODE_CREATE for the
     * next touch. An idle result is then put in the memo area, cancelled over the action bar, or
     * saved.
     */
    private boolean handleActionUp(MotionEvent event) {
        scrollMode = SCROLL_MODE_NONE;
        if (isSelecting()) {
            // currentX and currentY still hold the point from startDrag or the last down, while
            // downX and downY followed the finger, so this measures the gesture's total travel.
            if (Math.abs(currentX - downX) < dragValidDistance//
                    && Math.abs(currentY - downY) < dragValidDistance) {
                // 说明只是单纯的选中了Grid
                state = dragRect.getEventId() >= 0 ? STATE_RESIZE : STATE_NONE;
                dragRect.resetToOriginal();// 恢复初始尺寸
                dragRect.snapToGrid();
                notifyDragMode(true);
            } else {
                // 这里表示拖动无效，进入原始状态
                state = STATE_NONE;
                dragMode = 0;
            }
        } else if (isMoving()) {
            if (dragMode == DRAG_MODE_CANCEL) {
                // 取消数据更新
                state = STATE_NONE;
                dragMode = 0;
                notifyDragEnd();
                if (dragRect != null && dragRect.getEventId() > 0 && listener != null) {
                    listener.onDragAction(DragListener.DragAction.DRAG_CANCEL);
                }
                // state was just set to STATE_NONE, so this returns false.
                return state != STATE_NONE;
            } else if (dragMode == DRAG_MODE_CREATE) {
                state = STATE_NONE;
            } else {
                // 更新模式
                dragMode = DRAG_MODE_CREATE;
            }
        }
        // Also reached when the machine was idle before this up; the y test uses actionBarHeight,
        // the same value given to the rect as its top offset.
        if (isIdle()) {
            if (event.getY() < actionBarHeight) {
                // 触摸点在Actionbar区域
                if (event.getX() > dragRect.getViewWidth() - memoWidth) {// 在备忘录区域
                    // Dropping on the memo area converts the event through ConvertEventHelper
                    // instead of saving new times.
                    saveToMemo();// 保存至备忘录
                    if (listener != null) {
                        listener.onDragAction(DragListener.DragAction.DRAG_IN);
                    }
                } else {
                    if (listener != null) {
                        listener.onDragAction(DragListener.DragAction.DRAG_CANCEL);
                    }
                }
                notifyDragEnd();
            } else {
                // setTop and setBottom move the originals along, so this undoes only direct edits
                // such as the clamping in clampToView, not the drag itself.
                dragRect.resetToOriginal();
                notifyDragDrop();
                saveEventChange();// 保存日程
                if (listener != null) {
                    listener.onDragAction(DragListener.DragAction.DRAG_CANCEL);
                }
            }
        }
        return true;
    }

    /**
     * Clears all three modes, drops queued scroll steps, and tells both the listener and the
     * callback that the drag ended.
     */
    private boolean handleActionCancel(MotionEvent event) {
        state = STATE_NONE;
        dragMode = 0;
        scrollMode = SCROLL_MODE_NONE;
        if (scrollHandler != null) {
            scrollHandler.removeCallbacksAndMessages(null);
        }
        if (dragRect != null && listener != null) {
            listener.onDragAction(DragListener.DragAction.DRAG_CANCEL);
        }
        notifyDragEnd();
        return true;
    }

    /**
     * 通知矩形大小更新完毕
     */
    private void notifyDragMode(boolean scrolled) {
        if (dragCallback != null) {
            dragCallback.onDragEnd(scrolled);
        }
    }

    /**
     * 通知拖动更新
     */
    private void notifyDragUpdate() {
        if (dragCallback != null) {
            dragCallback.onDragStart();
        }
    }

    private void notifyDragScroll() {
        if (dragCallback != null) {
            dragCallback.onDragModeChanged(dragMode);
        }
    }

    private void notifyDragEnd() {
        if (dragCallback != null) {
            dragCallback.onDragCancel();
        }
    }

    private void notifyDragDrop() {
        if (dragCallback != null) {
            dragCallback.onDragDrop();
        }
    }

    /**
     * 保存到备忘录
     */
    private void saveToMemo() {
        // Resets the drawn rect, logs the drop, then converts the event at the rect's current
        // start and end times.
        if (dragCallback != null) {
            dragCallback.onDragReset();
        }
        AnalyticsSender.sendEvent(context,//
                dragRect.getDayCount() == 1 //
                        ? "drag_event_from_day_view_to_memo" //
                        : "drag_event_from_week_view_to_memo");
        new ConvertEventHelper(context, null, false)//
                .convertEvent(context, dragRect.getEventId(),//
                        dragRect.getStartMillis(),// 当前拖动矩形的开始时间
                        dragRect.getEndMillis(),// 当前拖动矩形的结束时间
                        dragRect.isNewEvent());
    }

    /**
     * An existing event is updated through the async handler and a controller event is posted; a
     * new rect with a negative id goes to sendEventRelatedEvent with its start and end; any other
     * new event is updated at the CalendarContract2 uri by _id. dragRect is cleared at the end, so
     * no rect is held until the next startDrag.
     */
    private void saveEventChange() {

        long start = dragRect.getStartMillis();
        long end = dragRect.getEndMillis();
        ContentValues values = new ContentValues();
        values.put(Events.DTSTART, start);
        // Repeating events get only DTSTART; DTEND is left out of the values.
        if (!dragRect.isRepeating()) {
            values.put(Events.DTEND, end);
        }
        if (!dragRect.isNewEvent()) {
            asyncHandler.updateEvent(values, dragRect.getEventId(), context);
            calendarHelper.sendEvent(this,//
                    128L,//
                    null, null,//
                    -1L, 0);
        } else if (dragRect.getEventId() < 0) {
            calendarHelper.sendEventRelatedEvent(this,//
                    1L, //
                    -1L,//
                    start, end, //
                    0, 0,//
                    -1L);
        } else {
            asyncHandler.startUpdate(0, dragRect,//
                    CalendarContract2.CalendarColumns2.contentUri,//
                    values,//
                    "_id= ?",//
                    new String[]{String.valueOf(dragRect.getEventId())},//
                    0);
        }
        dragRect = null;
    }

    /**
     * True when idle or when the view is null; otherwise only a DayView is accepted while
     * selecting and only a DayViewDragCover while moving.
     */
    private boolean isDragDisabledFor(View eventView) {
        // 已经处于空闲状态
        if (isIdle() || eventView == null) {
            return true;
        }
        boolean isAllowed = false;
        // 正在新建日程
        if (isSelecting()) {
            // 如果是新建时，无法点击其他View
            isAllowed = isDayViewView(eventView);
        } else {// 正在拖动日程
            isAllowed = isDragCoverView(eventView);
        }
        return !isAllowed;
    }

    private boolean isSelecting() {
        return state == STATE_MOVE;
    }

    private boolean isMoving() {
        return state == STATE_RESIZE;
    }

    public boolean isIdle() {
        return state == STATE_NONE;
    }

    /**
     * 开启自动滚动
     */
    private class AutoScrollHandler extends Handler {
        /**
         * Each message runs one more scroll step unless the rect is gone, the mode is cancel or
         * scrolling was turned off, in which case the mode becomes NONE and the queue is cleared.
         */
        @Override
        public void handleMessage(Message msg) {
            if (dragRect == null//
                    || dragMode == DRAG_MODE_CANCEL//
                    || scrollMode == SCROLL_MODE_NONE) {
                scrollMode = SCROLL_MODE_NONE;
                removeCallbacksAndMessages(null);
            } else {
                switch (scrollMode) {
                    case SCROLL_MODE_UP:
                    case SCROLL_MODE_DOWN:
                        performVerticalScroll();
                        break;
                    case SCROLL_MODE_LEFT:
                    case SCROLL_MODE_RIGHT:
                        performHorizontalScroll();
                        break;
                    case SCROLL_MODE_NONE:
                    default:
                        break;
                }
            }
            // Cleared after each handled message, so the finger's move adds only to the steps run
            // before the first message finishes; later steps use scrollSpeed alone.
            pendingScrollOffset = 0;
            scrollOffset = 0;
        }

        /**
         * 在屏幕水平方向进行自动滚动
         */
        void performHorizontalScroll() {
            // Moves the rect and view to the previous or next page of dayCount days and queues the
            // next step AUTO_SCROLL_DELAYED ms later.
            final boolean isScrollLeft = scrollMode == SCROLL_MODE_LEFT;
            dragRect.shiftDay(isScrollLeft);
            if (dragCallback != null) {
                dragCallback.onScrollStep(isScrollLeft ? -1 : 1);
            }
            scrollHandler.sendEmptyMessageDelayed(0, AUTO_SCROLL_DELAYED);
        }

        /**
         * 在屏幕垂直方向进行自动滚动
         */
        void performVerticalScroll() {
            // Example: pendingScrollOffset 6 and scrollSpeed 4 give +10 for UP and -10 for DOWN.
            // Whole-rect drags move rect and view together; edge drags move only the dragged edge.
            int curScrollOffsetY = pendingScrollOffset + scrollSpeed;
            if (scrollMode == SCROLL_MODE_DOWN) {
                curScrollOffsetY = -curScrollOffsetY;
            }
            boolean dragSuccess = true;
            if (dragMode == DRAG_MODE_CREATE) {
                dragSuccess = dragRect.scrollBy(curScrollOffsetY);
            } else {
                dragSuccess = dragRect.scrollEdge(//
                        curScrollOffsetY, dragMode == DRAG_MODE_TOP);
            }
            if (dragSuccess) {
                // Steps repeat about every millisecond until DragRect reports that the view cannot
                // scroll further.
                sendEmptyMessageDelayed(0, 1);
            } else {
                scrollMode = SCROLL_MODE_NONE;
                removeCallbacksAndMessages(null);
                notifyDragMode(false);
            }
        }
    }

    void setDragCallback(DragCallback callback) {
        dragCallback = callback;
    }

    private boolean isDragCoverView(View view) {
        // Compares simple class names, so a subclass under another name does not match.
        return DayViewDragCover.class.getSimpleName()//
                .equals(view.getClass().getSimpleName());
    }

    private boolean isDayViewView(View view) {
        return DayView.class.getSimpleName()//
                .equals(view.getClass().getSimpleName());
    }

    /**
     * Removes queued scroll steps and query messages and drops both handlers.
     */
    public void release() {
        if (scrollHandler != null) {
            scrollHandler.removeCallbacksAndMessages(null);
            scrollHandler = null;
        }
        if (asyncHandler != null) {
            asyncHandler.removeCallbacksAndMessages(null);
            asyncHandler = null;
        }
    }

    private class AsyncEventHandler extends AsyncQueryService {
        public AsyncEventHandler(Context context) {
            super(context);
        }

        @Override
        protected void onUpdateComplete(int token, Object cookie, int result) {
            super.onUpdateComplete(token, cookie, result);
        }
    }

    public void setListener(DragListener listener) {
        this.listener = listener;
    }

    /**
     * Forwards to the listener only when one is set.
     */
    public void notifyScrollTop() {
        if (listener != null)
            listener.onScrollTop();
    }

    public void notifyScrollBottom() {
        if (listener != null)
            listener.onScrollBottom();
    }

}
