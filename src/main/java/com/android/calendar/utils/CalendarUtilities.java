/*
 * Builds and writes calendar rows for the calendar content provider from CalendarListEntry
 * objects. buildCalendarValues() turns an entry into ContentValues, choosing display name,
 * account, sync id, visibility, colour, access level and owner; insertCalendar() inserts them
 * through a URI from buildSyncAdapterUri(), and updateNonPrimaryCalendars() reassigns non-primary
 * calendars to the signed-in account the same way. Festival entries carry their own account name
 * and type, used in place of the passed Account.
 */
package com.android.calendar.utils;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Time;

import com.google.common.base.Strings;
import com.velberia.calendar.R;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.resultBean.enums.AccessRoleEnum;
import com.velberia.calendar.resultBean.model.CalendarListEntry;
import com.velberia.calendar.resultBean.model.Colors;
import com.velberia.calendar.syncHandler.ColorSyncHandler;
import com.velberia.log.LogUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;
import com.velberia.calendar.provider.CalendarContract2;

/**
 * Calendar utilities.
 *
 */

public class CalendarUtilities {

    private static HashMap<String, TimeZone> timeZoneByName = new HashMap<String, TimeZone>();
    private static HashMap<TimeZone, String> timeZoneIdCache = new HashMap<TimeZone, String>();
    //GMT时区
    static final TimeZone gmtZone = TimeZone.getTimeZone("GMT");
    //UTC时区
    public static final TimeZone utcZone = TimeZone.getTimeZone("UTC");
    //当前年份
    static final int currentYear = new GregorianCalendar().get(Calendar.YEAR);
    //重复的类型
    static final String[] recurrenceFrequencies = {"DAILY", "WEEKLY", "MONTHLY", "MONTHLY", "",
                                                   "YEARLY", "YEARLY"};
    //重复周期
    static final String[] weekdayCodes = {
            "SU", "MO", "TU", "WE", "TH", "FR", "SA"
    };

    //两位数字
    static final String[] twoDigitNumbers = {
            "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"
    };

    /**
     * Returns the new row id parsed from the inserted URI, or -1 when the provider returns null.
     */
    public static long insertCalendar(Context context, Account mAccount, CalendarListEntry listEntry) {
        ContentValues cv = buildCalendarValues(context, mAccount, listEntry);
        String accountName;
        String accountType;
        // Mirrors the account choice in buildCalendarValues, so the URI's account matches the
        // row's account_name and account_type.
        if (listEntry.isFestival()) {
            accountName = listEntry.getAccountName();
            accountType = listEntry.getAccountType();
        } else {
            accountName = mAccount.name;
            accountType = mAccount.type;
        }
        Uri uri = context.getContentResolver().insert(
                buildSyncAdapterUri(CalendarContract2.CalendarColumns.contentUri, accountName, accountType), cv);

        return null != uri ? ContentUris.parseId(uri) : -1;
    }

    /**
     * Selects rows under the fixed local account name and BasicContent.ACCOUNT_TYPE whose
     * isPrimary is not 1, and moves them to mAccount's name and type.
     */
    public static void updateNonPrimaryCalendars(Context context, Account mAccount) {
        // 将非主日历的CREATOR改成当前登录账户
        ContentValues cv = new ContentValues();
        cv.put("account_name", mAccount.name);
        cv.put("account_type", mAccount.type);
        cv.put("creator", mAccount.name);
        context.getContentResolver().update(buildSyncAdapterUri(CalendarContract2.CalendarColumns.contentUri, mAccount.name,
                mAccount.type), cv, "account_name=? AND "
                + "account_type=? AND "
                + "isPrimary!=1",
                new String[] { "WpsCalendar", BasicContent.ACCOUNT_TYPE });
    }

    /**
     * Falls back to colour index "1" and CalendarColorUtils.blueColor; a null cv is only logged.
     */
    private static void setDefaultColor(ContentValues cv) {
        if (null == cv) {
            LogUtils.warn("CalendarUtilities", "invalid color values!");
            return;
        }
        cv.put("calendar_color_index", String.valueOf("1"));
        cv.put("calendar_color", CalendarColorUtils.blueColor);
    }

    public static ContentValues buildCalendarValues(Context context, Account account,
            CalendarListEntry calendar) {
        ContentValues cv = new ContentValues();

        boolean isFestival = calendar.isFestival();
        String calendarName;
        if (isFestival) {
            calendarName = calendar.getAccountName();
        } else {
            // The entry is the user's own when its creator equals the account name, a null name
            // counting as ""; own calendars use the summary, others prefer the override. Example:
            // creator "a", account "b", empty override and summary "Work" give "Work".
            boolean isMine = Strings.nullToEmpty(account.name).equals(calendar.getCreator());
            if (isMine) {
                calendarName = calendar.getSummary();
            } else {
                calendarName = calendar.getSummaryOverride();
                if (TextUtils.isEmpty(calendarName)) {
                    calendarName = calendar.getSummary();
                }
            }
        }
        // An empty result still gets a name: a fixed key for festivals, the my_calendar string
        // otherwise.
        if (TextUtils.isEmpty(calendarName)) {
            if (calendar.isFestival()) {
                calendarName = "inner_festival_calendar";
            } else {
                calendarName = context.getString(R.string.my_calendar);
            }
        }
        cv.put("calendar_displayName", calendarName);
        cv.put("name", calendarName);
        cv.put("account_name", isFestival ? calendar.getAccountName() : account.name);
        cv.put("account_type", isFestival ? calendar.getAccountType() : account.type);
        cv.put("sync_events", 1);
        cv.put("calendar_description", calendar.getDescription());
        // _sync_id comes from the calendar id, or for a festival without one from getSync_id();
        // otherwise it is left unset.
        if (!TextUtils.isEmpty(calendar.getCalendarId())) {
            cv.put("_sync_id", calendar.getCalendarId());
        } else if (isFestival) {
            cv.put("_sync_id", calendar.getSync_id());
        }

        // isPrimary is only written from API 17 and mutators from API 18.
        if (Build.VERSION.SDK_INT >= 17) {
            cv.put("isPrimary", calendar.getPrimary() ? 1 : 0);
        }
        cv.put("canModifyTimeZone", 1);
        if (Build.VERSION.SDK_INT >= 18) {
            cv.put("mutators", context.getPackageName());
        }
        // The row is written as not dirty; cal_sync1 holds the entry's etag only when it is
        // non-null.
        cv.put("dirty", 0);
        if (null != calendar.getEtag()) {
            cv.put("cal_sync1", calendar.getEtag());
        }

        cv.put("deleted", Boolean.TRUE.booleanValue() == calendar.getDeleted() ? 1 : 0);
        int isVisible;
        // Festival calendars get 2, unselected ones 0 and selected ones 1.
        if (calendar.isFestival()) {
            isVisible = 2;
        } else if (!calendar.getSelected()) {
            isVisible = 0;
        } else {
            isVisible = 1;
        }
        cv.put("visible", isVisible);
        cv.put("canOrganizerRespond", 0);
        cv.put("canModifyTimeZone", 0);

        // 设置通知信息
        cv.put("maxReminders", 5);
        cv.put("allowedReminders", "0,1,4");
        cv.put("allowedAttendeeTypes", "0,1,2");
        cv.put("allowedAvailability", "0,1,2");
        // 颜色变色
        String colorId = "1";
        if (WpsCalendarPrefs.isLoggedIn(context)) {
            colorId = calendar.getColorId();
        }

        Colors.Color color = ColorSyncHandler.restoreColor(context, 0,
                colorId);
        // No stored colour, or a background that Color.parseColor rejects, falls back to
        // setDefaultColor.
        if (color == null) {
            setDefaultColor(cv);
        } else {
            try {
                cv.put("calendar_color", Color.parseColor(color.getBackground()));
                try {
                    // The index always ends up as the colour's key: id "3" with key 5 stores 5, id
                    // "5" with key 5 stores 5; a non-numeric id stores "1" while keeping the
                    // parsed colour. The inner catch runs first, since NumberFormatException is an
                    // IllegalArgumentException.
                    int id = Integer.parseInt(colorId);
                    cv.put("calendar_color_index",
                            id != color.getColorKey() ? color.getColorKey() : id);
                } catch (NumberFormatException e) {
                    cv.put("calendar_color_index", "1");
                }
            } catch (IllegalArgumentException e) {
                setDefaultColor(cv);
            }
        }

        // Uses the device's current time zone, not one from the entry.
        cv.put("calendar_timezone", Time.getCurrentTimezone());

        cv.put("calendar_access_level", accessRoleToLevel(calendar.getAccessRole()));

        cv.put("ownerAccount", calendar.getCreator());
        cv.put("creator", calendar.getCreator());
        // A primary entry with no creator is owned and created by the signed-in account.
        if (TextUtils.isEmpty(calendar.getCreator()) && calendar.getPrimary()) {
            cv.put("creator", account.name);
            cv.put("ownerAccount", account.name);
        }
        cv.put("source", calendar.getSource());
        cv.put("account", calendar.getAccount());
        return cv;
    }

    /**
     * Matches the role case-insensitively against AccessRoleEnum names: free/busy reader 100,
     * reader 200, writer 600, owner 700; null or any other role gives 0, so "Writer" gives 600.
     */
    static int accessRoleToLevel(String accessRole) {
        int accessLevel = 0;
        if (null != accessRole) {
            if (AccessRoleEnum.FREE_BUSY_READER.getName().equalsIgnoreCase(accessRole)) {
                accessLevel = 100;
            } else if (AccessRoleEnum.READER.getName().equalsIgnoreCase(accessRole)) {
                accessLevel = 200;
            } else if (AccessRoleEnum.WRITER.getName().equalsIgnoreCase(accessRole)) {
                accessLevel = 600;
            } else if (AccessRoleEnum.OWNER.getName().equalsIgnoreCase(accessRole)) {
                accessLevel = 700;
            }
        }
        return accessLevel;
    }

    /**
     * Appends caller_is_syncadapter=true and the account name and type as query parameters,
     * marking the request as a sync-adapter write for that account.
     */
    public static Uri buildSyncAdapterUri(Uri contentUri, String account, String accountType) {
        return contentUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", account)
                .appendQueryParameter("account_type", accountType).build();
    }
}
