/*
 * Sends pending event moves between calendars to the server and updates local rows to match. Each
 * MoveRecords row names an event and its source and destination calendars by local id and, where
 * known, by sync id. moveEvents fills in missing sync ids from CalendarColumns2 and CalendarModel,
 * calls the server, and on success deletes the record and points the event's calendar_id at the
 * destination. getMovedCalendarIds is the only public entry and returns the local ids of the
 * calendars touched by each successful move.
 */
package com.velberia.calendar.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.calendar.CalendarModel;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.model.Result;
import com.velberia.calendar.resultBean.model.Event;
import com.velberia.calendar.service.CalendarApiClient;
import com.velberia.log.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;

public class MoveSyncHandler {
    private Context context;
    private CalendarApiClient service;

    public MoveSyncHandler(Context context, CalendarApiClient calendarApiClient) {
        this.context = context;
        this.service = calendarApiClient;
    }


    /**
     * The result holds the calendars to reload and can be empty.
     */
    public HashSet<Long> getMovedCalendarIds() {
        // Each call runs the whole move pass again; the result is not cached.
        return moveEvents();
    }


    /**
     * moveEvents reads columns by these indexes, so reordering entries changes which value each
     * getLong or getString call reads.
     */
    private static final String[] EVENT_PROJECTION = new String[]{
            "_id",                     // 0
            "event_local_id",          // 1
            "event_sync_id",           // 2
            "src_cal_local_id",        // 3
            "src_cal_sync_id",         // 4
            "dest_cal_local_id",       // 5
            "dest_cal_sync_id",        // 6
            "event_original_sync_id",  // 7
            "event_original_local_id", // 8
    };

    /**
     * moveEvents reads these columns by index 0, 1 and 2, in this order.
     */
    private static final String[] CALENDAR_SYNC_COLUMNS = new String[]{
            "_sync_id",
            "original_sync_id",
            "calendar_id",
    };

    private HashSet<Long> moveEvents() {
        Cursor c = context.getContentResolver().query(CalendarContract2.MoveRecords.contentUri,
                EVENT_PROJECTION, null, null, null);
        // A HashSet, so a calendar touched by several moves appears only once.
        HashSet<Long> needReloadSourceIds = new HashSet<>();
        if (c != null) {
            try {
                if(c.getCount() > 0){
                    while(c.moveToNext()) {
                        long id = c.getLong(0);
                        long eventLocalId = c.getLong(1);
                        String eventSyncId = c.getString(2);
                        String eventOriginSyncId = c.getString(7);
                        long eventOriginalLocalId = c.getLong(8);
                        long srcCalLocalId = c.getLong(3);
                        String srcCalSyncId = c.getString(4);
                        long destCalLocalId = c.getLong(5);
                        String destCalSyncId = c.getString(6);
                        // Sync ids are looked up only when the record lacks one and its local
                        // event id is positive.
                        if(TextUtils.isEmpty(eventSyncId) && eventLocalId > 0) {// get eventSyncId
                            Uri calUri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, eventLocalId);
                            Cursor calCursor = context.getContentResolver().query(calUri, CALENDAR_SYNC_COLUMNS, null, null, null);
                            if(calCursor != null){
                                if(calCursor.getCount() > 0){
                                    long realCalLocalId = -1;
                                    // If several rows come back, the values from the last row are
                                    // the ones kept.
                                    while(calCursor.moveToNext()){
                                        eventSyncId = calCursor.getString(0);
                                        eventOriginSyncId = calCursor.getString(1);
                                        realCalLocalId = calCursor.getLong(2);
                                    }
                                    // A positive calendar_id that differs from the recorded source
                                    // means the record no longer matches, so every record for this
                                    // event is deleted and the row is skipped.
                                    if(realCalLocalId > 0 && realCalLocalId != srcCalLocalId){
                                        String where = "event_local_id=" + eventLocalId;
                                        context.getContentResolver().delete(CalendarContract2.MoveRecords.contentUri, where, null);
                                        calCursor.close();
                                        continue;
                                    }
                                }else{
                                    // With no matching row, the records for this event are deleted
                                    // but processing goes on; eventSyncId stays empty, so the
                                    // check below skips the row.
                                    String where = "event_local_id=" + eventLocalId;
                                    context.getContentResolver().delete(CalendarContract2.MoveRecords.contentUri, where, null);
                                }
                                calCursor.close();
                            }
                        }
                        if(TextUtils.isEmpty(srcCalSyncId)){
                            // If no model is found, srcCalSyncId stays empty and the row is
                            // skipped below.
                            CalendarModel model = CalendarModel.queryById(context, srcCalLocalId);
                            if (model != null){
                                srcCalSyncId = model.getSyncId();
                            }
                        }
                        if(TextUtils.isEmpty(destCalSyncId)){
                            // If no model is found, destCalSyncId stays empty and the row is
                            // skipped below.
                            CalendarModel model = CalendarModel.queryById(context, destCalLocalId);
                            if(model != null){
                                destCalSyncId = model.getSyncId();
                            }
                        }
                        // A row that cannot be sent yet stays in the cache for the next run. This
                        // holds for the final row as well.
                        if(TextUtils.isEmpty(eventSyncId) || TextUtils.isEmpty(srcCalSyncId) || TextUtils.isEmpty(destCalSyncId)){
                            continue;
                        }
                        if(TextUtils.isEmpty(eventOriginSyncId)){
                            // With no original sync id, the event's own sync id is sent instead.
                            eventOriginSyncId = eventSyncId;
                        }
                        // A null result or a nonzero code leaves the record in place for another
                        // run.
                        Result result = service.queryEvents(srcCalSyncId, eventOriginSyncId, destCalSyncId, true, null);
                        LogUtils.warn("MoveSyncHandler", "move event:" + result);
                        if(result == null || result.getCode() != 0){
                            LogUtils.warn("MoveSyncHandler", "move event error:" + (result != null ? result.getReason() : null));
                            continue;
                        }
                        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
                        // Both calendars are marked for reload as soon as the server accepts the
                        // move, even if the local batch below then fails.
                        needReloadSourceIds.add(srcCalLocalId);
                        needReloadSourceIds.add(destCalLocalId);
                        //  remove CalendarCacheTable element
                        String selectString = "_id=? OR event_original_local_id=? OR event_local_id=? ";
                        // The arguments are listed as id, original, event, in the same order as
                        // the placeholders _id, original, event.
                        String[] selectionArgs = {String.valueOf(id), String.valueOf(eventOriginalLocalId), String.valueOf(eventLocalId)};
                        // Deletes this record and also any record that shares its original or
                        // event local id.
                        ContentProviderOperation cpo = ContentProviderOperation.newDelete(CalendarContract2.MoveRecords.contentUri)
                                .withSelection(selectString, selectionArgs)
                                .build();
                        ops.add(cpo);
                        // change event CALENDAR_ID
                        Event event = (Event) result.getData();
                        // calendar_id changes only when the reply carries data; otherwise only the
                        // records are removed.
                        if(event != null){
                            Uri uri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, eventLocalId);
                            ContentValues values = new ContentValues();
                            values.put("calendar_id", destCalLocalId);
                            cpo = ContentProviderOperation.newUpdate(uri).withValues(values).build();
                            ops.add(cpo);
                        }
                        if(!ops.isEmpty()){
                            // Each row gets its own batch, so earlier moves stay applied if a
                            // later row throws.
                            context.getContentResolver().applyBatch("com.velberia.calendar", ops);
                        }
                    }
                }
            }catch (Exception e){
                // Any exception, including one from applyBatch, ends the loop; the remaining
                // records wait for the next run, and the ids gathered so far are still returned.
                LogUtils.warn("MoveSyncHandler", "move event error:" + e.getMessage());
                e.printStackTrace();
            } finally {
                // Closed on every path; each calCursor opened inside the loop is closed on its
                // own.
                c.close();
            }
        }
        return needReloadSourceIds;
    }


}
