package com.android.calendar.agenda;

/**
 * An interface for views that can refresh themselves.
 */
interface Refreshable {
    /**
     * Reloads the view's content on request.
     */
    void refresh();
}
