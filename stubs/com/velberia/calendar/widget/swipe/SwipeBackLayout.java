// Stand-in for the SwipeBackLayout library's layout (swipe from the edge to close a screen):
// it holds the gesture switch and closes its activity on request; it draws no swipe.
package com.velberia.calendar.widget.swipe;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

    private final Activity activity;
    private boolean enableGesture = true;

    public SwipeBackLayout(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    /**
     * Finishes at once; the library first slides the screen away.
     */
    public void scrollToFinishActivity() {
        activity.finish();
    }
}
