/*
 * Sync adapter whose onPerformSync runs on the platform's sync thread. It starts
 * SyncService.startCalendarSync with the request extras and then UploadFileService.startUploadAll.
 */
package com.velberia.calendar.service;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.android.calendar.event.nlpwizard.UploadFileService;
import com.velberia.log.LogUtils;

class CalendarSyncAdapter extends AbstractThreadedSyncAdapter {

	public CalendarSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
			SyncResult syncResult) {
		LogUtils.error("SyncAdapter", "Beginning network synchronization");
		// An exception from either start call is printed and swallowed, so if the calendar sync
		// start throws, the upload start is skipped.
		try {
			SyncService.startCalendarSync(getContext(), extras);
			UploadFileService.startUploadAll(getContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
