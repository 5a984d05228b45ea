/*
 * Wraps a thumbnail task in a weak reference for use as an ImageView tag, so the view never keeps
 * the task reachable; getWorker returns null once the task is collected.
 */
package com.velberia.filemanager.thumbnail;

import java.lang.ref.WeakReference;

public class WeakWorkerHolder
{
    private final WeakReference<ThumbnailBitmapWorkerTask> workerRef;

    public WeakWorkerHolder(final ThumbnailBitmapWorkerTask workerTask)
    {
        workerRef = new WeakReference<ThumbnailBitmapWorkerTask>(workerTask);
    }

    public ThumbnailBitmapWorkerTask getWorker()
    {
        return workerRef.get();
    }
};
