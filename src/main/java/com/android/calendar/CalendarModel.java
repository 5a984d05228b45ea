/*
 * Loads one row of the calendars table from the content provider, found either by local row id or
 * by the server sync id, into a Serializable value object. Each column is read by name through
 * getString and getLong, so a projection without some columns still yields a model with nulls or
 * defaults. The model can then be turned into a Calendar resource (toCalendar) or into the field
 * map of a calendar-list-entry update (toCalendarListEntryMap).
 */
package com.android.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.resultBean.model.Calendar;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One row of the calendars table (CalendarContract2.CalendarColumns.projection).
 */
public class CalendarModel implements Serializable {
    /**
     * Stays -1 when the cursor has no _id column or the value is NULL, because getLong falls back
     * to its default.
     */
    private long id = -1;
    private String accountName;
    private String accountType;
    private String syncId;
    private int dirty;
    private String name;
    private String displayName;
    private int color;
    private String colorKey;
    private int accessLevel;
    private int visible;
    private String location;
    private String timeZone;
    private String ownerAccount;
    private boolean primary;
    private int deleted;
    private String description;
    private String summary;
    private String creator;

    /**
     * Queries the row's own URI (content URI plus the id), so at most one row is expected;
     * readFirst closes the cursor.
     */
    public static CalendarModel queryById(Context context, long id) {
        Cursor cursor = context.getContentResolver().query(
                ContentUris.withAppendedId(CalendarContract2.CalendarColumns.contentUri, id),
                CalendarContract2.CalendarColumns.projection, null, null, null);
        return readFirst(cursor);
    }

    public static CalendarModel queryBySyncId(Context context, String syncId) {
        // A null or empty sync id returns null without touching the provider.
        if (TextUtils.isEmpty(syncId)) {
            return null;
        }
        // The sync id is bound as a selection argument; if several rows share it, only the first
        // one returned is read.
        Cursor cursor = context.getContentResolver().query(
                CalendarContract2.CalendarColumns.contentUri,
                CalendarContract2.CalendarColumns.projection, "_sync_id=?",
                new String[]{syncId}, null);
        return readFirst(cursor);
    }

    public static CalendarModel restoreContentWithCalendarId(Context context, String syncId) {
        return queryBySyncId(context, syncId);
    }

    public static CalendarModel restoreContentWithId(Context context, long id) {
        return queryById(context, id);
    }

    /**
     * Reads the row the cursor stands on; the cursor must hold the columns of
     * CalendarColumns.projection (any order).
     */
    public static CalendarModel restoreContentWithCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        CalendarModel model = new CalendarModel();
        // The defaults differ per column: visible falls back to 1, so a calendar without that
        // column counts as shown, while the other int columns fall back to 0.
        model.id = getLong(cursor, "_id", -1);
        model.accountName = getString(cursor, "account_name");
        model.accountType = getString(cursor, "account_type");
        model.syncId = getString(cursor, "_sync_id");
        model.dirty = (int) getLong(cursor, "dirty", 0);
        model.name = getString(cursor, "name");
        model.displayName = getString(cursor, "calendar_displayName");
        model.color = (int) getLong(cursor, "calendar_color", 0);
        model.colorKey = getString(cursor, "calendar_color_index");
        model.accessLevel = (int) getLong(cursor, "calendar_access_level", 0);
        model.visible = (int) getLong(cursor, "visible", 1);
        model.location = getString(cursor, "calendar_location");
        model.timeZone = getString(cursor, "calendar_timezone");
        model.ownerAccount = getString(cursor, "ownerAccount");
        // Primary only for a stored value of exactly 1; 0, NULL or any other number gives false.
        model.primary = getLong(cursor, "isPrimary", 0) == 1;
        model.deleted = (int) getLong(cursor, "deleted", 0);
        model.description = getString(cursor, "calendar_description");
        model.summary = getString(cursor, "calendar_summary");
        model.creator = getString(cursor, "creator");
        return model;
    }

    /**
     * Returns null for a null cursor or one with no rows, and closes the cursor in finally even
     * when reading the row throws.
     */
    private static CalendarModel readFirst(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? restoreContentWithCursor(cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private static String getString(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        // An absent column gives null instead of the exception a negative index would cause.
        return index >= 0 ? cursor.getString(index) : null;
    }

    private static long getLong(Cursor cursor, String column, long defaultValue) {
        int index = cursor.getColumnIndex(column);
        // The default covers both an absent column and an SQL NULL value.
        return index >= 0 && !cursor.isNull(index) ? cursor.getLong(index) : defaultValue;
    }

    public long getId() {
        return id;
    }

    public long getLocalId() {
        return id;
    }

    /** The server's id of the calendar (its _sync_id). */
    public String getCalendarId() {
        return syncId;
    }

    public String getSyncId() {
        return syncId;
    }

    public String getSyncID() {
        return syncId;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        // Falls back to name when displayName is null or empty; the result is still null if both
        // are unset.
        return TextUtils.isEmpty(displayName) ? name : displayName;
    }

    public int getColor() {
        return color;
    }

    /** The colour shown for the calendar. */
    public int getDisplayMode() {
        return color;
    }

    public String getColorKey() {
        return colorKey;
    }

    /**
     * Non-numeric keys map to 0 rather than throwing: "7" gives 7, while "a" or null gives 0.
     */
    public int getColorIndex() {
        try {
            return colorKey == null ? 0 : Integer.parseInt(colorKey);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getAccessLevel() {
        return accessLevel;
    }

    public int getVisible() {
        return visible;
    }

    public String getLocation() {
        return location;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public String getOwnerAccount() {
        return ownerAccount;
    }

    public boolean isPrimary() {
        return primary;
    }

    public int getDeleted() {
        return deleted;
    }

    public int getDirty() {
        return dirty;
    }

    public String getDescription() {
        return description;
    }

    public String getSummary() {
        return summary;
    }

    public String getCreator() {
        return creator;
    }

    /**
     * The calendar as the server's Calendar resource.
     */
    public Calendar toCalendar() {
        // The sync id becomes the resource id and deleted becomes true only for a stored 1.
        Calendar calendar = new Calendar();
        calendar.setId(syncId);
        calendar.setSummary(getDisplayName());
        calendar.setDescription(description);
        calendar.setLocation(location);
        calendar.setTimeZone(timeZone);
        calendar.setOwner(ownerAccount);
        calendar.setCreator(creator);
        calendar.setDeleted(deleted == 1);
        return calendar;
    }

    /**
     * The body of a calendar-list-entry patch: the user's own calendar is renamed with summary,
     * another's with summaryOverride.
     */
    public Map<String, Object> toCalendarListEntryMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", syncId);
        // The calendar counts as the account's own when creator is empty or exactly equal to
        // accountName; the comparison is case-sensitive.
        if (TextUtils.isEmpty(creator) || TextUtils.equals(creator, accountName)) {
            map.put("summary", getDisplayName());
        } else {
            map.put("summaryOverride", getDisplayName());
        }
        map.put("description", description);
        // The raw key string is sent as-is and may be null; HashMap accepts null values.
        map.put("colorId", colorKey);
        // The mask drops the alpha byte and %06X pads to six upper-case hex digits, e.g.
        // 0xFF3366CC gives "#3366CC" and 0x0000FF gives "#0000FF".
        map.put("backgroundColor", String.format("#%06X", 0xFFFFFF & color));
        // Any nonzero visible value counts as selected.
        map.put("selected", visible != 0);
        return map;
    }

    @Override
    public String toString() {
        return "CalendarModel{id=" + id + ", syncId=" + syncId + ", displayName=" + getDisplayName() + "}";
    }
}
