/*
 * Holds one row of the CalendarContract2.Rules table, with its role, scope key and value, and
 * integer deleted and dirty flags, and turns it into a RuleRequest through toRule. Two loaders
 * fill it from a cursor using the same column order. restoreContentWithId queries the provider for
 * one _id and closes its own cursor. restoreWithCursor reads the caller's current row and also
 * takes the local calendar id.
 */
package com.android.calendar;

import android.content.Context;
import android.database.Cursor;

import com.velberia.calendar.provider.CalendarContract2;

import java.io.Serializable;

public class RuleModel implements Serializable {
    private long id;
    private String role;
    private String calendarId;
    private String ruleId;
    private String scopeKey;
    private String scopeValue;
    private int deleted;
    private int dirty;

    /**
     * Filled only by restoreWithCursor, from column 8; objects built by restoreContentWithId keep
     * 0 here.
     */
    private long calendarLocalId;

    public long getCalendarLocalId() {
        return calendarLocalId;
    }

    public void setCalendarLocalId(long calendarLocalId) {
        this.calendarLocalId = calendarLocalId;
    }

    public int getDirty() {
        return dirty;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    public int getDeleted() {
        return deleted;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }


    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getCalendarId() {
        return calendarId;
    }

    public void setCalendarId(String calendarId) {
        this.calendarId = calendarId;
    }

    public String getScopeKey() {
        return scopeKey;
    }

    public void setScopeKey(String scopeKey) {
        this.scopeKey = scopeKey;
    }

    public String getScopeValue() {
        return scopeValue;
    }

    public void setScopeValue(String scopeValue) {
        this.scopeValue = scopeValue;
    }

    /**
     * Copies the calendar id, role and scope into a new RuleRequest, writing the scope fields
     * straight onto the object getScope returns. The id, rule id and flags are not carried over.
     */
    public RuleRequest toRule() {
        RuleRequest r = new RuleRequest();
        r.setCalendarId(getCalendarId());
        r.setRole(getRole());
        r.getScope().key=getScopeKey();
        r.getScope().value=getScopeValue();
        return r;
    }



    /**
     * A null context or negative id returns null without a query, as does a null cursor or a query
     * with no matching row. Once a cursor comes back, it is closed whether or not a row is read.
     */
    public static RuleModel restoreContentWithId(Context context, long id) {
        if (context == null || id < 0) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(CalendarContract2.Rules.contentUri,
                CalendarContract2.Rules.projection, "_id=?",
                new String[]{String.valueOf(id)}, null);
        if (cursor == null) {
            return null;
        }
        RuleModel one = null;
        try {
            if (cursor.moveToFirst()) {
                one = new RuleModel();
                // Columns are read by index: 0 _id, 1 calendar id, 2 rule id, 3 role, 4 scope key,
                // 5 scope value, 6 deleted, 7 dirty. The projection must keep this order.
                one.setId(cursor.getInt(0));
                one.setRuleId(cursor.getString(2));
                one.setCalendarId(cursor.getString(1));
                one.setRole(cursor.getString(3));
                one.setScopeKey(cursor.getString(4));
                one.setScopeValue(cursor.getString(5));
                one.setDeleted(cursor.getInt(6));
                one.setDirty(cursor.getInt(7));
            }
        } finally {
            cursor.close();
        }
        return one;
    }

    /**
     * Reads the row the cursor is already on without moving or closing it, so the caller positions
     * and closes the cursor. Any exception while reading gives null instead of a partly filled
     * object.
     */
    public static RuleModel restoreWithCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        RuleModel one = null;
        try {
            one = new RuleModel();
            one.setId(cursor.getInt(0));
            one.setRuleId(cursor.getString(2));
            one.setCalendarId(cursor.getString(1));
            one.setRole(cursor.getString(3));
            one.setScopeKey(cursor.getString(4));
            one.setScopeValue(cursor.getString(5));
            one.setDeleted(cursor.getInt(6));
            one.setDirty(cursor.getInt(7));
            one.setCalendarLocalId(cursor.getLong(8));
        } catch (Exception e) {
            one = null;
        }
        return one;
    }

}
