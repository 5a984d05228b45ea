package com.android.calendar.listener;

/**
 * Lets a caller close its host without knowing its type.
 */
public interface Dismissable<T> {

    /**
     * Dismiss the hosting View or Fragment.
     */
    void dismiss();

}
