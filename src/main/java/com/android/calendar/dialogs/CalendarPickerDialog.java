/*
 * A list dialog that lets the user pick a calendar and reports the choice through
 * OnCalendarChosenListener. show() stores the listener in a field and, when it is a Fragment, also
 * as the target fragment, so onAttach can recover it in an instance where the field is empty.
 * Loading is chained. onCreateView starts the calendar loader 2115. When it finishes, the adapter
 * is built and bound, and only then does the user loader 2111 start, whose rows give creator names
 * to that adapter. onDestroyView destroys both loaders.
 */
package com.android.calendar.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.android.calendar.CalendarModel;
import com.android.calendar.event.CalendarListAdapter;
import com.google.android.collect.Maps;
import com.velberia.calendar.R;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.provider.UserContract;
import com.velberia.log.LogUtils;

import java.util.Map;

public class CalendarPickerDialog extends DialogFragment implements
        LoaderManager.LoaderCallbacks, CalendarListAdapter.CalendarItemListener {
    private OnCalendarChosenListener listener;
    private ListView calendarList;
    private CalendarListAdapter calendarAdapter;
    /**
     * The list position to preselect, read from the "position" argument. It stays 0 when no
     * arguments were given.
     */
    private int position = 0;
    private long eventId  = -1;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks type delivers data as Object. The cast is needed because
        // onCreateLoader only ever builds CursorLoaders.
        handleLoadResult(loader, (Cursor) data);
    }

    public interface OnCalendarChosenListener {
        void onCalendarChosen(int requestCode, CalendarModel calendar);
    }

    public static void show(FragmentManager manager, int position, long eventId, OnCalendarChosenListener listener) {
        CalendarPickerDialog dialog = new CalendarPickerDialog();
        dialog.setListener(listener);
        if (listener instanceof Fragment) {
            dialog.setTargetFragment((Fragment) listener, 0);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        bundle.putLong("event_id", eventId);
        dialog.setArguments(bundle);
        dialog.show(manager, "CalendarPickerDialog");
    }

    private void setListener(OnCalendarChosenListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This fills the listener only when show() did not set it directly, for example in a new
        // instance whose target fragment the framework restored.
        if (listener == null && getTargetFragment() instanceof OnCalendarChosenListener) {
            listener = (OnCalendarChosenListener) getTargetFragment();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null){
            position = getArguments().getInt("position", 0);
            eventId = getArguments().getLong("event_id", -1);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        // Only the calendar loader starts here. The user loader waits for calendar results because
        // its handler writes into the adapter those results create.
        getLoaderManager().initLoader(2115, null, this);
        return inflater.inflate(R.layout.fragment_dialog_calendar_picker, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        calendarList = (ListView) view.findViewById(R.id.calendar_list);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;

        switch (id){
            case 2111: // user loader
                LogUtils.debug( "CalendarPickerDialog", "create a user loader" );
                loader = new CursorLoader(getActivity(), UserContract.Users.contentUri, UserContract.Users.projection, null, null, null);
                break;
            case 2115: // calendar loader
                LogUtils.debug( "CalendarPickerDialog", "create a calendar loader" );
                // The three placeholders are bound in order from defaultValues: an access-level
                // lower bound, a source value to exclude (null sources are kept), and the deleted
                // flag.
                String where = "calendar_access_level>? AND (source!=? OR source is null) AND deleted=?";
                loader = new CursorLoader(getActivity(), CalendarContract2.CalendarColumns.contentUri, CalendarContract2.CalendarColumns.projection,
                        where, CalendarContract2.CalendarColumns.defaultValues, null);
                break;
        }

        return loader;
    }

    public void handleLoadResult(Loader<Cursor> loader, Cursor data) {
        if (loader == null) return;

        switch (loader.getId()){
            case 2111:
                LogUtils.debug( "CalendarPickerDialog", "Load user list is done, update calendar list for displaying its creator" );
                // Each user row maps column 1 to column 3, and a duplicate key keeps the later
                // row. calendarAdapter is non-null here because this class starts loader 2111 only
                // after case 2115 has built the adapter.
                Map<String, String> creators = Maps.newHashMap();
                while (data.moveToNext()){
                    creators.put(data.getString(1), data.getString(3));
                }

                calendarAdapter.setCreators( creators );
                break;
            case 2115:
                LogUtils.debug( "CalendarPickerDialog", "Load calendar finished, create the adapter and attach to list view!" );
                // The adapter wraps the loader's cursor, so the rows it shows come straight from
                // that cursor.
                calendarAdapter = new CalendarListAdapter(getActivity(), R.layout.layout_item_calendar, data);
                calendarAdapter.setSelectedPosition( position );
                calendarAdapter.setListener( this );
                calendarList.setAdapter( calendarAdapter );
                // The creator lookup starts only after the adapter is bound, which keeps the
                // setCreators call for 2111 from hitting a null adapter.
                getLoaderManager().initLoader(2111, null, this);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (loader == null) return;

        switch (loader.getId()){
            case 2111:
                // A reset of the user loader only triggers a redraw, because the creators map
                // already handed over stays in the adapter.
                if(calendarAdapter != null){
                    calendarAdapter.notifyDataSetChanged();
                }
                break;
            case 2115:
                // Swapping in null drops the adapter's reference to the calendar cursor that the
                // loader is resetting.
                if(calendarAdapter != null) calendarAdapter.swapCursor(null);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        getLoaderManager().destroyLoader(2111);
        getLoaderManager().destroyLoader(2115);
        super.onDestroyView();
    }

    @Override
    public void onCalendarSelected(int position, CalendarModel calendar) {
        // A selection is ignored when the fragment is no longer attached, or when the position is
        // negative.
        if(!isAdded() || isDetached() || position<0) return;

        if(listener != null) listener.onCalendarChosen(position, calendar);
        // The state-loss variant avoids the exception that dismiss() throws when a selection
        // arrives after the activity has saved its state.
        dismissAllowingStateLoss();
    }
}
