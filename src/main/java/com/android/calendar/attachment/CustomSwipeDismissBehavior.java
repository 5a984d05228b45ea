package com.android.calendar.attachment;

import android.support.v4.view.ViewCompat;
import android.view.View;

import com.android.calendar.agenda.customitem.SwipeDismissBehavior;

/**
 * The list rows' swipe-to-delete behaviour that can be switched off (while the list is in
 * select or edit mode, or for rows that must not be deleted), and puts a swiped row back.
 */
public class CustomSwipeDismissBehavior<V extends View> extends SwipeDismissBehavior<V> {
    private boolean swipeEnabled = true;

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean canSwipeDismissView(View view) {
        return swipeEnabled && super.canSwipeDismissView(view);
    }

    /**
     * Puts a swiped-out row back in place, shown again, and hides its delete button.
     */
    public static void resetSwipeState(View itemView, View deleteButton) {
        if (itemView != null) {
            ViewCompat.offsetLeftAndRight(itemView, -itemView.getLeft());
            itemView.setAlpha(1f);
        }
        if (deleteButton != null) {
            deleteButton.setScaleX(0f);
            deleteButton.setScaleY(0f);
        }
    }
}
