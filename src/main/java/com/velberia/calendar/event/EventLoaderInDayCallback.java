/*
 * Connects the framework loader manager to the event list. It builds an EventsInDayLoader for a
 * start time, a day count and a set of event-set ids, hands finished results to an
 * EventListAdapter, and then notifies a UICallback. All inputs are fixed at construction, so a
 * different day needs a new instance and a restarted loader.
 */
package com.velberia.calendar.event;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Set;

public class EventLoaderInDayCallback implements LoaderManager.LoaderCallbacks<ArrayList<EventView>> {
    private static final String TAG = "EventLoaderInDayCB";
    private final Context mContext;
    private final long mMilis;
    private final int mDays;
    private final EventListAdapter mAdapter;
    private UICallback mUiCallback;
    private Set<Long> mEventSetId;

    public interface UICallback {
        void onUpdate(int loaderId, ArrayList<EventView> events);
    }

    public EventLoaderInDayCallback(Context context, EventListAdapter adapter, long milis,
            int days, Set<Long> evensetId, UICallback uiCallback) {
        mAdapter = adapter;
        mMilis = milis;
        mContext = context;
        mUiCallback = uiCallback;
        mEventSetId = evensetId;
        mDays = days;
    }

    @Override
    public Loader<ArrayList<EventView>> onCreateLoader(int id, Bundle args) {
        return new EventsInDayLoader(mContext, mMilis, mDays, mEventSetId);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<EventView>> loader,
            ArrayList<EventView> data) {
        // The adapter is filled before the UI callback runs, so onUpdate sees the list already
        // shown. Either target may be null and is then skipped.
        if (mAdapter != null) {
            mAdapter.setList(data);
        }
        if (mUiCallback != null) {
            mUiCallback.onUpdate(loader.getId(), data);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<EventView>> loader) {
        // Clearing on reset drops the adapter's references to the loader's old data.
        if (mAdapter != null) {
            mAdapter.setList(null);
        }
    }
}
