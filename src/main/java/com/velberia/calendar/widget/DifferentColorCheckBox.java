/*
 * Setters store a colour or the checked flag and call invalidate, and onDraw paints from those
 * fields on the next frame. The set, update and toggle methods for the checked state all end in
 * setChecked.
 */
package com.velberia.calendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round check box in a calendar's colour: a ring in the border colour, filled with the fill
 * colour and a white tick when checked.
 */
public class DifferentColorCheckBox extends View {

    /**
     * Public, so code may write it directly, but a direct write skips the invalidate the setters
     * call, and the box keeps its old look until something redraws it.
     */
    public boolean checked;

    private int borderColor = Color.GRAY;
    private int fillColor = Color.GRAY;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final Path tick = new Path();

    public DifferentColorCheckBox(Context context) {
        this(context, null);
    }

    public DifferentColorCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DifferentColorCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBorderColor(int color) {
        borderColor = color;
        invalidate();
    }

    public void setStrokeColor(int color) {
        setBorderColor(color);
    }

    public void setFillColor(int color) {
        fillColor = color;
        invalidate();
    }

    public void setCheckedState(boolean checked) {
        setChecked(checked, false);
    }

    public void setChecked(boolean checked, boolean animate) {
        this.checked = checked;
        invalidate();
    }

    public void updateCheckedState(boolean checked, boolean animate) {
        // Redraws only when the state actually changes.
        if (this.checked != checked) {
            setChecked(checked, animate);
        }
    }

    public void toggleChecked(boolean animate) {
        setChecked(!checked, animate);
    }

    public void toggle(boolean animate) {
        toggleChecked(animate);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke scales with the width and never drops below 2 px: a 48 px box gets 4 px, an
        // 18 px box 2 px. The bounds are inset by half the stroke so the ring, which is centred on
        // the circle's edge, stays inside the padding.
        float stroke = Math.max(2f, getWidth() / 12f);
        bounds.set(getPaddingLeft() + stroke / 2, getPaddingTop() + stroke / 2,
                getWidth() - getPaddingRight() - stroke / 2, getHeight() - getPaddingBottom() - stroke / 2);
        // The smaller side sets the radius, so a box that is not square still shows a circle
        // centred in its bounds.
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        if (checked) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(fillColor);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(Color.WHITE);
            tick.reset();
            // The tick's three points are fractions of the radius around the centre, so the tick
            // scales with the box.
            tick.moveTo(bounds.centerX() - radius * 0.5f, bounds.centerY());
            tick.lineTo(bounds.centerX() - radius * 0.1f, bounds.centerY() + radius * 0.4f);
            tick.lineTo(bounds.centerX() + radius * 0.5f, bounds.centerY() - radius * 0.35f);
            canvas.drawPath(tick, paint);
        }
        // The ring is drawn last, over the edge of the fill, in the border colour whether the box
        // is checked or not.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(borderColor);
        canvas.drawCircle(bounds.centerX(), bounds.centerY(), radius, paint);
    }
}
