/*
 * Shows a dialog listing the events of one day, built in onCreateDialog as a RecyclerView fed by
 * an EventListAdapter. When the arguments carry "startTime", onCreateView calls reloadEvents,
 * which sets the heading and restarts a loader on the activity's loader manager.
 * EventLoaderInDayCallback then fills the adapter and calls onUpdate. reloadEvents depends on the
 * heading view and adapter created in onCreateDialog. onDestroyView destroys the loader under the
 * same id used to restart it.
 */
package com.velberia.calendar.event;

import android.app.Dialog;
import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.common.collect.Sets;
import com.velberia.calendar.R;
import com.velberia.calendar.utils.CalendarDateUtils;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.mail.utils.LogUtils;

import java.util.ArrayList;

public class EventListDialog extends DialogFragment implements EventLoaderInDayCallback.UICallback {
    public static final String TAG = "EventListDialog";
    EventCursorAdapter.IEventOperation mListener;
    private RecyclerView mEventListView;
    private RecyclerView.LayoutManager mLayoutManager;
    private EventListAdapter mListAdapter;
    private TextView mEventsToday;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.layout_event_list, null);
        mEventListView = (RecyclerView) content.findViewById(R.id.event_list_view);
        mEventsToday = (TextView) content.findViewById(R.id.events_today);
        builder.setView(content);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mEventListView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getContext());
        mEventListView.setLayoutManager(mLayoutManager);

        mListAdapter = new EventListAdapter(getContext());
        mEventListView.setAdapter(mListAdapter);
        return builder.create();
    }

    public void setEventOperation(EventCursorAdapter.IEventOperation operation) {
        mListener = operation;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Without arguments nothing is loaded, and the list stays empty until reloadEvents is
        // called directly.
        Bundle bundle = getArguments();
        if (bundle != null) {
            long startTime = bundle.getLong("startTime");
            reloadEvents(startTime);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // the loader is started on the framework loader manager in reloadEvents
        getActivity().getLoaderManager().destroyLoader(1102);

    }

    /**
     * Can be called again for another day: restartLoader replaces the previous loader under the
     * same id, and a fresh callback carries the new startTime. Without calendar permission it
     * returns before touching the heading or the loader.
     */
    public void reloadEvents(long startTime) {
        //检测权限
        if (!CommonUtil.checkCalendarPermission(getContext())) {
            LogUtils.w(TAG, "permission Denial");
            return;
        }
        // The heading fills the events_in_day format string with the day's date text.
        String title = String.format(getContext().getResources().getString(R.string.events_in_day),
                CalendarDateUtils.getDateString(getContext(), startTime));
        mEventsToday.setText(title);
        LoaderManager loaderManager = getActivity().getLoaderManager();
        // Loads one day from startTime with the single set id -2L passed through to
        // EventsInDayLoader. The callback receives the adapter, which it fills on completion, and
        // this dialog as the UI callback.
        EventLoaderInDayCallback callback = new EventLoaderInDayCallback(
                getContext(),
                mListAdapter, startTime, 1, Sets.newHashSet(-2L), this);
        Loader<ArrayList<EventView>> loader = loaderManager.restartLoader(
                1102, null, callback);
        // forceLoad requests a load immediately instead of relying on the loader to start one
        // itself.
        loader.forceLoad();

    }

    /**
     * Only logs a message. The callback has already pushed the events into the adapter through
     * setList before calling this.
     */
    @Override
    public void onUpdate(int loaderId, ArrayList<EventView> events) {
        LogUtils.d(TAG, "update UI");
    }
}
