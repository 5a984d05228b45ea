/*
 * An ImageView whose measured height always equals its measured width, so each grid cell comes out
 * square.
 */
package com.velberia.filemanager;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {

    public SquareImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height passed in heightMeasureSpec is discarded and the measured width is reused.
        // Example: a cell measured 240 pixels wide becomes 240 by 240.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int squareSize = getMeasuredWidth();
        setMeasuredDimension(squareSize, squareSize);
    }
}
