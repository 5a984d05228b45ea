/*
 * Posts a runnable on a view for its next animation frame, falling back to a short delay on older
 * platforms.
 */
package com.velberia.calendar.widget.photoview;

import android.os.Build;
import android.view.View;

import uk.co.senab.photoview.Compat;

public class ViewUtils {

    public static void postCompat(final View mDecor, final Runnable runnable) {
        if (Build.VERSION.SDK_INT >= 16) {
            Compat.postOnAnimation(mDecor, runnable);
        } else {
            // roughly one frame at 60 fps
            mDecor.postDelayed(runnable, 1000 / 60);
        }
    }
}
