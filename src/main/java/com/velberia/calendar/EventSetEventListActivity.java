/*
 * Hosts a single fragment that lists the events of one event set, passed as the "event_set"
 * parcelable extra, with its top bar shown.
 */
package com.velberia.calendar;

import android.os.Bundle;

import com.velberia.calendar.event.AllEventsFragment;
import com.velberia.calendar.model.EventSet;
import com.velberia.calendar.utils.AnalyzeUtil;

public class EventSetEventListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment);
        // After the activity is recreated, the fragment manager may already hold the tagged
        // fragment. In that case it is reused and not added a second time, though the setters
        // below still run on it.
        AllEventsFragment allEventsFragment=(AllEventsFragment) getSupportFragmentManager().findFragmentByTag("AllEventsFragment");
        boolean isNewFragment = allEventsFragment == null;
        if (isNewFragment) {
            allEventsFragment=new AllEventsFragment();
        }
        allEventsFragment.setShouldShowTopBar(true);
        if(getIntent().getParcelableExtra("event_set")!=null){
            EventSet eventSet = getIntent().getParcelableExtra("event_set");
            allEventsFragment.setEventSet(eventSet);
        }
        if (isNewFragment) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, allEventsFragment, "AllEventsFragment")
                    .commit();
        }
        AnalyzeUtil.onEvent(mContext, "EVENT-VIEW_EVENT_SET_DETAIL-00");
    }
}
