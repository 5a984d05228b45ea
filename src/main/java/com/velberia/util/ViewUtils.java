/*
 * Wraps visibility, click-listener and title-button setters so that a null view or root is
 * skipped. The id-based variants look the child up first and pass the result, possibly null, to
 * the same checked setters. The remaining short names only delegate.
 */
package com.velberia.util;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

/**
 * Null-safe view helpers: a missing view is left alone.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void setVisibility(View view, int visibility) {
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public static void setViewVisibility(View view, int visibility) {
        setVisibility(view, visibility);
    }

    /** The visibility of the view with the id under root, if there is one. */
    public static void setChildVisibility(View root, int id, int visibility) {
        if (root != null) {
            // findViewById returns null when no child has the id, and setVisibility then ignores
            // it.
            setVisibility(root.findViewById(id), visibility);
        }
    }

    public static void setOnClickListener(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    public static void setOnClickListener(Activity activity, int id, View.OnClickListener listener) {
        // Only the found view is checked here; activity itself must not be null.
        setOnClickListener(activity.findViewById(id), listener);
    }

    public static void setClickListener(View view, View.OnClickListener listener) {
        setOnClickListener(view, listener);
    }

    public static void setClickListenerById(View root, int id, View.OnClickListener listener) {
        if (root != null) {
            setOnClickListener(root.findViewById(id), listener);
        }
    }

    public static void bindClickListener(Activity activity, int id, View.OnClickListener listener) {
        setOnClickListener(activity, id, listener);
    }

    /**
     * The title bar's text button: shown, bold, clickable.
     */
    public static void applyButtonStyle(TextView button) {
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setTypeface(Typeface.DEFAULT_BOLD);
            button.setClickable(true);
        }
    }

    /**
     * Overloads are chosen by static type: a TextView held in a View variable reaches
     * applyStyle(View) and is not made bold.
     */
    public static void applyStyle(TextView button) {
        applyButtonStyle(button);
    }

    /** A title bar's icon button: shown and clickable. */
    public static void applyStyle(View button) {
        if (button != null) {
            button.setVisibility(View.VISIBLE);
            button.setClickable(true);
        }
    }
}
