/*
 * Keeps event attachments in step between the local attachments provider and the calendar server.
 * syncAttachments is the entry point: it reads rows of type 1 with status 2 or 64, uploads the
 * first kind and deletes the second on the server, marks the affected rows dirty, requests a sync
 * and then runs downloadAttachments. A download streams the server file into the external cache
 * directory and writes its path, size and status 0 into the row found by fileId. Each network step
 * catches and prints its own exceptions, so one failing attachment does not stop the loop.
 */
package com.velberia.calendar.syncHandler;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.calendar.attachment.AttachmentView;
import com.google.android.collect.Sets;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.velberia.calendar.filemanager.FileManagerUtils;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.resultBean.model.AttachmentUploadResponse;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.statistic.KSOStatistics;
import com.velberia.calendar.utils.AndroidAccountUtils;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.Utility;
import com.velberia.mail.utils.LogUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import retrofit.client.Response;
import com.velberia.calendar.provider.CalendarContract2;

/**
 * Status values as this class uses them: 1 selects rows to download, 2 selects rows to upload and
 * 64 rows to delete. A successful upload writes 4 and a successful download writes 0.
 */
public class AttachmentSyncHandler extends AbstractSyncHandler {
    private static final String TAG = "AttachmentSyncHandler";

    public AttachmentSyncHandler(Context ctx, Account account, Bundle extras) {
        super(ctx, account, extras);
    }

    /**
     * 下载已经存在的附件
     */
    public void downloadAttachments() {
        ContentResolver resolver = mContext.getContentResolver();

        // Picks the rows with status 1. Each one is passed to downloadAttachment, which skips any
        // file that is already on disk.
        Cursor cursor = resolver.query(CalendarContract2.AttachmentsView.viewUri,
            CalendarContract2.AttachmentsView.viewProjection,
            "status=? AND status!=?",
            new String[] { String.valueOf(1),
                    String.valueOf(64) }, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    AttachmentView item = AttachmentView.restoreWithCursor(cursor);

                    // restoreWithCursor can return null for a row; such rows are skipped.
                    if (item != null) {
                        downloadAttachment(item.getCalendarSyncId(), item.getEventSyncId(), item.getFileId(), item.getTitle());
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Returns true only when a row matches all three ids and the path in its column 3 names a file
     * that exists. Only the first matching row is checked.
     */
    private boolean exist(String calId, String eventId, String fileId) {
        boolean exist = false;

        Cursor c = mContext.getContentResolver().query(CalendarContract2.AttachmentsView.viewUri,
                CalendarContract2.AttachmentsView.viewProjection,
                "calendarSyncId=? AND eventSyncId=? AND fileId=?",
                new String[] { calId, eventId, fileId }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // A null path becomes an empty string rather than null, because new File(null)
                    // would throw.
                    String path = Strings.nullToEmpty(c.getString(3));
                    exist = new File(path).exists();
                }
            } finally {
                c.close();
            }
        }

        return exist;
    }

    public void downloadAttachment(final String calId, final String eventId, final String fileId, String name) {
        // If the file is already on disk, nothing is downloaded and the row is not touched.
        if (exist(calId, eventId, fileId)) {
            LogUtils.w(TAG, "THe attachment has been downloaded:" + calId + ":" + eventId + ":" + fileId);
            return;
        }

        InputStream in = null;
        OutputStream out = null;

        try {
            Response response = mClient.downloadAttachment(null, calId, eventId, fileId);
            File tmpFile = com.velberia.util.AppUtils.createUniqueFile(mContext.getExternalCacheDir(), name);

            in = response.getBody().in();
            out = new BufferedOutputStream(new FileOutputStream(tmpFile));

            // The buffer holds 16 KB (16384 bytes).
            byte[] buffer = new byte[1024 * 16];
            int size = 0;
            int readSize = 0;
            // read returns -1 at the end of the stream. For example, reads of 16384, 16384 and
            // 5000 bytes leave size at 37768. size is an int, so it stays correct only up to
            // Integer.MAX_VALUE bytes.
            while ((readSize = in.read(buffer, 0, 1024 * 16)) >= 0) {
                size += readSize;
                out.write(buffer, 0, readSize);
            }

            // Closing here flushes the buffered output before the row records the file as present.
            // The finally block below closes the streams again.
            in.close();
            out.close();

            // The row is found by fileId alone, and only the first match is updated.
            Cursor c = mContext.getContentResolver().query(CalendarContract2.Attachments.contentUri, new String[] { "_id" },
                "fileId=?",
                new String[] { fileId }, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        long id = c.getLong(0);

                        if (id > 0) {
                            ContentValues values = new ContentValues();

                            values.put("status", Integer.valueOf(0));
                            values.put("filePath", tmpFile.getAbsolutePath());
                            values.put("type", Integer.valueOf(1));
                            values.put("currentSize", Integer.valueOf(size));

                            mContext.getContentResolver().update(ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri, id),
                                    values, null, null);
                        }
                    }
                } finally {
                    c.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uploads the local file for one attachment row. If the server reply is valid, the row is
     * updated with what the server returned.
     */
    public void uploadAttachment(AttachmentView item) {
        if (item == null) {
            LogUtils.w(TAG, "attachment is invalid!");
            return;
        }

        File f = new File(item.getFilePath());
        // inferMimeType can give null, which nullToEmpty turns into "", so startsWith below is
        // safe to call.
        String type = Strings.nullToEmpty(FileManagerUtils.inferMimeType(item.getFilePath(), null));

        if (type.startsWith("image")) {
            // Image attachments are counted before the upload, so the event is sent even if the
            // upload fails.
            KSOStatistics.onEvent(mContext, "EVENT-NOTE-02");
        }
        try {
            Result<AttachmentUploadResponse> ret = mClient.uploadAttachment(null, item.getCalendarSyncId(), item.getEventSyncId(), f);

            // On an invalid reply or an exception the row stays at status 2, and the next
            // syncAttachments call tries the upload again.
            if (CommonUtil.isResponseValid(ret)) {
                AttachmentUploadResponse response = ret.getData();
                ContentValues values = new ContentValues();

                values.put("fileUrl", response.getFileUrl());
                values.put("fileId", response.getFileId());
                values.put("status", Integer.valueOf(4));
                values.put("mimeType", response.getMimeType());
                values.put("totalSize", Long.valueOf(response.getFileSize()));

                // The row is addressed by its local _id, since a file not yet uploaded has no
                // server fileId.
                mContext.getContentResolver().update(ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri, item.getId()), values, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the file on the server. Only after a valid reply are the local rows with the same
     * fileId removed; otherwise they stay at status 64 and are tried again next time.
     */
    public void deleteAttachment(AttachmentView item) {
        try {
            Result<AttachmentUploadResponse> ret = mClient.deleteAttachment(null, item.getCalendarSyncId(), item.getEventSyncId(), item.getFileId());

            if (CommonUtil.isResponseValid(ret)) {
               mContext.getContentResolver().delete(CalendarContract2.Attachments.contentUri,
                    "fileId=?", new String[] { item.getFileId() });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void syncAttachments() {
        // 同步所需要添加和删除的数据
        ContentResolver resolver = mContext.getContentResolver();

        // Only rows of type 1 take part, and only those with status 2 (upload) or 64 (delete).
        Cursor cursor = resolver.query(CalendarContract2.AttachmentsView.viewUri,
            CalendarContract2.AttachmentsView.viewProjection,
            "type=? AND (status=? OR status=?)",
            new String[] { String.valueOf(1), String.valueOf(2),
                    String.valueOf(64) }, null);
        Set<Long> events = Sets.newHashSet();
        Set<Long> calendars = Sets.newHashSet();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    AttachmentView item = AttachmentView.restoreWithCursor(cursor);

                    if (item != null) {
                        // The server calls need both sync ids, so a row whose calendar or event
                        // has not been synced yet is skipped. Its event is not marked dirty.
                        if (TextUtils.isEmpty(item.getCalendarSyncId()) || TextUtils.isEmpty(item.getEventSyncId())) {
                            LogUtils.w(TAG, "not synced calendar or event: " + item.getCalendarSyncId() + ":" + item.getEventSyncId());
                            continue;
                        }

                        if (item.getStatus() == 2) {
                            uploadAttachment(item);
                        } else {
                            deleteAttachment(item);
                        }

                        // An event is recorded even when its upload or delete failed, because
                        // those methods swallow their errors.
                        events.add(item.getEventId());
                        calendars.add(item.getCalendarId());
                    }
                }
            } finally {
                cursor.close();
            }
        }

        //标记相关事件为需要同步
        if (!events.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put("dirty", 1);

            Account acc = GenericAccountService.GetAutoAccount(mContext, BasicContent.ACCOUNT_TYPE);

            // Sets dirty to 1, as a sync adapter for the auto account, on the rows whose _id is in
            // the collected set. For example, events 5 and 9 give an IN list holding both ids.
            resolver.update(CommonUtil.asSyncAdapter(CalendarContract2.CalendarColumns2.contentUri, acc), values,
                    "_id IN (" + Joiner.on(",").join(events) + ")", null);
        }

        // 一些事件状态发生变化，开始同步
        AndroidAccountUtils.startSync(mContext, false, -1);

        // 下载附件
        downloadAttachments();
    }
}
