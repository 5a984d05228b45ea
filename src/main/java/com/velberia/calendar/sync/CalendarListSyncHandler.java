/*
 * Keeps this account's local calendar rows and the server's calendar list in step. syncCalendars
 * first runs uploadChanges, which sends locally new, changed and deleted calendars to the server
 * and writes the server ids back. It then pages through the server list, turns each entry into an
 * insert, update or delete of a local row, and pulls rules for every calendar that has a sync id.
 * Most local writes are gathered into ContentProviderOperation batches on URIs from
 * buildSyncAdapterUri. The calendars sync token is read from and saved to SyncPrefs between runs.
 */
package com.velberia.calendar.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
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
import com.google.android.collect.Lists;
import com.google.common.collect.Maps;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.common.SyncPrefs;
import com.velberia.calendar.resultBean.CalendarListResult;
import com.velberia.calendar.resultBean.model.Calendar;
import com.velberia.calendar.resultBean.model.CalendarDeleteResponse;
import com.velberia.calendar.resultBean.model.CalendarListEntry;
import com.velberia.log.LogUtils;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.provider.CalendarContract2.CalendarColumns;
import com.velberia.calendar.provider.CalendarContract2.Rules;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class CalendarListSyncHandler extends BaseSyncHandler {

    private static final String TAG = "CalendarListSyncHandler";

    /**
     * Column order matters: index 0 is _id and index 1 is _sync_id, and buildOperationForEntry
     * reads getLong(0) as the local id.
     */
    private static final String[] ID_PROJECTION = new String[]{
            "_id",
            "_sync_id"
    };

    /**
     * context, account, resolver and apiClient are not declared here, so they come from
     * BaseSyncHandler; every account-scoped query below filters on the account's name and type.
     */
    public CalendarListSyncHandler(Context context, Account account, Bundle extras) {
        super(context, account, extras);
    }

    //清空主日历
    public void clearPrimary(String calendarId) {
        // When logged out, nothing is sent to the server and only the local primary data is
        // cleared.
        if(!WpsCalendarPrefs.isLoggedIn(context)) {
            deletePrimaryLocal();
            return;
        }

        // With no server id there is nothing to send, so this also falls back to the local clear.
        if(TextUtils.isEmpty(calendarId)) {
            LogUtils.warn(TAG, "clear primary failed: no calendarId");
            deletePrimaryLocal();
            return;
        }

        CalendarDeleteResponse deleteResponse = apiClient.clearPrimaryCalendar(calendarId, null);
        // Local data is cleared only when the server answers with code 0; a null response or any
        // other code leaves the local rows untouched.
        if(deleteResponse != null && deleteResponse.getCode() == 0) {
            deletePrimaryLocal();
        }
    }

    /**
     * Deletes the events and sync links of this account's first isPrimary row, but keeps the
     * calendar row itself.
     */
    private void deletePrimaryLocal() {
        Cursor primaryCalendar = resolver.query(CalendarContract2.CalendarColumns.contentUri,
                new String[]{"_id"}, "account_name=? AND account_type=? AND isPrimary=1",
                new String[]{account.name, account.type}, null);
        // If several rows match, only the first one's data is removed.
        if (primaryCalendar != null) {
            try {
                if (primaryCalendar.moveToFirst()) {
                    long calendarId = primaryCalendar.getLong(0);
                    // Rows are matched by the local calendar id, and the delete goes through a URI
                    // that carries the sync adapter parameters.
                    resolver.delete(buildSyncAdapterUri(CalendarContract2.CalendarColumns2.contentUri),
                            "calendar_id=?", new String[]{String.valueOf(calendarId)});
                    deleteSyncLinks(String.valueOf(calendarId), resolver);
                }
            } finally {
                primaryCalendar.close();
            }
        }
    }

    //删除日历关联
    private void deleteSyncLinks(String cid ,final ContentResolver resolver) {
        // The same local id fills both placeholders, so a move record is removed whether the
        // calendar is its source or its destination.
        String sql_del = "src_cal_local_id=? OR dest_cal_local_id=?";
        String[] whereArgs = new String[]{cid, cid};
        resolver.delete(CalendarContract2.MoveRecords.contentUri, sql_del, whereArgs);
    }

    //删除本地日历
    public void deleteBySyncId(String syncId) {
        // Local rows are deleted only when the server returns a response. Events and links are
        // matched by the local id of the calendar with that sync id.
        if(apiClient.clearCalendar(syncId, null) != null) {
            // No account filter is used here, so every local calendar row with this sync id is
            // handled, whatever account owns it.
            Cursor calendar = resolver.query(CalendarContract2.CalendarColumns.contentUri,
                    new String[]{"_id"}, "_sync_id=?", new String[]{syncId}, null);
            if (calendar != null) {
                try {
                    while (calendar.moveToNext()) {
                        resolver.delete(buildSyncAdapterUri(CalendarContract2.CalendarColumns2.contentUri),
                                "calendar_id=?", new String[]{String.valueOf(calendar.getLong(0))});
                        // Events are deleted before the move records, both keyed by the same local
                        // id read from the cursor.
                        deleteSyncLinks(String.valueOf(calendar.getLong(0)), resolver);
                    }
                } finally {
                    calendar.close();
                }
            }
            // The calendar rows themselves are removed last, after their dependent rows, by
            // matching _sync_id directly.
            resolver.delete(buildSyncAdapterUri(CalendarContract2.CalendarColumns.contentUri),
                    "_sync_id=?", new String[]{syncId});
        }
    }

    /**
     * 上传修改
     */
    private void uploadChanges() {
        // The same token-bearing header map goes with every create, patch and delete request
        // below; with no saved token the map stays empty.
        String syncToken = SyncPrefs.getInstance(context).getCalendars();
        //set sync header
        Map<String, Object> syncHeaderMap = Maps.newHashMap();
        if(!TextUtils.isEmpty(syncToken)) {
            syncHeaderMap.put("syncToken", syncToken);
        }

        //获取更新数据
        Map<Long, Calendar> newCalendarMap = Maps.newHashMap(); //本地id-calendar
        // Keyed by local row id; the value is the raw request body built from the row, whose id
        // key holds the server id.
        Map<Long, Map> changeCalendarMap = Maps.newHashMap(); //本地id-calendarBody
        Map<Long, Calendar> deleteCalendarMap = Maps.newHashMap(); //本地id-calendar
        //从contenprovider中获取 日历 的更新结果
        Cursor calendarCursor = resolver.query(CalendarContract2.CalendarColumns.contentUri,
                CalendarContract2.CalendarColumns.projection,
                "account_name=? AND account_type=? AND (_sync_id IS NULL OR _sync_id = '' OR dirty!=0 OR deleted=1)",
                new String[]{account.name, account.type},
                null);

        if (calendarCursor != null) {
            try {
                while (calendarCursor.moveToNext()) {
                    // Rows the model cannot be restored from are skipped rather than ending the
                    // scan.
                    CalendarModel model = CalendarModel.restoreContentWithCursor(calendarCursor);
                    if(model == null) {
                        continue;
                    }
                    // A row goes to the delete map when it is marked deleted and
                    // it is not primary. A row with no server id is new unless it is primary, and any
                    // other row is sent as a change.
                    if(model.getDeleted() == 1 && !model.isPrimary()) {
                        deleteCalendarMap.put(model.getId(), model.toCalendar());
                    } else if(TextUtils.isEmpty(model.getSyncId())) {
                        // A primary row without a server id goes into none of the three maps, so
                        // it is never created on the server here.
                        if(!model.isPrimary()) {
                            newCalendarMap.put(model.getId(), model.toCalendar());
                        }
                    } else {
                        // This also catches a primary row that is marked deleted but has a server
                        // id: it is sent as a change, not as a delete.
                        changeCalendarMap.put(model.getId(), model.toCalendarListEntryMap());
                    }
                }
            } catch (Exception e) {
                // An error while reading stops the scan, but the maps built so far are still
                // uploaded below.
                LogUtils.warn(TAG, "upload calendar error: " + e.getMessage());
            } finally {
                calendarCursor.close();
            }
        }

        // Server calls happen one by one, but the matching local writes are only collected here
        // and applied together in a single batch after all three loops.
        ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
        //新建的日历
        if(!newCalendarMap.isEmpty()) {
            for(Long calendarId : newCalendarMap.keySet()) {
                Calendar newCalendar = newCalendarMap.get(calendarId);
                try {
                    // Each creation is tried on its own; an exception is logged and the loop moves
                    // on to the next calendar.
                    Calendar responseCal = apiClient.createCalendar(newCalendar, syncHeaderMap);
                    if (responseCal != null) {
                        LogUtils.debug(TAG, "newCalendar: " + responseCal);
                        ContentProviderOperation op =
                                buildCalendarUpdate(responseCal, calendarId);
                        if (op != null) {
                            ops.add(op);
                        }

                        // Rule rows that point at this calendar's local id are given the new
                        // server id as their calendarId.
                        op = buildLinkUpdate(responseCal.getId(), calendarId);
                        if (op != null) {
                            ops.add(op);
                        }

                        // The colour is pushed at once with a separate request, not through the
                        // batch.
                        pushCalendarColor(calendarId, responseCal);
                    }
                } catch (Exception e) {
                    LogUtils.warn(TAG, "create Calendar error!");
                }
            }
        }

        //修改的日历
        if(!changeCalendarMap.isEmpty()) {
            for(Long calendarId : changeCalendarMap.keySet()) {
                Map calendarBody = changeCalendarMap.get(calendarId);
                if(calendarBody == null) {
                    LogUtils.warn(TAG, "calendar is invalid!");
                    continue;
                }

                try {
                    String serverId = "";
                    // A body without an id key, or with an empty one, is logged and skipped with
                    // no request sent.
                    if(calendarBody.containsKey("id")) {
                        serverId = (String) calendarBody.get("id");
                    }

                    if(TextUtils.isEmpty(serverId)) {
                        LogUtils.warn(TAG, "calendarId is empty");
                        continue;
                    }

                    //patch
                    CalendarListEntry entry =
                            apiClient.subscribeCalendar(serverId, calendarBody, syncHeaderMap);

                    if (entry != null) {
                        // The entry the server returns is turned into column values, so the local
                        // row takes the server's version of the calendar.
                        ContentValues values = CalendarUtilities.buildCalendarValues(context,
                                account, entry);

                        ContentProviderOperation op = buildValuesUpdate(values, calendarId);

                        if (op != null) {
                            ops.add(op);
                        }

                        op = buildLinkUpdate(serverId, calendarId);
                        if (op != null) {
                            ops.add(op);
                        }
                    } else {
                        LogUtils.error(TAG, "patchCalendarListEntry return invalid response!");
                    }
                } catch (Exception e) {
                    LogUtils.warn(TAG, "create Calendar error!");
                }
            }
        }

        //删除的日历
        if(!deleteCalendarMap.isEmpty()) {
            for(Long calendarId : deleteCalendarMap.keySet()) {
                Calendar calendar = deleteCalendarMap.get(calendarId);
                // A Calendar with no id has nothing to delete on the server, so only the local row
                // is removed.
                if(TextUtils.isEmpty(calendar.getId())) {
                    ContentProviderOperation op = buildDelete(calendarId);
                    if (op != null) {
                        ops.add(op);
                    }
                    continue;
                }
                try {
                    CalendarDeleteResponse deleteResponse =
                            apiClient.deleteCalendar(calendar.getId(), syncHeaderMap);

                    // The local row is removed only on code 0; otherwise it stays marked deleted
                    // and matches the upload query again on the next run.
                    if(deleteResponse != null && deleteResponse.getCode() == 0) {
                        ContentProviderOperation op = buildDelete(calendarId);
                        if (op != null) {
                            ops.add(op);
                        }
                    }
                } catch (Exception e) {
                    LogUtils.warn(TAG, "create Calendar error!");
                }
            }
        }

        if(!ops.isEmpty()) {
            try {
                // All local writes from the three loops go to the provider in one applyBatch call;
                // failures are only printed.
                resolver.applyBatch("com.velberia.calendar", ops);
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (OperationApplicationException e) {
                e.printStackTrace();
            }
        }

        //上传rule
        RuleSyncHandler ruleSyncHandler = new RuleSyncHandler(context, account, null);
        ruleSyncHandler.pushLocalRules();
    }

    private void pushCalendarColor(Long calendarId, Calendar responseCal) {
        CalendarModel calendarModel = CalendarModel.queryById(context, calendarId);
        if(calendarModel != null) {
            Map prop = Maps.newHashMap();
            // The mask drops the alpha byte before formatting: a colour of 0xFF3366CC becomes
            // 0x3366CC and is sent as "#3366CC".
            prop.put("backgroundColor", String.format("#%06X", (0xFFFFFF & calendarModel.getColor())));
            prop.put("colorId", calendarModel.getColorKey());
            // The response is only logged; a failed colour push does not change any local row.
            CalendarListEntry result = apiClient.subscribeCalendar(responseCal.getId(), prop, (Map) null);
            LogUtils.warn(TAG, "result: " + result);
        }
    }

    //关联
    private ContentProviderOperation buildLinkUpdate(String serverId, long calendarId) {
        ContentProviderOperation contentProviderOperation = null;
        // The rule update is built only when a calendar row with this local id exists; otherwise
        // null is returned and nothing is added to the batch.
        Cursor query = context.getContentResolver().query(CalendarColumns.contentUri,
                null, "_id=?", new String[]{String.valueOf(calendarId)}, null);
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    contentProviderOperation = ContentProviderOperation
                            .newUpdate(buildSyncAdapterUri(Rules.contentUri))
                            .withSelection("calendarLocalId=?", new String[]{String.valueOf(calendarId)})
                            .withValue("calendarId", serverId)
                            .build();
                }
            } finally {
                query.close();
            }
        }
        return contentProviderOperation;
    }

    //更新
    private ContentProviderOperation buildCalendarUpdate(Calendar calendar, long calendarId) {
        if (calendar == null) {
            return null;
        }
        ContentProviderOperation contentProviderOperation = null;
        // Returns null when either the response is null or no row has this local id, so callers
        // must check before adding to the batch.
        Cursor query = context.getContentResolver().query(CalendarColumns.contentUri,
                null, "_id=?", new String[]{String.valueOf(calendarId)}, null);
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    contentProviderOperation = ContentProviderOperation
                            .newUpdate(ContentUris.withAppendedId(buildSyncAdapterUri(CalendarColumns.contentUri),
                                    calendarId))
                            .withValue("name", calendar.getSummary())
                            .withValue("account_name", account.name)
                            .withValue("account_type", account.type)
                            .withValue("_sync_id", calendar.getId())
                            .withValue("dirty", 0)
                            .withValue("mutators", context.getPackageName())
                            .withValue("calendar_displayName", calendar.getSummary())
                            .withValue("calendar_location", calendar.getLocation())
                            .withValue("calendar_timezone", calendar.getTimeZone())
                            .withValue("ownerAccount", calendar.getId())
                            .withValue("deleted",
                                    (calendar.getDeleted() != null && calendar.getDeleted()) ? 1 : 0)
                            .withValue("calendar_description", calendar.getDescription())
                            .withValue("creator", calendar.getCreator())
                            .build();
                }
            } finally {
                query.close();
            }

        }
        return contentProviderOperation;
    }

    //更新
    private ContentProviderOperation buildValuesUpdate(ContentValues values, long calendarId) {
        if (values == null) {
            return null;
        }
        ContentProviderOperation contentProviderOperation = null;
        // Same existence check as buildCalendarUpdate: the update is built only if the local row
        // is still present.
        Cursor query = context.getContentResolver().query(CalendarColumns.contentUri,
                null, "_id=?", new String[]{String.valueOf(calendarId)}, null);
        if (query != null) {
            try {
                if (query.moveToFirst()) {
                    contentProviderOperation = ContentProviderOperation
                            .newUpdate(ContentUris.withAppendedId(buildSyncAdapterUri(CalendarColumns.contentUri),
                                    calendarId)).withValues(values).build();
                }
            } finally {
                query.close();
            }

        }
        return contentProviderOperation;
    }

    //删除
    private ContentProviderOperation buildDelete(long calendarId) {
        // Unlike the other builders there is no existence check, so the operation is built even
        // for a row that is already gone.
        return ContentProviderOperation
                .newDelete(ContentUris.withAppendedId(buildSyncAdapterUri(CalendarColumns.contentUri),
                        calendarId)).build();
    }

    /**
     * 同步
     */
    public CalendarListResult syncCalendars() {

        // The token is read before uploadChanges runs; the same token and header map are used for
        // the list requests.
        String syncToken = SyncPrefs.getInstance(context).getCalendars();
        //set sync header
        Map<String, Object> syncHeaderMap = Maps.newHashMap();
        if(!TextUtils.isEmpty(syncToken)) {
            syncHeaderMap.put("syncToken", syncToken);
        }

        String nextPageToken = null;

        //上传更新数据
        uploadChanges();

        // Keeps the last page fetched; it is also what the method returns.
        CalendarListResult response = null;

        //获取服务器数据
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>(10);
        // A continue in a do-while jumps to the loop condition, so a non-empty nextPageToken
        // starts another pass, and its first step copies that token into the header as pageToken.
        do {
            if(response != null && !TextUtils.isEmpty(response.getNextPageToken())) {
                syncHeaderMap.put("pageToken", response.getNextPageToken());
            }

            try {
                response = apiClient.getCalendarList(syncHeaderMap);

                if (response != null) {
                    if (response.getItems() != null && !response.getItems().isEmpty()) {
                        for (CalendarListEntry entry : response.getItems()) {
                            LogUtils.warn(TAG, "calendar: " + entry.getId() + ":" + entry.getPrimary());
                            ContentProviderOperation contentProviderOperation =
                                    buildOperationForEntry(entry);
                            addOperation(ops, contentProviderOperation);
                        }
                    }

                    if(!TextUtils.isEmpty(response.getNextPageToken())) {
                        nextPageToken = response.getNextPageToken();
                        continue;
                    }
                    nextPageToken = null;

                    //最后一页的etag作为下次同步的syncToken
                    if (!TextUtils.isEmpty(response.getEtag())) {
                        SyncPrefs.getInstance(context).setCalendars(response.getEtag());
                    }

                } else {
                    nextPageToken = null;
                }
            } catch (Exception e) {
                // A failure on any page stops paging, yet operations collected from earlier pages
                // are still applied below, and response keeps the last page that did arrive.
                LogUtils.warn(TAG, e.getMessage());
                break;
            }
        } while (!TextUtils.isEmpty(nextPageToken));

        //更新日历
        if (!ops.isEmpty()) {
            try {
                // Entries with no local row were already written by buildOperationForEntry, so
                // this batch holds only updates and deletes of existing rows.
                resolver.applyBatch("com.velberia.calendar", ops);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            } catch (OperationApplicationException ex) {
                ex.printStackTrace();
            }
        }

        //检测日历并更新规则
        removeCalendars(context, account);
        // Null when the first list request returned null or threw.
        return response;
    }

    /**
     * After the batch, each distinct local sync id gets a fresh RuleSyncHandler that pulls that
     * calendar's rules, so calendars just inserted or updated are included.
     */
    private void removeCalendars(final Context context, final Account account) {
        HashSet<String> calendarIds = querySyncIds();
        for(String calendarId : calendarIds) {
            RuleSyncHandler ruleSyncHandler = new RuleSyncHandler(context, account, null);
            ruleSyncHandler.pullRules(calendarId);
        }
    }


    public ContentProviderOperation buildOperationForEntry(CalendarListEntry entry) {
        // Matches this account's row whose _sync_id equals the entry's calendar id; if several
        // match, only the first is used.
        Cursor query = resolver.query(CalendarColumns.contentUri, ID_PROJECTION,
                "account_name=? AND account_type=? AND _sync_id=?",
                new String[]{account.name, account.type, entry.getCalendarId()},
                null);
        if (query == null) {
            LogUtils.error(TAG, "cursor is null in CalendarListSyncHandler");
            return null;
        }
        try {
            if (query.moveToFirst()) {
                // An existing row is deleted when the server marks the entry deleted, and
                // otherwise overwritten with the values built from the entry.
                if (entry.getDeleted()) {
                    long id = query.getLong(0);
                    Uri calendarUri =
                            ContentUris.withAppendedId(buildSyncAdapterUri(CalendarContract2.CalendarColumns.contentUri), id);
                    return ContentProviderOperation.newDelete(calendarUri).build();
                } else {
                    long id = query.getLong(0);
                    ContentValues values = CalendarUtilities.buildCalendarValues(context, account, entry);
                    Uri calendarUri =
                            ContentUris.withAppendedId(buildSyncAdapterUri(CalendarContract2.CalendarColumns.contentUri), id);
                    return ContentProviderOperation.newUpdate(calendarUri).withValues(values).build();
                }
            } else {
                // A server primary calendar with no matching row is bound to a local primary row
                // that has no sync id yet, by updating that row rather than inserting a second
                // one.
                if (entry.getPrimary()) {
                    Cursor primaryQuery = resolver.query(CalendarColumns.contentUri, ID_PROJECTION,
                            "account_name=? AND account_type=? AND isPrimary=? AND _sync_id IS NULL",
                            new String[]{account.name, account.type, "1"},
                            null);
                    if (primaryQuery != null) {
                        try {
                            // If no such local primary row exists, control falls through to the
                            // insert below.
                            if (primaryQuery.moveToFirst()) {
                                long id = primaryQuery.getLong(0);
                                ContentValues values = CalendarUtilities.buildCalendarValues(context, account, entry);
                                return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(buildSyncAdapterUri(CalendarColumns.contentUri), id))
                                        .withValues(values).build();
                            }
                        } finally {
                            primaryQuery.close();
                        }
                    }
                }
                // With no local row, a deleted entry is dropped, and any other entry is passed to
                // CalendarUtilities.insertCalendar directly rather than added to the batch, so it is written before the batch
                // runs.
                if (!entry.getDeleted()) {
                    CalendarUtilities.insertCalendar(context, account, entry);
                }
            }
        } finally {
            query.close();
        }
        // A null result means there is nothing to batch: either CalendarUtilities.insertCalendar already wrote the row or the
        // entry was skipped.
        return null;
    }

    private Uri buildSyncAdapterUri(Uri url) {
        // Adds caller_is_syncadapter=true plus the account name and type as query parameters, for
        // example turning the calendars URI into one ending in
        // ?caller_is_syncadapter=true&account_name=...&account_type=....
        return url.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", account.name)
                .appendQueryParameter("account_type", account.type)
                .build();
    }

    public HashSet<Long> queryLocalIds() {
        // A set, so each local id appears once; rows are limited to this account and to those
        // whose _sync_id is not null.
        HashSet<Long> ids = new HashSet<Long>();
        Cursor query = resolver.query(CalendarColumns.contentUri, ID_PROJECTION,
                "account_name=? AND account_type=? AND _sync_id not NULL",
                new String[]{account.name, account.type},
                null);
        if (query != null) {
            while (query.moveToNext()) {
                ids.add(query.getLong(query.getColumnIndex("_id")));
            }
            query.close();
        }

        return ids;
    }

    public HashSet<String> querySyncIds() {
        // Same selection as queryLocalIds but collects the _sync_id column, so duplicate sync ids
        // collapse into one entry.
        HashSet<String> ids = new HashSet<String>();
        Cursor query = resolver.query(CalendarColumns.contentUri, ID_PROJECTION,
                "account_name=? AND account_type=? AND _sync_id not NULL",
                new String[]{account.name, account.type},
                null);
        if (query != null) {
            while (query.moveToNext()) {
                ids.add(query.getString(query.getColumnIndex("_sync_id")));
            }
            query.close();
        }

        return ids;
    }

}
