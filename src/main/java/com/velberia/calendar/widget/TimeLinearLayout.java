/*
 * Paints its own background as one filled shape: a rectangle ending indicator_height above the
 * bottom, with a downward triangle whose tip touches the bottom edge at the indicator x. The color
 * can be changed at any time and redraws the view.
 */
package com.velberia.calendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.velberia.calendar.R;

public class TimeLinearLayout extends LinearLayout{

    private int mColor = Color.WHITE;
    private Paint mPaint = new Paint();
    /**
     * x of the pointer tip in this view's pixels; setIndicatorPositionX stores it without
     * redrawing, so it appears on the next draw.
     */
    private int xPosition;

    public TimeLinearLayout(Context context) {
        super(context);
        init();
    }

    public TimeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TimeLinearLayout(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init(){
        // The panel is painted in onDraw, which a layout without a background would skip.
        setWillNotDraw(false);
        mPaint.setColor(mColor);
        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Path path = new Path();
        mPaint.setColor(mColor);
        int indicatorHeight = this.getContext().getResources().getDimensionPixelSize(R.dimen.indicator_height);
        // Half the pointer's base width, in pixels.
        int droupWidth = 20;
        // Example: height 100 and an indicator height of 10 give a panel down to y 90, with the
        // pointer's base running from x-20 to x+20 at y 90 and its tip at (x, 100).
        path.moveTo(0, 0);
        path.lineTo(0, getHeight() - indicatorHeight);
        path.lineTo(xPosition - droupWidth, getHeight() - indicatorHeight);
        path.lineTo(xPosition, getHeight());
        path.lineTo(xPosition + droupWidth, getHeight() - indicatorHeight);
        path.lineTo(getWidth(), getHeight() - indicatorHeight);
        path.lineTo(getWidth(), 0);
        path.lineTo(0, 0);
        canvas.drawPath(path, mPaint);
    }

    public void setIndicatorPositionX(int x){
        xPosition = x;
    }

    public void setColor(int color){
        // Redraws at once; onDraw applies the color to the paint on each pass.
        mColor = color;
        invalidate();
    }
}
