/*
 * Draws the event being dragged on top of a DayView held in a ViewSwitcher, and turns the drag
 * geometry into start and end times. A DayViewDragController, registered through setDragHelper,
 * gets this view's touches and calls back through the DragCallback methods. onDragRectChanged
 * stores the DragRect, wraps its title into textLines and computes the start time; later callbacks
 * recompute the start or end time as the rect scrolls or changes mode. onDraw reads that shared
 * state to paint a shadowed rounded rect with its text, a time line with a tag, and the handles,
 * and on drop or reset the snapped times are written back to the DragRect. setCoveredViewSwitcher
 * must be called before any callback that computes a time, because time formatting reads the
 * current DayView.
 */
package com.android.calendar.drag;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewSwitcher;

import com.android.calendar.DayView;
import com.velberia.calendar.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public class DayViewDragCover extends View implements DragCallback {
    /**
     * The drag being shown; while it is null nothing is drawn, and every callback except
     * onDragRectChanged and onDragCancel does nothing.
     */
    private DragRect dragEvent;
    private final int resizeValidRectSize;
    private final int timeLineThickness;
    private final int preMoreIndicatorColor;

    private float timeLineY;
    private final int timeTagHeight;
    private final Drawable timeBackground;
    private final int timeTagMarginLeft;
    /**
     * Static: each constructed cover overwrites these from resources, so all instances share the
     * values loaded last.
     */
    private static int timeTagTextSize;
    private static int timeTagAmpmMarginRight;
    private static int timeTagAmpmMarginBottom;
    private static int timeTagTimeMargin;
    private final int ampmTextSize;
    
    private final Drawable timeHandle;
    private DayViewDragController dragHelper;

    private static int eventFlagSize;
    private final int textColor;
    private static int eventTextMarginTop;
    private static int eventTextMarginLeft;
    private static int cornerRadius;
    private static int spacing;
    private static int shadowRadius;
    private static int shadowOffset;
    private final float textSize;
    private static int eventTextMarginRight;

    private static int timeHandleSize;
    private ViewSwitcher viewSwitcher;
    
    private String amPmText;
    private String timeText;
    
    private static int alphaLevel1;
    private static int alphaLevel2;
    private static int normalAlpha;
    private static int alphaLevel4;
    private static int noAlpha;

    /**
     * Scratch rects that are refilled on every draw instead of being allocated in onDraw.
     */
    private Rect topHandleRect = new Rect();
    private Rect bottomHandleRect = new Rect();
    private Rect tempRect = new Rect();
    private Rect textBounds = new Rect();

    /**
     * Wrapped lines for the current drag, rebuilt by wrapText: title lines first, then any time
     * lines.
     */
    private List<String> textLines = new ArrayList<String>();

    /**
     * Shared scratch rect; onDraw, drawTimeTag and drawHandles each overwrite it in turn.
     */
    private Rect eventRect = new Rect();
    private RectF eventRectF = new RectF();

    private boolean showHandles;

    private Paint paint = new Paint();

    /**
     * Field initializers run after super() returns, so getResources() and getContext() are ready
     * here and in the constructor body.
     */
    private Resources resources = getResources();

    private SpannableStringBuilder spannableText = new SpannableStringBuilder();
    /**
     * Matches a tab or newline directly before a comma, so normalizeText can drop that break and
     * keep the comma.
     */
    private Pattern commaPattern = Pattern.compile("[\t\n],");

    /**
     * Reused by setTime, which rebuilds each value from the day's midnight plus a minute offset.
     */
    private final Time startTime = new Time();

    private final Time endTime = new Time();
    private boolean showTimeTag;
    private Context context = getContext();

    /**
     * Baseline step for drawTextLines, set by wrapText from the title's text bounds plus
     * eventTextMarginTop.
     */
    int lineHeight;

    /**
     * Resource flag; when true, onDraw outlines the touch zones of half-size resizeValidRectSize
     * around the rect's top and bottom edges.
     */
    private boolean drawResizeArea;
    
    public DayViewDragCover(Context context) {
        this(context, null);
    }

    public DayViewDragCover(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DayViewDragCover(Context context, AttributeSet attrs, int defStyleAttr) {
        
        super(context, attrs, defStyleAttr);
        timeTagTextSize = (int) resources.getDimension(R.dimen.day_view_current_time_tag_text_size);
        timeTagAmpmMarginRight = (int) resources
            .getDimension(R.dimen.day_view_current_time_tag_ampm_margin_right);
        timeTagAmpmMarginBottom = (int) resources
            .getDimension(R.dimen.day_view_current_time_tag_ampm_margin_bottom);
        timeTagTimeMargin = (int) resources.getDimension(R.dimen.day_view_current_time_tag_time_margin);
        timeLineThickness = (int) resources.getDimension(R.dimen.day_view_current_time_line_thick);
        preMoreIndicatorColor = resources.getColor(R.color.day_view_pre_more_indicator_color);
        alphaLevel1 = resources.getInteger(R.integer.day_view_alpha_level1);
        alphaLevel2 = resources.getInteger(R.integer.day_view_alpha_level2);
        normalAlpha = resources.getInteger(R.integer.day_view_normal_alpha);
        alphaLevel4 = resources.getInteger(R.integer.day_view_alpha_level4);
        noAlpha = resources.getInteger(R.integer.day_view_no_alpha);
        timeBackground = resources.getDrawable(R.drawable.blue_time_background);
        timeHandle = resources.getDrawable(R.drawable.day_view_time_handle);
        timeTagMarginLeft = (int) resources
            .getDimension(R.dimen.day_view_current_time_tag_margin_left);
        timeTagHeight = (int) resources.getDimension(R.dimen.day_view_current_time_tag_height);
        ampmTextSize = (int) resources.getDimension(R.dimen.ampm_text_size);
        eventFlagSize = (int) resources.getDimension(R.dimen.day_view_event_flag);
        textColor = resources.getColor(R.color.white);
        eventTextMarginTop = (int) resources.getDimension(R.dimen.day_view_cover_event_text_margin_top);
        cornerRadius = (int) resources.getDimension(R.dimen.ui_2_dp);
        spacing = (int) resources.getDimension(R.dimen.ui_2_dp);
        shadowRadius = (int) resources.getDimension(R.dimen.ui_4_dp);
        shadowOffset = (int) resources.getDimension(R.dimen.ui_1_dp);
        eventTextMarginLeft = (int) resources.getDimension(R.dimen.day_view_cover_event_text_margin_left);
        eventTextMarginRight = (int) resources.getDimension(R.dimen.day_view_cover_event_text_margin_right);
        textSize = resources.getDimension(R.dimen.day_view_event_text_size);
        timeHandleSize = (int) resources.getDimension(R.dimen.day_view_cover_timehandle_size);
        drawResizeArea = resources.getBoolean(R.bool.day_view_cover_draw_resize_area);
        resizeValidRectSize = (int) context.getResources().getDimension(R.dimen.day_view_cover_resize_valid_rect_size);      
        // A software layer lets the shadow layer that onDraw sets on the paint render under the
        // rounded rect, which hardware-accelerated drawing does not support for shapes on older
        // platform versions.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        if (dragEvent != null) {
            canvas.save();
            // Everything drawn below, including the time tag and handles, is shifted by the drag's
            // vertical offset.
            canvas.translate(0, dragEvent.getOffsetY());
            Paint paint = this.paint;
            int color = dragEvent.getColor();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setAntiAlias(true);

            Rect rect = this.eventRect;
            // The rect's top and bottom move down by the start hour in pixels, e.g. 9 px for a
            // 09:15 start; setTimeLineInfo adds the same hour term to timeLineY.
            int base = getCurrentHour();
            rect.left = dragEvent.getLocalLeft();
            rect.top = dragEvent.getLocalTop() + base;
            rect.bottom = dragEvent.getLocalBottom() + base;
            rect.right = dragEvent.getLocalRight();
            eventRectF.set(rect);
            // Semi-transparent black shadow offset down and right; it is cleared straight after so
            // the text and tag draw without it.
            paint.setShadowLayer(shadowRadius, shadowOffset, shadowOffset, 0x66000000);
            canvas.drawRoundRect(eventRectF, cornerRadius, cornerRadius, paint);
            paint.clearShadowLayer();

            canvas.save();
            // Text is drawn in rect-local coordinates and clipped at the right text margin, so
            // long lines are cut off instead of spilling out of the rect.
            canvas.translate(rect.left, rect.top);
            canvas.clipRect(0, 0, rect.right - rect.left - eventTextMarginRight, rect.bottom - rect.top);
            drawTextLines(canvas, paint);
            canvas.restore();
            
            // drawTimeTag rewrites rect, so drawHandles recomputes the event bounds itself.
            drawTimeTag(canvas, paint, rect);
            drawHandles(canvas, paint, rect);

            // These zones use the local bounds without the hour offset, so unlike the handles they
            // sit on the raw rect edges.
            if (drawResizeArea) {
                rect.left = dragEvent.getLocalLeft();
                rect.top = dragEvent.getLocalTop();
                rect.bottom = dragEvent.getLocalBottom();
                rect.right = dragEvent.getLocalRight();
                paint.setColor(Color.RED);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(9);
                // Each zone is a square of side 2 * resizeValidRectSize centred on the middle of
                // the top or bottom edge.
                int startX = (rect.left + rect.right) / 2 - resizeValidRectSize;
                int endX = (rect.left + rect.right) / 2 + resizeValidRectSize;
                int startY = rect.top - resizeValidRectSize;
                int endY = rect.top + resizeValidRectSize;
                int startY2 = rect.bottom - resizeValidRectSize;
                int endY2 = rect.bottom + resizeValidRectSize;
                canvas.drawRect(startX, startY, endX, endY, paint);
                canvas.drawRect(startX, startY2, endX, endY2, paint);
            }
            
            canvas.restore();
        }
    }

    /**
     * Runs only while setTime has set showTimeTag: draws a line across the drag's day column at
     * the computed time, then a tag to the left of the column holding the time and am/pm text.
     */
    private void drawTimeTag(Canvas canvas, Paint paint, Rect rect) {
        if (showTimeTag) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(preMoreIndicatorColor);
            // Converts timeLineY from content to screen coordinates using the drag's scroll
            // position and top offset.
            rect.top = (int) (timeLineY - dragEvent.getScrollY() + dragEvent.getTopOffset());
            rect.left = getCurrentView().computeDayLeftPosition(dragEvent.getDayIndex());
            rect.right = getCurrentView().computeDayLeftPosition(dragEvent.getDayIndex() + 1);

            rect.bottom = rect.top + timeLineThickness;
            canvas.drawRect(rect, paint);

            // The tag ends at the column's left edge and reaches left by the drag's X offset,
            // minus timeTagMarginLeft.
            rect.right = rect.left;
            rect.left = rect.right - dragEvent.getOffsetX() + timeTagMarginLeft;
            // Centres the tag on the line: for line top 100, thickness 2 and tag height 40, top =
            // (202 - 40 + 0.5) / 2 = 81 after truncation and bottom = 121, centre 101, the same as
            // the line's.
            rect.top = (int) ((rect.bottom + rect.top - timeTagHeight + 0.5f) / 2f);
            rect.bottom = rect.top + timeTagHeight;

            timeBackground.setBounds(rect);
            timeBackground.draw(canvas);
            paint.setColor(textColor);
            paint.setTextSize(ampmTextSize);
            int amPmWidth = (int) paint.measureText(amPmText);
            // Text is right-aligned: the am/pm text ends at the tag's right inset, and the time
            // ends one am/pm width plus spacing further left.
            rect.right -= timeTagAmpmMarginRight + spacing;
            canvas.drawText(amPmText, rect.right, rect.bottom - timeTagAmpmMarginBottom, paint);
            rect.right -= amPmWidth + spacing;
            paint.setTextSize(timeTagTextSize);
            // The bold typeface stays on the shared paint for later text draws, since nothing here
            // resets it.
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(timeText, rect.right, rect.bottom - timeTagTimeMargin, paint);
        }
    }

    /**
     * Hour of the last computed start time, used as a pixel offset in onDraw and drawHandles.
     */
    private int getCurrentHour() {
        return this.startTime.hour;
    }

    /**
     * Each handle drawable fills a square of side 2 * timeHandleSize centred on the middle of the
     * top or bottom edge, with the same hour offset as the event rect.
     */
    private void drawHandles(Canvas canvas, Paint paint, Rect rect) {
        if (this.showHandles) {
            int base = getCurrentHour();
            rect.left = dragEvent.getLocalLeft();
            rect.top = dragEvent.getLocalTop() + base;
            rect.bottom = dragEvent.getLocalBottom() + base;
            rect.right = dragEvent.getLocalRight();

            paint.setColor(Color.RED);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(9);
            int startX = (rect.left + rect.right) / 2 - timeHandleSize;
            int endX = (rect.left + rect.right) / 2 + timeHandleSize;
            int startY = rect.top - timeHandleSize;
            int endY = rect.top + timeHandleSize;
            int startY2 = rect.bottom - timeHandleSize;
            int endY2 = rect.bottom + timeHandleSize;
            topHandleRect.set(startX, startY, endX, endY);
            bottomHandleRect.set(startX, startY2, endX, endY2);
            
            this.timeHandle.setBounds(topHandleRect);
            this.timeHandle.draw(canvas);
            this.timeHandle.setBounds(bottomHandleRect);
            this.timeHandle.draw(canvas);
        }
    }


    /**
     * Baselines fall at lineHeight, 2 * lineHeight and so on inside the clipped event rect, so
     * lines below the rect's height are cut off.
     */
    private void drawTextLines(Canvas canvas, Paint paint) {
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);

        int lineY = lineHeight;
        
        List<String> list = this.textLines;
        int count = list.size();
        for (int i = 0; i < count; i++) {
            canvas.drawText(list.get(i), eventTextMarginLeft, lineY * (i + 1), paint);
        }
    }

    /**
     * Recomputes lineHeight and textLines for the given width from the drag title, and appends the
     * event's formatted time when its id is positive and its day count is not 7.
     */
    private List<String> wrapText(int width) {
        Paint paint = this.paint;
        Rect bounds = this.textBounds;
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);

        CharSequence text = dragEvent.getTitle();
        String txt = normalizeText((String) text);

        paint.getTextBounds(txt, 0, txt.length(), bounds);
        lineHeight = bounds.bottom - bounds.top + eventTextMarginTop;
        List<String> list = this.textLines;
        list.clear();
        splitLines(width, paint, txt);
        if (dragEvent.getEventId() > 0 && dragEvent.getDayCount() != 7) {
            String time = dragEvent.formatTime(context);
            // The first character of the formatted time is dropped before wrapping.
            splitLines(width, paint, time.substring(1));
        }
        return list;
    }

    /**
     * Appends txt as count chunks; each chunk takes characters until the running width reaches
     * maxWidth, and the character that reaches it starts the next chunk. For maxWidth 100, 25
     * characters of width 10 give count 3 and chunks of 9, 9 and 7, because the tenth character
     * brings the sum to 100.
     */
    private void splitLines(int maxWidth, Paint paint, String txt) {
        int lines = (int) paint.measureText(txt);
        // A line count of text width / maxWidth + 1 means a width of exactly maxWidth already
        // counts as two lines. A maxWidth of zero or less, which a narrow rect can produce, keeps
        // the text on one line.
        int count = maxWidth > 0 ? lines / maxWidth + 1 : 1;
        if (count <= 1) {
            this.textLines.add(txt);
        } else {
            int length = txt.length();
            int start = 0;
            for (int i = 0; i < count; i++) {
                StringBuilder sb = new StringBuilder();
                int end = 0;
                for (int j = start; j < length; j++) {
                    // The compound assignment truncates each sum to an int, so fractional
                    // character widths are lost as they add up.
                    end += paint.measureText(txt, j, j + 1);
                    if (end >= maxWidth) {
                        break;
                    }
                    start += 1;
                    sb.append(txt.charAt(j));
                }
                this.textLines.add(sb.toString());
            }
        }
    }

    /**
     * Folds a tab or newline before a comma into the comma, then turns the remaining newlines into
     * spaces: "A\n,B\nC" becomes "A,B C".
     */
    private String normalizeText(String txt) {
        return commaPattern.matcher(txt).replaceAll(",").replace('\n', ' ');
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches go to the drag controller first; the default View handling runs only if the
        // controller does not consume them.
        return (this.dragHelper != null && this.dragHelper.handleTouch(this, event))
            || super.onTouchEvent(event);
    }

    public void setCoveredViewSwitcher(ViewSwitcher viewSwitcher) {
        this.viewSwitcher = viewSwitcher;
    }

    /**
     * Requires setCoveredViewSwitcher first, and the switcher's current child must be a DayView.
     */
    public DayView getCurrentView() {
        return (DayView) this.viewSwitcher.getCurrentView();
    }

    /**
     * Also registers this cover as the controller's callback target, so callbacks arrive only
     * after this call.
     */
    public void setDragHelper(DayViewDragController dragHelper) {
        this.dragHelper = dragHelper;
        dragHelper.setDragCallback(this);
    }

    @Override
    public void onScrollStep(int step) {
        if (this.dragEvent != null) {
            setTime(true);
            invalidate();
        }
    }

    @Override
    public void onDragRectChanged(DragRect dragRect) {
        this.dragEvent = dragRect;
        this.showHandles = true;
        // The text width leaves out both text margins and the event flag; a width of zero or less
        // keeps each piece of text on one line in splitLines.
        int width = (int) (dragEvent.getRight() - dragEvent.getLeft() - eventTextMarginLeft
            - eventTextMarginRight - eventFlagSize);
        wrapText(width);
        setTime(true);
        invalidate();
    }

    /**
     * Rebuilds startTime or endTime as midnight of the drag's start day plus the minutes its top
     * (start) or bottom (end) lies below the top offset, snapped to five minutes, and decides
     * whether the tag shows.
     */
    private void setTime(boolean isStart) {
        Time _time = isStart ? this.startTime : this.endTime;
        _time.setJulianDay(dragEvent.getStartDay());
        if (isStart) {
            // The start tag shows only when the top lies below the scroll position, and the end
            // tag only when the bottom is above the maximum bottom.
            showTimeTag = dragEvent.getTop() > dragEvent.getScrollY();
        } else {
            showTimeTag = dragEvent.getBottom() < dragEvent.getMaxBottom();
        }

        float minuteHeight = dragEvent.getMinuteHeight();
        float y = isStart ? dragEvent.getTop() : dragEvent.getBottom();
        y = Math.abs(y) - dragEvent.getTopOffset();
        int minute = (int) (y / minuteHeight);
        // Snap to a five-minute step (the start rounds to the nearest one)
        int mod = minute % 5;
        // The start rounds to the nearest step, while the end always rounds down: minute 63 gives
        // 65 as a start but 60 as an end, and 62 gives 60 for either.
        if (isStart && mod > 2) {
            mod -= 5;
        }

        int minutes = minute - mod;
        long offset = minutes * 60000L;
        // Gives the millis of the start day's midnight, because setJulianDay leaves the clock at
        // 00:00.
        long ms = _time.normalize(false);
        // The offset is subtracted only for a start whose tag is hidden and whose top is negative,
        // because y above took the absolute value of the top.
        if (showTimeTag || !isStart || dragEvent.getTop() >= 0) {
            offset = ms + offset;
        } else {
            offset = ms - offset;
        }
        _time.set(offset);
        setTimeLineInfo(_time);
    }

    private void setTimeLineInfo(Time _time) {
        // Both patterns include the am/pm marker; it is split off below into amPmText so the tag
        // can draw it at its own size.
        String myFormat = getCurrentView().is24HourFormat() ? "HH:mm a" : "hh:mm a";
        SimpleDateFormat formatter = new SimpleDateFormat(myFormat);
        String time = formatter.format(new Date(_time.toMillis(false)));
        // Text that lacks the DayView's am string is treated as pm and has the pm string removed;
        // the leftover space stays in timeText.
        String ampm = time.contains(getAmString()) ? getAmString() : getPmString();
        time = time.replace(ampm, "");
        this.amPmText = ampm;
        this.timeText = time;
        // Minutes since midnight times minuteHeight, plus the hour as pixels: 10:30 with
        // minuteHeight 2 gives 10 + 630 * 2 = 1270.
        timeLineY = _time.hour + (_time.minute + _time.hour * 60) * dragEvent.getMinuteHeight();
    }

    private String getPmString() {
        return getCurrentView().getPmString();
    }

    private String getAmString() {
        return getCurrentView().getAmString();
    }

    @Override
    public void onDragModeChanged(int mode) {
        if (this.dragEvent != null) {
            // Mode 2 recomputes the start time; any other mode recomputes the end time, which also
            // decides whether the tag shows.
            setTime(mode == 2);
            invalidate();
        }
    }

    @Override
    public void onDragStart() {
        if (this.dragEvent != null) {
            setTime(true);
            invalidate();
        }
    }

    @Override
    public void onDragCancel() {
        // Unlike the other callbacks this one has no null check; it clears the DayView's drag
        // state and repaints both views.
        getCurrentView().clearDragState();
        this.dragEvent = null;
        invalidate();
        getCurrentView().invalidate();
    }

    @Override
    public void onDragReset() {
        if (this.dragEvent != null) {
            setTime(true);
            setTime(false);
            showTimeTag = false;
            // Writes the snapped start and end back into the DragRect before releasing it, and
            // hides the tag.
            dragEvent.setStartMillis(this.startTime.normalize(false));
            dragEvent.setEndMillis(this.endTime.normalize(false));
            this.dragEvent = null;
            invalidate();
        }
    }

    @Override
    public void onDragDrop() {
        if (this.dragEvent != null) {
            setTime(true);
            setTime(false);
            showTimeTag = false;
            dragEvent.setStartMillis(this.startTime.normalize(false));
            dragEvent.setEndMillis(this.endTime.normalize(false));

            getCurrentView().clearDragState();
            // Selects the dropped start time in the DayView before the overlay is cleared.
            getCurrentView().setSelectedTime(this.startTime, false, false);
            // A new event with a negative id stays drawn, snapped to the grid, for 2000 ms after a
            // vibration, and then the runnable clears it; any other drop clears at once.
            if (dragEvent.getEventId() < 0 && dragEvent.isNewEvent()) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        dragEvent = null;
                        invalidate();
                    }
                };
                this.dragHelper.vibrate();
                this.dragEvent.snapToGrid();
                invalidate();
                postDelayed(runnable, 2000);
            } else {
                this.dragEvent = null;
                invalidate();
            }
        }
    }

    @Override
    public void onDragEnd(boolean isClick) {
        if (this.dragEvent != null) {
            // The drag is not cleared here; it stays drawn with its handles turned back on.
            this.showHandles = true;
            invalidate();
        }
    }
}
