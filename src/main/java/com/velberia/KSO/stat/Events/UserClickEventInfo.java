/*
 * Holds the account and event ID of a user click and turns them into ContentValues stamped with
 * the current time, storing a null account as an empty string.
 */
package com.velberia.KSO.stat.Events;

import android.content.ContentValues;

public class UserClickEventInfo {

    public String mAccount = null;
    public String mEventID = null;

    public UserClickEventInfo(String account, String eventID) {
        mAccount = account == null ? "" : account;
        mEventID = eventID;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("EventTime", System.currentTimeMillis());
        values.put("EventActiveEmailAccount", mAccount);
        values.put("EventID", mEventID);
        return values;
    }
}
