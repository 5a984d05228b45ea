/*
 * Looks up the local id of an account's calendar in the calendar provider, preferring the primary
 * one.
 */
package com.velberia.calendar.data.helper;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;

import com.velberia.calendar.provider.CalendarContract2;

@TargetApi(value = 16)
public class CalendarHelper
{
    enum CalendarColumn
    {
        _ID
    };
    
    public static final String[] PROJECTION = {
        "_id"
    };
    
    private Context context;
    
    public CalendarHelper(Context context)
    {
        this.context = context;
    }
    
    /**
     * Returns the _id of the first calendar whose account name and type match. Sorting by
     * isPrimary descending lets a primary calendar win. Returns -1 when nothing matches or the
     * query gives no cursor. The cursor is closed in finally after the value is read, and account
     * must be non-null.
     */
    public long queryCalendarId(Account account)
    {
        Cursor c = context.getContentResolver().query(
            CalendarContract2.CalendarColumns.contentUri,
            PROJECTION,
            "account_name=? and account_type=?",
            new String[]
            {
                account.name,
                account.type
            },
            "isPrimary desc ");
        
        try
        {
            if (c != null && c.moveToNext())
            {
                return c.getLong(CalendarColumn._ID.ordinal());
            }
            else
            {
                return -1;
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
    }
}
