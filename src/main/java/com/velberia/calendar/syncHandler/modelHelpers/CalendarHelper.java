/*
 * Looks up one calendar id for an account through the calendar provider, using the Context given
 * at construction.
 */
package com.velberia.calendar.syncHandler.modelHelpers;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import android.provider.CalendarContract;
import com.velberia.calendar.provider.CalendarContract2;

/**
 * 描述：日历的helper类
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class CalendarHelper {
    private Context mContext;
    private static final String TAG = "CalendarHelper";

    public static final String[] CALENDER_ID_PROJECT = new String[]
            {
                     CalendarContract.Calendars._ID
            };

    enum CALENDER_ID_PROJECT_INDEX {
        _ID
    }

    /**
     * Selection with two placeholders, bound to the account name and type in that order.
     */
    final static String CALENDAR_ID_FROM_ACCOUNT = CalendarContract.Calendars.ACCOUNT_NAME + "=? and "
            + CalendarContract.Calendars.ACCOUNT_TYPE + "=?";
    /**
     * Sorting flagged primary calendars first makes the first row the account's primary calendar
     * when one exists.
     */
    final static String CALENDAR_ORDER_BY_IS_PRIMARY = "isPrimary desc ";

    public CalendarHelper(Context context) {
        mContext = context;
    }

    /**
     * 根据账户读取日历的ID
     *
     * @param account 账户
     * @return 日历ID
     */
    public long getCalendarIdFromAccount(final Account account) {
        // -1 is returned when the query gives no cursor or no matching rows.
        long calenderID = -1;
        ContentResolver cr = mContext.getContentResolver();
        Cursor cur = cr.query(CalendarContract2.CalendarColumns.contentUri, CALENDER_ID_PROJECT, CALENDAR_ID_FROM_ACCOUNT,
                new String[]{account.name, account.type}, CALENDAR_ORDER_BY_IS_PRIMARY);
        try{
        if (cur != null) {
            // The loop reads only the first row and breaks, so when there are several calendars
            // the one sorted first by isPrimary desc wins.
            while (cur.moveToNext()) {
                calenderID = cur.getLong(CALENDER_ID_PROJECT_INDEX._ID.ordinal());
                break;
            }
        }}
        finally {
            if (cur != null) {
                cur.close();
            }
        }
        return calenderID;
    }
}
