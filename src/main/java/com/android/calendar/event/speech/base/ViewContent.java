package com.android.calendar.event.speech.base;

import android.content.Context;

/**
 * generic view content bound to a UIModel
 * 
 */
public interface ViewContent<T extends UIModel> {
    /**
     * Called with TOKEN_DEFAULT once on creation and with the caller's token after each populate.
     */
    public void dataUpdated(int token, T data);

    /**
     * method for View to fill the data to model
     * 
     * @param model the model to fill
     */
    public void fillModelFromView(T model);

    /**
     * get the context for current component
     * 
     * @return the context, may be null
     */
    public Context getContext();

    /**
     * Token is the one passed to submitChange, so the view can tell which submit finished.
     */
    public void submitDone(int token, Object object);

    public void submitFail(int token, Object object);
}
