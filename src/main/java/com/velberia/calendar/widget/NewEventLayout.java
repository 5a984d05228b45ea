/*
 * Draws a filled background shaped as a rectangle with an upward-pointing triangular tab on its
 * top edge. The tab's tip sits at the x set by setIndicatorPositionX, at the very top of the view.
 * The rectangle begins lower, by the indicator_height dimension. setColor changes the fill and
 * requests a redraw.
 */
package com.velberia.calendar.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.velberia.calendar.R;

public class NewEventLayout extends RelativeLayout{
    /**
     * Horizontal pixel of the tab's tip, relative to this view; it is read only while drawing.
     */
    private int xPosition;
    private int mColor = 0xffffffff;

    public NewEventLayout(Context context) {
        super(context);
    }

    public NewEventLayout(Context context,
                          AttributeSet attrs) {
        super(context, attrs);

    }

    public NewEventLayout(Context context,
                          AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //画一个顶部带三角箭头的背景
        Paint paint = new Paint() ;
        paint.setColor(mColor) ;
        paint.setStrokeWidth(1) ;
        paint.setStyle(Paint.Style.FILL) ;
        Path path1 = new Path() ;
        int y =getContext().getResources().getDimensionPixelSize(R.dimen.indicator_height) ;
        // Half the tab's base width. With xPosition 100 and indicator_height 20, the base runs
        // from (60,20) to (140,20) and the tip is at (100,0).
        int x =40 ;
        int x1 =xPosition ;
        int y1 =0 ;
        // The outline goes from the left edge at the body's top, down, across the bottom, up the
        // right edge, left to the tab's base, up to the tip, and down again before closing.
        path1.moveTo(y1,y1+y);
        path1.lineTo(y1,getHeight()) ;
        path1.lineTo(getWidth(),getHeight()) ;
        path1.lineTo(getWidth(),y1+y) ;
        path1.lineTo(x1+x,y1+y) ;
        path1.lineTo(x1,y1) ;
        path1.lineTo(x1-x,y1+y) ;
        path1.lineTo(y1,y1+y) ;
        canvas.drawPath(path1, paint) ;
    }

    /**
     * This does not redraw by itself; the new position appears at the next draw, such as the one
     * setColor triggers.
     */
    public void setIndicatorPositionX(int px){
        xPosition = px ;
    }
    public void setColor(int color){
        mColor = color ;
        invalidate() ;
    }
}
