/*
 * Keeps the local rules table of the calendar provider, holding a role and a scope key and value
 * per calendar, in step with the server's rules. downloadRules pages through the server's rule
 * list for one calendar, turning each item into a local insert, update or delete. It applies
 * everything in one batch and then stores the returned sync token for that calendar. uploadRules
 * reads rows that lack a server ruleId or are flagged dirty or deleted, sends deletes and creates
 * to the server one at a time, and batches the local follow-up changes. Rules with the owner role
 * are skipped on upload, and dirty rows are only logged.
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
import com.android.calendar.CalendarSyncToken;
import com.android.calendar.RuleListResponse;
import com.android.calendar.RuleModel;
import com.android.calendar.RuleResponse;
import com.google.android.collect.Lists;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.velberia.calendar.common.SyncPreference;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.mail.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.velberia.calendar.provider.CalendarContract2;

public class RuleSyncHandler extends AbstractSyncHandler {
    private static final String TAG = "RuleSyncHandler";

    public RuleSyncHandler(Context context, Account account, Bundle syncExtras) {
        super(context, account, syncExtras);
    }

    public void downloadRules(String calendarId) {

        // calendarId is the server id; the local calendar row must already exist because every
        // stored rule records its local id.
        CalendarModel cm = CalendarModel.restoreContentWithCalendarId(mContext, calendarId);
        if (cm == null) {
            LogUtils.w(TAG, "Invalid calendar, download calendar first!");
            return;
        }
        long calendarLocalId = cm.getId();

        Map<String, Object> params = Maps.newHashMap();
        // A stored token for this calendar is sent as syncToken; without one the request goes out
        // with no token. maxResult of 100 is sent with every page request.
        CalendarSyncToken crm = CalendarSyncToken.queryByLocalId(mContext, calendarLocalId);
        if (crm != null && !TextUtils.isEmpty(crm.getSyncToken())) {
            params.put("syncToken", crm.getSyncToken());
        }
        params.put("maxResult", 100);

        ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
        RuleListResponse rlr = null;
        Cursor cursor = null;
        List<String> userIds = Lists.newArrayList();
        String nextSyncToken = null;
        do {
            // From the second pass on, the previous page's token is added; params keeps the
            // syncToken too, so every page request repeats it.
            if (rlr != null && !TextUtils.isEmpty(rlr.getPageToken())) {
                params.put("pageToken", rlr.getPageToken());
            }
            rlr = mClient.getRules(calendarId, params);
            // An empty or missing page ends paging before any next sync token is read, so no token
            // is saved for this run.
            if (rlr == null || rlr.getItems() == null || rlr.getItems().isEmpty()) {
                break;
            }

            List<RuleResponse> items = rlr.getItems();
            ContentProviderOperation op = null;
            for (RuleResponse item : items) {
                if ("deleted".equals(item.getStatus())) {
                    // A server-side delete is matched by server ruleId within this calendar. Rows
                    // never seen locally simply delete nothing.
                    op = buildDeleteRuleOperation(item.getId(), calendarId);
                    if (op != null) {
                        ops.add(op);
                    }
                } else {
                    // Looks up the local row by server ruleId within this calendar; a match is
                    // updated in place and no match inserts a new row.
                    cursor = mContentResolver.query(CalendarContract2.Rules.contentUri,
                            CalendarContract2.Rules.projection,
                            "ruleId" + " =? AND " + "calendarId" + "= ? ",
                            new String[]{item.getId(), calendarId}, null);
                    // If the query returns no cursor, this item is skipped.
                    if (cursor != null) {
                        try {
                            if (cursor.moveToFirst()) {
                                RuleModel rm = RuleModel.restoreWithCursor(cursor);
                                if (rm != null) {
                                    op = buildUpdateRuleOperation(rm, item, calendarLocalId);
                                }
                            } else {
                                op = buildNewRuleOperation(item, calendarLocalId);
                            }
                            if (op != null) {
                                ops.add(op);
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
            }

            // A page token means more pages follow, so the loop fetches again; the next sync token
            // is read only from the last page.
            if (!TextUtils.isEmpty(rlr.getPageToken())) {
                continue;
            }
            if (!TextUtils.isEmpty(rlr.getNextSyncToken())) {
                nextSyncToken = rlr.getNextSyncToken();
            }
            break;
        } while (true);

        if (!userIds.isEmpty()) {
            CommonUtil.syncUsersInfo(mContext, Joiner.on(",").skipNulls().join(userIds));
        }

        // Stays true when there is nothing to apply, so a token is still saved for a calendar with
        // no changed rules.
        boolean applied = true;
        if (!ops.isEmpty()) {
            if (!ops.isEmpty()) {
                // All pages are applied in one batch after the loop. The sync token is saved only
                // if this batch succeeds.
                try {
                    mContentResolver.applyBatch("com.velberia.calendar", ops);
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                    applied = false;
                }
            }
        }
        if (applied && !TextUtils.isEmpty(nextSyncToken)) {
            CalendarSyncToken.saveSyncToken(mContext, nextSyncToken, calendarLocalId);
        }
    }

    @VisibleForTesting
    private void insertOneRule() {
        ContentValues cv = new ContentValues();
        cv.put("role", 600);
        cv.put("calendarId", "5825af65e4b01843416b154d");
        cv.put("scopeKey", "user");
        cv.put("scopeValue", "123456789");
        mContentResolver.insert(CalendarContract2.Rules.contentUri, cv);
    }

    @VisibleForTesting
    private void deleteAllRulesByCalendarId(String calendarId) {
        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);
        mContentResolver.update(asSyncAdapter(CalendarContract2.Rules.contentUri),
                cv,
                "calendarId" + " = ? ",
                new String[]{calendarId});
    }

    public void uploadRules() {
        //start perform sync process
        String sync_token = SyncPreference.get(mContext).getCalendarsSync();

        // The calendars-list token from SyncPreference, not a per-calendar rule token, is passed
        // as syncToken on every delete and create call.
        Map<String, Object> params = Maps.newHashMap();
        if (!TextUtils.isEmpty(sync_token)) {
            params.put("syncToken", sync_token);
        }

        Map<Long, RuleModel> newRules = Maps.newHashMap();
        Map<Long, RuleModel> updatedRules = Maps.newHashMap();
        Map<Long, RuleModel> deletedRules = Maps.newHashMap();

        // Picks rows never sent (no ruleId) plus rows flagged dirty or deleted, from every
        // calendar in the table, since the query has no calendar or account filter.
        String selection = "ruleId" + " IS NULL OR "
                + "ruleId" + "='' OR "
                + "dirty" + "=1 OR "
                + "deleted" + "=1 ";

        RuleModel rm;
        Cursor c = mContentResolver.query(CalendarContract2.Rules.contentUri,
                CalendarContract2.Rules.projection,
                selection,
                null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    rm = RuleModel.restoreWithCursor(c);
                    if (rm == null) {
                        continue;
                    }
                    // The checks run in order, deleted before dirty and dirty before new, so each
                    // row lands in exactly one map; e.g. a row with no ruleId and dirty=1 counts
                    // as updated and is never created.
                    if (rm.getDeleted() == 1) {
                        deletedRules.put(rm.getId(), rm);
                        continue;
                    }
                    if (rm.getDirty() == 1) {
                        updatedRules.put(rm.getId(), rm);
                        continue;
                    }
                    newRules.put(rm.getId(), rm);
                }
            } finally {
                c.close();
            }
        }

        ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
        if (!deletedRules.isEmpty()) {
            RuleModel rule;
            for (Long id : deletedRules.keySet()) {
                rule = deletedRules.get(id);
                // Owner rules stay flagged locally and are not sent to the server.
                if (!TextUtils.isEmpty(rule.getRole()) && "owner".equalsIgnoreCase(rule.getRole())) {
                    LogUtils.w(TAG, "can't create owner rule!");
                    continue;
                }
                if (TextUtils.isEmpty(rule.getCalendarId())) {
                    // Without a calendar id there is nothing on the server; delete the local record directly
                    ops.add(buildDeleteRuleOperation(rule.getId()));
                    continue;
                }
                // The local row is removed only when the server call returns non-null; an
                // exception or a null result leaves it flagged deleted, so the next upload selects
                // it again.
                try {
                    String res = mClient.deleteRule(rule.getCalendarId(), rule.getRuleId(), params);
                    if (res != null) {
                        ops.add(buildDeleteRuleOperation(rule.getId()));
                    }
                } catch (Exception e) {
                    LogUtils.w(TAG, "delete rule failed: " + rule);
                }
            }
        }

        if (!newRules.isEmpty()) {
            RuleModel rule;
            for (Long id : newRules.keySet()) {
                rule = newRules.get(id);
                if (!TextUtils.isEmpty(rule.getRole()) && "owner".equalsIgnoreCase(rule.getRole())) {
                    LogUtils.w(TAG, "can't create owner rule!");
                    continue;
                }
                // Fills the server calendar id from the local calendar's sync id; if neither is
                // available, the rule is skipped now and selected again on the next upload.
                if (TextUtils.isEmpty(rule.getCalendarId())) {
                    CalendarModel cm = CalendarModel.restoreContentWithId(mContext, rule.getCalendarLocalId());
                    if (cm != null) {
                        rule.setCalendarId(cm.getSyncID());
                    }
                    if (TextUtils.isEmpty(rule.getCalendarId())) {
                        LogUtils.w(TAG, "no calendar id, ignore it:" + rule);
                        continue;
                    }
                }
                try {
                    RuleResponse res = mClient.createRule(rule.getCalendarId(), rule.toRule(), params);
                    if (res != null) {
                        // On a deleted status, the rows matching the returned server id in this
                        // calendar are deleted instead of updating the local row.
                        if ("deleted".equals(res.getStatus())) {
                            ops.add(buildDeleteRuleOperation(res.getId(), rule.getCalendarId()));
                        } else {
                            // Writing the returned ruleId takes the row out of the no-ruleId part
                            // of the selection; dirty is not changed.
                            ops.add(buildUpdateRuleOperation(rule, res, rule.getCalendarLocalId()));
                        }
                    }
                } catch (Exception e) {
                    LogUtils.w(TAG, "create rule failed: " + rule);
                }
            }
        }

        if (!updatedRules.isEmpty()) {
            // Updated rules are not uploaded.
            LogUtils.w(TAG, "No rule to be updated!");
        }

        if (!ops.isEmpty()) {
            if (!ops.isEmpty()) {
                try {
                    mContentResolver.applyBatch("com.velberia.calendar", ops);
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rows from the server start with dirty and deleted at 0 and carry both the server and local
     * calendar ids, so uploadRules does not select them unless they change later.
     */
    private ContentProviderOperation buildNewRuleOperation(RuleResponse res, long calendarLocalId) {
        return ContentProviderOperation.newInsert(asSyncAdapter(CalendarContract2.Rules.contentUri))
                .withValue("ruleId", res.getId())
                .withValue("calendarId", res.getCalendarId())
                .withValue("scopeKey", res.getScope().key)
                .withValue("scopeValue", res.getScope().value)
                .withValue("dirty", 0)
                .withValue("role", res.getRole())
                .withValue("deleted", 0)
                .withValue("calendarLocalId", calendarLocalId)
                .build();
    }

    /**
     * Targets the local row by its _id and overwrites ruleId, role and both calendar ids; scope
     * and the dirty flag are left as stored.
     */
    private ContentProviderOperation buildUpdateRuleOperation(RuleModel rm, RuleResponse res, long calendarLocalId) {
        return ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CalendarContract2.Rules.contentUri, rm.getId()))
                .withValue("ruleId", res.getId())
                .withValue("role", res.getRole())
                .withValue("calendarId", res.getCalendarId())
                .withValue("calendarLocalId", calendarLocalId)
                .build();
    }

    /**
     * Removes one local row by _id; used after the server confirms a delete, or when a deleted
     * rule has no server calendar id.
     */
    private ContentProviderOperation buildDeleteRuleOperation(long localId) {
        return ContentProviderOperation.newDelete(ContentUris.withAppendedId(CalendarContract2.Rules.contentUri, localId))
                .build();
    }

    /**
     * Matches by server ruleId and calendar rather than by local id, so it acts on any local rows
     * carrying that server id without a lookup first.
     */
    private ContentProviderOperation buildDeleteRuleOperation(String ruleId, String calendarId) {
        return ContentProviderOperation.newDelete(CalendarContract2.Rules.contentUri)
                .withSelection("ruleId" + " =? AND " + "calendarId" + "= ? ", new String[]{ruleId, calendarId})
                .build();
    }

    /**
     * Marks provider calls as coming from the sync adapter for this account; only inserts of
     * downloaded rules go through it here.
     */
    private Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon()
                .appendQueryParameter("caller_is_syncadapter", "true")
                .appendQueryParameter("account_name", mAccount.name)
                .appendQueryParameter("account_type", mAccount.type)
                .build();
    }
}
