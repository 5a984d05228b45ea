package com.velberia.calendar.utils;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public final class UiUtilities {

    private UiUtilities() {
    }

    /** Sets the listener on the child of that id, when the parent and the child exist. */
    public static void setOnClickListenerSafe(View parent, int id, View.OnClickListener listener) {
        if (parent == null) {
            return;
        }
        View view = parent.findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /** Sets the listener on the view of that id in the screen, when it exists. */
    public static void setOnClickListenerSafe(Activity activity, int id, View.OnClickListener listener) {
        // Unlike the View overload, the activity must not be null.
        View view = activity.findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public static void setOnClickListenerSafe(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * visibility is one of View.VISIBLE, INVISIBLE or GONE; a missing view is skipped.
     */
    public static void setVisibilitySafe(Activity activity, int id, int visibility) {
        View view = activity.findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /** The view fades to half while pressed; clicks still reach it. */
    public static void setBtnTouchColorFade(View view) {
        if (view == null) {
            return;
        }
        // Replaces any touch listener the view had.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    v.setAlpha(0.5f);
                } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    v.setAlpha(1f);
                }
                // Not consuming the event lets the view's own click handling run.
                return false;
            }
        });
    }
}
