/*
 * Shows frequently used event sets in a grid and opens an event set's event list when its cell is
 * tapped. The grid is filled from a content-provider query run through a CursorLoader, which is
 * started in onCreate and destroyed in onDestroy. Each time the loader delivers a cursor,
 * onLoadFinished turns every row into an EventSetUsedView and replaces the adapter's contents with
 * them. initViews has to run before the first result, because onLoadFinished attaches the adapter
 * to the grid that initViews looked up.
 */
package com.velberia.calendar;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.velberia.calendar.eventSet.EventSetGridViewAdapter;
import com.velberia.calendar.model.EventSet;
import com.velberia.calendar.model.EventSetUsedView;
import com.velberia.calendar.provider.EventContract;
import com.velberia.calendar.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;

public class AllEventSetsActivity extends BaseActivity implements
    AdapterView.OnItemClickListener,
    LoaderManager.LoaderCallbacks<Cursor> {
    
    private static final int LOADER_ID_EVENT_SETS = 1;
    private EventSetGridViewAdapter mFrequentEventSetsAdapter;
    private GridView mFrequentEventSetsGridView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_all_event_sets);
        initViews();
        
        setTitle(getString(R.string.all_event_sets));
        
        getSupportLoaderManager().initLoader(LOADER_ID_EVENT_SETS, null, this);
    }
    
    private void initViews() {
        mFrequentEventSetsGridView = (GridView) findViewById(R.id.frequetly_used_event_sets_grid_view);
        // A transparent selector removes the grid's default press and selection highlight.
        mFrequentEventSetsGridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        mFrequentEventSetsGridView.setOnItemClickListener(this);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        getSupportLoaderManager().destroyLoader(LOADER_ID_EVENT_SETS);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every row with the full projection and no selection, arguments or sort order, so
        // the ordering is left to the adapter's sort.
        return new CursorLoader(mContext, EventContract.EventSetUsedView.CONTENT_URI,
                EventContract.EventSetUsedView.CONTENT_PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        if (cursor == null || loader.getId() != LOADER_ID_EVENT_SETS) {
            return;
        }
        
        List<EventSetUsedView> eventSetUsedViews = new ArrayList<EventSetUsedView>();
        // moveToNext starts from the cursor's current position. A freshly loaded cursor sits
        // before its first row, so every row is read, and an empty cursor yields an empty list.
        while (cursor.moveToNext()) {
            EventSetUsedView eventSetUsedView = new EventSetUsedView();
            eventSetUsedView.restore(cursor);
            eventSetUsedViews.add(eventSetUsedView);
        }
        
        // The adapter is built once, on the first result. Later results clear and refill it, so
        // the grid keeps the same adapter across reloads.
        if (mFrequentEventSetsAdapter == null) {
            mFrequentEventSetsAdapter = new EventSetGridViewAdapter(this, R.layout.layout_event_set_item, new ArrayList<EventSet>());
            mFrequentEventSetsGridView.setAdapter(mFrequentEventSetsAdapter);
        } else {
            mFrequentEventSetsAdapter.clear();
        }
        mFrequentEventSetsAdapter.addAll(eventSetUsedViews);
        mFrequentEventSetsAdapter.sort();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        loader.reset();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        
        // Clears the tapped cell's selected state so it does not stay highlighted. A null item at
        // that position opens nothing.
        view.setSelected(false);
        
        EventSet eventSet = mFrequentEventSetsAdapter.getItem(position);
        
        onShowEventSetDetail(eventSet);
    }

    private void onShowEventSetDetail(EventSet eventSet) 
    {
        if (eventSet != null) {
            CommonUtil.showEventSetEventListActivity(this, eventSet);
        }
    }
}
