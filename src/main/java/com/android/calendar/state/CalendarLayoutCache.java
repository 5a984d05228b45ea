/*
 * A single shared holder for month-view state: layout flags, start and end row indexes, an anchor
 * time, hover and drag flags, the current MonthMetrics provider and per-row event lists. Most
 * members are plain accessors with no checks. getEventsAt returns nothing until both a provider
 * and event lists are set. getEventRect turns an EventItem's float bounds into a pixel Rect that
 * is clipped to a visible vertical range.
 */
package com.android.calendar.state;

import android.graphics.Rect;
import android.text.format.Time;

import com.android.calendar.CalendarMonthView;
import com.android.calendar.EventItem;

import java.util.ArrayList;

/**
 * 日历布局cache类
 */

public class CalendarLayoutCache {

    public static CalendarLayoutCache instance;
    private boolean needsLayout = false;
    private boolean layoutValid = false;
    /**
     * Both start at -1; while endIndex is -1, getEventsAt returns null for every row index of 0 or
     * more.
     */
    private int startIndex = -1, endIndex = -1;
    private Time anchorTime = new Time();
    private boolean hovering = false;
    private boolean dragging = false;
    private CalendarMonthView.MonthMetrics provider;
    private ArrayList<ArrayList<EventItem>> eventLists;

    /**
     * Fixed insets: only the left edge is offset, by 1 pixel, and GUTTER 1 splits into halves of 0
     * and 1.
     */
    private static int TOP_OFFSET = 0;
    private static int BOTTOM_OFFSET = 0;
    private static int LEFT_OFFSET = 1;
    private static int GUTTER = 1;


    private CalendarLayoutCache() {
    }

    /**
     * Creates the instance on the first call; synchronized so two threads cannot both create one.
     */
    public static synchronized CalendarLayoutCache getInstance() {
        instance = (instance == null) ? new CalendarLayoutCache() : instance;
        return instance;
    }

    public boolean getLayoutValid() {
        return layoutValid;
    }

    public void setLayoutValid(boolean layoutValid) {
        this.layoutValid = layoutValid;
    }

    public boolean getNeedsLayout() {
        return needsLayout;
    }

    public void setNeedsLayout(boolean needsLayout) {
        this.needsLayout = needsLayout;
    }

    public void setProvider(CalendarMonthView.MonthMetrics provider) {
        this.provider = provider;
    }

    public CalendarMonthView.MonthMetrics getProvider() {
        return provider;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public Time getAnchorTime() {
        return anchorTime;
    }

    public void setAnchorTime(Time anchorTime) {
        this.anchorTime = anchorTime;
    }

    public boolean getHovering() {
        return hovering;
    }

    public void setHovering(boolean hovering) {
        this.hovering = hovering;
    }

    public boolean getDragging() {
        return dragging;
    }

    public void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    public void setEventLists(ArrayList<ArrayList<EventItem>> eventLists) {
        this.eventLists = eventLists;
    }

    public Rect getEventRect(EventItem item, int topEdge, int bottomEdge) {
        Rect temp = new Rect();

        // Make sure the top and bottom edges are in the visible range
        temp.top = Math.max((int) item.top + TOP_OFFSET, topEdge);
        temp.bottom = Math.min((int) item.bottom - BOTTOM_OFFSET, bottomEdge);

        temp.left = (int) item.left + LEFT_OFFSET;
        temp.right = (int) item.right;

        // For GUTTER 1, floor(0.5) is 0 and ceil(0.5) is 1, so the extra pixel comes off the
        // bottom and right sides only.
        int halfGutter = (int) Math.floor(GUTTER / 2.0f);
        int _halfGutter = (int) Math.ceil(GUTTER / 2.0f);

        // Shrink the rect by half a gutter on each side
        temp.top = Math.max((int) item.top + TOP_OFFSET + halfGutter, topEdge);
        temp.bottom = Math.min((int) item.bottom - BOTTOM_OFFSET - _halfGutter, bottomEdge);
        temp.left += halfGutter;
        temp.right -= _halfGutter;

        return temp;
    }

    public ArrayList<EventItem> getEventsAt(int position) {
        // Returns null when there is no provider or no event lists.
        if (provider == null || CollectionUtils.isEmpty(eventLists)) return null;
        int row = provider.getRowAt(position);
        // Rows past the shared instance's endIndex give null.
        if (row <= CalendarLayoutCache.getInstance().getEndIndex()) {
            return eventLists.get(row);
        }
        return null;
    }


}
