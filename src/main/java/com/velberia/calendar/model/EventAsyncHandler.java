/*
 * Runs event inserts, deletes and updates through AsyncQueryHandler, so provider work happens off
 * the calling thread and the completion callbacks come back on the thread that first created the
 * shared instance. Each successful insert or positive update starts SyncService with msgType 5
 * and, for status 1 events, may set the alarm from the stored row. Deletes of events that have a
 * server id are written as updates with sync_flag 3, and edits as updates with sync_flag 2. Alarms
 * are cancelled before the write, while the old row can still be read.
 */
package com.velberia.calendar.model;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.velberia.calendar.notification.NotificationUtils;
import com.velberia.calendar.provider.EventContract;
import com.velberia.calendar.service.SyncService;
import com.velberia.mail.utils.LogUtils;

public class EventAsyncHandler extends AsyncQueryHandler {

    private static final String TAG = "EventAsyncHandler";

    /**
     * Passed with each request, but no callback here branches on the token.
     */
    private static final int INSERT_TOKEN = 1;
    private static final int DELETE_LOCAL_TOKEN = 2;
    private static final int DELETE_REMOTE_TOKEN = 3;
    private static final int UPDATE_TOKEN = 4;

    private Context mContext;
    private static EventAsyncHandler mInstance;

    private EventAsyncHandler(ContentResolver cr, Context context) {
        super(cr);
        mContext = context;
    }

    public static EventAsyncHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new EventAsyncHandler(context.getApplicationContext().getContentResolver(),
                    context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        super.onInsertComplete(token, cookie, uri);
        if (uri == null) {
            return;
        }
        // The new row's local id is the URI's last segment; it must parse as a long, since
        // Long.parseLong throws otherwise.
        String id = uri.getLastPathSegment();
        if (!TextUtils.isEmpty(id)) {
            Intent intent = new Intent(mContext, SyncService.class);
            intent.putExtra("msgType", 5);
            mContext.startService(intent);

            // The alarm is set here rather than before the insert because the stored row, with its
            // id, exists only now; only status 1 events get one.
            Event event = Event.restoreContentWithId(mContext, Long.parseLong(id));
            if (event != null && event.getStatus() == 1) {
                NotificationUtils.setAlarmService(mContext, event);
            }
        }
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        super.onUpdateComplete(token, cookie, result);
        // Zero rows changed starts no sync. Updates from startDelete, startDeleteByEventSet and
        // the Event form of startUpdate pass a null cookie, so they start the sync but set no
        // alarm here.
        if (result > 0) {
            Intent intent = new Intent(mContext, SyncService.class);
            intent.putExtra("msgType", 5);
            mContext.startService(intent);

            // An update from the older screens passes the local _id so its alarm is set again.
            if (cookie instanceof Long) {
                Event event = Event.restoreContentWithId(mContext, (Long) cookie);
                if (event != null && event.getStatus() == 1) {
                    NotificationUtils.setAlarmService(mContext, event);
                }
            }
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        // Local deletes end here with no sync request and no alarm work.
        super.onDeleteComplete(token, cookie, result);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        super.onQueryComplete(token, cookie, cursor);
    }

    public void startInsert(Event event) {
        if (event == null) {
            LogUtils.w(TAG, "event is invalid");
            return;
        }
        ContentValues values = event.toContentValues();
        startInsert(INSERT_TOKEN, null, EventContract.Event.CONTENT_URI, values);
    }

    public void startDelete(long eventId, long id) {
        // 从本地删除
        if (eventId <= 0) {
            // The row is read and its alarm cancelled before the delete is queued, since it cannot
            // be read afterwards.
            Event event = Event.restoreContentWithId(mContext, id);
            if (event != null && event.getStatus() == 1) {
                NotificationUtils.cancelAlarmService(mContext, event);
            }
            startDelete(DELETE_LOCAL_TOKEN, null, EventContract.Event.CONTENT_URI, "_id=?",
                    new String[] { String.valueOf(id) });
        } else {
            Event event = Event.restoreContentWithEventId(mContext, eventId);
            if (event != null && event.getStatus() == 1) {
                NotificationUtils.cancelAlarmService(mContext, event);
            }
            ContentValues values = new ContentValues(1);
            values.put("sync_flag", 3);
            startUpdate(DELETE_REMOTE_TOKEN, null, EventContract.Event.CONTENT_URI, values,
                    "event_id=?", new String[]{String.valueOf(eventId)});
        }
    }

    public void startDeleteByEventSet(EventSet eventSet) {
        ContentValues values = new ContentValues();
        values.put("sync_flag", 3);
        // Marks every event matching either the set's server id or its local id; no alarms are
        // cancelled, and eventSet must not be null.
        startUpdate(UPDATE_TOKEN, null, EventContract.Event.CONTENT_URI, values,
                "event_set_id=? or event_set_local_id=?", new String[]{String.valueOf(eventSet.getEventSetId()), String.valueOf(eventSet.getId())});
    }

    public void startUpdate(long id, Event event) {
        // The old row is read synchronously before queuing so its alarm can be cancelled; the new
        // alarm is set from the passed event at once, before the write lands.
        Event oldEvent = Event.restoreContentWithId(mContext, id);
        NotificationUtils.cancelAlarmService(mContext, oldEvent);
        NotificationUtils.setAlarmService(mContext, event);
        ContentValues values = event.toContentValues();
        values.put("sync_flag", 2);
        startUpdate(UPDATE_TOKEN, null, EventContract.Event.CONTENT_URI, values, "_id=?",
                new String[]{String.valueOf(id)});
    }

    /** Writes an event of the older screens as a new row. */
    public void startInsert(com.velberia.calendar.event.EventView event) {
        // No alarm is set here; onInsertComplete does that once the row exists.
        startInsert(INSERT_TOKEN, null, EventContract.Event.CONTENT_URI, event.toContentValues());
    }

    /** Writes the changed event of the older screens over its row, marked to be sent. */
    public void startUpdate(long id, com.velberia.calendar.event.EventView event) {
        NotificationUtils.cancelAlarmService(mContext, Event.restoreContentWithId(mContext, id));
        ContentValues values = event.toContentValues();
        values.put("sync_flag", 2);
        // Unlike the Event form, no alarm is set before the write; the Long cookie is what makes
        // onUpdateComplete set it afterwards.
        startUpdate(UPDATE_TOKEN, Long.valueOf(id), EventContract.Event.CONTENT_URI, values, "_id=?",
                new String[]{String.valueOf(id)});
    }
}
