package com.velberia.calendar.dialog;

import android.app.Activity;

import java.util.Calendar;

/**
 * The date picker of the older home: the app's picker dialog, reporting the picked day as a
 * Calendar to the activity that shows it.
 */
public class DatePickerDialogFragment extends com.android.calendar.dialogs.DateTimePickerDialogFragment {

    public interface DatePickerListener {
        void onPickDate(Calendar day);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity that implements DatePickerListener hears about the picked day; any
        // other activity gets no result from this picker.
        if (activity instanceof DatePickerListener) {
            final DatePickerListener listener = (DatePickerListener) activity;
            setListener(new DateTimeListener() {
                @Override
                public void onTimeConfirmed(long time) {
                    // The picked instant, in the default time zone and locale.
                    Calendar day = Calendar.getInstance();
                    day.setTimeInMillis(time);
                    listener.onPickDate(day);
                }

                @Override
                public void onOtherOptionsSelected(long time) {
                }
            });
        }
    }
}
