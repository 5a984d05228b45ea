/*
 * Uploads audio recording files to the calendar server on the IntentService worker thread. It
 * keeps a local table of recordings whose upload or file deletion is still pending.
 * startNormalUpload queues one file and startUploadAll queues a pass over every pending row; both
 * do nothing on the debug channel. A new file is uploaded at once and deleted on success. A row is
 * stored only when the upload fails (uploaded 0) or the file cannot be deleted (uploaded 1). The
 * pending pass uploads rows not yet uploaded, deletes their files, and removes each row once its
 * file is gone.
 */
package com.android.calendar.event.nlpwizard;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.android.calendar.event.nlpwizard.model.UploadRecord;
import com.velberia.crypto.AppConfig;
import com.velberia.device.DeviceId;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.resultBean.RecordUploadResult;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.calendar.provider.CalendarContract2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 录音上传Service
 */
public class UploadFileService extends IntentService {
	private static final String ACTION_NORMAL_UPLOAD = "com.android.calendar.event.nlpwizard.action.NORMAL_UPLOAD";
	private static final String ACTION_UPLOAD_ALL = "com.android.calendar.event.nlpwizard.action.UPLOAD_ALL";

	private static final String EXTRA_FILE_NAME = "com.android.calendar.event.nlpwizard.extra.FILE_NAME";
	private static final String EXTRA_FILE_CREATED_TIME = "com.android.calendar.event.nlpwizard.extra.FILE_CREATED_TIME";

	/**
	 * Query projection. The idx fields below are positions in this array, so reordering it means
	 * changing them too.
	 */
	private String[] recordColumns = { "name",
			"localPath", "type",
			"deviceId", "userId",
			"description", "uploaded",
			"createdTime", "deleted",
			"_id" };

	private int idxName = 0;
	private int idxLocalPath = 1;
	private int idxType = 2;
	private int idxDeviceId = 3;
	private int idxUserId = 4;
	private int idxDescription = 5;
	private int idxUploaded = 6;
	private int idxCreatedTime = 7;
	private int idxDeleted = 8;
	private int idxId = 9;

	/**
	 * Matches rows that are not yet uploaded or whose file is not yet removed. Rows inserted here
	 * always have deleted 0, so each one matches until it is removed.
	 */
	private String pendingSelection = "uploaded= 0 OR deleted= 0";

	private String deviceId;
	private String userId;

	/**
	 * Starts this service to upload the given file. If the service is
	 * already performing a task this action will be queued.
	 * 
	 * @see IntentService
	 */
	public static void startNormalUpload(Context context, String fileName, long createdTime) {
		// Nothing is queued when AppConfig reports the debug channel.
		if (!AppConfig.isDebugChannel(context)) {
			Intent intent = new Intent(context, UploadFileService.class);
			intent.setAction(ACTION_NORMAL_UPLOAD);
			intent.putExtra(EXTRA_FILE_NAME, fileName);
			intent.putExtra(EXTRA_FILE_CREATED_TIME, createdTime);
			context.startService(intent);
		}
	}

	public static void startUploadAll(Context context) {
		if (!AppConfig.isDebugChannel(context)) {
			Intent intent = new Intent(context, UploadFileService.class);
			intent.setAction(ACTION_UPLOAD_ALL);
			context.startService(intent);
		}
	}

	public UploadFileService() {
		super("UploadFileService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			try {
				// Each intent waits 200 ms before its work. IntentService handles intents one at a
				// time, so queued uploads start at least that far apart.
				Thread.sleep(200);
				if (ACTION_NORMAL_UPLOAD.equals(action)) {
					final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
					long createdTime = intent.getLongExtra(EXTRA_FILE_CREATED_TIME, 0);
					// A missing extra reads as 0, which is replaced by the current time.
					if (createdTime == 0) {
						createdTime = System.currentTimeMillis();
					}
					uploadRecord(fileName, createdTime);
				} else if (ACTION_UPLOAD_ALL.equals(action)) {
					uploadAllPending();
				}
			} catch (Exception e) {
				// Any exception ends only this intent; the next queued intent still runs.
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Both ids are read once per service instance, before any intent is handled.
		DeviceId deviceIdObj = DeviceId.createDeviceInstance(this);
		deviceId = deviceIdObj.getDeviceId();
		userId = String
				.valueOf(WpsCalendarPrefs.getInstance(this).getLatestUserIdLong());
	}

	/**
	 * 上传录音：成功后删除本地文件，删除失败时记为已上传保存到库中；上传失败时记为未上传保存到库中
	 */
	private void uploadRecord(final String fileName, long createdTime) {
		// Without a file name, device id or user id, nothing is uploaded or stored.
		if (isEmptyString(fileName) || isEmptyString(deviceId) || isEmptyString(userId)) {
			return;
		}
		// If storage is not mounted or the file is missing, the method returns without storing a
		// row, so a later pending pass will not pick this file up.
		if (!canUpload(fileName)) {
			return;
		}

		Result<List<RecordUploadResult>> ret = CalendarApiClient.getInstance(this).uploadRecord(
				deviceId, userId, createdTime, fileName);
		// Code 0 counts as success. A null result or any other code takes the failure branch.
		if (ret != null && ret.getCode() == 0) {

			File f = new File(fileName);
			try {
				boolean deleted = f.delete();
				if (!deleted) {
					// These arguments set deleted 0 and uploaded 1, so the pending pass will only
					// try to delete the file again.
					getContentResolver().insert(
							CalendarContract2.UploadRecords.contentUri,
							buildContentValues(this.deviceId, this.userId, fileName, createdTime,
									"RECORD", 0, 1, null, null));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// deleted 0 and uploaded 0: the pending pass will upload this file again.
			getContentResolver().insert(
					CalendarContract2.UploadRecords.contentUri,
					buildContentValues(this.deviceId, this.userId, fileName, createdTime, "RECORD",
							0, 0, null, null));

		}
	}

	private ContentValues toContentValues(UploadRecord record) {
		return buildContentValues(record.deviceId, record.userId, record.localPath,
				record.createdTime, record.type, record.deleted, record.uploaded,
				record.description, record.name);
	}

	/**
	 * In the parameter list, deleted comes before uploaded. _id is not put, so an update through
	 * these values keeps the row id.
	 */
	private ContentValues buildContentValues(final String deviceId, String userId, String path,
			long createdTime, String type, int deleted, int uploaded, String description,
			String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("localPath", path);
		values.put("type", type);
		values.put("deviceId", deviceId);
		values.put("userId", userId);
		values.put("description", description);
		values.put("uploaded", uploaded);
		values.put("createdTime", createdTime);
		values.put("deleted", deleted);
		return values;
	}

	/** 处理库中所有未上传或未删除的录音记录 */
	private void uploadAllPending() {

		Cursor c = null;
		try {
			c = getContentResolver().query(CalendarContract2.UploadRecords.contentUri, recordColumns,
					pendingSelection, null, null);
			List<UploadRecord> records = readRecords(c);
			if (records != null && records.size() > 0) {
				uploadPendingRecords(records);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
		}

	}

	private void uploadPendingRecords(List<UploadRecord> pendingRecords) {
		for (UploadRecord record : pendingRecords) {
			File f = new File(record.localPath);
			// A row whose file is gone is removed without uploading.
			if (!f.exists()) {
				deleteRecord(record);
				continue;
			}
			if (record.uploaded == 0) {

				Result<List<RecordUploadResult>> ret = CalendarApiClient.getInstance(this)
						.uploadRecord(record.deviceId, record.userId, record.createdTime,
								record.localPath);
				// On a failed upload the row is left unchanged for a later pass.
				if (ret != null && ret.getCode() == 0) {
					boolean deleted = f.delete();
					if (deleted) {
						deleteRecord(record);
					} else {
						// The row is kept with uploaded 1, so the next pass only retries the
						// deletion.
						record.uploaded = 1;
						record.deleted = 0;
						getContentResolver().update(CalendarContract2.UploadRecords.contentUri,
								toContentValues(record), idSelection(record.id), null);
					}
				}
			} else {

				// Already uploaded: only the file deletion is retried, and if it fails again the
				// row stays.
				boolean deleted = f.delete();
				if (deleted) {
					deleteRecord(record);
				}
			}
		}
	}

	private void deleteRecord(UploadRecord record) {
		getContentResolver().delete(CalendarContract2.UploadRecords.contentUri, idSelection(record.id), null);
	}

	private String idSelection(long id) {
		// The id is a long, so the selection needs no quoting; e.g. 17 gives "_id=17".
		return "_id=" + id;
	}

	private List<UploadRecord> readRecords(Cursor c) {
		List<UploadRecord> ret = new ArrayList<UploadRecord>();
		// Reads every row; an empty cursor yields an empty list.
		while (c.moveToNext()) {
			UploadRecord r = new UploadRecord();
			r.name = c.getString(idxName);
			r.localPath = c.getString(idxLocalPath);
			r.type = c.getString(idxType);
			r.deviceId = c.getString(idxDeviceId);
			r.userId = c.getString(idxUserId);
			r.description = c.getString(idxDescription);
			r.uploaded = c.getInt(idxUploaded);
			r.deleted = c.getInt(idxDeleted);
			r.createdTime = c.getLong(idxCreatedTime);
			r.id = c.getLong(idxId);
			ret.add(r);
		}
		return ret;
	}

	private boolean isEmptyString(String s) {
		return s == null || "".equals(s);
	}

	private boolean canUpload(String fileName) {
		String state = Environment.getExternalStorageState();
		File file = new File(fileName);
		// Requires both a MEDIA_MOUNTED external storage state and an existing file.
		return Environment.MEDIA_MOUNTED.equals(state) && file.exists();
	}

}
