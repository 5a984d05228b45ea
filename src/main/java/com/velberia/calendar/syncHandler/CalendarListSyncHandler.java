/*
 * Keeps this account's calendar rows in the local provider in step with the server's calendar
 * list, in both directions. handleSync first runs uploadCalendars, which sorts new, changed and
 * deleted local rows, calls the server for each, and applies the resulting row writes in one batch
 * before uploading rules. It then pages through the server list, turns each entry into a local
 * update, delete or direct insert via handleOne, downloads that calendar's rules, and applies the
 * collected operations in a second batch. The sync token held in SyncPreference is sent with every
 * server call and is replaced by the list etag once the last page arrives. Every provider write
 * goes through asSyncAdapter, so writes are tagged with this account.
 */
package com.velberia.calendar.syncHandler;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.calendar.CalendarModel;
import com.android.calendar.utils.CalendarUtilities;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import com.google.android.collect.Lists;
import com.google.common.collect.Maps;
import com.velberia.calendar.common.SyncPreference;
import com.velberia.calendar.resultBean.CalendarListResult;
import com.velberia.calendar.resultBean.model.Calendar;
import com.velberia.calendar.resultBean.model.CalendarDeleteResponse;
import com.velberia.calendar.resultBean.model.CalendarListEntry;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.mail.utils.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.velberia.calendar.provider.CalendarContract2;

public class CalendarListSyncHandler extends AbstractSyncHandler {

    /**
     * Column order matters: _ID must stay first because CALENDAR_ID_COLUMN reads index 0 from
     * cursors built with this projection.
     */
    private static final String[] CALENDAR_ID_PROJECTION = new String[]{
            Calendars._ID,
            Calendars._SYNC_ID
    };
    //find the calendar on local by (name, type, id)
    private static final String CALENDAR_SELECTION_ACCOUNT_AND_SYNC_ID = Calendars.ACCOUNT_NAME + "=?" + " AND "
            + Calendars.ACCOUNT_TYPE + "=?" + " AND "
            + Calendars._SYNC_ID + "=?";

    //find the unsynced primary calendar on local by (name, type, primary)
    private static final String CALENDAR_SELECTION_ACCOUNT_AND_NO_SYNC = Calendars.ACCOUNT_NAME + "=?" + " AND "
            + Calendars.ACCOUNT_TYPE + "=?" + " AND "
            + Calendars.IS_PRIMARY + "=?" + " AND "
            + Calendars._SYNC_ID + " IS NULL";
    //find the synced calendars on local by (name, type)
    private static final String CALENDAR_SELECTION_ACCOUNT_AND_HAS_SYNC = Calendars.ACCOUNT_NAME + "=?" + " AND "
            + Calendars.ACCOUNT_TYPE + "=?" + " AND "
            + Calendars._SYNC_ID + " not NULL";
    //find the calendars of account that need send to server because they are created by user, modified or deleted
    private static final String CALENDAR_SELECTION_ALL_DIRTY_OR_NEW_CALENDARS = Calendars.ACCOUNT_NAME + "=?" + " AND "
            + Calendars.ACCOUNT_TYPE + "=?" + " AND " + "("
            + Calendars._SYNC_ID + " IS NULL" + " OR "
            + Calendars._SYNC_ID + " = '' OR "
            + Calendars.DIRTY + "!=0" + " OR "
            + Calendars.DELETED + "=1)";

    private static final String TAG = "CalendarListSyncHandler";
    /**
     * Index of Calendars._ID in CALENDAR_ID_PROJECTION, and also the only column in the projection
     * used by deleteEventsOfPrimaryCalendar.
     */
    private static final int CALENDAR_ID_COLUMN = 0;

    public CalendarListSyncHandler(Context context, Account account, Bundle syncExtras) {
        super(context, account, syncExtras);
    }

    /**
     * Three outcomes: when no user is logged in, or the calendar id is empty, only the local rows
     * are cleared; otherwise the server clear must return a response with code 0 before the local
     * rows are cleared, so a null response or non-zero code leaves local data untouched.
     */
    public void clearPrimaryCalendar(String calendarId) {
        if (!CommonUtil.hasLogin(mContext)) {
            deleteEventsOfPrimaryCalendar();
        } else {
            if (TextUtils.isEmpty(calendarId)) {
                LogUtils.w(TAG, "clear primary failed: no calendarId");
                deleteEventsOfPrimaryCalendar();
                return;
            }
            CalendarDeleteResponse delResponse = mClient.clearPrimaryCalendar(calendarId, null);
            if (delResponse != null && delResponse.getCode() == 0) {
                deleteEventsOfPrimaryCalendar();
            }
        }
    }

    /**
     * Only the first primary calendar found for this account is cleared.
     */
    private void deleteEventsOfPrimaryCalendar() {
        // Selection hard-codes IS_PRIMARY=1 instead of using
        // CALENDAR_SELECTION_ACCOUNT_AND_NO_SYNC, so a primary row matches whether or not it
        // already has a sync id.
        Cursor c = mContentResolver.query(CalendarContract2.CalendarColumns.contentUri,
                new String[]{Calendars._ID},
                Calendars.ACCOUNT_NAME + "=?" + " AND " + Calendars.ACCOUNT_TYPE + "=?" + " AND "
                        + Calendars.IS_PRIMARY + "=1",
                new String[]{mAccount.name, mAccount.type}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    long id = c.getLong(CALENDAR_ID_COLUMN);
                    // Rows are matched on Events.CALENDAR_ID against the local _ID of the
                    // calendar, not its server id.
                    mContentResolver.delete(asSyncAdapter(CalendarContract2.CalendarColumns2.contentUri),
                            Events.CALENDAR_ID + "=?",
                            new String[]{String.valueOf(id)});
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Local rows are removed only when the server gives any non-null response; events are deleted
     * by the local id of each calendar row carrying the calendar id as its sync id.
     */
    public void quitCalendar(String calendarId) {
        // The server reply is not parsed; any non-null string counts as success, while null skips
        // all local deletes.
        String response = mClient.clearCalendar(calendarId, null);
        if (response != null) {
            // This lookup filters on sync id only, not account, so every local calendar row
            // carrying that server id has its dependent rows removed.
            Cursor c = mContentResolver.query(CalendarContract2.CalendarColumns.contentUri, CALENDAR_ID_PROJECTION,
                    Calendars._SYNC_ID + "=?", new String[]{calendarId}, null);
            if (c != null) {
                try {
                    while (c.moveToNext()) {
                        mContentResolver.delete(asSyncAdapter(CalendarContract2.CalendarColumns2.contentUri),
                                Events.CALENDAR_ID + "=?",
                                new String[]{String.valueOf(c.getLong(CALENDAR_ID_COLUMN))});
                    }
                } finally {
                    c.close();
                }
            }
            // Calendar rows are deleted after their dependent rows, because the dependent delete
            // needs each row's local _ID read from the cursor above.
            mContentResolver.delete(asSyncAdapter(CalendarContract2.CalendarColumns.contentUri),
                    Calendars._SYNC_ID + "=?", new String[]{calendarId});
        }
    }

    /**
     * Pushes pending local calendar changes for this account and writes the server's replies back
     * to the local rows. Rows are first sorted into four groups, then server calls are made per
     * group; server calls happen one by one, but all resulting local writes are queued and applied
     * together at the end. A failed server call for one calendar is logged and leaves that row as
     * it was, so it still matches the dirty selection on the next sync.
     */
    private void uploadCalendars() {
        String calSync = SyncPreference.get(mContext).getCalendarsSync();
        Map<String, Object> params = Maps.newHashMap();
        if (!TextUtils.isEmpty(calSync)) {
            params.put("syncToken", calSync);
        }
        Map<Long, Calendar> newCalendars = Maps.newHashMap();
        Map<Long, Map<String, Object>> updatedCalendars = Maps.newHashMap();
        Map<Long, Calendar> deletedCalendars = Maps.newHashMap();
        Set<Long> discardedCalendars = new HashSet<Long>();
        // A null projection loads all columns, which CalendarModel.restoreContentWithCursor needs
        // to rebuild the full model.
        Cursor c = mContentResolver.query(CalendarContract2.CalendarColumns.contentUri,
                null,
                CALENDAR_SELECTION_ALL_DIRTY_OR_NEW_CALENDARS, new String[]{
                        mAccount.name, mAccount.type
                }, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    CalendarModel cm = CalendarModel.restoreContentWithCursor(c);
                    if (cm == null) {
                        continue;
                    }
                    // A calendar marked deleted is sent as a delete only when it already has a
                    // server id and is not primary; a deleted row with no sync id lands in the new
                    // branch, where it is only removed locally, or skipped when it is primary.
                    if (cm.getDeleted() == 1 && !TextUtils.isEmpty(cm.getSyncID()) && !cm.isPrimary()) {//delete
                        deletedCalendars.put(cm.getId(), cm.toCalendar());
                    } else if (TextUtils.isEmpty(cm.getSyncID())) {//new
                        if (cm.getDeleted() == 1) {
                            if (!cm.isPrimary()) {
                                discardedCalendars.add(cm.getId());
                            }
                        } else if (!cm.isPrimary()) {
                            newCalendars.put(cm.getId(), cm.toCalendar());
                        }
                    } else {
                        // Any other row with a sync id lands here, including a deleted primary
                        // row, because the delete branch above excludes primary calendars.
                        updatedCalendars.put(cm.getId(), cm.toCalendarListEntryMap());
                    }
                }
            } catch (Exception e) {
                LogUtils.w(TAG, "upload calendar error: " + e.getMessage());
            } finally {
                c.close();
            }
        }
        ArrayList<ContentProviderOperation> operations = Lists.newArrayList();
        // Rows that never reached the server are dropped locally only, with no server call.
        for (Long calendarLocalId : discardedCalendars) {
            operations.add(buildDeleteCalendarOperation(calendarLocalId));
        }
        if (!newCalendars.isEmpty()) {
            Set<Long> keySet = newCalendars.keySet();
            for (Long calendarLocalId : keySet) {
                Calendar calendar = newCalendars.get(calendarLocalId);
                try {
                    // The server copy returned here carries the new server id; a null reply skips
                    // all local writes, leaving the row without a sync id so it is offered for
                    // creation again next time.
                    Calendar newCalendar = mClient.createCalendar(calendar, params);
                    if (newCalendar != null) {
                        LogUtils.d(TAG, "newCalendar: " + newCalendar);
                        // Writes the server id into _SYNC_ID and sets DIRTY to 0, so the row no
                        // longer matches the dirty-or-new selection once the batch is applied.
                        ContentProviderOperation operation = buildUpdateCalendarOperation(newCalendar, calendarLocalId);
                        if (operation != null) {
                            operations.add(operation);
                        }

                        // Rule rows tied to this local calendar get the new server id so
                        // RuleSyncHandler.uploadRules, run after the batch, can address them.
                        operation = buildUpdateRuleOperation(newCalendar.getId(), calendarLocalId);
                        if (operation != null) {
                            operations.add(operation);
                        }

                        // Runs immediately, not through the batch, and reads the color from the
                        // local row, which still holds the user's choice at this point.
                        updateCalendarColor(calendarLocalId, newCalendar);
                    }
                } catch (Exception e) {
                    LogUtils.w(TAG, "create Calendar error!");
                }
            }
        }
        if (!updatedCalendars.isEmpty()) {
            Set<Long> keySet = updatedCalendars.keySet();
            for (Long calendarLocalId : keySet) {
                Map<String, Object> calendar = updatedCalendars.get(calendarLocalId);
                if (calendar == null) {
                    LogUtils.w(TAG, "calendar is invalid!");
                    continue;
                }
                try {
                    String calendarId = "";
                    // The map from toCalendarListEntryMap is expected to carry the server id under
                    // "id"; without it the row is skipped and stays dirty.
                    if (calendar.containsKey("id")) {
                        calendarId = (String) calendar.get("id");
                    }
                    if (TextUtils.isEmpty(calendarId)) {
                        LogUtils.w(TAG, "calendarId is empty");
                        continue;
                    }
                    // The server's returned list entry, not the local map, is converted back to
                    // column values, so local rows take the server's view of the calendar after
                    // the patch.
                    CalendarListEntry calendarListEntry = mClient.subscribeCalendar(calendarId, calendar, params);
                    if (calendarListEntry == null) {
                        LogUtils.e(TAG, "patchCalendarListEntry return invalid response!");
                        continue;
                    }
                    ContentValues values = CalendarUtilities.buildCalendarValues(mContext, mAccount, calendarListEntry);
                    ContentProviderOperation operation = buildUpdateCalendarOperation(values, calendarLocalId);
                    if (operation != null) {
                        operations.add(operation);
                    }
                    operation = buildUpdateRuleOperation(calendarId, calendarLocalId);
                    if (operation != null) {
                        operations.add(operation);
                    }
                } catch (Exception e) {
                    LogUtils.w(TAG, "create Calendar error!");
                }
            }

        }

        if (!deletedCalendars.isEmpty()) {
            Set<Long> keySet = deletedCalendars.keySet();
            for (Long calendarLocalId : keySet) {
                Calendar calendar = deletedCalendars.get(calendarLocalId);
                // Without a server id there is nothing to delete remotely, so only the local row
                // is removed.
                if (TextUtils.isEmpty(calendar.getId())) {
                    ContentProviderOperation operation = buildDeleteCalendarOperation(calendarLocalId);
                    if (operation != null) {
                        operations.add(operation);
                    }
                } else {
                    try {
                        CalendarDeleteResponse result = mClient.deleteCalendar(calendar.getId(), params);
                        if (result != null) {
                            // Only code 0 removes the local row; any other code, a null reply or
                            // an exception keeps the row marked deleted, so it is sent again next
                            // sync.
                            if (result.getCode() == 0) {
                                ContentProviderOperation operation = buildDeleteCalendarOperation(calendarLocalId);
                                if (operation != null) {
                                    operations.add(operation);
                                }
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.w(TAG, "create Calendar error!");
                    }
                }
            }
        }

        if (!operations.isEmpty()) {
            try {
                // One batch holds every local write from this pass; a failure is only printed, and
                // nothing is retried here.
                this.mContentResolver.applyBatch("com.velberia.calendar", operations);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
        }

        // Rules are uploaded after the batch so the calendar ids written by
        // buildUpdateRuleOperation are already in the provider.
        RuleSyncHandler ruleSyncHandler = new RuleSyncHandler(mContext, mAccount, null);
        ruleSyncHandler.uploadRules();
    }

    /**
     * Sends the locally chosen color of a newly created calendar to the server as a patch of the
     * list entry; the reply is only logged and not written back.
     */
    private void updateCalendarColor(Long calendarLocalId, Calendar newCalendar) {
        CalendarModel cm = CalendarModel.restoreContentWithId(mContext, calendarLocalId);
        if (cm != null) {
            Map<String, Object> fields = Maps.newHashMap();
            // The mask drops the alpha byte before formatting: a color of 0xFF3366CC becomes
            // 0x3366CC and is sent as "#3366CC".
            fields.put("backgroundColor", String.format("#%06X", (0xFFFFFF & cm.getColor())));
            fields.put("colorId", cm.getColorKey());
            CalendarListEntry result = mClient.subscribeCalendar(newCalendar.getId(), fields, null);
            LogUtils.w(TAG, "result: " + result);
        }
    }

    private ContentProviderOperation buildNewCalendarOperation(Calendar calendar) {
        return calendar == null ? null :
                ContentProviderOperation.newInsert(asSyncAdapter(CalendarContract2.CalendarColumns.contentUri))
                        .withValue(Calendars.NAME, calendar.getSummary())
                        .withValue(Calendars.ACCOUNT_NAME, calendar.getOwner())
                        .withValue(Calendars.ACCOUNT_TYPE, mAccount.type)
                        .withValue(Calendars._SYNC_ID, calendar.getId())
                        .withValue(Calendars.DIRTY, 0)
                        .withValue(Calendars.MUTATORS, mContext.getPackageName())
                        .withValue(Calendars.CALENDAR_DISPLAY_NAME, calendar.getSummary())
                        .withValue(Calendars.CALENDAR_LOCATION, calendar.getLocation())
                        .withValue(Calendars.CALENDAR_TIME_ZONE, calendar.getTimeZone())
                        .withValue(Calendars.OWNER_ACCOUNT, calendar.getId())
                        .withValue(Calendars.DELETED, calendar.getDeleted() != null ? calendar.getDeleted() ? 1 : 0 : 0)
                        .withValue("calendar_description", calendar.getDescription())
                        .build();
    }

    /**
     * Returns null when no calendar row with this local id exists, so callers add nothing;
     * otherwise it updates every rule row whose calendarLocalId equals the id, which may be zero
     * rows.
     */
    private ContentProviderOperation buildUpdateRuleOperation(String calendarId, long id) {
        ContentProviderOperation operation = null;
        // A null projection is used only to test that the row exists; no column is read.
        Cursor c = mContext.getContentResolver().query(
                CalendarContract2.CalendarColumns.contentUri,
                null,
                Calendars._ID + "=?",
                new String[]{
                        String.valueOf(id)
                }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    operation = ContentProviderOperation.newUpdate(asSyncAdapter(CalendarContract2.Rules.contentUri))
                            .withSelection("calendarLocalId=?", new String[]{String.valueOf(id)})
                            .withValue("calendarId", calendarId)
                            .build();

                }
            } finally {
                c.close();
            }
        }

        return operation;
    }

    /**
     * Builds a write of server fields onto an existing local row, or null when the Calendar is
     * null or the row with this local id is gone. DIRTY is reset to 0 so the row no longer counts
     * as pending upload. OWNER_ACCOUNT is set to the server calendar id, ACCOUNT_NAME to this
     * account, and a null deleted flag is stored as 0.
     */
    private ContentProviderOperation buildUpdateCalendarOperation(Calendar calendar, long id) {
        ContentProviderOperation operation = null;
        if (calendar != null) {
            Cursor c = mContext.getContentResolver().query(
                    CalendarContract2.CalendarColumns.contentUri,
                    null,
                    Calendars._ID + "=?",
                    new String[]{
                            String.valueOf(id)
                    }, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        operation = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
                                asSyncAdapter(CalendarContract2.CalendarColumns.contentUri), id))
                                .withValue(Calendars.NAME, calendar.getSummary())
                                .withValue(Calendars.ACCOUNT_NAME, mAccount.name)
                                .withValue(Calendars.ACCOUNT_TYPE, mAccount.type)
                                .withValue(Calendars._SYNC_ID, calendar.getId())
                                .withValue(Calendars.DIRTY, 0)
                                .withValue(Calendars.MUTATORS, mContext.getPackageName())
                                .withValue(Calendars.CALENDAR_DISPLAY_NAME, calendar.getSummary())
                                .withValue(Calendars.CALENDAR_LOCATION, calendar.getLocation())
                                .withValue(Calendars.CALENDAR_TIME_ZONE, calendar.getTimeZone())
                                .withValue(Calendars.OWNER_ACCOUNT, calendar.getId())
                                .withValue(Calendars.DELETED, calendar.getDeleted() != null ? calendar.getDeleted() ? 1 : 0 : 0)
                                .withValue("calendar_description", calendar.getDescription())
                                .withValue("creator", calendar.getCreator())
                                .build();
                    }
                } finally {
                    c.close();
                }
            }
        }
        return operation;
    }

    /**
     * Same existence check as the Calendar overload, but copies the given values as they are, so
     * the caller decides which columns change, including whether DIRTY is reset.
     */
    private ContentProviderOperation buildUpdateCalendarOperation(ContentValues values, long id) {
        ContentProviderOperation operation = null;
        if (values != null) {
            Cursor c = mContext.getContentResolver().query(
                    CalendarContract2.CalendarColumns.contentUri,
                    null,
                    Calendars._ID + "=?",
                    new String[]{
                            String.valueOf(id)
                    }, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        operation = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(
                                asSyncAdapter(CalendarContract2.CalendarColumns.contentUri), id))
                                .withValues(values)
                                .build();
                    }
                } finally {
                    c.close();
                }
            }
        }
        return operation;
    }

    /**
     * Always returns an operation, with no existence check, so the null checks at its call sites
     * never skip a delete.
     */
    private ContentProviderOperation buildDeleteCalendarOperation(long id) {
        return ContentProviderOperation.newDelete(ContentUris.withAppendedId(
                asSyncAdapter(CalendarContract2.CalendarColumns.contentUri), id)).build();
    }

    /**
     * Runs the upload first, so local changes reach the server before the list is fetched and
     * applied. Returns the last page fetched, or null when the first fetch failed or returned
     * nothing.
     */
    public CalendarListResult handleSync() {
        // The sync token is read before uploadCalendars runs; that method reads its own copy, and
        // the token is only replaced at the end of this method.
        String calSync = SyncPreference.get(mContext).getCalendarsSync();
        Map<String, Object> params = Maps.newHashMap();
        if (!TextUtils.isEmpty(calSync)) {
            params.put("syncToken", calSync);
        }
        uploadCalendars();
        CalendarListResult result = null;
        List<CalendarListEntry> items;
        ArrayList<ContentProviderOperation> operationList = new ArrayList<>(10);
        ContentProviderOperation operation;
        // Pages are fetched until the server returns no next page token; on success the loop
        // leaves through the break below, and a page that throws also ends the loop, keeping the
        // old sync token.
        do {
            if (result != null && !TextUtils.isEmpty(result.getNextPageToken())) {
                // Each later page adds a pageToken next to the unchanged syncToken, so every page
                // request continues the same incremental listing.
                params.put("pageToken", result.getNextPageToken());
            }
            try {
                result = mClient.getCalendarList(params);
                if (result != null) {
                    if (result.getItems() != null && !result.getItems().isEmpty()) {
                        items = result.getItems();
                        for (CalendarListEntry calendarListEntry : items) {
                            LogUtils.w(TAG, "calendar: " + calendarListEntry.getId() + ":" + calendarListEntry.getPrimary());
                            // handleOne returns null when it inserts a new calendar directly, and
                            // addToOperationListSafely is given that null value as well.
                            operation = handleOne(calendarListEntry);
                            addToOperationListSafely(operationList, operation);
                            // Rules are downloaded for each entry straight away, before the
                            // calendar operations collected here are applied at the end.
                            RuleSyncHandler ruleSyncHandler = new RuleSyncHandler(mContext, mAccount, null);
                            ruleSyncHandler.downloadRules(calendarListEntry.getCalendarId());
                        }
                    } else {
                        // A page with no items still refreshes rules, for every calendar row this
                        // account already has a sync id for.
                        syncAllRule(mContext, mAccount);
                    }
                    if (!TextUtils.isEmpty(result.getNextPageToken())) {
                        continue;
                    } else {
                        // The etag becomes the next sync token only on the last page; an empty
                        // etag keeps the old token.
                        if (!TextUtils.isEmpty(result.getEtag())) {
                            SyncPreference.get(mContext).setCalendarsSync(result.getEtag());
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.w(TAG, e.getMessage());
                break;
            }
            break;
        } while (true);
        if (!operationList.isEmpty()) {
            try {
                // All updates and deletes from every page go in one batch; inserts were already
                // written by handleOne, so they are not part of it.
                mContentResolver.applyBatch("com.velberia.calendar", operationList);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Downloads rules for every server id found on this account's synced calendar rows, one
     * RuleSyncHandler per calendar.
     */
    private void syncAllRule(Context context, Account account) {
        HashSet<String> syncIds = getSyncedId();
        for (String calendarId : syncIds) {
            RuleSyncHandler ruleSyncHandler = new RuleSyncHandler(context, account, null);
            ruleSyncHandler.downloadRules(calendarId);
        }
    }

    /**
     * Maps one server entry to a local change, matching on account plus the entry's calendar id as
     * _SYNC_ID. A match becomes a delete when the entry is flagged deleted, otherwise an update
     * with values built from the entry. With no match, a primary entry adopts the account's
     * primary row that has no sync id yet; failing that, the entry is inserted at once through
     * CalendarUtilities and null is returned. A deleted entry with no local match produces
     * nothing.
     */
    public ContentProviderOperation handleOne(CalendarListEntry calendarListEntry) {
        ContentProviderOperation operation = null;
        Cursor c = mContentResolver.query(CalendarContract2.CalendarColumns.contentUri, CALENDAR_ID_PROJECTION,
                CALENDAR_SELECTION_ACCOUNT_AND_SYNC_ID,
                new String[]{mAccount.name, mAccount.type, calendarListEntry.getCalendarId()}, null);
        try {
            if (c != null) {
                if (c.moveToFirst()) {
                    if (calendarListEntry.getDeleted()) {
                        long id = c.getLong(CALENDAR_ID_COLUMN);
                        operation = ContentProviderOperation.newDelete(
                                ContentUris.withAppendedId(asSyncAdapter(CalendarContract2.CalendarColumns.contentUri), id)).build();
                    } else {
                        long id = c.getLong(CALENDAR_ID_COLUMN);
                        ContentValues values = CalendarUtilities.buildCalendarValues(mContext, mAccount, calendarListEntry);
                        operation = ContentProviderOperation
                                .newUpdate(ContentUris.withAppendedId(asSyncAdapter(CalendarContract2.CalendarColumns.contentUri), id))
                                .withValues(values)
                                .build();
                    }
                } else {
                    if (calendarListEntry.getPrimary()) {
                        //if calendar is primary, avoid create a duplicate
                        Cursor c1 = mContentResolver.query(CalendarContract2.CalendarColumns.contentUri,
                                CALENDAR_ID_PROJECTION,
                                CALENDAR_SELECTION_ACCOUNT_AND_NO_SYNC,
                                new String[]{mAccount.name, mAccount.type, 1 + ""}, null);
                        if (c1 != null) {
                            try {
                                if (c1.moveToFirst()) {
                                    long id = c1.getLong(CALENDAR_ID_COLUMN);
                                    ContentValues values = CalendarUtilities.buildCalendarValues(mContext, mAccount, calendarListEntry);
                                    operation = ContentProviderOperation
                                            .newUpdate(ContentUris.withAppendedId(asSyncAdapter(CalendarContract2.CalendarColumns.contentUri), id))
                                            .withValues(values)
                                            .build();
                                }
                            } finally {
                                c1.close();
                            }
                        }
                    }
                    // Insert happens only when no update was built, so an adopted primary row is
                    // not duplicated by a second insert.
                    if (operation == null && !calendarListEntry.getDeleted()) {
                        CalendarUtilities.insertCalendar(mContext, mAccount, calendarListEntry);
                    }
                }
            } else {
                LogUtils.e(TAG, "cursor is null in CalendarListSyncHandler");
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return operation;
    }

    /**
     * Appends CALLER_IS_SYNCADAPTER=true plus this account's name and type, marking the request as
     * coming from the sync adapter for that account in the form CalendarContract defines.
     */
    private Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, mAccount.name)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, mAccount.type).build();
    }

    /**
     * Returns the local _ID of every row of this account whose sync id is not null; a row whose
     * sync id is the empty string is included too.
     */
    public HashSet<Long> getSyncedCalendars() {
        HashSet<Long> result = new HashSet<Long>();
        Cursor c = mContentResolver.query(CalendarContract2.CalendarColumns.contentUri, CALENDAR_ID_PROJECTION,
                CALENDAR_SELECTION_ACCOUNT_AND_HAS_SYNC,
                new String[]{mAccount.name, mAccount.type}, null);
        if (c != null) {
            while (c.moveToNext()) {
                result.add(c.getLong(c.getColumnIndex(Calendars._ID)));
            }
            c.close();
        }
        return result;
    }

    /**
     * Returns the distinct sync ids of this account's synced rows, as a set, so duplicate ids
     * collapse; the same not-null selection means an empty string can be among them.
     */
    public HashSet<String> getSyncedId() {
        HashSet<String> result = new HashSet<String>();
        Cursor c = mContentResolver.query(CalendarContract2.CalendarColumns.contentUri, CALENDAR_ID_PROJECTION,
                CALENDAR_SELECTION_ACCOUNT_AND_HAS_SYNC,
                new String[]{mAccount.name, mAccount.type}, null);
        if (c != null) {
            while (c.moveToNext()) {
                result.add(c.getString(c.getColumnIndex(Calendars._SYNC_ID)));
            }
            c.close();
        }
        return result;
    }
}
