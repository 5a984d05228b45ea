/*
 * Moves calendar event attachments between the local attachments provider and the calendar server,
 * using the api client and content resolver inherited from BaseSyncHandler. syncAttachments is the
 * entry point: it scans rows marked for upload or deletion, sends each to uploadAttachment or
 * deleteAttachment, requests one calendar sync if any were handled, and then downloads rows with
 * status 1 through downloadPendingAttachments and downloadAttachment. Progress and outcome live
 * only in each row's status column, which these methods read to choose work and rewrite on success
 * or failure. Upload, download and delete failures are caught here and stored as statuses 128, 256
 * and 512 instead of reaching the caller.
 */
package com.velberia.calendar.sync;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.android.collect.Sets;
import com.google.common.base.Strings;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.model.BasicContent;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.resultBean.model.AttachmentUploadResponse;
import com.velberia.calendar.service.account.GenericAccountService;
import com.velberia.calendar.utils.AccountUtils;
import com.velberia.crypto.FileUriUtils;
import com.velberia.filemanager.thumbnail.ThumbnailUtility;
import com.velberia.log.LogUtils;
import com.velberia.util.AppUtils;
import com.android.calendar.attachment.Attachment2;
import com.android.calendar.attachment.AttachmentInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

import retrofit.client.Response;
import com.android.calendar.utils.CalendarUtilities;

public class AttachmentSyncHandler extends BaseSyncHandler {
    public AttachmentSyncHandler(Context context, Account account, Bundle extras) {
        super(context, account, extras);
    }

    /**
     * Each row with status 1 is downloaded by its id, and downloadAttachment reloads the row
     * itself, so the cursor only supplies ids. Rows that AttachmentInfo.fromCursor turns into null
     * are skipped.
     */
    public void downloadPendingAttachments() {
        Cursor cursor = context.getContentResolver().query(CalendarContract2.AttachmentsView.viewUri,
                CalendarContract2.AttachmentsView.viewProjection, "status=? AND status!=?",
                new String[]{String.valueOf(1), String.valueOf(64)}, null);
        if ( cursor != null ) {
            try {
                while ( cursor.moveToNext() ) {
                    AttachmentInfo info = AttachmentInfo.fromCursor(cursor);
                    if ( info != null ) {
                        downloadAttachment(info.getId());
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Returns true only when a row matches all three ids and the path in column 3 of the view
     * projection names an existing file. A row whose file has since been removed counts as not
     * downloaded, so it is fetched again. Only the first matching row is checked.
     */
    private boolean isAttachmentDownloaded(String calendarSyncId, String eventSyncId, String fileId) {
        Cursor cursor = context.getContentResolver().query(CalendarContract2.AttachmentsView.viewUri,
                CalendarContract2.AttachmentsView.viewProjection, "calendarSyncId=? AND eventSyncId=? AND fileId=?",
                new String[]{calendarSyncId, eventSyncId, fileId}, null);
        if ( cursor != null ) {
            try {
                if ( cursor.moveToFirst() ) {
                    // nullToEmpty avoids the NullPointerException that new File(null) would throw.
                    final String filePath = Strings.nullToEmpty(cursor.getString(3));
                    final File file = new File(filePath);
                    return file.exists();
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Writes only the status column of the row with the attachment's id; a null attachment is
     * logged and nothing is updated.
     */
    private void markAttachmentStatus(Attachment2 attachment, int status) {
        if ( attachment == null ) {
            LogUtils.warn("AttachmentSyncHandler", "update the invalid attachment to failed!");
            return;
        }
        ContentValues cv = new ContentValues(1);
        cv.put("status", status);
        final Uri uri = ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri, attachment.getId());
        context.getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Reloads the row, fetches the file from the server into the external cache directory, then
     * records the local path and size with status 0. Any failure after the checks below sets
     * status 256; the early returns leave the row unchanged.
     */
    public void downloadAttachment(long id) {
        AttachmentInfo info = AttachmentInfo.queryById(context, id);
        if ( info == null ) {
            LogUtils.warn("AttachmentSyncHandler", "download an invalid attachment");
            return;
        }

        String calendarSyncId = info.getCalendarSyncId();
        String eventSyncId = info.getEventSyncId();
        String fileId = info.getFileId();
        String fileName = info.getFileName();
        // All three server ids are passed to the download call, so a row missing any of them is
        // left as it is, with no status change.
        if ( TextUtils.isEmpty(fileId) || TextUtils.isEmpty(calendarSyncId) || TextUtils.isEmpty(eventSyncId)) {
            LogUtils.warn("AttachmentSyncHandler", "The attachment has been downloaded:" +
                    info + ":" + eventSyncId + ":" + fileId);
            return;
        }

        // Skips the network call when an existing local file is already recorded for these ids.
        if ( isAttachmentDownloaded(calendarSyncId, eventSyncId, fileId) ) {
            LogUtils.warn("AttachmentSyncHandler", "The attachment has been downloaded:" + info +
                    ":" + eventSyncId + ":" + fileId);
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            Response response = apiClient.downloadAttachment(null, calendarSyncId, eventSyncId, fileId);
            // A null response or any HTTP status other than 200 becomes an exception, so the catch
            // block marks the row with status 256.
            if ( response == null ) {
                LogUtils.warn("AttachmentSyncHandler", "download attachment failed:" + info);
                throw new Exception("download attachment failed: " + info);
            } else if ( response.getStatus() != 200 ) {
                LogUtils.warn("AttachmentSyncHandler", "download attachment failed: " + info);
                throw new Exception("download attachment failed: " + info);
            } else {
                File cacheDir = context.getExternalCacheDir();
                // baseName strips directory parts from the stored name, for example
                // "docs/plan.pdf" becomes "plan.pdf", and the next check aborts before writing if
                // the new file's canonical parent is not the cache directory.
                File localFile = AppUtils.createUniqueFile(cacheDir, baseName(fileName));
                // When getExternalCacheDir returns null this check is skipped.
                if ( cacheDir != null && !cacheDir.getCanonicalFile().equals(localFile.getCanonicalFile().getParentFile()) ) {
                    LogUtils.warn("AttachmentSyncHandler", "invalid attachment file name: " + info);
                    throw new Exception("invalid attachment file name: " + info);
                }
                in = response.getBody().in();
                out = new BufferedOutputStream(new FileOutputStream(localFile));
                byte[] buffer = new byte[16 * 1024];
                int len = 0;
                int length = 0;
                // read returns -1 only at end of stream, and a read of 0 bytes writes nothing.
                // length adds up the bytes, e.g. reads of 16384, 16384 and 500 give 33268 for the
                // currentSize column.
                while ( (len = in.read(buffer, 0, buffer.length)) >= 0) {
                    out.write(buffer, 0, len);
                    length += len;
                }
                // Closed here so the file is complete before its path is recorded; the finally
                // block closes again, which covers exits through an exception.
                in.close();
                out.close();

                // The row is found again by fileId rather than by the id passed in, and only the
                // first match is updated.
                Cursor cursor = context.getContentResolver().query(CalendarContract2.Attachments.contentUri,
                        new String[]{BaseColumns._ID},
                        "fileId=?",
                        new String[]{fileId}, null, null);
                if ( cursor != null ) {
                    try {
                        if ( cursor.moveToFirst() ) {
                            long rowId = cursor.getLong(0);
                            if ( rowId > 0 ) {
                                ContentValues cv = new ContentValues();
                                // On success the row gets status 0, the local path, type 1 and the
                                // byte count.
                                cv.put("status", 0);
                                cv.put("filePath", localFile.getAbsolutePath());
                                cv.put("type", 1);
                                cv.put("currentSize", length);
                                context.getContentResolver().update(ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri, rowId),
                                        cv, null, null);
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // mark the attachment as failed to download
            markAttachmentStatus(info, 256);
        } finally {
            if ( in != null ) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if ( out != null ) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns only the last path element, e.g. "a/b/c.png" gives "c.png"; null stays null.
     */
    private static String baseName(String fileName) {
        return fileName == null ? null : new File(fileName).getName();
    }

    /**
     * Re-encodes a PNG or JPEG at quality 100 in its own format into a new file in the external
     * cache and returns that file. Other mime types, a failed decode or an IOException give null,
     * and the caller then uploads the original. The caller is responsible for deleting the
     * returned file.
     */
    private File compressImageToCache(String path, String fileName) {
        String mimeType = Strings.nullToEmpty(FileUriUtils.resolveMimeType(path, null));
        if ( "image/png".equals(mimeType) || "image/jpeg".equals(mimeType) ) {
            // The limit 2097152L is handed to ThumbnailUtility; a null bitmap means no copy is
            // made.
            Bitmap bitmap = ThumbnailUtility.decodeScaledBitmap(path, 2097152L);
            if ( bitmap != null ) {
                OutputStream os =  null;
                try {
                    final File file = AppUtils.createUniqueFile(context.getExternalCacheDir(), baseName(fileName));
                    os = new FileOutputStream(file);
                    bitmap.compress("image/jpeg".equals(mimeType)?Bitmap.CompressFormat.JPEG:Bitmap.CompressFormat.PNG, 100, os);
                    os.close();
                    return file;
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if ( os != null ) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Uploads only when the row has no fileId yet and status 2; a row whose local file is gone is
     * deleted instead. On success the server's url, id, mime type and size are stored with status
     * 4 and the owning event is marked dirty; any failure sets status 128. A null info is only
     * logged.
     */
    public void uploadAttachment(AttachmentInfo info) {
        if ( info == null ) {
            LogUtils.warn("AttachmentSyncHandler", "attachment is invalid!");
        } else {
            if ( !TextUtils.isEmpty(info.getFileId()) ) {
                LogUtils.warn("AttachmentSyncHandler", "Attachment has been uploaded!");
                return;
            } else if ( info.getStatus() != 2 ) {
                LogUtils.warn("AttachmentSyncHandler", "The attachment is not uploading: " + info);
                return;
            }
            File file = new File(info.getFilePath());
            if ( !file.exists() ) {
                context.getContentResolver().delete(ContentUris.withAppendedId(
                        CalendarContract2.Attachments.contentUri, info.getId()),
                        null, null);
                return;
            }
            // The compressed copy, when one was made, is sent instead of the original file.
            File mcompressFile = compressImageToCache(info.getFilePath(), info.getFileName());
            try {
                Result<AttachmentUploadResponse> response = apiClient.uploadAttachment(null,
                        info.getCalendarSyncId(), info.getEventSyncId(), mcompressFile != null ? mcompressFile : file);
                // An invalid result is turned into an exception so the catch block sets status
                // 128.
                if ( !com.velberia.calendar.model.Response.isResponseValid(response) ) {
                    LogUtils.warn("AttachmentSyncHandler", "upload the attachment failed:" + info);
                    throw new Exception("upload the attachment failed:" + info);
                }
                AttachmentUploadResponse uploadResponse = response.getData();
                ContentValues cv = new ContentValues();
                cv.put("fileUrl", uploadResponse.getFileUrl());
                cv.put("fileId", uploadResponse.getFileId());
                cv.put("status", 4);
                cv.put("mimeType", uploadResponse.getMimeType());
                cv.put("totalSize", uploadResponse.getFileSize());

                context.getContentResolver().update(ContentUris.withAppendedId(CalendarContract2.Attachments.contentUri, info.getId()),
                        cv, null, null);

                // mark the owning event dirty so it gets synced
                cv.clear();
                cv.put("dirty", 1);
                Account account = GenericAccountService.getAccount(context, BasicContent.ACCOUNT_TYPE);
                // buildSyncAdapterUri wraps the event URI with the name and type of the account
                // found for BasicContent.ACCOUNT_TYPE, and dirty is set to 1 on that event.
                context.getContentResolver().update(CalendarUtilities.buildSyncAdapterUri(ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, info.getEventId()), account.name, account.type),
                        cv, null, null);
            } catch (Exception e) {
                // mark the attachment as failed to upload
                markAttachmentStatus(info, 128);
                e.printStackTrace();
            } finally {
                // Runs on success and failure alike, so the temporary copy is removed whether or
                // not the upload worked.
                if ( mcompressFile != null ) {
                    mcompressFile.delete();
                }
            }
        }
    }

    /**
     * After a valid server response, deletes local rows with this fileId whose status is 64; an
     * invalid response or any exception instead sets status 512 on the row.
     */
    public void deleteAttachment(AttachmentInfo info) {
        try {
            if ( !com.velberia.calendar.model.Response.isResponseValid(apiClient.deleteAttachment(null,
                    info.getCalendarSyncId(), info.getEventSyncId(), info.getFileId())) ) {
                throw new Exception("delete attachment failed: " + info);
            } else {
                context.getContentResolver().delete(CalendarContract2.Attachments.contentUri,
                        "fileId=? and status =?",
                        new String[]{info.getFileId(), String.valueOf(64)});
            }
        } catch (Exception e) {
            // mark the attachment as failed to delete
            markAttachmentStatus(info, 512);
            e.printStackTrace();
        }
    }

    /**
     * Handles rows of type 1 with status 2, which go to upload, or 64, which go to delete. Rows
     * missing a calendar or event sync id are skipped and keep their status.
     */
    public void syncAttachments() {
        Cursor cursor = context.getContentResolver().query(CalendarContract2.AttachmentsView.viewUri,
                CalendarContract2.AttachmentsView.viewProjection, "type=? AND (status=? OR status=?)",
                new String[]{String.valueOf(1), String.valueOf(2),
                       String.valueOf(64)}, null);
        // Collect ids of handled rows; only eventIds is read afterwards, to decide whether a sync
        // is requested.
        Set eventIds = Sets.newHashSet();
        Set calendarIds = Sets.newHashSet();
        if ( cursor != null ) {
            try {
                while ( cursor.moveToNext() ) {
                    AttachmentInfo info = AttachmentInfo.fromCursor(cursor);
                    if ( info != null ) {
                        if ( TextUtils.isEmpty(info.getCalendarSyncId()) || TextUtils.isEmpty(info.getEventSyncId()) ) {
                            LogUtils.warn("AttachmentSyncHandler", "not synced calendar or event: "
                                    + info.getCalendarSyncId() + ":" + info.getEventSyncId());
                            continue;
                        }
                        if ( info.getStatus() == 2 ) {
                            uploadAttachment(info);
                        } else {
                            deleteAttachment(info);
                        }
                        eventIds.add(info.getEventId());
                        calendarIds.add(info.getCalendarId());
                    }
                }
            } finally {
                cursor.close();
            }
        }
        if ( !eventIds.isEmpty() ) {
            // One request covers every handled row rather than one per attachment.
            AccountUtils.requestSyncCalendar(context, false, -1L);
        }
        // Downloads run after uploads and deletes, and also when no row was handled.
        downloadPendingAttachments();
    }
}
