/*
 * Connects a LoaderManager to EventsInDayLoader for a fixed start time and day count given at
 * construction. When the load finishes, it passes the events and the loader's id to the UI
 * callback.
 */
package com.android.calendar;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import java.util.ArrayList;

public class EventLoaderInDayCallback implements LoaderManager.LoaderCallbacks<ArrayList<Event>> {
    private static final String TAG = "EventLoaderInDayCB";
    private final Context mContext;
    private final long mMilis;
    private UICallback mUiCallback;
    private final int mDays;

    public interface UICallback {
        public void onUpdate (int loadId,ArrayList<Event> allEvents);
    }

    public EventLoaderInDayCallback (Context context,long millis ,int days, UICallback uiCallback) {
        mMilis = millis;
        mContext = context;
        mUiCallback = uiCallback;
        mDays = days;
    }

    @Override
    public Loader<ArrayList<Event>> onCreateLoader(int id, Bundle args) {
        // The Bundle is ignored; every loader is built from the constructor values.
        return new EventsInDayLoader(mContext,mMilis ,mDays);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Event>> loader, ArrayList<Event> data) {
        if (mUiCallback != null) {
            // The loader id is forwarded so one UI callback can tell apart results from several
            // loaders.
            mUiCallback.onUpdate(loader.getId(), data);
        }
    }

    /**
     * Nothing is released on reset, so the UI keeps whatever list it last received.
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Event>> loader) {

    }
}
