package com.android.calendar;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the screens of a sign-in or account flow so they can be closed together when the flow ends.
 */
public class ActivityTracker {
    /**
     * Weak references, so a tracked screen can still be garbage collected.
     */
    private static final List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

    public static synchronized void addActivity(Activity activity) {
        // Cleared and finishing entries are dropped on each add, so the list does not grow with
        // dead screens.
        Iterator<WeakReference<Activity>> it = activities.iterator();
        while (it.hasNext()) {
            Activity kept = it.next().get();
            if (kept == null || kept.isFinishing()) {
                it.remove();
            }
        }
        activities.add(new WeakReference<Activity>(activity));
    }

    public static void register(Activity activity) {
        // Goes through the synchronized add.
        addActivity(activity);
    }
}
