/*
 * Scrolls the editor view so the caret for a text position becomes visible, leaving a margin above
 * the bottom edge. The caret rect and the view's visible area, minus the toolbar, are compared in
 * content coordinates to get a scroll delta. The static rects are scratch space that each call
 * overwrites.
 */
package cn.norvavio.note.edit.image;

import android.content.Context;
import android.graphics.Rect;

import cn.norvavio.note.base.util.DeviceUtil;
import cn.norvavio.note.core.Selection2;
import cn.norvavio.note.edit.KEditorView;
import cn.norvavio.note.edit.settings.LayoutMetrics;
import cn.norvavio.note.edit.layout.CaretRect;

public class HitRectScroller {
    /**
     * Margin in pixels, computed once from the density of the first context passed in; -1 means it
     * has not been computed yet.
     */
    static int cachedMargin = -1;
    static Rect visibleRect = new Rect();
    static Rect targetRect = new Rect();

    public static final boolean scrollToHit(KEditorView view, Selection2.Position position) {
        CaretRect caret = view.getHitLocate().getCursorRect(position);

        if (caret != null) {
            view.updateRenderRect();

            // The zero-width target runs from the caret top down past its bottom by the drag
            // radius.
            return scrollRectIntoView(view, caret.left,
                    caret.top,
                    caret.left,
                    caret.top + caret.height + LayoutMetrics.getCaretDragRadius(), true, 0);
        }
        return false;
    }

    private static final boolean scrollRectIntoView(KEditorView view, int left, int top, int right, int bottom, boolean smoothScroll, int offsetY) {
        view.finishScroll();
        visibleRect.set(left, top, right, bottom);

        view.getVisibleRect(targetRect);
        targetRect.bottom -= view.getToolbarHeight();

        // Moves the visible area into the same content coordinates as the caret.
        targetRect.offset(view.getScrollX(), view.getScrollY());

        int[] offsets = computeScrollOffset(view.getContext(), visibleRect, targetRect);
        int dx = offsets[0], dy = offsets[1];

        if (dx != 0 || dy != 0) {
            if (smoothScroll) {
                view.smoothScrollBy(dx, dy);
            } else {
                view.scrollBy(dx, dy);
            }
            return true;
        }

        return false;
    }

    private static int[] computeScrollOffset(Context context, Rect rect, Rect target) {
        int ey = 0;
        int margin = getToolbarMargin(context);

        // The margin is dropped when the visible area is too short to hold the caret plus the
        // margin.
        if (target.height() <= rect.height() + ey + margin) {
            margin = 0;
        }

        int extraY = target.top + ey;
        // Example: visible top 1000, bottom 2000, margin 72, caret bottom 2010. Since 2010 >=
        // 1928, dy = 72 + 10 = 82, which leaves the caret 72 px above the new bottom. A caret
        // above the top scrolls up by the gap.
        extraY = rect.top <= extraY ? rect.top - extraY :
                (rect.bottom >= target.bottom - margin) ? margin + (rect.bottom - target.bottom) :
                        0;

        int extraX = rect.left <= target.left ? rect.left - target.left :
                (rect.right >= target.right) ? rect.right - target.right :
                        0;

        return new int[]{extraX, extraY};
    }

    private static int getToolbarMargin(Context context) {
        if (cachedMargin < 0) {
            cachedMargin = (int) (24 * DeviceUtil.getDensity(context));
        }
        return cachedMargin;
    }
}
