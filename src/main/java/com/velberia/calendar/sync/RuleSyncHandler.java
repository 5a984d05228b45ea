/*
 * Synchronizes a calendar's access rules between the local Rules table and the server API, using
 * the inherited context, resolver, apiClient and account. pullRules pages through one calendar's
 * server rules from a stored sync token, turns each into an insert, update or delete operation,
 * applies them in one batch and only then saves the new sync token; it also starts a user sync for
 * the scope values of newly inserted rules. pushLocalRules sends local deletes, creates and
 * updates to the server and writes the server's answers back in a second batch. Rows written by
 * the builders get dirty=0, so a pulled or pushed row is not picked up by the next push.
 */
package com.velberia.calendar.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.calendar.CalendarModel;
import com.android.calendar.CalendarSyncToken;
import com.android.calendar.RuleListResponse;
import com.android.calendar.RuleModel;
import com.android.calendar.RuleResponse;
import com.google.android.collect.Lists;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.common.SyncPrefs;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.service.SyncService;
import com.velberia.log.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RuleSyncHandler extends BaseSyncHandler {
    public RuleSyncHandler(Context context, Account account, Bundle extras) {
        super(context, account, extras);
    }

    /**
     * A null name is treated as empty, so it always fails the check. Only a calendar whose account
     * name equals the stored value from WpsCalendarPrefs may have its rules pulled.
     */
    private boolean isCalendarOwner(String accountName) {

        accountName = Strings.nullToEmpty(accountName);
        // The stored latest user server id is the only owner; an empty id there also fails, since
        // the name must be non-empty first.
        if (TextUtils.isEmpty(accountName) || !accountName.equals(WpsCalendarPrefs.getInstance(context).getLatestUserServerId())) {
            LogUtils.warn("RuleSyncHandler", "You are not this calendar owner, get out!");
            return false;
        }

        return true;
    }

    /**
     * Needs the calendar to already exist locally under this sync id and belong to the current
     * user; otherwise it returns without calling the server.
     */
    public void pullRules(String syncId) {
        CalendarModel calendarModel = CalendarModel.queryBySyncId(context, syncId);
        if (calendarModel == null) {
            LogUtils.warn("RuleSyncHandler", "Invalid calendar, download calendar first!");
            return;
        }

        if (!isCalendarOwner(calendarModel.getAccountName())) {
            return;
        }
        long calendarLocalId = calendarModel.getId();

        Map<String, Object> params = Maps.newHashMap();
        // With a saved token the server returns only changes since that token; without one the
        // first request lists every rule.
        CalendarSyncToken syncToken = CalendarSyncToken.queryByLocalId(context, calendarLocalId);
        if (syncToken != null && !TextUtils.isEmpty(syncToken.getSyncToken())) {
            params.put("syncToken", syncToken.getSyncToken());
        }
        // Page size; each page is one getRules call, and the loop below keeps requesting until the
        // server gives no page token.
        params.put("maxResults", 100);

        List<ContentProviderOperation> operations = Lists.newArrayList();
        // Members of newly pulled rules, whose user rows are fetched after the pull.
        List<String> dirtyRules = Lists.newArrayList();
        RuleListResponse rules = null;
        String nextSyncToken = null;

        // A continue in a do-while(true) re-enters the loop. For example, page 1 returns pageToken
        // "p2", so the next request carries pageToken=p2; page 2 has no page token, so its
        // nextSyncToken is kept and the loop ends.
        do {
            if (rules != null && !TextUtils.isEmpty(rules.getPageToken())) {
                params.put("pageToken", rules.getPageToken());
            }

            // A null response or null items ends the loop with no new sync token, but operations
            // from earlier pages are still applied.
            rules = apiClient.getRules(syncId, params);
            if (rules != null && rules.getItems() != null) {
                // An empty page also ends the loop without taking its next sync token.
                if (rules.getItems().isEmpty()) {
                    break;
                }

                ContentProviderOperation operation = null;
                for (RuleResponse rule : rules.getItems()) {
                    // Server tombstones remove every local row with that ruleId in this calendar.
                    if ("deleted".equals(rule.getStatus())) {
                        operation = buildDeleteByRuleIdOp(rule.getId(), syncId);
                        if (operation != null) {
                            operations.add(operation);
                        }
                        continue;
                    }

                    // The calendarId column holds the server calendar id (syncId), not the local
                    // row id, so rows are matched by server rule id within this calendar.
                    Cursor cursor = resolver.query(CalendarContract2.Rules.contentUri, CalendarContract2.Rules.projection, "ruleId =? AND calendarId= ? ", new String[]{rule.getId(), syncId}, null);
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                RuleModel ruleModel = RuleModel.restoreWithCursor(cursor);
                                if (ruleModel != null) {
                                    // Existing local row: take the server's rule id, role and
                                    // calendar ids and clear dirty.
                                    operation = buildUpdateOp(ruleModel, rule, calendarLocalId);
                                }
                            } else {
                                // No local row yet: insert it as already synced.
                                operation = buildInsertOp(rule, calendarLocalId);
                                dirtyRules.add(rule.getScope().value);
                            }
                            if (operation != null) {
                                operations.add(operation);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }

                // More pages follow; the next sync token is only read from the last page.
                if (!TextUtils.isEmpty(rules.getPageToken())) {
                    continue;
                }

                // Saved only after the batch is applied, so if applyBatch fails the next pull
                // fetches these changes again.
                if (!TextUtils.isEmpty(rules.getNextSyncToken())) {
                    nextSyncToken = rules.getNextSyncToken();
                }
                break;
            } else {
                break;
            }
        } while (true);

        if (!dirtyRules.isEmpty()) {
            // The user sync starts before the batch below is applied. Null scope values are
            // skipped, so ["u1", null, "u2"] becomes "u1,u2".
            SyncService.startUserSync(context, Joiner.on(",").skipNulls().join(dirtyRules));
        }
        if (!operations.isEmpty()) {
            if (!operations.isEmpty()) {
                try {
                    // The cast works only because Lists.newArrayList returns an ArrayList.
                    // Failures are only printed and the sync token is not saved.
                    resolver.applyBatch("com.velberia.calendar", (ArrayList<ContentProviderOperation>) operations);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return;
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                    return;
                }
            }
        }
        // Reached only when the batch succeeded or there was nothing to apply.
        if (!TextUtils.isEmpty(nextSyncToken)) {
            CalendarSyncToken.saveSyncToken(context, nextSyncToken, calendarLocalId);
        }
    }

    /**
     * Sends every local rule change to the server; the value from SyncPrefs.getCalendars() is
     * passed as the syncToken parameter on each delete, create and update call.
     */
    public void pushLocalRules() {
        SyncPrefs prefs = SyncPrefs.getInstance(context);
        String ruleVersion = prefs.getCalendars();
        Map<String, Object> params = Maps.newHashMap();
        if (!TextUtils.isEmpty(ruleVersion)) {
            params.put("syncToken", ruleVersion);
        }

        Map<Long, RuleModel> newItems = Maps.newHashMap();
        Map<Long, RuleModel> updateItems = Maps.newHashMap();
        Map<Long, RuleModel> deleteItems = Maps.newHashMap();

        // Picks rows with no server rule id, or marked dirty or deleted.
        Cursor cursor = resolver.query(CalendarContract2.Rules.contentUri, CalendarContract2.Rules.projection, "ruleId IS NULL OR ruleId='' OR dirty=1 OR deleted=1 ", null, null);
        // A null cursor means no rows are processed and no server calls are made.
        if(cursor!=null){
            try {
                while (cursor.moveToNext()) {
                    RuleModel ms = RuleModel.restoreWithCursor(cursor);
                    if (ms != null) {
                        // Deleted wins over dirty, which wins over new: a row with deleted=1 and
                        // dirty=1 goes to deleteItems, and a row with no ruleId and dirty=1 goes
                        // to updateItems.
                        if (ms.getDeleted() == 1) {
                            deleteItems.put(ms.getId(), ms);
                        } else if (ms.getDirty() == 1) {
                            updateItems.put(ms.getId(), ms);
                        } else {
                            newItems.put(ms.getId(), ms);
                        }
                    }
                }

            } finally {
                cursor.close();
            }

            List<ContentProviderOperation> operations = Lists.newArrayList();

            // Deletes are sent first, then creates, then updates; all resulting local operations
            // go into one batch at the end.
            if (!deleteItems.isEmpty()) {
                RuleModel model;
                String response;
                for (Long aLong : deleteItems.keySet()) {
                    model = deleteItems.get(aLong);
                    // Owner rules are never sent, so such a row stays marked deleted and is read
                    // again on every push.
                    if (!TextUtils.isEmpty(model.getRole()) && "owner".equalsIgnoreCase(model.getRole())) {
                        LogUtils.warn("RuleSyncHandler", "can't create owner rule!");
                        continue;
                    }

                    // A row never linked to a server calendar is only removed locally, with no API
                    // call.
                    if (TextUtils.isEmpty(model.getCalendarId())) {
                        operations.add(buildDeleteOp(model.getId()));
                        continue;
                    }
                    try {
                        response = apiClient.deleteRule(model.getCalendarId(), model.getRuleId(), params);
                        // The local row is removed only after a non-null server reply; a null
                        // reply or an exception leaves it to be retried on the next push.
                        if (response != null) {
                            operations.add(buildDeleteOp(model.getId()));
                        }
                    } catch (Exception e) {
                        LogUtils.warn("RuleSyncHandler", "delete rule failed: " + model);
                    }

                }
            }

            if (!newItems.isEmpty()) {
                CalendarModel calendarModel;
                RuleResponse response;
                RuleModel model;
                for (Long aLong : newItems.keySet()) {
                    model = newItems.get(aLong);

                    if (!TextUtils.isEmpty(model.getRole()) && "owner".equalsIgnoreCase(model.getRole())) {
                        LogUtils.warn("RuleSyncHandler", "can't create owner rule!");
                        continue;
                    }

                    // The server calendar id is filled in from the local calendar's syncId; if
                    // that is still empty the row is skipped and retried next time.
                    if (TextUtils.isEmpty(model.getCalendarId())) {
                        calendarModel = CalendarModel.queryById(context, model.getCalendarLocalId());
                        if (calendarModel != null) {
                            model.setCalendarId(calendarModel.getSyncId());
                        }

                        if (TextUtils.isEmpty(model.getCalendarId())) {
                            LogUtils.warn("RuleSyncHandler", "no calendar id, ignore it:" + model);
                            continue;
                        }
                    }

                    try {
                        response = apiClient.createRule(model.getCalendarId(), model.toRule(), params);
                        if (response != null) {
                            // The server reports the new rule as deleted, so every local row with
                            // that rule id in the calendar is removed.
                            if ("deleted".equals(response.getStatus())) {
                                operations.add(buildDeleteByRuleIdOp(response.getId(), model.getCalendarId()));
                                continue;
                            }

                            // Writes the server-assigned rule id onto the local row and clears
                            // dirty, so it is no longer selected as new.
                            operations.add(buildUpdateOp(model, response, model.getCalendarLocalId()));
                        }
                    } catch (Exception e) {
                        LogUtils.warn("RuleSyncHandler", "create rule failed: " + model);
                    }
                }
            }

            if (!updateItems.isEmpty()) {
                CalendarModel calendarModel;
                Result<RuleResponse> result;
                RuleModel model;
                for (Long aLong : updateItems.keySet()) {
                    model = updateItems.get(aLong);

                    if (!TextUtils.isEmpty(model.getRole()) && "owner".equalsIgnoreCase(model.getRole())) {
                        LogUtils.warn("RuleSyncHandler", "can't update owner rule!");
                        continue;
                    }

                    if (TextUtils.isEmpty(model.getCalendarId())) {
                        calendarModel = CalendarModel.queryById(context, model.getCalendarLocalId());
                        if (calendarModel != null) {
                            model.setCalendarId(calendarModel.getSyncId());
                        }

                        if (TextUtils.isEmpty(model.getCalendarId())) {
                            LogUtils.warn("RuleSyncHandler", "no calendar id, ignore it:" + model);
                            continue;
                        }
                    }

                    try {
                        result = apiClient.updateRule(model.getCalendarId(), model.getRuleId(), model.toRule(), params);
                        // Success needs both a non-null result and code 0; the local row is then
                        // updated only if data came back.
                        if (result != null && result.getCode() == 0) {
                            RuleResponse response = result.getData();
                            if (response != null) {
                                operations.add(buildUpdateOp(model, response, model.getCalendarLocalId()));
                            }
                        } else {
                            LogUtils.warn("RuleSyncHandler", "update rule failed: " + model);
                        }
                    } catch (Exception e) {
                        LogUtils.warn("RuleSyncHandler", "update rule failed: " + model);
                    }
                }
            }

            // A failed batch is only printed; local rows keep their flags, so those rules are sent
            // again on the next push.
            if (!operations.isEmpty()) {
                try {
                    resolver.applyBatch("com.velberia.calendar", (ArrayList<ContentProviderOperation>) operations);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private ContentProviderOperation buildInsertOp(RuleResponse rule, long calendarLocalId) {
        // Also stores the scope key and value, which the update op leaves unchanged;
        // rule.getScope() must be non-null here.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(appendSyncAdapterParams(CalendarContract2.Rules.contentUri))
                .withValue("ruleId", rule.getId())
                .withValue("calendarId", rule.getCalendarId())
                .withValue("scopeKey", rule.getScope().key)
                .withValue("scopeValue", rule.getScope().value)
                .withValue("dirty", 0)
                .withValue("role", rule.getRole())
                .withValue("deleted", 0)
                .withValue("calendarLocalId", calendarLocalId);
        return builder.build();
    }

    private ContentProviderOperation buildUpdateOp(RuleModel updateItem, RuleResponse rule, long calendarLocalId) {
        // Targets the local row by its _id. The uri already carries the sync adapter parameters
        // and gets them appended again on the next line.
        Uri uri = ContentUris.withAppendedId(appendSyncAdapterParams(CalendarContract2.Rules.contentUri), updateItem.getId());

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(appendSyncAdapterParams(uri))
                .withValue("ruleId", rule.getId())
                .withValue("role", rule.getRole())
                .withValue("calendarId", rule.getCalendarId())
                .withValue("calendarLocalId", calendarLocalId)
                .withValue("dirty", 0);

        return builder.build();
    }

    private ContentProviderOperation buildDeleteOp(long localId) {
        // Uses the plain content URI, without the sync adapter parameters the insert and update
        // ops carry.
        Uri uri = ContentUris.withAppendedId(CalendarContract2.Rules.contentUri, localId);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
        return builder.build();
    }

    private ContentProviderOperation buildDeleteByRuleIdOp(String ruleId, String calendarId) {
        // Can remove several rows if more than one local row shares the rule id and calendar id.
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(CalendarContract2.Rules.contentUri)
                .withSelection("ruleId=? AND calendarId=?", new String[]{ruleId, calendarId});
        return builder.build();
    }

    /**
     * Adds caller_is_syncadapter=true plus the account name and type as query parameters to the
     * given URI.
     */
    private Uri appendSyncAdapterParams(Uri builder) {
        return builder.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", account.name)
                .appendQueryParameter("account_type", account.type)
                .build();
    }
}
