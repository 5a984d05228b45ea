/*
 * Runs event-set writes on the AsyncQueryHandler worker thread and, once a write completes,
 * reloads the row and starts SyncService with it. Each start method stamps sync_flag before
 * writing: 1 for insert, 2 for update, 3 for a pending delete. Set updates and remote deletes pass
 * the local _id as the cookie so the callback can reload the row. Removing a member flags the
 * member row and then re-saves the set, and that update's callback does the syncing.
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
import android.util.Log;

import com.velberia.calendar.provider.EventContract;
import com.velberia.calendar.service.SyncService;
import com.velberia.mail.utils.LogUtils;

/**
 * 异步操作EventSet
 */
public class EventSetAsyncHandler extends AsyncQueryHandler {
    private static final String TAG = "EventSetAsyncHandler";
    /**
     * Tokens tell the callbacks which start method issued an operation. onUpdateComplete branches
     * on UPDATE_TOKEN, DELETE_REMOTE_TOKEN and DELETE_MEMBER_TOKEN.
     */
    private static final int INSERT_TOKEN = 1;
    private static final int DELETE_LOCAL_TOKEN = 2;
    private static final int DELETE_REMOTE_TOKEN = 3;
    private static final int DELETE_MEMBER_TOKEN = 4;
    private static final int UPDATE_TOKEN = 5;

    private Context mContext;
    private static EventSetAsyncHandler mInstance;

    private EventSetAsyncHandler(ContentResolver cr, Context context) {
        super(cr);
        mContext = context;
    }

    /**
     * Lazily creates one shared instance bound to the application context. Because
     * AsyncQueryHandler is a Handler, the first call must come from a thread with a Looper, and
     * callbacks run on that thread.
     */
    public static EventSetAsyncHandler getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new EventSetAsyncHandler(context.getApplicationContext().getContentResolver(),
                    context.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    protected void onInsertComplete(int token, Object cookie, Uri uri) {
        super.onInsertComplete(token, cookie, uri);
        if (uri != null) {
            String lastPathSegment = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(lastPathSegment)) {
                Intent intent = new Intent(mContext, SyncService.class);
                EventSet eventSet = EventSet.restoreContentWithId(mContext, Long.valueOf(lastPathSegment));
                intent.putExtra("event_set", eventSet);
                intent.putExtra("msgType", 19);
                mContext.startService(intent);
            }
        }
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        super.onUpdateComplete(token, cookie, result);
        if (token != DELETE_MEMBER_TOKEN && result > 0) {
            Intent intent = new Intent(mContext, SyncService.class);
            EventSet eventSet = EventSet.restoreContentWithId(mContext, (Long) cookie);
            if (eventSet != null) {
                if (token == UPDATE_TOKEN) {
                    intent.putExtra("event_set", eventSet);
                    intent.putExtra("msgType", 19);
                } else if (token == DELETE_REMOTE_TOKEN) {
                    intent.putExtra("event_set_id", eventSet.getEventSetId());
                    intent.putExtra("msgType", 18);
                } else {
                    Log.w(TAG, "Unexpected token");
                }
                mContext.startService(intent);
            }
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        super.onDeleteComplete(token, cookie, result);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        super.onQueryComplete(token, cookie, cursor);
    }

    /**
     * 插入事件集
     * @param eventSet 要插入的事件集
     */
    public void startInsert(EventSet eventSet) {
        if (eventSet == null) {
            LogUtils.w(TAG, "eventSet is invalid");
        } else {
            ContentValues values = eventSet.toContentValues();
            values.put("sync_flag", 1);
            startInsert(INSERT_TOKEN, null, EventContract.EventSet.CONTENT_URI, values);
        }
    }

    /**
     * 删除事件集
     * @param eventSetId 事件集ID，未同步到服务器时只删除本地记录
     * @param id 本地记录ID
     */
    public void startDelete(long eventSetId, long id) {
        if (eventSetId <= 0) {
            startDelete(DELETE_LOCAL_TOKEN, id, EventContract.EventSet.CONTENT_URI, "_id=?",
                    new String[]{String.valueOf(id)});
        } else {
            ContentValues values = new ContentValues(1);
            values.put("sync_flag", 3);
            startUpdate(DELETE_REMOTE_TOKEN, id, EventContract.EventSet.CONTENT_URI, values, "event_set_id=?",
                    new String[]{String.valueOf(eventSetId)});
        }
    }

    /**
     * Does nothing if either argument is null. The set update queued second is what reaches
     * onUpdateComplete and starts the sync.
     */
    public void startDeleteMember(EventSet eventSet, User user) {
        if (eventSet != null && user != null) {
            ContentValues values = new ContentValues(1);
            values.put("sync_flag", 3);
            startUpdate(DELETE_MEMBER_TOKEN, user.getUserId(), EventContract.EventSetMember.CONTENT_URI, values, "event_set_id=? AND user_id=?",
                    new String[]{String.valueOf(eventSet.getEventSetId()), String.valueOf(user.getUserId())});
            startUpdate(eventSet);
        }
    }

    /**
     * eventSet must not be null, and its mId serves as both the WHERE argument and the cookie. An
     * mId that matches no row gives a result of 0, so nothing is synced.
     */
    public void startUpdate(EventSet eventSet) {
        ContentValues values = eventSet.toContentValues();
        values.put("sync_flag", 2);
        startUpdate(UPDATE_TOKEN, eventSet.mId, EventContract.EventSet.CONTENT_URI, values, "_id=?",
                new String[]{String.valueOf(eventSet.mId)});
    }
}
