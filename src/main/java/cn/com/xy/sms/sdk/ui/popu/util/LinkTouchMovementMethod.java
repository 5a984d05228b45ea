/*
 * A shared touch handler for TextViews that gives ClickableLinkSpan links a pressed look before
 * they fire. On touch down it finds the span under the finger, marks it pressed and covers its
 * range with a shared HighlightSpan. Moving off that span cancels the press. On release, the span
 * state is reset and, if the touch stayed on the span, the event goes to LinkMovementMethod, which
 * fires the click. Touches that no link takes can be passed up the parent chain. A single instance
 * serves every widget, so activeSpan and activeText are shared, and forwardToParent is static.
 */
package cn.com.xy.sms.sdk.ui.popu.util;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

public class LinkTouchMovementMethod extends LinkMovementMethod {
    
    /**
     * This is the span pressed by the current gesture. It is null when the gesture did not start
     * on a span or has left it.
     */
    private ClickableLinkSpan   activeSpan;
    
    /**
     * One highlight object is shared by all texts, so setting it on a new range moves it there.
     */
    private static HighlightSpan  highlightSpan = new  HighlightSpan();
    
    private static LinkTouchMovementMethod instance = null;
    
    private static boolean forwardToParent = true;
    
    /**
     * This is the text that currently carries the highlight, kept so that clear() can remove it.
     */
    private Spannable activeText = null;

    /**
     * Event coordinates are relative to the view. Subtracting the padding and adding the scroll
     * turns them into layout coordinates: x=50, left padding 10 and scrollX 0 give x=40. The first
     * span found at the resulting character offset is returned, or null if there is none.
     */
    private static ClickableLinkSpan findTouchedSpan(TextView widget, Spannable buffer, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);

        ClickableLinkSpan[] spans = buffer.getSpans(off, off, ClickableLinkSpan.class);
        return spans.length > 0 ? spans[0] : null;
    }
    
    private LinkTouchMovementMethod(){
        
    }
    
    private void removeHighlight(Spannable text){
        if(text != null){
            if(highlightSpan!= null){
                text.removeSpan(highlightSpan);
            }
            activeText = null;
        }
    }
    
    private void addHighlight(Spannable text, int spanStart, int spanEnd){
        if(text != null&&spanStart != -1 && spanEnd != -1){
            if(highlightSpan!= null){
                text.setSpan(highlightSpan, spanStart, spanEnd, 0);
            }
            activeText = text;
        }
    }
    
    public static MovementMethod getLinkTouchInstance(){
        if (instance == null) {
            instance = new LinkTouchMovementMethod();
        }

        return instance;
    }

    /**
     * The flag is static and set on every call, even when the instance already exists, so the
     * latest caller decides forwarding for all widgets.
     */
    public static MovementMethod getLinkTouchInstance(boolean mForwardToParent){
        forwardToParent = mForwardToParent;
        if (instance == null) {
            instance = new LinkTouchMovementMethod();
        }
        return instance;
    }

    /**
     * This lets outside code drop a leftover highlight and pressed state, for example when the
     * text is replaced mid-gesture.
     */
    public void clear() {
        removeHighlight(activeText);
        if (activeSpan != null) {
            activeSpan.setPressed(false);
            activeSpan = null;
        }
        activeText = null;
    }
    
    @Override
    public boolean onGenericMotionEvent(TextView widget, Spannable text, MotionEvent event) {
        return super.onGenericMotionEvent(widget, text, event);
    }
    
    @Override
    public boolean onKeyDown(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
        return super.onKeyDown(widget, buffer, keyCode, event);
    }
    
    @Override
    public boolean onKeyOther(TextView view, Spannable text, KeyEvent event) {
        return super.onKeyOther(view, text, event);
    }
    
    @Override
    public boolean onKeyUp(TextView widget, Spannable buffer, int keyCode, KeyEvent event) {
        return super.onKeyUp(widget, buffer, keyCode, event);
    }
    
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        boolean ret = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activeSpan = findTouchedSpan(widget, buffer, event);
            // When no span was touched, both offsets are -1, which makes addHighlight do nothing.
            int spanStart = buffer.getSpanStart(activeSpan);
            int spanEnd = buffer.getSpanEnd(activeSpan);
            addHighlight(buffer, spanStart, spanEnd);
            if (activeSpan != null) {
                activeSpan.setPressed(true);
                // The handled result claims the gesture, so later move and up events keep coming
                // here.
                ret = true;
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
        	ClickableLinkSpan touchedSpan = findTouchedSpan(widget, buffer, event);
            // Once the finger leaves the pressed span, the press is dropped for good. Sliding back
            // does not restore it, and the later release fires no click.
            if (activeSpan != null && touchedSpan != activeSpan) {
                activeSpan.setPressed(false);
                activeSpan = null;
                removeHighlight(buffer);
                ret = true;
                
            } else if (activeSpan != null) {
                ret = true;
            }
        }
        else {
            // This branch handles up, cancel and any other action.
            removeHighlight(buffer);
            if (activeSpan != null) {
                activeSpan.setPressed(false);
                removeHighlight(buffer);
                // Only a gesture that began on a span and stayed there reaches LinkMovementMethod,
                // which runs onClick on release.
                super.onTouchEvent(widget, buffer, event);
                ret = true;
            }
            activeSpan = null;
        }
        // Each ancestor's onTouchEvent is tried in turn, from the nearest up, until one returns
        // true or the chain reaches a non-ViewGroup parent.
        if (!ret && forwardToParent) {
            removeHighlight(buffer);
            // the topmost parent is not a ViewGroup, so stop there
            ViewGroup mVGroup = widget.getParent() instanceof ViewGroup ? (ViewGroup) widget.getParent() : null;
            while (mVGroup != null) {
                ret = mVGroup.onTouchEvent(event);
                if (ret) {
                    break;
                }
                mVGroup = mVGroup.getParent() instanceof ViewGroup ? (ViewGroup) mVGroup.getParent() : null;
            }
        }
        return ret;
    }
    
    @Override
    public boolean onTrackballEvent(TextView widget, Spannable text, MotionEvent event) {
        return super.onTrackballEvent(widget, text, event);
    }

}
