/*
 * Converts between rows of the reminders table and Reminder objects, and turns a wanted reminder
 * list into delete and insert operations. getReminders queries one event's rows with PROJECTION
 * and maps each row through readReminder. updateReminders compares the stored list with the wanted
 * one through sameReminders. When they differ, it appends deletes for stored reminders no longer
 * wanted and inserts, built by toContentValues, for new ones to the caller's operation list.
 * Column positions come from ReminderColumn ordinals, so that enum and PROJECTION must keep the
 * same order.
 */
package com.velberia.calendar.data.helper;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;

import com.google.common.base.Strings;
import com.velberia.calendar.resultBean.model.Reminder;
import com.velberia.calendar.provider.CalendarContract2.Reminders;

import java.util.ArrayList;
import java.util.List;
import com.android.calendar.utils.CalendarUtilities;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class ReminderUtils {

    /**
     * The column order here must match ReminderColumn, because readReminder reads columns by enum
     * ordinal rather than by name.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "event_id",
            "minutes",
            "method",
    };

    /**
     * The cursor must already sit on a row of a query made with PROJECTION. Only method and
     * minutes are copied; the row id and event id are not.
     */
    public static Reminder readReminder(final Cursor cursor) {
        Reminder reminder = new Reminder();
        final int method = cursor.getInt(ReminderColumn.METHOD.ordinal());
        // Method code 2 becomes "email" and 3 becomes "sms". Every other code, including 1,
        // becomes "popup", which mirrors toMethodCode.
        switch (method) {
            case 2:
                reminder.setMethod("email");
                break;
            case 3:
                reminder.setMethod("sms");
                break;
            default:
                reminder.setMethod("popup");
        }
        reminder.setMinutes(cursor.getInt(ReminderColumn.MINUTES.ordinal()));
        return reminder;
    }

    /**
     * This is the inverse of the switch in readReminder and ignores case. "sms" gives 3, "email"
     * gives 2, and anything else, including null or "popup", gives 1. For example, "SMS" becomes 3
     * and reads back as "sms".
     */
    private static int toMethodCode(final String method) {
        int result = 1;
        if ("sms".equalsIgnoreCase(method)) {
            result = 3;
        } else if ("email".equalsIgnoreCase(method)) {
            result = 2;
        }
        return result;
    }

    /**
     * Returns an empty list, never null, when the provider returns no cursor or no rows. No sort
     * order is given, so rows come in provider order.
     */
    public static List<Reminder> getReminders(Context context, long eventId) {
        List<Reminder> result = new ArrayList<>();

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(Reminders.contentUri, PROJECTION,
                "event_id=? ", new String[]{String.valueOf(eventId)}, null);
        if (null != cursor) {
            try {
                while (cursor.moveToNext()) {
                    result.add(readReminder(cursor));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * 把 eventid 和 reminder 组合成 contentvalue
     *
     * @param eventId  the event id
     * @param reminder Event's reminder
     * @return Return the content values
     */
    public static ContentValues toContentValues(long eventId, Reminder reminder) {
        ContentValues values = new ContentValues();
        values.put("event_id", eventId);
        // The method is stored as its numeric code, so an unknown method string is written as 1
        // and reads back as "popup".
        values.put("method", toMethodCode(reminder.getMethod()));
        values.put("minutes", reminder.getMinutes());
        return values;
    }

    /**
     * Decides whether two reminder lists hold the same method and minutes pairs. A null first list
     * matches only a null or empty second list. A non-null first list never matches a null or
     * empty second list, so two empty lists compare as different. For example, [popup 10] and
     * [POPUP 10] match because the method comparison ignores case.
     */
    private static boolean sameReminders(List<Reminder> remindersA, List<Reminder> remindersB) {
        if (null == remindersA) {
            return null == remindersB || remindersB.isEmpty();
        }
        if (null != remindersB && !remindersB.isEmpty() && remindersA.size() == remindersB.size()) {
            int sameReminderCnt = 0;
            for (Reminder srcReminder : remindersA) {
                for (Reminder dstReminder : remindersB) {
                    // Null minutes count as 0 on both sides, so a null value and 0 compare equal.
                    int minutesA = srcReminder.getMinutes() != null ? srcReminder.getMinutes() : 0;
                    int minutesB = dstReminder.getMinutes() != null ? dstReminder.getMinutes() : 0;
                    // nullToEmpty guards only the first list's method. A null method in the second
                    // list makes equalsIgnoreCase return false.
                    if (Strings.nullToEmpty(srcReminder.getMethod())
                            .equalsIgnoreCase(dstReminder.getMethod())
                            && minutesA == minutesB) {
                        // The inner break counts at most one match per reminder from the first
                        // list.
                        sameReminderCnt++;
                        break;
                    }
                }
            }
            return sameReminderCnt == remindersA.size();
        }
        return false;
    }

    /**
     * 更新提醒时间
     *
     * @param context      参看{@link Context}
     * @param operationList the operation list
     * @param account      the account
     * @param reminders    the reminder list
     * @param eventId      the event id
     */
    public static void updateReminders(Context context,
                                       ArrayList<ContentProviderOperation> operationList, Account account,
                                       List<Reminder> reminders, long eventId) {
        // A null list means reminders are left untouched. An empty list still goes on and deletes
        // every stored reminder of the event.
        if (null == reminders) {
            return;
        }
        // The current rows are read through the plain Reminders URI, while the writes below go
        // through the sync adapter URI built from the account.
        List<Reminder> prevReminders = getReminders(context, eventId);
        if (sameReminders(prevReminders, reminders)) {
            // 没有更新
            return;
        }
        // Both difference lists rely on removeAll, which matches elements by Reminder.equals.
        // insertList holds wanted reminders not yet stored, and deletedList holds stored reminders
        // no longer wanted.
        List<Reminder> newReminders = new ArrayList<>(reminders);
        List<Reminder> deletedList = new ArrayList<>(reminders.size());
        List<Reminder> insertList = new ArrayList<>(reminders.size());
        insertList.addAll(newReminders);
        insertList.removeAll(prevReminders);

        deletedList.addAll(prevReminders);
        deletedList.removeAll(newReminders);
        // Each delete selects by event, minutes and method code, so it removes every row of this
        // event with that pair, not one row id.
        for (Reminder rem : deletedList) {
            int method = toMethodCode(rem.getMethod());
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation
                            .newDelete(CalendarUtilities.buildSyncAdapterUri(Reminders.contentUri, account.name, account.type))
                            .withSelection(
                                    "event_id=? and minutes=? and method=?",
                                    new String[]{
                                            String.valueOf(eventId),
                                            String.valueOf(rem.getMinutes()),
                                            String.valueOf(method),
                                    });
            // Operations are only collected here. The caller must apply operationList as a batch
            // for any change to happen.
            operationList.add(builder.build());
        }
        for (Reminder reminder : insertList) {
            ContentProviderOperation.Builder builder =
                    ContentProviderOperation.newInsert(
                            CalendarUtilities.buildSyncAdapterUri(Reminders.contentUri, account.name, account.type))
                            .withValues(toContentValues(eventId, reminder));
            operationList.add(builder.build());
        }
    }

    /**
     * The ordinals 0 to 3 are the column indexes in PROJECTION and are what readReminder passes to
     * the cursor getters.
     */
    public enum ReminderColumn {
        _ID, EVENT_ID, MINUTES, METHOD,
    }

}
