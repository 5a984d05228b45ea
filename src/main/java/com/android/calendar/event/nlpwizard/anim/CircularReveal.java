package com.android.calendar.event.nlpwizard.anim;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * Reveals or hides a view with a circle growing from or shrinking to a point.
 */
public class CircularReveal {

    /**
     * The centre is in screen coordinates (as a touch's raw x/y) and is moved into the view's own
     * coordinates.
     */
    public static Animator createCircularReveal(View view, int centerX, int centerY, float startRadius,
                                                float endRadius) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Subtracting the view's screen origin gives view-local coordinates. For example, a touch
        // at (300, 800) on a view whose origin is at (100, 500) centres the circle at (200, 300).
        return ViewAnimationUtils.createCircularReveal(view, centerX - location[0], centerY - location[1],
                startRadius, endRadius);
    }
}
