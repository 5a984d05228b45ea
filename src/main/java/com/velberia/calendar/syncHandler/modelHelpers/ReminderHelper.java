/*
 * Converts between reminder rows in the calendar provider and Reminder objects, and turns a new
 * reminder list for one event into delete and insert operations. Reads go through loadReminders,
 * which maps each cursor row with getReminderFromCursor. Writes go through saveList: it loads the
 * stored list, skips all work when compareReminderList finds no change, and otherwise appends
 * deletes and inserts to a batch the caller owns. Method strings become provider codes through
 * convertMethod and come back through getReminderFromCursor, and on that round trip popup and
 * alert are treated as the same method.
 */
package com.velberia.calendar.syncHandler.modelHelpers;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import android.provider.CalendarContract;
import com.google.common.base.Strings;
import com.velberia.calendar.resultBean.model.Reminder;
import com.velberia.calendar.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import com.velberia.calendar.provider.CalendarContract2;

/**
 * 处理提醒信息
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ReminderHelper {

    /**
     * Column order here must match REMINDERS_PROJECTION_INDEX, because cursor columns are read by
     * enum ordinal; reordering one without the other reads the wrong column.
     */
    public static final String[] REMINDERS_PROJECTION = new String[]{
            CalendarContract.Reminders._ID, // 0 read-only
            CalendarContract.Reminders.EVENT_ID, // 1
            CalendarContract.Reminders.MINUTES, // 2
            CalendarContract.Reminders.METHOD // 3
    };

    /**
     * Matches stored rows by event, minutes and exact method code; saveList binds its arguments in
     * that order.
     */
    private static final String REMINDER_TO_FIND =
            CalendarContract.Reminders.EVENT_ID + "=? and " +
                    CalendarContract.Reminders.MINUTES + "=? and " +
                    CalendarContract.Reminders.METHOD + "=?";

    /**
     * Like REMINDER_TO_FIND, but also matches rows stored with the default method, which load as
     * popup just like alert rows.
     */
    private static final String REMINDER_TO_FIND_ALERT =
            CalendarContract.Reminders.EVENT_ID + "=? and " +
                    CalendarContract.Reminders.MINUTES + "=? and (" +
                    CalendarContract.Reminders.METHOD + "=? or " +
                    CalendarContract.Reminders.METHOD + "=" + CalendarContract.Reminders.METHOD_DEFAULT + ")";

    /**
     * Reads the method and minutes columns of the cursor's current row, so the cursor must already
     * be positioned and must have been queried with REMINDERS_PROJECTION. Email and SMS codes
     * become "email" and "sms"; the default code, the alert code and any unknown code all become
     * "popup". The row id and event id are not copied into the result.
     */
    public static Reminder getReminderFromCursor(Cursor cursor) {

        Reminder reminder = new Reminder();

        final int method = cursor.getInt(REMINDERS_PROJECTION_INDEX.METHOD.ordinal());
        switch (method) {
            case CalendarContract.Reminders.METHOD_EMAIL:
                reminder.setMethod("email");
                break;
            case CalendarContract.Reminders.METHOD_SMS:
                reminder.setMethod("sms");
                break;
            case CalendarContract.Reminders.METHOD_DEFAULT:
            case CalendarContract.Reminders.METHOD_ALERT:
            default:
                reminder.setMethod("popup");
                break;
        }

        reminder.setMinutes(cursor.getInt(REMINDERS_PROJECTION_INDEX.MINUTES.ordinal()));

        return reminder;
    }

    /**
     * Maps a method string to a provider code, ignoring case: "sms" and "email" get their own
     * codes, and every other value, including null and "popup", becomes the alert code. So a
     * reminder that loads as popup is written back as alert.
     */
    private static int convertMethod(String type) {
        int method = CalendarContract.Reminders.METHOD_ALERT;
        if ("sms".equalsIgnoreCase(type)) {
            method = CalendarContract.Reminders.METHOD_SMS;
        } else if ("email".equalsIgnoreCase(type)) {
            method = CalendarContract.Reminders.METHOD_EMAIL;
        }
        return method;
    }

    /**
     * 获取本地数据库中提醒信息
     *
     * @param context
     * @param eventId 本地ID
     * @return 提醒信息列表
     */
    public static List<Reminder> loadReminders(Context context, long eventId) {

        final List<Reminder> list = new ArrayList<Reminder>();

        // Queries all reminder rows for the event. A null cursor yields an empty list, never null,
        // and the cursor is closed even if mapping a row throws.
        Cursor cursor = context.getContentResolver().query(
                CalendarContract2.Reminders.contentUri,
                REMINDERS_PROJECTION,
                CalendarContract.Reminders.EVENT_ID + "=? ",
                new String[]{String.valueOf(eventId)},
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(getReminderFromCursor(cursor));
                }
            } finally {
                cursor.close();
            }
        }

        return list;
    }


    /**
     * Builds insert values for one reminder under the given provider event id, converting the
     * method string through convertMethod, so "popup" is stored as the alert code.
     */
    public static ContentValues toContentValue(final long calendarEventID, final Reminder reminder) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, calendarEventID);
        values.put(CalendarContract.Reminders.METHOD, convertMethod(reminder.getMethod()));
        values.put(CalendarContract.Reminders.MINUTES, reminder.getMinutes());

        return values;
    }

    /**
     * Returns true for a null current list only when the other is null or empty. A non-null
     * current list never matches an empty other list, so two empty lists compare as different.
     * Null minutes count as 0, and a null method on the current side only matches an empty method.
     * Each current reminder needs its own match, and one entry in the other list matches at most
     * one current reminder.
     */
    private static boolean compareReminderList(List<Reminder> currentList, List<Reminder> otherList) {
        boolean isTheSame = false;

        if (null == currentList) {
            if (otherList == null || otherList.isEmpty()) {
                isTheSame = true;
            }
        } else {
            // Lists of different sizes short-circuit to false. With equal sizes, finding a match
            // for every current entry means each entry of the other list was used exactly once.
            if (otherList != null && !otherList.isEmpty() && currentList.size() == otherList.size()) {
                int sameNum = 0;
                // Marks entries of otherList already paired, so duplicates in currentList cannot
                // reuse one match. Example: current [popup 10, popup 10] against other [popup 10,
                // email 5] pairs only the first, sameNum ends at 1 and the lists differ.
                final boolean[] matched = new boolean[otherList.size()];
                for (final Reminder r1 : currentList) {
                    for (int i = 0; i < otherList.size(); i++) {
                        if (matched[i]) {
                            continue;
                        }
                        final Reminder r2 = otherList.get(i);
                        int mins1 = 0;
                        int mins2 = 0;
                        if (r1.getMinutes() != null) {
                            mins1 = r1.getMinutes();
                        }
                        if (r2.getMinutes() != null) {
                            mins2 = r2.getMinutes();
                        }

                        if (Strings.nullToEmpty(r1.getMethod())
                                .equalsIgnoreCase(r2.getMethod())
                                &&
                                mins1 == mins2) {
                            matched[i] = true;
                            sameNum++;
                            break;
                        }
                    }
                }

                // 所有元素都相同，则相等
                if (sameNum == currentList.size()) {
                    isTheSame = true;
                }
            }
        }

        return isTheSame;
    }

    /**
     * Appends the operations needed to make the event's stored reminders equal newList to
     * operationList. Nothing is applied here, so the caller must run the batch. An empty newList
     * deletes every stored reminder for the event.
     */
    public static void saveList(Context context,
                                ArrayList<ContentProviderOperation> operationList,
                                Account account,
                                List<Reminder> newList,
                                long calendarEventID) {

        // A null newList leaves the stored reminders untouched. oldList from loadReminders is
        // never null, so the diff is skipped only when both lists are non-empty and every entry
        // pairs up in compareReminderList.
        if (newList != null) {
            // 本地数据库提醒列表
            List<Reminder> oldList = loadReminders(context, calendarEventID);

            // 如果两个列表相同，则跳过处理
            if (!compareReminderList(oldList, newList)) {
                List<Reminder> remindersToInsert = new ArrayList<Reminder>(newList);
                List<Reminder> reminderToInsert = new ArrayList<Reminder>(newList.size());
                List<Reminder> reminderToDelete = new ArrayList<Reminder>(newList.size());

                // Compute diffs
                reminderToInsert.addAll(remindersToInsert);
                // These set differences rely on Reminder.equals. New entries with no equal old
                // entry are inserted, old entries with no equal new entry are deleted, and
                // unchanged entries produce no operation.
                reminderToInsert.removeAll(oldList);
                reminderToDelete.addAll(oldList);
                reminderToDelete.removeAll(remindersToInsert);

                // Delete
                for (final Reminder reminder : reminderToDelete) {
                    // Rows are deleted by event, minutes and method, not by row id. A popup or
                    // alert reminder uses the wider selection, so rows stored with the default
                    // method, which also load as popup, are removed too. Example: popup at 10
                    // minutes binds the event id, "10" and the alert code.
                    ContentProviderOperation cop = ContentProviderOperation.newDelete(
                            CommonUtil.asSyncAdapter(CalendarContract2.Reminders.contentUri, account))
                            .withSelection(convertMethod(reminder.getMethod()) == CalendarContract.Reminders.METHOD_ALERT
                                            ? ReminderHelper.REMINDER_TO_FIND_ALERT
                                            : ReminderHelper.REMINDER_TO_FIND,
                                    new String[]{
                                            String.valueOf(calendarEventID),
                                            String.valueOf(reminder.getMinutes()),
                                            String.valueOf(convertMethod(reminder.getMethod()))
                                    })
                            .build();
                    // All deletes are appended before any insert in the batch.
                    operationList.add(cop);
                }

                // Insert
                for (final Reminder reminder : reminderToInsert) {
                    ContentProviderOperation cop = ContentProviderOperation.newInsert(
                            CommonUtil.asSyncAdapter(CalendarContract2.Reminders.contentUri, account))
                            .withValues(toContentValue(calendarEventID, reminder))
                            .build();
                    operationList.add(cop);
                }
            }
        }

    }

    /**
     * Ordinals double as column indexes into REMINDERS_PROJECTION, so the constants must stay in
     * the same order as that array.
     */
    public enum REMINDERS_PROJECTION_INDEX {
        _ID,
        EVENT_ID,
        MINUTES,
        METHOD
    }
}
