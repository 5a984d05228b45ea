package com.velberia.calendar.utils;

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
}
