/*
 * Card container whose height is its available space on screen rather than what its children ask
 * for. computeAvailableHeight is shared with KCardModeInputView, and the content height it reads
 * is cached in a static field of KEditorLayout for all cards.
 */
package cn.norvavio.note.edit;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import cn.norvavio.note.base.util.DeviceUtil;

public class KCardView extends FrameLayout {
    private KEditorView editorView;

    public KCardView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The bottom given by the parent is replaced by top plus measured height, so the card is
        // laid out at its own computed height.
        super.onLayout(changed, left, top, right, top + getMeasuredHeight());
    }

    public void setEditorView(KEditorView editorView) {
        this.editorView = editorView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Same freeze as KCardModeInputView: with the editor's views active, the last measured
        // size is kept.
        if (editorView != null && editorView.getViews() != null
                && editorView.getViews().isActive()) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int realHeight = computeAvailableHeight(this);
            setMeasuredDimension(getMeasuredWidth(), realHeight);
        }
    }

    public final static int computeAvailableHeight(View container) {
        int activityMarginTop = 0;
        if (container.getContext() instanceof Activity) {
            activityMarginTop = (int) DeviceUtil.getTopInset((Activity) container.getContext());
        }

        int marginBottom = 0;
        int marginTop = 0;
        if (container.getLayoutParams() != null
                && container.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container
                    .getLayoutParams();
            marginBottom = params.bottomMargin;
            marginTop = params.topMargin;
        }

        // The first positive content height is cached and reused by every later call.
        int cardHeight = KEditorLayout.cachedScreenHeight;
        if (cardHeight <= 0) {
            cardHeight = (int) DeviceUtil.getContentHeight((Activity) container.getContext());
            KEditorLayout.cachedScreenHeight = cardHeight;
        }

        int realHeight = 0;
        // Cached height 1920 with margins of 40 top and 60 bottom gives 1820; only the
        // screen-height fallback also subtracts the activity's top inset.
        if (cardHeight <= 0) {
            realHeight = DeviceUtil.getScreenHeight(container.getContext()) - activityMarginTop - marginBottom
                    - marginTop;
        } else {
            realHeight = cardHeight - marginBottom - marginTop;
        }
        return realHeight;
    }
}
