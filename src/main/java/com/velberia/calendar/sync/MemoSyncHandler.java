/*
 * Keeps local memo rows and the server's memos in step through CalendarApiClient. sync first runs
 * pushLocalChanges, which reads rows with status 4, 1 or 2 and sends each one to the server
 * through createMemo, updateMemo or deleteMemo; each successful reply becomes a local
 * ContentProviderOperation. syncMemos then pages through server changes since the stored sync
 * token and merges them into the memo table. Each direction gathers its operations in one list and
 * applies it as a single batch under the com.velberia.calendar authority. The sync token in
 * WpsCalendarPrefs is the only state carried between runs.
 */
package com.velberia.calendar.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.calendar.memo.Memo;
import com.android.calendar.memo.MemoResponse;
import com.android.calendar.memo.MemosResponse;
import com.google.android.collect.Lists;
import com.google.android.collect.Maps;
import com.google.common.base.Splitter;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.log.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MemoSyncHandler {
    private CalendarApiClient service;
    private final Context context;

    public MemoSyncHandler(Context context, CalendarApiClient service) {
        this.service = service;
        this.context = context;
    }

    /**
     * 下载服务器增量memo数据
     *
     * @param memoIds 为null或空字符串时下载所有memo，否则为逗号分隔的memo id（目前只打印日志）
     */

    public void syncMemos(String memoIds) {
        // An empty or null memoIds takes the incremental download path, and sync always passes
        // null.
        if (TextUtils.isEmpty(memoIds)) {
            Map<String, Object> params = Maps.newHashMap();
            // Without a stored token the first request carries no syncToken parameter.
            String syncToken = WpsCalendarPrefs.getInstance(context).getMemoSyncToken();
            if (!TextUtils.isEmpty(syncToken)) {
                params.put("syncToken", syncToken);
            }

            // Operations from every page are collected here and applied once after the last page,
            // so nothing is written if any page fails.
            ArrayList<ContentProviderOperation> ops = Lists.newArrayList();
            MemosResponse memosResult = null;
            // The loop ends only when a reply's page token is the string "0".
            do {
                // From the second request on, the previous reply's page token goes into the same
                // params map, which still holds the syncToken.
                if (memosResult != null && !TextUtils.isEmpty(memosResult.getPageToken())) {
                    params.put("pageToken", memosResult.getPageToken());
                }
                memosResult = service.getMemos(params);
                // Each failure below returns before the batch is applied and before the token is
                // saved, so the whole download is repeated on the next run.
                if (memosResult == null) {
                    LogUtils.error("MemoSyncHandler", "get memo error!");
                    return;
                }

                if (memosResult.getCode() != 0) {
                    LogUtils.error("MemoSyncHandler", "get memo error:" + memosResult.getCode());
                    return;
                }

                List<MemoResponse> data = memosResult.getData();
                if (data == null) {
                    LogUtils.error("MemoSyncHandler", "get memo but no data!");
                    return;
                }

                for (MemoResponse memoResponse : data) {
                    // Server memos are matched to local rows by memoId.
                    Memo memo = Memo.findByMemoId(context, memoResponse.getMemoId());
                    ContentProviderOperation cpo = null;
                    if (memo != null) {
                        // Equal lastUpdatedTime means the local copy already matches; for example,
                        // 1000 on both sides produces no operation.
                        if (memo.getLastUpdatedTime() == memoResponse.getLastUpdatedTime()) {
                            //未更新
                            continue;
                        }

                        // A server status of 1 on a known memo deletes the local row. Any other
                        // status overwrites the row, copying the description into both name and
                        // description and setting the local status to 0.
                        if (memoResponse.getStatus() == 1) {
                            cpo = ContentProviderOperation.newDelete(ContentUris.withAppendedId(CalendarContract2.Memos.contentUri, memo.getId()))
                                    .build();
                        } else {
                            cpo = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CalendarContract2.Memos.contentUri, memo.getId()))
                                    .withValue("description", memoResponse.getDescription())
                                    .withValue("name", memoResponse.getDescription())
                                    .withValue("type", 0)
                                    .withValue("createdTime", memoResponse.getCreateTime())
                                    .withValue("status", 0)
                                    .withValue("lastUpdateTime", memoResponse.getLastUpdatedTime())
                                    .build();
                        }
                    } else {
                        // An unknown memo is inserted only when its server status is 0; unknown
                        // memos with any other status are skipped and cpo stays null.
                        if (memoResponse.getStatus() == 0) {
                            cpo = ContentProviderOperation.newInsert(CalendarContract2.Memos.contentUri)
                                    .withValue("description", memoResponse.getDescription())
                                    .withValue("name", memoResponse.getDescription())
                                    .withValue("type", 0)
                                    .withValue("memoId", memoResponse.getMemoId())
                                    .withValue("createdTime", memoResponse.getCreateTime())
                                    .withValue("status", 0)
                                    .withValue("lastUpdateTime", memoResponse.getLastUpdatedTime())
                                    .build();
                        }
                    }

                    if (cpo != null) {
                        ops.add(cpo);
                    }
                }

            } while (!"0".equals(memosResult.getPageToken()));

            if (!ops.isEmpty()) {
                try {
                    // applyBatch runs the operations in list order; on RemoteException or
                    // OperationApplicationException the method returns before the token below is
                    // stored.
                    context.getContentResolver().applyBatch("com.velberia.calendar", ops);
                } catch (RemoteException | OperationApplicationException e) {
                    e.printStackTrace();
                    return;
                }
            }

            // The token is saved only after the batch is applied. If applyBatch fails, the next
            // sync fetches these changes again.
            if (!TextUtils.isEmpty(memosResult.getSyncToken())) {
                // The token stored is the one from the last page fetched.
                WpsCalendarPrefs.getInstance(context).setMemoSyncToken(memosResult.getSyncToken());
            }

        } else {
            // With explicit ids the method only logs each comma-separated id, so "a,b" logs a and
            // then b; nothing is downloaded or written.
            Iterable<String> ids = Splitter.on(",").split(memoIds);
            for (String id : ids) {
                LogUtils.warn("MemoSyncHandler", "download memo: " + id);
            }
        }
    }

    /**
     * 上传本地新增/修改/删除的memo数据
     */

    public void pushLocalChanges() {
        // Only rows with status 4, 1 or 2 are read; rows with any other status are left out of the
        // push.
        Cursor cursor = context.getContentResolver().query(CalendarContract2.Memos.contentUri,
                CalendarContract2.Memos.projection,
                "status=? OR status=? OR status=? ",
                new String[]{String.valueOf(4), String.valueOf(1), String.valueOf(2)}, null);

        // Memos are sorted first so that every create is sent before any update, and every update
        // before any deletion.
        List<Memo> creates = Lists.newArrayList();
        List<Memo> deletions = Lists.newArrayList();
        List<Memo> updates = Lists.newArrayList();

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    Memo memo = Memo.fromCursor(cursor);
                    if (memo != null) {
                        // A row without a server memoId is treated as a create unless its status
                        // is 2. Such a deleted row goes to the delete branch and is removed locally.
                        if (memo.getStatus() != 2 && (memo.getStatus() == 4 || TextUtils.isEmpty(memo.getMemoId()))) {
                            // For example, a row with status 1 and an empty memoId lands here, and
                            // so does every row with status 4.
                            creates.add(memo);
                        } else if (memo.getStatus() == 1 && !TextUtils.isEmpty(memo.getMemoId())) {
                            // A status 1 row reaches this list only when it already has a server
                            // memoId.
                            updates.add(memo);
                        } else if (memo.getStatus() == 2) {
                            deletions.add(memo);
                        } else {
                            LogUtils.debug("MemoSyncHandler", "this memo is clear!");
                        }
                    } else {
                        LogUtils.warn("MemoSyncHandler", "this memo is invalid!");
                    }
                }
            } finally {
                // The cursor is closed before any network call is made.
                cursor.close();
            }
        }

        // Each helper adds at most one operation per memo, and only after a successful server
        // reply, so a memo whose call fails keeps its status and is read again on the next push.
        ArrayList<ContentProviderOperation> ops = Lists.newArrayList();

        if (!creates.isEmpty()) {
            for (Memo memo : creates) {
                createMemo(ops, memo, service);
            }
        }

        if (!updates.isEmpty()) {
            for (Memo memo : updates) {
                updateMemo(ops, memo, service);
            }
        }

        if (!deletions.isEmpty()) {
            for (Memo memo : deletions) {
                deleteMemo(ops, memo, service);
            }
        }

        if (!ops.isEmpty()) {
            try {
                // The local batch runs after all server calls. If it fails, the exception is only
                // printed and the server changes already made are not recorded locally.
                context.getContentResolver().applyBatch("com.velberia.calendar", ops);
            } catch (RemoteException | OperationApplicationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A row that was never sent to the server, shown by an empty memoId, is deleted locally
     * without a call. Otherwise the local row is deleted only when the server returns code 0; a
     * null result or a nonzero code leaves the row as it is.
     */
    private static void deleteMemo(ArrayList<ContentProviderOperation> ops, Memo memo, CalendarApiClient service) {
        if (TextUtils.isEmpty(memo.getMemoId())) {
            ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(CalendarContract2.Memos.contentUri, memo.getId())).build());
        } else {
            Result<String> result = service.deleteMemo(memo.getMemoId(), null);
            if (result != null) {
                if (result.getCode() != 0) {
                    LogUtils.error("MemoSyncHandler", "delete memo error: " + memo);
                } else {
                    ops.add(ContentProviderOperation.newDelete(ContentUris.withAppendedId(CalendarContract2.Memos.contentUri, memo.getId())).build());
                }
            }
        }
    }

    /**
     * Falls back to createMemo when there is no memoId, although pushLocalChanges already routes
     * such rows to creates. On code 0 with data, a changed lastUpdatedTime either deletes the row
     * (server status 1) or rewrites name, description, times and memoId and sets status 0. An
     * unchanged lastUpdatedTime writes nothing and leaves the local status as it is.
     */
    private static void updateMemo(ArrayList<ContentProviderOperation> ops, Memo memo, CalendarApiClient service) {
        if (TextUtils.isEmpty(memo.getMemoId())) {
            createMemo(ops, memo, service);
        } else {
            Result<MemoResponse> result = service.updateMemo(memo.getMemoId(), memo.toRequest(), null);
            if (result != null) {
                if (result.getCode() != 0) {
                    LogUtils.error("MemoSyncHandler", "update memo error: " + memo);
                } else {
                    MemoResponse memoResponse = result.getData();
                    if (memoResponse == null) {
                        LogUtils.warn("MemoSyncHandler", "update memo success but missing data!");
                    } else {
                        if (memo.getLastUpdatedTime() == memoResponse.getLastUpdatedTime()) {
                            LogUtils.warn("MemoSyncHandler", "no update, do nothing!");
                        } else {
                            ContentProviderOperation cpo;
                            if (memoResponse.getStatus() == 1) {
                                cpo = ContentProviderOperation.newDelete(ContentUris.withAppendedId(CalendarContract2.Memos.contentUri, memo.getId())).build();
                            } else {
                                cpo = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CalendarContract2.Memos.contentUri, memo.getId()))
                                        .withValue("name", memoResponse.getDescription())
                                        .withValue("description", memoResponse.getDescription())
                                        .withValue("createdTime", memoResponse.getCreateTime())
                                        .withValue("status", 0)
                                        .withValue("memoId", memoResponse.getMemoId())
                                        .withValue("lastUpdateTime", memoResponse.getLastUpdatedTime())
                                        .build();
                            }
                            ops.add(cpo);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the memo. On code 0 with data it either deletes the local row when the server status
     * is 1, or stores the server memoId and times and sets status 0, which drops the row from the
     * next push's query. Name and description keep their local values.
     */
    private static void createMemo(ArrayList<ContentProviderOperation> ops, Memo memo, CalendarApiClient service) {
        Result<MemoResponse> result = service.createMemo(memo.toRequest(), null);
        if (result != null) {
            if (result.getCode() != 0) {
                LogUtils.error("MemoSyncHandler", "create memo error: " + memo);
            } else {
                MemoResponse memoResponse = result.getData();
                if (memoResponse == null) {
                    LogUtils.warn("MemoSyncHandler", "create memo success but missing data!");
                } else {
                    ContentProviderOperation cpo;
                    if (memoResponse.getStatus() == 1) {
                        cpo = ContentProviderOperation.newDelete(ContentUris.withAppendedId(CalendarContract2.Memos.contentUri, memo.getId())).build();
                    } else {
                        cpo = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(CalendarContract2.Memos.contentUri, memo.getId()))
                                .withValue("status", 0)
                                .withValue("memoId", memoResponse.getMemoId())
                                .withValue("createdTime", memoResponse.getCreateTime())
                                .withValue("lastUpdateTime", memoResponse.getLastUpdatedTime())
                                .build();
                    }
                    ops.add(cpo);
                }
            }
        }
    }

    /**
     * 同步，先上传再下载
     */

    public void sync() {
        // The push runs first, so rows it has just set to status 0 are rewritten by the download
        // only when the server's lastUpdatedTime differs.
        pushLocalChanges();
        syncMemos(null);
    }
}
