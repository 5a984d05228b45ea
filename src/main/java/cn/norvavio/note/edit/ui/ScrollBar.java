/*
 * Draws a scroll position indicator whose size and place come from the view's render and visible
 * rects. It is gated by the shared editor state and by whether the view's scroller is still
 * running.
 */
package cn.norvavio.note.edit.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import cn.norvavio.note.edit.settings.LayoutMetrics;

/**
 * Thin bar at the right edge showing which part of the content is visible, drawn while the
 * content scrolls and is taller than the view.
 */
public class ScrollBar {
    private final TextRenderView view;
    private final LayoutMetrics.EditorState state;
    private final Paint paint = new Paint();
    private final int width;

    public ScrollBar(TextRenderView view, LayoutMetrics.EditorState state) {
        this.view = view;
        this.state = state;
        paint.setColor(Color.argb(0x60, 0, 0, 0));
        paint.setAntiAlias(true);
        // Three dp rounded to whole pixels: at density 2 this is 6.5, truncated to 6.
        width = (int) (3 * view.getResources().getDisplayMetrics().density + 0.5f);
    }

    public void draw(Canvas canvas) {
        Rect render = view.getRenderRect();
        int visible = view.getVisibleRect().height();
        // Requiring the content to be taller than the visible part also keeps the divisor used for
        // top above zero.
        if (!state.isLoaded() || view.isIdle() || visible <= 0 || render.height() <= visible) {
            return;
        }
        // Thumb length is proportional to visible / content, with a floor of four widths. For
        // visible 1000 and content 4000 this gives 250. With scrollY 1500, top is 1500 + 750 *
        // 1500 / 3000 = 1875, in scrolled canvas coordinates.
        int thumb = Math.max(width * 4, visible * visible / render.height());
        int top = view.getScrollY() + (visible - thumb) * view.getScrollY() / (render.height() - visible);
        int right = view.getScrollX() + view.getWidth();
        canvas.drawRect(right - width, top, right, top + thumb, paint);
    }
}
