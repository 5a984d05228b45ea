/*
 * Shows, in a dialog with no title that closes on an outside touch, who created an event and when,
 * both taken from the fragment's arguments. onCreateView fills the two text views, and onStart
 * then sets a fixed window width while keeping the window's current height.
 */
package com.android.calendar;

import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.velberia.calendar.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventPropertyFragment extends DialogFragment {

    private View rootView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the dialog's content is set, so this call comes
        // before the layout is returned.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        rootView = inflater.inflate(R.layout.fragment_event_property, container, false);
        TextView creator = (TextView) rootView.findViewById(R.id.creator);
        TextView createdAt = (TextView) rootView.findViewById(R.id.createdAt);
        Bundle arguments = getArguments();
        // Without arguments, both text views keep whatever text the layout gives them.
        if (arguments != null) {
            String userName = arguments.getString("extra_user_name");
            String date = arguments.getString("extra_date");
            // A missing or empty name is replaced by the default user-name string.
            if (TextUtils.isEmpty(userName)) {
                userName = getString(R.string.wps_calendar_user_name);
            }
            String dateStr = null;
            if (!TextUtils.isEmpty(date)) {
                // The Joda dateTime parser takes a full ISO 8601 date-time with fractional seconds
                // and a zone offset, and turns it into epoch milliseconds.
                long millis = org.joda.time.format.ISODateTimeFormat.dateTime().parseMillis(date);
                Date d = new Date(millis);
                // The pattern is a string resource, and the date is printed in the device's
                // default locale and time zone.
                SimpleDateFormat sf = new SimpleDateFormat
                        (getString(R.string.detail_date_format_date_time), Locale.getDefault());
                dateStr = sf.format(d);
                createdAt.setText(dateStr);
            } else {
                createdAt.setText(R.string.unknown_create_time);
            }
            creator.setText(userName);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDimension converts the dimension resource to pixels.
        getDialog().getWindow().setLayout((int) getActivity().getResources().getDimension(R.dimen.ui_340_dp),
                getDialog().getWindow().getAttributes().height);
    }
}
