/*
 * Radio button that paints itself as a filled circle of its color, with a ring around it while
 * checked. The color comes from index 0 of the SimpleColorPickerItem styleable in XML, defaulting
 * to white. setColor can replace it and redraws, and SimpleColorPicker reads it back through
 * getColor. Both circles are centered on the canvas and sized from its smaller side.
 */
package com.velberia.calendar.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.velberia.calendar.R;

/**
 * Description: Simple intput-less color picker item
 */
public class SimpleColorPickerItem extends RadioButton {

    /**
     * Kept from construction so that onDraw can look up dimension resources.
     */
    private Context mContext;

    private Paint mPaint;

    private int mColor = 0xffffffff;

    public SimpleColorPickerItem(Context context) {
        this(context, null);
    }

    public SimpleColorPickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        handleAttrSet(context, attrs);
        init(context);
    }

    public SimpleColorPickerItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handleAttrSet(context, attrs);
        init(context);
    }

    private void handleAttrSet(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleColorPickerItem);
        int n = a.getIndexCount() ;
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr)
            {
                // Only styleable index 0 is handled and treated as the color; any other attribute
                // index is ignored.
                case 0:
                    mColor = a.getColor(attr, 0xffffffff);
                    break;
            }
        }
        a.recycle();
    }

    private void init(Context context) {
        mContext = context;

        // Transparent background, so the circles drawn in onDraw show without a box behind them.
        setBackgroundColor(Color.TRANSPARENT);

        mPaint = new Paint() ;
        mPaint.setAntiAlias(true);
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);
        Resources resources = mContext.getResources();

        // The size of highlight border and margin
        int highlightBorderWidth = resources.getDimensionPixelSize(R.dimen.color_picker_item_highlight_border_width);
        int highlightBorderMargin = resources.getDimensionPixelSize(R.dimen.color_picker_item_highlight_border_margin);

        int totalSize = Math.min(canvas.getHeight(), canvas.getWidth());
        // Worked example: on a 100x80 canvas with border width 4 and margin 6, totalSize is 80 and
        // the fill radius is 40-4-6 = 30. The ring radius is (80-4)/2 = 38, so its 4px stroke
        // spans 36 to 40, leaving exactly the 6px margin around the fill.
        int colorSize = totalSize / 2 - highlightBorderWidth - highlightBorderMargin;
        Point center = new Point(canvas.getWidth() / 2, canvas.getHeight() / 2);

        mPaint.setColor(mColor);

        // The stroke is centered on the radius, so subtracting the border width before halving
        // keeps the ring's outer edge inside the canvas.
        if (isChecked()) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(highlightBorderWidth);
            // canvas.drawCircle use centerX, centerY as circle center, radius as circle radius
            canvas.drawCircle(center.x, center.y, (totalSize - highlightBorderWidth) / 2, mPaint);
        }

        // The paint is shared with the ring, so the style must be set back to FILL after a checked
        // draw.
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(center.x, center.y, colorSize, mPaint);
    }

}
