package com.velberia.calendar.eventSet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;

/**
 * The list of every event set. Its arguments: "mode" (an EventSetListView mode, the list when
 * absent) and "event_set_local_id" (the set shown as chosen). A screen that listens to the list's
 * clicks or data gets them.
 */
public class AllEventSetsFragment extends Fragment {

    private EventSetListView mEventSetListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mEventSetListView = new EventSetListView(getActivity());
        Bundle args = getArguments();
        if (args != null) {
            mEventSetListView.setMode(args.getInt("mode", EventSetListView.MODE_LIST));
            // An id of 0 or below marks no set as chosen, and no filter is applied.
            long chosen = args.getLong("event_set_local_id", 0);
            if (chosen > 0) {
                mEventSetListView.setEventSetFilter(Collections.singleton(chosen));
            }
        }
        // Listeners are attached only when the host activity implements them. Otherwise clicks and
        // data reach no one.
        if (getActivity() instanceof EventSetListView.OnItemClickListener) {
            mEventSetListView.setOnItemClickListener((EventSetListView.OnItemClickListener) getActivity());
        }
        if (getActivity() instanceof EventSetListView.EventListListener) {
            mEventSetListView.setEventListListener((EventSetListView.EventListListener) getActivity());
        }
        return mEventSetListView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so sets changed on other screens show here.
        mEventSetListView.restartLoader();
    }
}
