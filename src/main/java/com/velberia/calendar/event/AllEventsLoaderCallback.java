/*
 * Connects the framework LoaderManager to the event list. It creates an EventsInDayLoader from the
 * stored start millis, day count and event-set filter, passes each result to the adapter, and then
 * tells the UI callback with the loader's id. On reset, the adapter's list is set to null.
 */
package com.velberia.calendar.event;

import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Set;

public class AllEventsLoaderCallback implements LoaderManager.LoaderCallbacks<ArrayList<EventView>> {
	private final int mDays;
	private final long mMilis;
	private final SectionEventListAdapter mAdapter;
	private UICallback mUiCallback;
	private final Context mContext;
	private Set<Long> mEventSetFilter;

	public AllEventsLoaderCallback(Context context, SectionEventListAdapter adapter, long milis, int days,
	                               Set<Long> eventSetFilter, UICallback uiCallback) {
		mAdapter = adapter;
		mMilis = milis;
		mContext = context;
		mUiCallback = uiCallback;
		mEventSetFilter = eventSetFilter;
		mDays = days;
	}

	@Override
	public Loader<ArrayList<EventView>> onCreateLoader(int id, Bundle args) {
		return new EventsInDayLoader(mContext, mMilis, mDays, mEventSetFilter);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<EventView>> loader, ArrayList<EventView> data) {
		// The adapter is updated before the UI callback, so the callback sees the new item count.
		mAdapter.setList(data);
		if (mUiCallback != null) {
			mUiCallback.onUpdate(loader.getId(), data);
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<EventView>> loader) {
		mAdapter.setList(null);
	}

	public interface UICallback {
		void onUpdate(int type, ArrayList<EventView> data);
	}
}
