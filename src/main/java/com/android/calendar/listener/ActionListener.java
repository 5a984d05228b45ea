package com.android.calendar.listener;

/**
 * Callback for the two possible answers to a confirmation.
 */
public interface ActionListener<T> {

    /**
     * Handle the positive reply to an action.
     */
    void onConfirm();

    /**
     * Handle the negative reply to an action.
     */
    void onCancel();

}
