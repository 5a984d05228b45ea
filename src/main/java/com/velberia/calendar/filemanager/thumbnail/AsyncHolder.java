/*
 * Holds a BitmapWorkerTask weakly, so an ImageView tag can name the view's current loading task
 * without keeping that task alive.
 */
package com.velberia.calendar.filemanager.thumbnail;

import java.lang.ref.WeakReference;

public class AsyncHolder {
    private final WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;

    public AsyncHolder(BitmapWorkerTask bitmapWorkerTask) {
        mBitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
                bitmapWorkerTask);
    }

    public BitmapWorkerTask getBitmapWorkerTask() {
        return mBitmapWorkerTaskReference.get();
    }
}
