package com.android.calendar.event;

import android.graphics.Color;

/**
 * The event colours the editor offers: blue, cyan, green, yellow, red and purple.
 */
public class EditEventView {
    /**
     * The picker shows them in this order. A "#rrggbb" string parses as opaque, so none of them
     * equals -1, which buildValues takes as no colour.
     */
    public static final int[] EVENT_COLORS = {
            Color.parseColor("#679ff6"),
            Color.parseColor("#48c9bf"),
            Color.parseColor("#65ce6a"),
            Color.parseColor("#f6bf26"),
            Color.parseColor("#f65e58"),
            Color.parseColor("#8c71e5"),
    };
}
