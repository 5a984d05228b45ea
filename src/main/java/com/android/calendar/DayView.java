/*
 * Lays out and draws a scrollable time grid for numDays consecutive days, and turns touches into
 * taps, scrolls, flings and long-press drags. The loader fills loadedEvents; the eventsLoaded
 * runnable copies them into events, and computeEventRelations splits them into header rows of
 * all-day events and side-by-side columns of timed events, writing a pixel rectangle into each
 * EventItem. onDraw paints the grid, the selection, the timed events and the current-time line in
 * scrolled grid coordinates, then the header on top without scrolling. Hit testing and the drag
 * controller read those same rectangles and geometry getters, so they are only valid once layout
 * has run after the latest size or data change.
 */
package com.android.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;
import android.widget.ViewSwitcher;

import com.android.calendar.drag.DayViewDragController;
import com.velberia.calendar.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * Time grid of one or more days (day / week view): a header with the dates and the all-day
 * events, the hours on the left and the timed events laid out side by side where they overlap.
 * A long press on an event starts dragging it, a long press on an empty slot starts a new event;
 * the drag itself is run by DayViewDragController and drawn by the cover over the switcher.
 *
 * Grid coordinates start at midnight at the top of the grid; minute m of a day lies at
 * m * minuteHeight. The grid is scrolled by viewStartY and starts offsetY below the view top.
 */
public class DayView extends View implements GestureDetector.OnGestureListener {

    /**
     * Sets the grid height (HOURS * cellHeight) and the end minute used for the part of an event
     * that runs past midnight.
     */
    private static final int HOURS = 24;
    /**
     * Caps the header at two rows; events that layoutAllDay puts in a higher row stay in
     * allDayEvents but are neither drawn nor hit, because drawHeader and findEventAt check column
     * < allDayRows.
     */
    private static final int MAX_ALL_DAY_ROWS = 2;
    /**
     * Static, so getMinCellHeight works without an instance; each constructor overwrites it from
     * resources, and placeGroup uses half of it as the smallest event height.
     */
    private static int minCellHeight;

    /**
     * Converts times to heights on the grid.
     */
    public static class EventGeometry {
        /**
         * Pixels per minute; zero until setHourHeight runs, which the constructor does with
         * cellHeight.
         */
        private float minuteHeight;

        void setHourHeight(float hourHeight) {
            minuteHeight = hourHeight / 60f;
        }

        public float getMinuteHeight() {
            return minuteHeight;
        }

        /**
         * Returns a y relative to midnight at the grid top, not a screen position; onDraw's
         * translation adds offsetY - viewStartY. Example: a 120 px hour gives 2 px per minute, so
         * minute 510 (8:30) maps to 1020.
         */
        float minuteToY(int minute) {
            return minute * minuteHeight;
        }
    }

    private final CalendarController controller;
    private final EventLoader eventLoader;
    private final DayViewDragController dragController;
    private final int numDays;
    private final GestureDetector gestureDetector;
    private final OverScroller scroller;
    /**
     * cellHeight is assigned only in the constructor, so this geometry stays in step with the hour
     * rows drawn by drawGrid.
     */
    private final EventGeometry geometry = new EventGeometry();

    /**
     * Julian day of the leftmost column; column i shows firstJulianDay + i. It stays 0 until
     * setFirstDay runs.
     */
    private int firstJulianDay;
    /**
     * Recomputed on each onDraw, so the today background and the time line move to the next column
     * after midnight.
     */
    private int todayJulianDay;
    private final Time baseDate = new Time();
    private final Time selectedTime = new Time();
    /**
     * Once setSelectedTime has run, setFirstDay no longer overwrites selectedTime, so the
     * selection survives paging.
     */
    private boolean hasSelection;

    /**
     * Layout works on events; the loader fills loadedEvents, and only eventsLoaded copies that
     * into events.
     */
    private final ArrayList<EventItem> events = new ArrayList<EventItem>();
    private final ArrayList<EventItem> loadedEvents = new ArrayList<EventItem>();
    private final ArrayList<EventItem> allDayEvents = new ArrayList<EventItem>();
    /**
     * Besides the loaded items, this holds the copies placeGroup adds for the second day of an
     * event that crosses midnight.
     */
    private final ArrayList<EventItem> timedEvents = new ArrayList<EventItem>();
    /**
     * Hidden from onDraw while a drag runs; it is matched by id, so the copy for the next day's
     * part is hidden as well.
     */
    private EventItem draggedEvent;

    private int cellHeight;
    /**
     * -1 means no scroll position yet; onSizeChanged then opens the view at 8:00.
     */
    private int viewStartY = -1;
    private int hoursWidth;
    private int dayHeaderHeight;
    private int allDayRowHeight;
    /**
     * Between 0 and MAX_ALL_DAY_ROWS. It feeds getOffsetY, so it moves the grid's top and changes
     * the scroll range.
     */
    private int allDayRows;
    private final int eventPadding;
    private final int eventGap;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint eventTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectF = new RectF();
    private final Rect rect = new Rect();
    private final String[] weekdayNames;
    private final int lineColor;
    private final int textColor;
    private final int todayColor;
    private final int todayBackground;
    private final int selectionColor;
    private final int timeLineColor;
    private final String amString;
    private final String pmString;

    /**
     * Runs as the loader's callback. It replaces events wholesale instead of merging, then lays
     * everything out again.
     */
    private final Runnable eventsLoaded = new Runnable() {
        @Override
        public void run() {
            events.clear();
            events.addAll(loadedEvents);
            computeEventRelations();
            invalidate();
        }
    };

    public DayView(Context context, CalendarController controller, EventLoader eventLoader,
                   DayViewDragController dragController, int numDays) {
        super(context);
        this.controller = controller;
        this.eventLoader = eventLoader;
        this.dragController = dragController;
        this.numDays = numDays;
        Resources res = context.getResources();
        // Stored statically, so the last DayView built decides the value every instance sees.
        minCellHeight = res.getDimensionPixelSize(R.dimen.day_view_min_cell_height);
        cellHeight = res.getDimensionPixelSize(R.dimen.day_view_cell_height);
        hoursWidth = res.getDimensionPixelSize(R.dimen.day_view_hours_width);
        dayHeaderHeight = res.getDimensionPixelSize(R.dimen.day_view_header_height);
        allDayRowHeight = res.getDimensionPixelSize(R.dimen.day_view_all_day_height);
        eventPadding = res.getDimensionPixelSize(R.dimen.ui_4_dp);
        eventGap = res.getDimensionPixelSize(R.dimen.ui_1_dp);
        textPaint.setTextSize(res.getDimension(R.dimen.day_view_hour_text_size));
        eventTextPaint.setTextSize(res.getDimension(R.dimen.day_view_event_text_size));
        eventTextPaint.setColor(res.getColor(R.color.white));
        weekdayNames = res.getStringArray(R.array.month_weekday_names);
        lineColor = res.getColor(R.color.month_grid_line_color);
        textColor = res.getColor(R.color.month_day_text_color);
        todayColor = res.getColor(R.color.month_today_color);
        todayBackground = res.getColor(R.color.day_view_today_background);
        selectionColor = res.getColor(R.color.month_shade_color);
        timeLineColor = res.getColor(R.color.day_view_pre_more_indicator_color);
        amString = DateUtils.getAMPMString(Calendar.AM);
        pmString = DateUtils.getAMPMString(Calendar.PM);
        // Minute heights follow the hour row height, e.g. 120 px per hour gives 2 px per minute.
        geometry.setHourHeight(cellHeight);
        // The view is its own listener, so the detector calls back into onDown, onScroll, onFling,
        // onLongPress and onSingleTapUp below.
        gestureDetector = new GestureDetector(context, this);
        scroller = new OverScroller(context);
    }

    public static int getMinCellHeight() {
        return minCellHeight;
    }

    /**
     * Shows the days starting at the given time's day and loads their events.
     */
    public void setFirstDay(Time time) {
        baseDate.set(time);
        // Normalizing first rolls out-of-range fields over, and gmtoff makes the Julian day the
        // local date rather than the UTC one.
        baseDate.normalize(true);
        firstJulianDay = Time.getJulianDay(baseDate.toMillis(true), baseDate.gmtoff);
        if (!hasSelection) {
            selectedTime.set(time);
        }
        // Until eventsLoaded runs, events still holds the previous days' items, while the header
        // already shows the new dates.
        reloadEvents();
        invalidate();
    }

    public int getFirstJulianDay() {
        return firstJulianDay;
    }

    public int getNumDays() {
        return numDays;
    }

    public void reloadEvents() {
        eventLoader.loadEvents(numDays, loadedEvents, firstJulianDay, eventsLoaded, null);
    }

    /**
     * Returns the live list that layout writes into, including the per-day copies, not a snapshot.
     */
    public ArrayList<EventItem> getEvents() {
        return timedEvents;
    }

    // ---- geometry read by the drag controller, the drag rectangle and the cover ----

    public int getCellHeight() {
        return cellHeight;
    }

    public int getViewStartY() {
        return viewStartY;
    }

    public void setViewStartY(int y) {
        // Clamps to [0, max]. Example: cellHeight 100 gives a 2400 px day; with a 1400 px grid
        // area max is 1000, so 1200 becomes 1000 and -50 becomes 0.
        viewStartY = Math.max(0, Math.min(getMaxViewStartY(), y));
        invalidate();
    }

    public int getViewStartX() {
        // Always 0, because the grid never scrolls sideways.
        return 0;
    }

    public int getOffsetX() {
        return hoursWidth;
    }

    /** Height of the header (dates and all-day events) above the grid. */
    public int getOffsetY() {
        // Example: a 60 px date row plus two 40 px all-day rows puts the grid 140 px below the
        // top.
        return dayHeaderHeight + allDayRows * allDayRowHeight;
    }

    public int getViewWidth() {
        return getWidth();
    }

    public int getViewHeight() {
        return getHeight();
    }

    public int getGridAreaHeight() {
        // Floored at 0, so a view shorter than its header gives 0 instead of a negative height.
        return Math.max(0, getHeight() - getOffsetY());
    }

    /** Height of the whole day in grid coordinates. */
    public int getMaxBottom() {
        return HOURS * cellHeight;
    }

    private int getMaxViewStartY() {
        return Math.max(0, getMaxBottom() - getGridAreaHeight());
    }

    public boolean canScroll(int delta) {
        int target = viewStartY + delta;
        // True only if the whole delta fits in the range; a step that would overshoot is refused,
        // not shortened.
        return target >= 0 && target <= getMaxViewStartY();
    }

    /** Pixels the grid moves per auto-scroll step while dragging: a quarter of a minute's rows. */
    public int getSuitScrollSpeed() {
        // With cellHeight 120 each step is 8 px; below 15 px the division gives 0, and the floor
        // of 1 keeps the step moving.
        return Math.max(1, cellHeight / 15);
    }

    public EventGeometry getEventGeometry() {
        return geometry;
    }

    public String formatTimeRange(Context context, long startMillis, long endMillis) {
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (DateFormat.is24HourFormat(context)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        // A separator goes first: the cover drops the first character after the title.
        return " " + DateUtils.formatDateRange(context, startMillis, endMillis, flags);
    }

    public boolean is24HourFormat() {
        return DateFormat.is24HourFormat(getContext());
    }

    public String getAmString() {
        return amString;
    }

    public String getPmString() {
        return pmString;
    }

    /** Left edge of the column of the day with the given index. */
    public int computeDayLeftPosition(int dayIndex) {
        // Each column is dayWidth wide plus a 1 px line. Example: hoursWidth 100 and dayWidth 139
        // put day 2 at 100 + 2 * 140 = 380. Index numDays yields the right edge of the last
        // column, which drawGrid uses.
        return hoursWidth + dayIndex * (getDayWidth() + 1);
    }

    private int getDayWidth() {
        // One pixel per day is set aside for the lines. Example: 1080 px wide, 100 px hours, 7
        // days gives (1080 - 100 - 7) / 7 = 139, and the remainder stays blank on the right.
        // Before the view has a width the result is negative, and the floor of 1 keeps later
        // divisions valid.
        int width = getWidth() - hoursWidth - numDays;
        return Math.max(1, width / numDays);
    }

    /** Stops drawing the event under drag in its old place. */
    public void clearDragState() {
        draggedEvent = null;
        invalidate();
    }

    public void setSelectedTime(Time time, boolean ignoreTime, boolean animate) {
        selectedTime.set(time);
        if (ignoreTime) {
            // ignoreTime moves the selection to midnight of that day.
            selectedTime.hour = 0;
            selectedTime.minute = 0;
        }
        // Normalized so drawSelection derives the right Julian day and hour.
        selectedTime.normalize(true);
        hasSelection = true;
        invalidate();
    }

    public Time getSelectedTime() {
        return selectedTime;
    }

    /**
     * Shows the days before (left) or after the current ones in the other view of the switcher
     * and returns that view.
     */
    public View switchView(boolean left) {
        // Assumes the parent is a ViewSwitcher whose other child is also a DayView.
        ViewSwitcher switcher = (ViewSwitcher) getParent();
        DayView next = (DayView) switcher.getNextView();
        Time time = new Time(baseDate);
        // monthDay can leave the month; normalize rolls it over. Example: Jan 29 + 7 becomes Feb
        // 5.
        time.monthDay += left ? -numDays : numDays;
        time.normalize(true);
        // Assigned directly, without clamping, so the next view shows the same hours as this one.
        next.viewStartY = viewStartY;
        next.setFirstDay(time);
        switcher.showNext();
        // Moves the controller to the new first day and updates the title for it.
        controller.setTime(time.toMillis(true));
        controller.sendEvent(this, CalendarController.UPDATE_TITLE, time, time, -1L, 0);
        return next;
    }

    // ---- layout ----

    private void computeEventRelations() {
        allDayEvents.clear();
        timedEvents.clear();
        for (EventItem event : events) {
            // && binds tighter than ||: an item counts as all-day if flagged so, or if it crosses
            // a date change and lasts at least 24 h. Example: 22:00 to 23:00 the next day goes to
            // the header; 22:00 to 02:00 stays timed and is split per day by placeGroup.
            if (event.allDay || event.endDay > event.startDay && event.endMillis - event.startMillis >= DateUtils.DAY_IN_MILLIS) {
                allDayEvents.add(event);
            } else {
                timedEvents.add(event);
            }
        }
        // layoutAllDay still assigns rows beyond the cap; those events are only hidden.
        allDayRows = Math.min(MAX_ALL_DAY_ROWS, allDayEvents.size() > 0 ? layoutAllDay() : 0);
        layoutTimed();
    }

    /** Gives the all-day events a row each where they overlap; returns the rows used. */
    private int layoutAllDay() {
        // Greedy rows in list order, with no sorting: each row remembers the last day index it is
        // filled to. Example: A on days 0–2 takes row 0 (end 2); B starting on day 1 finds 2 >= 1
        // and takes row 1; C starting on day 3 fits row 0 again.
        int lastDay = firstJulianDay + numDays - 1;
        ArrayList<int[]> rows = new ArrayList<int[]>();
        int dayWidth = getDayWidth();
        for (EventItem event : allDayEvents) {
            // Clipped to the shown days, so an event that began before the first day starts at
            // column 0.
            int start = Math.max(event.startDay, firstJulianDay) - firstJulianDay;
            int end = Math.min(event.endDay, lastDay) - firstJulianDay;
            int row = 0;
            while (row < rows.size() && rows.get(row)[0] >= start) {
                row++;
            }
            if (row == rows.size()) {
                // A new row starts with -1, so any start index fits, and is then set to this
                // event's end.
                rows.add(new int[]{-1});
            }
            rows.get(row)[0] = end;
            event.column = row;
            event.left = computeDayLeftPosition(start) + eventGap;
            // Equals the next column's left edge minus the gap, so an event spanning days covers
            // the lines between them.
            event.right = hoursWidth + (end + 1) * (dayWidth + 1) - eventGap;
            // Header rectangles are in view coordinates, since drawHeader draws without the grid's
            // translation, unlike timed events.
            event.top = dayHeaderHeight + row * allDayRowHeight + eventGap;
            event.bottom = event.top + allDayRowHeight - eventGap;
        }
        return rows.size();
    }

    /**
     * Timed events of each day are put into columns: an event takes the first column whose last
     * event ended before it starts; a group of overlapping events shares the day's width.
     */
    private void layoutTimed() {
        // Each day is laid out on its own: the events touching it are collected, sorted by start,
        // then grouped.
        int dayWidth = getDayWidth();
        for (int day = 0; day < numDays; day++) {
            int julianDay = firstJulianDay + day;
            ArrayList<EventItem> dayEvents = new ArrayList<EventItem>();
            for (EventItem event : timedEvents) {
                if (event.startDay <= julianDay && event.endDay >= julianDay) {
                    dayEvents.add(event);
                }
            }
            Collections.sort(dayEvents, new Comparator<EventItem>() {
                @Override
                public int compare(EventItem a, EventItem b) {
                    // Compares explicitly rather than subtracting longs, which could overflow an
                    // int result; ties keep list order because Collections.sort is stable.
                    return a.startMillis < b.startMillis ? -1 : (a.startMillis == b.startMillis ? 0 : 1);
                }
            });
            ArrayList<EventItem> group = new ArrayList<EventItem>();
            ArrayList<Long> columnEnds = new ArrayList<Long>();
            // Latest end in the current group. An event starting at or after it closes the group,
            // so back-to-back events (one ends at 10:00, the next starts at 10:00) never share
            // width.
            long groupEnd = Long.MIN_VALUE;
            for (EventItem event : dayEvents) {
                if (event.startMillis >= groupEnd && !group.isEmpty()) {
                    placeGroup(group, columnEnds.size(), day, dayWidth, julianDay);
                    group.clear();
                    columnEnds.clear();
                }
                int column = 0;
                // Finds the first column whose last event ended by this start. Example: A 9–11
                // takes column 0, B 10–12 takes column 1, C 11–13 reuses column 0; the group has 2
                // columns, and each event gets half the day.
                while (column < columnEnds.size() && columnEnds.get(column) > event.startMillis) {
                    column++;
                }
                if (column == columnEnds.size()) {
                    columnEnds.add(event.endMillis);
                } else {
                    columnEnds.set(column, event.endMillis);
                }
                event.column = column;
                group.add(event);
                // Only grows within a group; it is never reset, because each new group starts
                // later than the old end.
                groupEnd = Math.max(groupEnd, event.endMillis);
            }
            if (!group.isEmpty()) {
                placeGroup(group, columnEnds.size(), day, dayWidth, julianDay);
            }
        }
    }

    private void placeGroup(ArrayList<EventItem> group, int columns, int day, int dayWidth, int julianDay) {
        // Float width, e.g. 139 px over 2 columns gives 69.5, so the columns fill the day without
        // rounding gaps.
        float columnWidth = (float) dayWidth / columns;
        int dayLeft = computeDayLeftPosition(day);
        for (EventItem event : group) {
            // Only the part of the event inside this day is laid out here.
            if (event.startDay != julianDay && event.endDay != julianDay) {
                continue;
            }
            // Clips to this day. Example: 22:00 on day d to 02:00 on day d+1 runs from minute 1320
            // to 1440 on day d, and from 0 to 120 on day d+1.
            int startMinute = event.startDay < julianDay ? 0 : event.startMinute;
            int endMinute = event.endDay > julianDay ? HOURS * 60 : event.endMinute;
            // An event ending exactly at midnight has nothing to show on the later day.
            if (event.startDay != julianDay && event.endDay == julianDay && event.endMinute == 0) {
                continue;
            }
            // If the event began before the first shown day, that part was never laid out, so the
            // original item takes this day's rectangle instead of a copy.
            if (event.startDay < julianDay && event.startDay >= firstJulianDay) {
                // The first day's part keeps its rectangle; this day's part is an item of its own.
                event = event.copy();
                timedEvents.add(event);
            }
            event.maxColumns = columns;
            event.left = dayLeft + event.column * columnWidth + eventGap;
            event.right = dayLeft + (event.column + 1) * columnWidth - eventGap;
            event.top = geometry.minuteToY(startMinute);
            // Short events keep a minimum height. Example: minCellHeight 40 and a 5-minute event
            // at 2 px per minute gives 10 px, raised to 20.
            event.bottom = Math.max(event.top + minCellHeight / 2f, geometry.minuteToY(endMinute));
            event.x = 0;
            event.y = getMaxBottom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Column widths depend on the view width, so every rectangle is recomputed on a resize.
        computeEventRelations();
        // A new view opens at 8:00.
        setViewStartY(viewStartY < 0 ? 8 * cellHeight : viewStartY);
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas canvas) {
        Time now = new Time();
        now.setToNow();
        todayJulianDay = Time.getJulianDay(now.toMillis(false), now.gmtoff);
        int offsetY = getOffsetY();

        // The clip keeps the scrolled grid out of the header. The translation maps grid y to
        // screen: with offsetY 140 and viewStartY 800, grid y 800 is drawn at view y 140.
        canvas.save();
        canvas.clipRect(0, offsetY, getWidth(), getHeight());
        canvas.translate(0, offsetY - viewStartY);
        drawGrid(canvas);
        drawSelection(canvas);
        // Drawn in list order, so a later item paints over an earlier one.
        for (EventItem event : timedEvents) {
            if (draggedEvent == null || draggedEvent.id != event.id) {
                drawEvent(canvas, event);
            }
        }
        drawCurrentTimeLine(canvas, now);
        canvas.restore();

        // Drawn after restore, so it is neither clipped nor scrolled; its opaque white background
        // covers anything beneath.
        drawHeader(canvas);
    }

    private void drawGrid(Canvas canvas) {
        int dayWidth = getDayWidth();
        for (int day = 0; day < numDays; day++) {
            if (firstJulianDay + day == todayJulianDay) {
                paint.setColor(todayBackground);
                int left = computeDayLeftPosition(day);
                canvas.drawRect(left, 0, left + dayWidth, getMaxBottom(), paint);
            }
        }
        paint.setColor(lineColor);
        textPaint.setColor(textColor);
        textPaint.setTextAlign(Paint.Align.RIGHT);
        // 25 lines, from midnight to the next midnight; labels only for hours 1–23. A third of the
        // text size shifts each label down so it sits about centred on its line.
        for (int hour = 0; hour <= HOURS; hour++) {
            float y = hour * cellHeight;
            canvas.drawLine(hoursWidth, y, getWidth(), y, paint);
            if (hour < HOURS && hour > 0) {
                canvas.drawText(String.format("%02d:00", hour), hoursWidth - eventPadding,
                        y + textPaint.getTextSize() / 3f, textPaint);
            }
        }
        // Each line is drawn at a column's left edge minus 1, in the pixel set aside by
        // getDayWidth; numDays + 1 lines also close the right edge.
        for (int day = 0; day <= numDays; day++) {
            float x = computeDayLeftPosition(day) - 1;
            canvas.drawLine(x, 0, x, getMaxBottom(), paint);
        }
    }

    private void drawSelection(Canvas canvas) {
        if (!hasSelection) {
            return;
        }
        // Only the selected day's whole hour cell is shaded; minutes are ignored, and days outside
        // the shown range draw nothing.
        int julianDay = Time.getJulianDay(selectedTime.toMillis(true), selectedTime.gmtoff);
        int day = julianDay - firstJulianDay;
        if (day < 0 || day >= numDays) {
            return;
        }
        int left = computeDayLeftPosition(day);
        float top = selectedTime.hour * cellHeight;
        paint.setColor(selectionColor);
        canvas.drawRect(left, top, left + getDayWidth(), top + cellHeight, paint);
    }

    private void drawEvent(Canvas canvas, EventItem event) {
        // Skips degenerate rectangles, such as columns too narrow for the gaps.
        if (event.right <= event.left) {
            return;
        }
        // Color 0 falls back to the default calendar color; OR-ing in 0xff000000 makes it opaque
        // before the alpha is set. Done items (done == 1) are drawn at alpha 87 of 255.
        int color = event.color == 0 ? getResources().getColor(R.color.default_calendar_color) : event.color;
        paint.setColor(color | 0xff000000);
        paint.setAlpha(event.done == 1 ? 87 : 255);
        rectF.set(event.left, event.top, event.right, event.bottom);
        canvas.drawRoundRect(rectF, eventPadding / 2f, eventPadding / 2f, paint);
        paint.setAlpha(255);
        // Ellipsized to the width inside the padding on both sides, so the title never runs past
        // the rectangle.
        String title = TextUtils.ellipsize(event.title, eventTextPaint, event.right - event.left - eventPadding * 2,
                TextUtils.TruncateAt.END).toString();
        canvas.drawText(title, event.left + eventPadding, event.top + eventPadding + eventTextPaint.getTextSize(),
                eventTextPaint);
    }

    private void drawCurrentTimeLine(Canvas canvas, Time now) {
        // Drawn only when today is among the shown days.
        int day = todayJulianDay - firstJulianDay;
        if (day < 0 || day >= numDays) {
            return;
        }
        float y = geometry.minuteToY(now.hour * 60 + now.minute);
        int left = computeDayLeftPosition(day);
        paint.setColor(timeLineColor);
        // A 2 px bar centred on the current minute, across today's column only.
        canvas.drawRect(left, y - 1, left + getDayWidth(), y + 1, paint);
    }

    private void drawHeader(Canvas canvas) {
        paint.setColor(getResources().getColor(R.color.white));
        canvas.drawRect(0, 0, getWidth(), getOffsetY(), paint);
        int dayWidth = getDayWidth();
        textPaint.setTextAlign(Paint.Align.CENTER);
        Time day = new Time();
        for (int i = 0; i < numDays; i++) {
            day.setJulianDay(firstJulianDay + i);
            textPaint.setColor(firstJulianDay + i == todayJulianDay ? todayColor : textColor);
            // Time.weekDay counts from 0 (Sunday) and indexes the weekday names directly.
            String label = weekdayNames[day.weekDay] + " " + day.monthDay;
            canvas.drawText(label, computeDayLeftPosition(i) + dayWidth / 2f,
                    (dayHeaderHeight + textPaint.getTextSize()) / 2f, textPaint);
        }
        for (EventItem event : allDayEvents) {
            // Only events in visible rows are drawn; higher rows stay hidden.
            if (event.column < allDayRows) {
                drawEvent(canvas, event);
            }
        }
        paint.setColor(lineColor);
        canvas.drawLine(0, getOffsetY() - 1, getWidth(), getOffsetY() - 1, paint);
    }

    // ---- touch ----

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a drag runs, the controller sees touches first; any event it consumes never
        // reaches the gesture detector.
        if (!dragController.isIdle() && dragController.handleTouch(this, event)) {
            return true;
        }
        return gestureDetector.onTouchEvent(event) || super.onTouchEvent(event);
    }

    @Override
    public void computeScroll() {
        // Each frame passes the fling position through setViewStartY, which clamps it, and asks
        // for another frame until the scroller finishes.
        if (scroller.computeScrollOffset()) {
            setViewStartY(scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    private EventItem findEventAt(float x, float y) {
        // Header hits use raw view y against header rectangles. Grid hits convert to grid y, e.g.
        // y 500 with offsetY 140 and viewStartY 800 gives 1160. The first match in list order
        // wins.
        if (y < getOffsetY()) {
            for (EventItem event : allDayEvents) {
                if (event.column < allDayRows && x >= event.left && x <= event.right && y >= event.top
                        && y <= event.bottom) {
                    return event;
                }
            }
            return null;
        }
        float gridY = y - getOffsetY() + viewStartY;
        for (EventItem event : timedEvents) {
            if (x >= event.left && x <= event.right && gridY >= event.top && gridY <= event.bottom) {
                return event;
            }
        }
        return null;
    }

    private int getDayIndexAt(float x) {
        // Example: x 382, hoursWidth 100, dayWidth 139 gives 282 / 140 = 2. Out-of-range results,
        // such as taps past the last column, are clamped to a valid column.
        int index = (int) ((x - hoursWidth) / (getDayWidth() + 1));
        return Math.max(0, Math.min(numDays - 1, index));
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Stops a running fling; returning true lets the detector go on to report taps, scrolls
        // and flings.
        scroller.forceFinished(true);
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    /**
     * A tap on an event opens it; a tap on an empty slot selects that hour.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        EventItem event = findEventAt(e.getX(), e.getY());
        if (event != null) {
            controller.sendEventRelatedEvent(this, CalendarController.EVENT_VIEW, event.id, event.startMillis,
                    event.endMillis, (int) e.getX(), (int) e.getY(), -1L);
            return true;
        }
        // A miss in the header or the hours column selects nothing.
        if (e.getY() < getOffsetY() || e.getX() < hoursWidth) {
            return false;
        }
        Time time = new Time();
        time.setJulianDay(firstJulianDay + getDayIndexAt(e.getX()));
        // Whole hours only, e.g. grid y 1160 with cellHeight 100 gives hour 11.
        time.hour = (int) ((e.getY() - getOffsetY() + viewStartY) / cellHeight);
        setSelectedTime(time, false, false);
        // normalize returns the UTC millis the controller takes.
        controller.setTime(time.normalize(true));
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Acts only on mostly vertical moves. distanceY is positive when the finger moves up,
        // which scrolls towards later hours.
        if (Math.abs(distanceY) >= Math.abs(distanceX)) {
            setViewStartY(viewStartY + (int) distanceY);
        }
        return true;
    }

    /**
     * A long press on a timed event starts dragging it (repeating and read-only events stay);
     * on an empty slot it starts a new event there.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        // The header is excluded, so all-day events can't be dragged.
        if (e.getY() < getOffsetY() || e.getX() < hoursWidth) {
            return;
        }
        int dayIndex = getDayIndexAt(e.getX());
        EventItem event = findEventAt(e.getX(), e.getY());
        if (event != null) {
            if (event.allDay || event.isRepeating || !event.canModify()) {
                return;
            }
            // Hides the original rectangle while the drag controller draws the moving copy.
            draggedEvent = event;
        }
        // A null event makes the controller create a new event on the pressed day.
        dragController.startDrag(e, firstJulianDay + dayIndex, event, this, numDays, dayIndex);
        invalidate();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A swipe more than twice as horizontal as vertical pages; a rightward swipe (velocityX >
        // 0) shows the earlier days.
        if (Math.abs(velocityX) > Math.abs(velocityY) * 2) {
            switchView(velocityX > 0);
            return true;
        }
        // The velocity is negated because an upward swipe must move towards later hours; scrolling
        // is bounded to [0, max].
        scroller.fling(0, viewStartY, 0, (int) -velocityY, 0, 0, 0, getMaxViewStartY());
        postInvalidateOnAnimation();
        return true;
    }
}
