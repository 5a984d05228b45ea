/*
 * Wraps the app's date-time picker so that callers receive Calendar objects instead of millisecond
 * times. Both the confirm button and the other-option button are forwarded to a
 * DateTimePickerListener.
 */
package com.velberia.calendar.dialog;

import java.util.Calendar;

/**
 * The date-and-time picker of the older screens: the app's picker dialog, reporting the picked
 * moment as a Calendar.
 */
public class DateTimePickerDialogFragment extends com.android.calendar.dialogs.DateTimePickerDialogFragment {

    public interface DateTimePickerListener {
        void onPickDate(Calendar calendar);

        void onOtherOption(Calendar calendar);
    }

    public void setDateTimePickerListener(final DateTimePickerListener listener) {
        // Both callbacks turn the picked millisecond time into a Calendar before passing it to the
        // listener.
        setListener(new DateTimeListener() {
            @Override
            public void onTimeConfirmed(long time) {
                listener.onPickDate(toCalendar(time));
            }

            @Override
            public void onOtherOptionsSelected(long time) {
                listener.onOtherOption(toCalendar(time));
            }
        });
    }

    public void setOtherOptionBtnText(String text) {
        setOtherOptionsText(text);
    }

    private static Calendar toCalendar(long time) {
        // The Calendar uses the device's default time zone and locale.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar;
    }
}
