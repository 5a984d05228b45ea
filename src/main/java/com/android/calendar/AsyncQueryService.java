/*
 * Extends AsyncQueryHandler in two ways. Each delayed start method wraps the plain base method in
 * a Runnable, which runDelayed either runs at once on the caller's thread or posts to the main
 * looper. Batches run on an AsyncTask in the shared thread pool, and onPostExecute passes their
 * results to onBatchComplete. Tokens come from a static counter shared by all instances in the
 * process. updateEvent writes directly through the content resolver and blocks until the provider
 * returns.
 */
package com.android.calendar;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velberia.calendar.provider.CalendarContract2;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs provider operations off the main thread and reports them back on it, like
 * AsyncQueryHandler, with an optional delay before an operation starts and a batch operation.
 * Subclasses override the on...Complete callbacks; the token and cookie come back unchanged.
 */
public class AsyncQueryService extends AsyncQueryHandler {
    private static final String TAG = "AsyncQueryService";
    /**
     * The counter is static, so separate instances never hand out the same token until it wraps
     * around; the first token is 1.
     */
    private static final AtomicInteger tokens = new AtomicInteger(0);

    private final Context context;
    private final Handler delayHandler = new Handler(Looper.getMainLooper());

    public AsyncQueryService(Context context) {
        super(context.getContentResolver());
        this.context = context;
    }

    /**
     * A token that no other operation of this process has used yet.
     */
    public final int nextToken() {
        return tokens.incrementAndGet();
    }

    public final int getNextToken() {
        return nextToken();
    }

    public final void startInsert(final int token, final Object cookie, final Uri uri,
            final ContentValues values, long delayMillis) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                // The four-argument call resolves to the inherited AsyncQueryHandler method, not
                // to this overload, so the Runnable does not recurse.
                startInsert(token, cookie, uri, values);
            }
        }, delayMillis);
    }

    public final void startUpdate(final int token, final Object cookie, final Uri uri,
            final ContentValues values, final String selection, final String[] selectionArgs,
            long delayMillis) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                startUpdate(token, cookie, uri, values, selection, selectionArgs);
            }
        }, delayMillis);
    }

    public final void startDelete(final int token, final Object cookie, final Uri uri,
            final String selection, final String[] selectionArgs, long delayMillis) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                startDelete(token, cookie, uri, selection, selectionArgs);
            }
        }, delayMillis);
    }

    /**
     * Applies the operations as one provider batch on a background thread; onBatchComplete gets the
     * results (null when the batch failed) on the main thread.
     */
    public final void startBatch(final int token, final Object cookie, final String authority,
            final ArrayList<ContentProviderOperation> ops, long delayMillis) {
        runDelayed(new Runnable() {
            @Override
            public void run() {
                // Each batch gets a new task, because an AsyncTask can run only once. The thread
                // pool executor lets several batches run in parallel, so their order of completion
                // is not fixed.
                new BatchTask(token, cookie, authority, ops).executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, delayMillis);
    }

    public final void applyBatch(int token, Object cookie, String authority,
            ArrayList<ContentProviderOperation> ops, long delayMillis) {
        startBatch(token, cookie, authority, ops, delayMillis);
    }

    /**
     * Writes the values to one event row at once, so a refresh sent right after sees them.
     */
    public int updateEvent(ContentValues values, long eventId, Context context) {
        // The row uri is the contentUri of CalendarColumns2 with the event id appended. The
        // returned count is whatever the provider's update reports. The context argument is used
        // here, not the one held by this instance.
        Uri uri = ContentUris.withAppendedId(CalendarContract2.CalendarColumns2.contentUri, eventId);
        return context.getContentResolver().update(uri, values, null, null);
    }

    /**
     * Does nothing by default; subclasses override it to receive batch results.
     */
    protected void onBatchComplete(int token, Object cookie, ContentProviderResult[] results) {
    }

    private void runDelayed(Runnable runnable, long delayMillis) {
        // A delay of zero or less runs the operation immediately on the caller's thread. A
        // positive delay runs it later on the main thread, whatever thread made the call.
        if (delayMillis > 0) {
            delayHandler.postDelayed(runnable, delayMillis);
        } else {
            runnable.run();
        }
    }

    private class BatchTask extends AsyncTask<Void, Void, ContentProviderResult[]> {
        private final int token;
        private final Object cookie;
        private final String authority;
        private final ArrayList<ContentProviderOperation> ops;

        BatchTask(int token, Object cookie, String authority,
                ArrayList<ContentProviderOperation> ops) {
            this.token = token;
            this.cookie = cookie;
            this.authority = authority;
            this.ops = ops;
        }

        @Override
        protected ContentProviderResult[] doInBackground(Void... params) {
            try {
                return context.getContentResolver().applyBatch(authority, ops);
            } catch (Exception e) {
                Log.w(TAG, "batch failed: " + e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ContentProviderResult[] results) {
            // AsyncTask calls onPostExecute on the main thread, which is why onBatchComplete can
            // touch UI directly.
            onBatchComplete(token, cookie, results);
        }
    }
}
