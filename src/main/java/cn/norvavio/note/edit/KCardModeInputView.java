/*
 * Adapts KInputView for use inside a KCardView: its height follows the card's computed available
 * height, and its viewport shrinks by the covered height while the soft keyboard is shown.
 */
package cn.norvavio.note.edit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class KCardModeInputView extends KInputView {
    private int parentLastMeasureHeight;

    public KCardModeInputView(Context ctx) {
        super(ctx);
    }

    public KCardModeInputView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // While views is active the previous measured size is kept, so measuring changes nothing.
        if (views != null && views.isActive()) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            if (getParent() instanceof KCardView) {
                int parentRealHeight = KCardView.computeAvailableHeight((View) getParent());
                setMeasuredDimension(getMeasuredWidth(), parentRealHeight);
            }
        }
    }

    public void setParentLastMeasureRealHeight(int parentLastMeasureHeight) {
        this.parentLastMeasureHeight = parentLastMeasureHeight;
    }

    @Override
    protected void setViewport(int left, int top, int right, int bottom) {
        if (isSoftInputShown() && parentLastMeasureHeight > 0) {
            // Own height 1800 and recorded parent height 1100 move bottom up by 700.
            bottom -= (getHeight() - parentLastMeasureHeight);
        }

        // Keeps the viewport at least one pixel tall.
        bottom = Math.max(top + 1, bottom);
        super.setViewport(left, top, right, bottom);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // changed is forced true so the parent class redoes its layout on every pass.
        super.onLayout(true, left, top, right, bottom);
    }
}
