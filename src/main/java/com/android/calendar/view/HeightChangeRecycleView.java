package com.android.calendar.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that, when expanded, grows to its full content height instead of scrolling.
 */
public class HeightChangeRecycleView extends RecyclerView {
    boolean expanded = false;

    public HeightChangeRecycleView(Context context) {
        super(context);
    }

    public HeightChangeRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeightChangeRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public boolean isExpanded() {
        return expanded;
    }


    @Override
    public void onMeasure(int widthSpec, int heightSpec) {

        if (isExpanded()) {
            // Measure with a large AT_MOST height to get the full content height
            super.onMeasure(widthSpec,
                    MeasureSpec.makeMeasureSpec(0x00FFFFFF,
                            MeasureSpec.AT_MOST));

            // Set the height based on the measured height...
            getLayoutParams().height = getMeasuredHeight();
        } else {
            // Non-expanded (this is "normal" mode where the
            // view scrolls if its content is > height)
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    public void setExpanded(boolean expanded) {
        // Takes effect at the next measure pass; no relayout is requested here.
        this.expanded = expanded;
    }
}
