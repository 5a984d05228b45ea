/*
 * Holds the rectangle being dragged in grid coordinates, where y already includes the day view's
 * vertical scroll, along with the event's id, times and days. Sizes and scroll values are read
 * live from the current DayView, and the getLocal methods subtract the scroll to get screen
 * positions. originalTop and originalBottom follow setTop and setBottom, so resetToOriginal undoes
 * only direct edits. Auto-scroll calls scrollBy or scrollEdge, which move edges and view scroll
 * together, and shiftDay swaps in the neighbouring DayView page.
 */
package com.android.calendar.drag;

import android.content.Context;
import android.text.format.Time;
import android.view.MotionEvent;

import com.android.calendar.DayView;
import com.android.calendar.EventItem;
import com.android.calendar.utils.CalendarColorUtils;

public class DragRect {
    /**
     * Zero until setTopOffset, which the controller calls with the action bar height; the clamps
     * in clampToView, scrollBy and scrollEdge measure from it.
     */
    private float gridTop;// 开始拖动时Grid距离dayView顶部的距离
    private int julianDay;
    private boolean isAllDay;
    private long eventId;// 正在拖动的日程id
    private int color;
    private int endDay;
    private float leftEdge;
    private float top;
    private float rightEdge;
    private float bottom;
    private long startMillis;
    private boolean isRepeating;
    private CharSequence title;
    private int startDay;
    private float originalTop;
    private float originalBottom;
    private long endMillis;

    private DayView dayView;
    private boolean isNewEvent;
    private int dayCount;
    private float dayWidth;
    private int dayIndex;

    /**
     * 拖动已经存在的日程
     */
    DragRect(MotionEvent e, int julianDay, EventItem eventItem, //
             DayView view, int dayCount, int dayIndex) {
        // Copies the item's geometry, times and days, then clamps into view while gridTop is still
        // 0.
        dayView = view;
        eventId = eventItem.id;
        rightEdge = eventItem.right;
        leftEdge = eventItem.left;
        title = eventItem.title;
        top = originalTop = eventItem.top;
        bottom = originalBottom = eventItem.bottom;
        color = eventItem.color;
        startMillis = eventItem.startMillis;
        endMillis = eventItem.endMillis;
        isRepeating = eventItem.isRepeating;
        isAllDay = eventItem.allDay;
        this.julianDay = julianDay;
        startDay = eventItem.startDay;
        endDay = eventItem.endDay;
        isNewEvent = eventItem.isNewEvent;

        this.dayCount = dayCount;
        float actualWidth = getViewWidth() - getOffsetX();
        // Leaves one pixel per day for separators: width 1080, offsetX 60 and 7 days give (1020 -
        // 7) / 7, about 144.7 px.
        dayWidth = (actualWidth - dayCount) / dayCount;

        this.dayIndex = dayIndex;
        clampToView(e);
    }

    /**
     * 创建新的日程
     */
    DragRect(MotionEvent e, int julianDay, String hint, //
             DayView view, int dayCount, int dayIndex) {
        // Builds a rect one day wide and one cell tall with the touch 40% from its left and 60%
        // from its top, no times (-1) and all day fields on julianDay.
        dayView = view;
        eventId = -1;
        isNewEvent = true;
        title = hint;

        this.dayCount = dayCount;
        float actualWidth = getViewWidth() - getOffsetX();
        float cellHeight = getCellHeight();
        dayWidth = (actualWidth - dayCount) / dayCount;

        this.dayIndex = dayIndex;
        leftEdge = e.getX() - dayWidth * 0.4f;
        rightEdge = leftEdge + dayWidth;
        // Example: y 500, offsetY 100, scrollY 300 and cell height 100 give top 640 and bottom
        // 740.
        top = e.getY() - getOffsetY() + getScrollY() - cellHeight * 0.6f; // 触摸点位置换算到grid坐标
        originalTop = top;
        bottom = top + cellHeight;
        originalBottom = bottom;
        color = 0xFF43A4EF;
        startMillis = -1;
        endMillis = -1;
        isRepeating = false;
        isAllDay = false;
        this.julianDay = julianDay;
        startDay = julianDay;
        endDay = julianDay;
    }

    /**
     * For multi-day events, a top that starts on an earlier day, or a bottom near the grid end for
     * a later day, is set from the time offset against this day. A top above the visible area is
     * then raised no higher than gridTop and the view scrolls to show it with 10% of the grid
     * height above.
     */
    void clampToView(MotionEvent e) {
        if (startDay < julianDay && top <= gridTop) {
            originalTop = top = -getSnapOffset(startMillis);
        }
        if (endDay > julianDay && bottom + 5 * getMinuteHeight() >= getMaxBottom()) {
            originalBottom = bottom = getSnapOffset(endMillis);
        }
        // These booleans shadow the top and bottom fields, which is why the fields are written
        // through this.
        boolean top = (this.top < getScrollY());// grid的顶部已经超出了可视区域
        int realHeight = getGridAreaHeight();
        if (top) {
            if (this.top < gridTop) {
                this.top = gridTop;
            }
            // A showTop at or above gridTop becomes 0, scrolling the view to its start.
            int showTop = (int) (this.top - realHeight * 0.1f);
            showTop = showTop <= gridTop ? 0 : showTop;
            dayView.setViewStartY(showTop);
        }
        boolean bottom = this.bottom > getScrollY() + realHeight + gridTop;// grid的底部超出了可视区域
        if (top && bottom) {// 上下都超出可视区域时，限制底部位置
            // When both ends are out of view the bottom is cut to 90% of the visible grid.
            this.bottom = getScrollY() + gridTop + realHeight * 0.9f;
        }
    }

    /**
     * Minutes between millis and the start of julianDay, rounded by roundMinutes, times the minute
     * height.
     */
    private float getSnapOffset(long millis) {
        Time time = new Time();
        time.setJulianDay(julianDay);
        long timeInMillis = time.normalize(false);
        long diff = Math.abs(timeInMillis - millis);
        float minuteHeight = getMinuteHeight();
        return minuteHeight * roundMinutes(minuteHeight,
                (int) (float) (diff / (60 * 1000L)));
    }

    /**
     * Works out to diffMinutes minus (hour + 1) / minuteHeight, truncated in the minutes part; the
     * loop only moves whole hours. Example: 150 at minute height 2 gives 28, then 88 with one
     * hour, so 148.
     */
    private int roundMinutes(float minuteHeight, int diffMinutes) {
        int hour = diffMinutes / 60;
        int minutes = (int) (diffMinutes % 60 - (hour + 1) / minuteHeight);
        while (minutes < 60) {
            minutes += 60;
            hour--;
        }
        minutes = minutes + hour * 60;
        return minutes;
    }

    void resetToOriginal() {
        top = originalTop;
        bottom = originalBottom;
    }

    private float getCellHeight() {
        return dayView.getCellHeight();
    }

    public long getEventId() {
        return eventId;
    }

    public boolean isNewEvent() {
        return isNewEvent;
    }

    public float getLeft() {
        return leftEdge;
    }

    public float getRight() {
        return rightEdge;
    }

    public float getTop() {
        return top;
    }

    public float getBottom() {
        return bottom;
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * A color of 0 falls back to CalendarColorUtils.blueColor.
     */
    public int getColor() {
        return color == 0 ? CalendarColorUtils.blueColor : color;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public boolean isRepeating() {
        return isRepeating;
    }

    /**
     * Screen positions: grid value minus the view's scroll, truncated to int.
     */
    int getLocalLeft() {
        return (int) (leftEdge - getScrollX());
    }

    int getLocalTop() {
        return (int) (top - getScrollY());
    }

    int getLocalRight() {
        return (int) (rightEdge - getScrollX());
    }

    int getLocalBottom() {
        return (int) (bottom - getScrollY());
    }

    public int getMinCellHeight() {
        return DayView.getMinCellHeight();
    }

    int getScrollY() {
        return dayView.getViewStartY();
    }

    int getScrollX() {
        return dayView.getViewStartX();// 获取日视图的X偏移量
    }

    int getOffsetX() {
        return dayView.getOffsetX();
    }

    int getOffsetY() {
        return dayView.getOffsetY();
    }

    int getViewHeight() {
        return dayView.getViewHeight();
    }

    private int getGridAreaHeight() {
        return dayView.getGridAreaHeight();
    }

    int getViewWidth() {
        return dayView.getViewWidth();
    }

    float getMaxBottom() {
        return dayView.getMaxBottom();
    }

    /**
     * Acts only when DayView.canScroll allows delta. A bottom past getMaxBottom plus gridTop is
     * pinned there and the top moved up by the excess, keeping the height. Returning false ends
     * auto-scroll.
     */
    boolean scrollBy(int delta) {
        float mvTop = top + delta;
        float mvBottom = bottom + delta;
        boolean scrolled = dayView.canScroll(delta);
        boolean scrollUp = delta < 0;
        if (scrolled) {
            if (!scrollUp && //
                    (mvBottom > getMaxBottom() + gridTop)) {
                mvTop -= (mvBottom - getMaxBottom() - gridTop);
                mvBottom = getMaxBottom() + gridTop;
            }
            setTop(mvTop);
            setBottom(mvBottom);
            dayView.setViewStartY(getScrollY() + delta);
        }
        return scrolled;
    }

    /**
     * 上下边拖动并且当超出范围时滚动
     *
     * @param resizeTop 是否为拖动顶部
     */
    boolean scrollEdge(int delta, boolean resizeTop) {
        // A step that would leave less than the minimum cell height changes nothing yet returns
        // true, so auto-scroll goes on; a top above gridTop becomes scroll position plus gridTop,
        // and a bottom past the grid end is pinned there.
        boolean scrolled = dayView.canScroll(delta);
        if (scrolled) {
            if (resizeTop) {
                float mvTop = top + delta;
                if (mvTop > bottom - getMinCellHeight()) {
                    return true;
                }
                // Top是顶部超出了可视化区域
                if (mvTop < gridTop) {
                    mvTop = getScrollY() + gridTop;
                }
                setTop(mvTop);
            } else {
                float mvBottom = bottom + delta;
                if (mvBottom < top + getMinCellHeight()) {
                    return true;
                }
                // 如果底部超出可视化区域
                if (mvBottom > getMaxBottom() + gridTop) {
                    mvBottom = getMaxBottom() + gridTop;
                }
                setBottom(mvBottom);
            }
            dayView.setViewStartY(dayView.getViewStartY() + delta);
        }
        return scrolled;
    }

    public void setLeft(float left) {
        leftEdge = left;
    }

    public void setBottom(float bottom) {
        originalBottom += (bottom - this.bottom);
        this.bottom = bottom;
    }

    public void setRight(float right) {
        rightEdge = right;
    }

    /**
     * Moves originalTop by the same delta, so drags survive resetToOriginal.
     */
    public void setTop(float top) {
        originalTop += (top - this.top);
        this.top = top;
    }

    public void setStartMillis(long startMillis) {
        this.startMillis = startMillis;
    }

    public void setEndMillis(long endMillis) {
        this.endMillis = endMillis;
    }

    float getMinuteHeight() {
        return dayView.getEventGeometry().getMinuteHeight();
    }

    @Override
    public String toString() {
        return "DragRect{" +//
                "eventId=" + eventId +//
                ", left=" + leftEdge +//
                ", right=" + rightEdge +//
                ", top=" + top +//
                ", bottom=" + bottom +//
                ", title=" + title +//
                ", color=" + color +//
                ", startMillis=" + startMillis +//
                ", endMillis=" + endMillis +//
                ", isRepeating=" + isRepeating +//
                ", isAllDay=" + isAllDay +//
                ", viewStartY=" + getScrollY() +//
                '}';
    }

    /**
     * Returns julianDay, the day under the rect, not startDay.
     */
    public int getStartDay() {
        return julianDay;
    }

    String formatTime(Context context) {
        return dayView.formatTimeRange(context, startMillis, endMillis);
    }

    /**
     * Only for negative ids: aligns the left edge to column dayIndex counting one pixel per
     * separator and keeps the width; offsetX 60, column width 144.7 and index 2 give 351.4.
     */
    void snapToGrid() {
        if (eventId < 0) {
            float width = rightEdge - leftEdge;
            leftEdge = getOffsetX() + dayIndex * dayWidth + dayIndex;
            rightEdge = leftEdge + width;
        }
    }

    /**
     * Column under x, floored at 0; julianDay moves by the change in column, so x 400, offsetX 60
     * and width 144.7 give column 2, one day on from column 1.
     */
    public void updateDayIndex(float x) {
        int targetIndex = (int) ((x - getOffsetX()) / dayWidth);
        if (targetIndex < 0) {
            targetIndex = 0;
        }
        julianDay = (targetIndex - dayIndex + julianDay);
        dayIndex = targetIndex;
    }

    public int getDayIndex() {
        return dayIndex;
    }

    /**
     * Moves all three day fields by a page of dayCount days, takes the DayView from switchView and
     * carries the vertical scroll over.
     */
    void shiftDay(boolean scrolledLeft) {
        int dayOffset = scrolledLeft ? -dayCount : dayCount;
        julianDay += dayOffset;
        startDay += dayOffset;
        endDay += dayOffset;
        final int viewStartY = dayView.getViewStartY();
        dayView = (DayView) dayView.switchView(scrolledLeft);
        dayView.setViewStartY(viewStartY);
    }

    public float getTopOffset() {
        return gridTop;
    }

    public int getDayCount() {
        return dayCount;
    }

    /**
     * Shifts both edges down by topOffset and makes those the new originals; a second call adds
     * the offset again.
     */
    public void setTopOffset(float topOffset) {
        this.gridTop = topOffset;
        this.top = top + topOffset;
        this.bottom = bottom + topOffset;
        this.originalTop = top;
        this.originalBottom = bottom;
    }
}
