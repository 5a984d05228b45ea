/*
 * A TextView that draws 1 px separator lines across its width every event_item_height pixels after
 * its normal content, starting at the top edge.
 */
package com.velberia.calendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.velberia.calendar.R;

public class LineTextView extends TextView {
    private static final String TAG = "LineLinearLayout";
    private Paint mPaint = new Paint();

    public LineTextView(Context context) {
        this(context, null);
    }

    public LineTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int color = getContext().getResources().getColor(R.color.separator_line_color);
        mPaint.setAntiAlias(true);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int rowHeight = getContext().getResources().getDimensionPixelSize(R.dimen.event_item_height);
        // Draws lineCount + 1 lines so there is also one at y = 0. For example, a height of 250
        // with rows of 100 gives lines at 0, 100 and 200.
        int lineCount = (getHeight() / rowHeight);
        for (int i = 0; i < lineCount + 1; i++) {
            canvas.drawLine(0, i * rowHeight, getWidth(), i * rowHeight, mPaint);
        }
    }
}
