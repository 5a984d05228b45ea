/*
 * Lets the user choose an event set for an event and returns that choice to the caller. It hosts
 * AllEventSetsFragment with mode 3 and the current set's local id as arguments. When onItemClicked
 * fires, it puts the chosen EventSetUsedView into the result intent with RESULT_OK and finishes.
 * The other two list callbacks do nothing.
 */
package com.velberia.calendar;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.velberia.calendar.eventSet.AllEventSetsFragment;
import com.velberia.calendar.eventSet.EventSetListView;
import com.velberia.calendar.model.EventSetUsedView;

public class EventSetPickActivity extends BaseActivity implements EventSetListView.OnItemClickListener
        , EventSetListView.EventListListener{

    private TextView mSubTitle;
    private TextView mTitle;
    private Fragment allEventSetFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays 0 when there is no intent or no event_set_local_id extra.
        long eventSetLocalId = 0;
        Intent intent = getIntent();
        if (intent != null) {
            eventSetLocalId = intent.getLongExtra("event_set_local_id",0);
        }

        setContentView(R.layout.activity_event_set_picker);
        mSubTitle = (TextView) findViewById(R.id.sub_title);
        mTitle = (TextView) findViewById(R.id.navigator_title);
        mSubTitle.setVisibility(View.VISIBLE);
        mSubTitle.setText(R.string.event_detail);

        mTitle.setVisibility(View.VISIBLE);
        mTitle.setText(R.string.pick_event_set);

        allEventSetFragment = new AllEventSetsFragment();
        Bundle args = new Bundle();
        // Fragment arguments: a fixed mode of 3 and the local id of the set currently chosen,
        // which is 0 when none was passed.
        args.putInt("mode", 3);
        args.putLong("event_set_local_id",eventSetLocalId);
        allEventSetFragment.setArguments(args);
        // The fragment is added on first create only; after a configuration change it is restored.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.place_holder,allEventSetFragment)
                    .commit();
        }

    }

    @Override
    public void onItemClicked(EventSetListView eventSetListView, int position, EventSetUsedView eventSetUsedView) {
        // The picked set goes back under the key "event_set" for the caller's activity result.
        Intent intent = new Intent();
        intent.putExtra("event_set", eventSetUsedView);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * These list callbacks are required by the interfaces but do nothing on this screen.
     */
    @Override
    public void onCreateEventSetItemClicked(EventSetListView eventSetListView) {

    }

    @Override
    public void onDataChanged(EventSetListView eventSetListView) {

    }
}
