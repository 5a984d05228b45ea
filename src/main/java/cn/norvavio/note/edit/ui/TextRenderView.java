package cn.norvavio.note.edit.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Scroller;

import cn.norvavio.note.edit.input.InputMethodHelper;
import cn.norvavio.note.edit.ui.gesture.OnStateChangeListener;

/**
 * View that draws laid-out text itself and scrolls over it. The render rect is the whole content,
 * the visible rect the part of the view that is not covered.
 */
public class TextRenderView extends ViewGroup {

    /** The scroll bar drawn over the content. */
    protected ScrollBar isScrollFinished;

    private final Scroller scroller;
    private final Rect visibleRect = new Rect();
    private final Rect renderRect = new Rect();
    private boolean keyboardShowing;
    private boolean textLoaded;

    public TextRenderView(Context context) {
        super(context);
        scroller = new Scroller(context);
        // ViewGroup skips its own drawing by default; without this the text and scroll bar would
        // not be drawn.
        setWillNotDraw(false);
    }

    public TextRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        setWillNotDraw(false);
    }

    public void setTextScrollBar(ScrollBar scrollBar) {
        isScrollFinished = scrollBar;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child is laid out over the whole view.
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
        // Set on the first layout with a height and never cleared.
        if (b > t) {
            textLoaded = true;
        }
    }

    /** The view's own size is the visible part; subclasses may take covered parts off. */
    public void setVisibleBounds(int l, int t, int r, int b) {
        // The visible rect is in view coordinates, so it always starts at 0, 0.
        setViewport(0, 0, r - l, b - t);
    }

    protected void setViewport(int left, int top, int right, int bottom) {
        visibleRect.set(left, top, right, bottom);
    }

    public Rect getVisibleRect() {
        return visibleRect;
    }

    /**
     * Copies into out, while the getter above hands out the live rect that later viewport changes
     * overwrite.
     */
    public void getVisibleRect(Rect out) {
        out.set(visibleRect);
    }

    public Rect getRenderRect() {
        return renderRect;
    }

    public void setRenderBounds(int l, int t, int r, int b) {
        renderRect.set(l, t, r, b);
    }

    public int getRenderBottom() {
        return renderRect.bottom;
    }

    public int toAbsoluteX(int x) {
        return x + getScrollX();
    }

    public int toAbsoluteY(int y) {
        return y + getScrollY();
    }

    private int getMaxScrollY() {
        // Zero when the content fits, never negative.
        return Math.max(0, renderRect.height() - visibleRect.height());
    }

    /** Scrolling stays inside the content. */
    @Override
    public void scrollTo(int x, int y) {
        // Every scroll, including each animation frame from computeScroll, is clamped here.
        // Vertical limits use the visible height, horizontal ones the view width.
        y = Math.max(0, Math.min(y, getMaxScrollY()));
        x = Math.max(0, Math.min(x, Math.max(0, renderRect.width() - getWidth())));
        super.scrollTo(x, y);
    }

    public void smoothScrollBy(int dx, int dy) {
        // A new smooth scroll replaces a running one and starts from where that one stopped.
        scroller.forceFinished(true);
        int x = getScrollX();
        int y = getScrollY();
        // The target is clamped first, so the animation's length matches how far the view can
        // actually move.
        int toY = Math.max(0, Math.min(y + dy, getMaxScrollY()));
        int toX = Math.max(0, Math.min(x + dx, Math.max(0, renderRect.width() - getWidth())));
        scroller.startScroll(x, y, toX - x, toY - y);
        postInvalidateOnAnimation();
    }

    public void fling(int velocityY) {
        scroller.forceFinished(true);
        // Vertical only: a minimum and maximum x of 0 pin the horizontal position at 0.
        scroller.fling(getScrollX(), getScrollY(), 0, velocityY, 0, 0, 0, getMaxScrollY());
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // computeScrollOffset returns false once the scroller is finished; posting again keeps
        // frames coming until then.
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    /** Stops a running scroll where it is. */
    public void abortScroll() {
        // forceFinished leaves the view where it is, unlike finishScroll below.
        scroller.forceFinished(true);
    }

    /** Ends a running scroll at its target. */
    public void finishScroll() {
        if (!scroller.isFinished()) {
            // abortAnimation moves the scroller to its final values, and scrollTo then applies
            // them to the view.
            scroller.abortAnimation();
            scrollTo(scroller.getFinalX(), scroller.getFinalY());
        }
    }

    public boolean isIdle() {
        // Also true when no scroll was ever started; ScrollBar draws only while this is false.
        return scroller.isFinished();
    }

    /**
     * The listener is not kept and is never called.
     */
    public void addStateListener(OnStateChangeListener listener) {
    }

    public boolean isKeyboardShowing() {
        return keyboardShowing;
    }

    /**
     * The view does not track the keyboard itself; this flag is only what callers set, and both
     * getters return it.
     */
    public void setKeyboradShowing(boolean showing) {
        keyboardShowing = showing;
    }

    public boolean isSoftInputShown() {
        return keyboardShowing;
    }

    /** Asks for the soft keyboard; callback runs once it is shown. */
    public void showKeyboard(boolean focus, Runnable callback) {
        // Focus is requested first, so the keyboard is shown for this view.
        if (focus) {
            requestFocus();
        }
        InputMethodHelper.showKeyboardWithCallback(this, callback);
    }

    public void hideKeyboard() {
        InputMethodHelper.hideKeyboard(this);
    }

    /** The text has been laid out in a view of non-zero size. */
    public boolean isTextLoaded() {
        return textLoaded;
    }

    public boolean isSelectionShown() {
        // A selection is shown only while the view has focus.
        return isFocused();
    }

    /** A new touch stops any scroll still running. */
    public void onGestureDown() {
        abortScroll();
    }
}
