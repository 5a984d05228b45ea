package com.velberia.calendar.model;

import android.content.Context;

import com.velberia.calendar.R;
import com.velberia.calendar.service.CalendarException;
import com.velberia.util.AppUtils;

/**
 * Checks the server's Result wrapper.
 */
public class Response {

    /** The server answers this code when the user already belongs to the calendar. */
    public static final int CODE_ALREADY_JOINED = 40203;

    /**
     * True when the server answered with code 0. A null result is no answer (false). Any other code
     * is refused with a CalendarException carrying it.
     */
    public static boolean isResponseValid(Result result) throws CalendarException {
        if (result == null) {
            return false;
        }
        // Every nonzero code throws, CODE_ALREADY_JOINED included. Callers pass the exception's
        // code to doError.
        if (result.getCode() != 0) {
            throw new CalendarException(result.getCode());
        }
        return true;
    }

    /**
     * Tells the user about a server error code.
     */
    public static void doError(Context context, int code) {
        // Without a context, nothing is shown.
        if (context == null) {
            return;
        }
        if (code == CODE_ALREADY_JOINED) {
            AppUtils.showToast(context, context.getString(R.string.joined));
        } else {
            // The message is formatted with the code itself.
            AppUtils.showToast(context, context.getString(R.string.server_error, code));
        }
    }
}
