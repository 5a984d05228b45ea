// Stand-in for the SwipeBackLayout library's activity base: swipe-back switch and finish, no
// swipe drawing.
package com.velberia.calendar.widget.swipe.app;

import android.support.v7.app.AppCompatActivity;

import com.velberia.calendar.widget.swipe.SwipeBackLayout;

public class SwipeBackActivity extends AppCompatActivity implements SwipeBackActivityBase {

    private SwipeBackLayout swipeBackLayout;

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        if (swipeBackLayout == null) {
            swipeBackLayout = new SwipeBackLayout(this);
        }
        return swipeBackLayout;
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        getSwipeBackLayout().setEnableGesture(enable);
    }

    @Override
    public void scrollToFinishActivity() {
        // The library slides the screen away first; here the activity just finishes.
        getSwipeBackLayout().scrollToFinishActivity();
    }
}
