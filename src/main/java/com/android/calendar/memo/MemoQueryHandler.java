package com.android.calendar.memo;

import android.content.AsyncQueryHandler;
import android.content.Context;

/**
 * Writes memo rows off the main thread.
 */
public class MemoQueryHandler extends AsyncQueryHandler {
    /**
     * Must be created on a thread with a Looper. The results of its operations are delivered back
     * on that thread.
     */
    public MemoQueryHandler(Context context) {
        super(context.getContentResolver());
    }
}
