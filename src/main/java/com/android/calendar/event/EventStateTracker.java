package com.android.calendar.event;

import android.app.Activity;

/**
 * The screen an event is being edited on.
 */
class EventStateTracker {
    /**
     * Kept as given; a null activity is not rejected here.
     */
    private final Activity activity;

    EventStateTracker(Activity activity) {
        this.activity = activity;
    }
}
