/*
 * Loads image bitmaps for a file path on one background HandlerThread, and downloads the file
 * first when it is missing locally. load() returns a LoadRequest. Calling that request's load()
 * registers a listener and posts a LoadTask, which decodes through BitmapCache and passes results
 * to the listeners through EventBus. pendingTasks maps a path to the request whose download is
 * running, so later calls for that path reuse that request and its listener list instead of
 * starting another download. Each notification pass clears the listener list after calling it.
 */
package cn.norvavio.note.edit.image;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import cn.norvavio.note.base.Logger;
import cn.norvavio.note.base.NoteStore;
import cn.norvavio.note.base.ResultCallback;
import cn.norvavio.note.base.event.EventBus;
import cn.norvavio.note.core.util.FileUtils2;
import cn.norvavio.note.core.util.ImageFinder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AsyncImageLoader<T> {

    static final String TAG = "AsyncImageLoadThread";
    private HandlerThread loaderThread;
    private Handler handler;
    /**
     * Created lazily by getInstance and then shared by every caller.
     */
    private static AsyncImageLoader instance;
    /**
     * Maps a path to the request that is downloading it. An entry is added only when a download
     * starts, and removed when a decode succeeds or the download callback runs, so a path that
     * decodes straight from disk is never listed.
     */
    private Map<String, LoadRequest> pendingTasks;

    /**
     * onStart is called synchronously from LoadRequest.load. onResult receives the bitmap, or null
     * when the download failed or the downloaded file did not decode.
     */
    public interface LoadListener<T> {

        void onStart();

        void onResult(T result);

        void onError(Exception ex);
    }

    public static AsyncImageLoader getInstance() {
        if (instance == null) {
            instance = new AsyncImageLoader();
        }
        return instance;
    }

    /**
     * Returns the request already downloading this path, or a new request bound to path, bounds
     * and folder. A new request starts nothing until its load() is called. The width and height of
     * bounds give the target decode size.
     */
    public LoadRequest<Bitmap> load(final String path, final Rect bounds, final String folder) {
        ensureLoaderThread();
        LoadRequest task;
        if (pendingTasks.containsKey(path)) {
            task = pendingTasks.get(path);
            Logger.debug(TAG, path + " the task is exist");
        } else {
            task = new LoadRequest<Bitmap>() {

                Runnable task;

                List<LoadListener<Bitmap>> listeners = new ArrayList<>();

                // The listener list is shared with every LoadTask this request posts, so a
                // listener added during a running download is answered by that download's
                // callback. A task is posted only when the path is not pending; otherwise the
                // listener just waits in the list.
                @Override
                public void load(LoadListener<Bitmap> loadListener) {
                    loadListener.onStart();
                    listeners.add(loadListener);
                    if (!pendingTasks.containsKey(path)) {
                        task = new LoadTask(this, listeners, path, bounds, folder);
                        handler.post(task);
                    }
                }
            };
        }
        return task;
    }

    /**
     * Lazily starts the loader thread, its handler and pendingTasks. load() calls this first
     * because it uses both the handler and pendingTasks.
     */
    private void ensureLoaderThread() {
        if (loaderThread == null) {
            loaderThread = new HandlerThread(TAG);
            loaderThread.start();
            handler = new Handler(loaderThread.getLooper());
            pendingTasks = new HashMap<>();
        }
    }

    /**
     * Returns the cached bitmap for path, and on a miss decodes and caches it first. The cache is
     * keyed by path alone, so bounds only matter for the first decode of a path. Any exception
     * yields null.
     */
    public static Bitmap decodeBitmap(String path, Rect bounds) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapCache.getInstance().get(path, bounds.width(), bounds.height());
            if (bitmap == null && BitmapCache.getInstance().preload(path, bounds.width(), bounds.height())) {
                bitmap = BitmapCache.getInstance().get(path, bounds.width(), bounds.height());
            }
        } catch (Exception ex) {
        }
        return bitmap;
    }

    /**
     * Runs on the loader thread for one request, with three outcomes: the bitmap decodes; the file
     * is missing and no download is pending, so this task starts one; or the file is missing and
     * another request is downloading it, so the listeners move to that request. When the file
     * exists but does not decode, no listener is called.
     */
    private class LoadTask implements Runnable {

        String path;
        Rect bounds;
        List<LoadListener<Bitmap>> listeners;
        final String folder;
        LoadRequest request;

        public LoadTask(LoadRequest request, List<LoadListener<Bitmap>> listeners, String path, Rect bounds, String folder) {
            this.path = path;
            this.bounds = bounds;
            this.listeners = listeners;
            this.request = request;
            this.folder = folder;
        }

        @Override
        public void run() {
            try {
                Bitmap bitmap = decodeBitmap(path, bounds);
                if (bitmap != null) {
                    pendingTasks.remove(path);
                    EventBus.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            for (LoadListener<Bitmap> listener : listeners) {
                                listener.onResult(bitmap);
                            }
                            // Cleared so that a later task of the same request does not answer
                            // these listeners again.
                            listeners.clear();
                        }
                    });
                } else {
                    File file = new File(path);
                    if (!file.exists() && !pendingTasks.containsKey(path)) {
                        // Registered before the download starts, so load() calls for this path in
                        // the meantime return this request and only add listeners to it.
                        pendingTasks.put(path, request);
                        // The remote name is derived from the file-name part of path; after a
                        // successful download the code decodes path again.
                        final String localPath = ImageFinder.getRemoteName(FileUtils2.getFileName(path));
                        NoteStore.download(folder, localPath, path, new ResultCallback<Boolean>() {
                            @Override
                            public void onResult(Boolean b) {
                                // Removed before listeners are notified, so a retry after a
                                // failure can start a new download.
                                pendingTasks.remove(path);
                                if (b) {
                                    // Even after a successful download, listeners get null if this
                                    // decode fails.
                                    final Bitmap bitmap1 = decodeBitmap(path, bounds);
                                    Logger.debug(TAG, "loading finished ");
                                    EventBus.getInstance().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (bitmap1 != null) {
                                                for (LoadListener<Bitmap> listener : listeners) {
                                                    listener.onResult(bitmap1);
                                                }
                                            } else {
                                                for (LoadListener<Bitmap> listener : listeners) {
                                                    listener.onResult(null);
                                                }
                                            }
                                            listeners.clear();
                                        }
                                    });
                                } else {//失败了。
                                    EventBus.getInstance().post(new Runnable() {
                                        @Override
                                        public void run() {
                                            for (LoadListener<Bitmap> listener : listeners) {
                                                listener.onResult(null);
                                            }
                                            listeners.clear();
                                        }
                                    });

                                }
                            }
                        });
                    } else if (!file.exists() && pendingTasks.get(path) != request) {
                        // Another request is already downloading this path; hand these listeners
                        // over to it so they are answered when that download finishes.
                        EventBus.getInstance().post(new Runnable() {
                            @Override
                            public void run() {
                                // The list is copied and cleared first because target.load adds to
                                // this same list when target is this request. Each listener is
                                // wrapped so that its onStart is not called a second time.
                                List<LoadListener<Bitmap>> waiting = new ArrayList<>(listeners);
                                listeners.clear();
                                for (final LoadListener<Bitmap> listener : waiting) {
                                    LoadRequest target = pendingTasks.get(path);
                                    // The download may have finished before this runnable ran. In
                                    // that case the listener reloads through this request, which
                                    // posts a fresh task.
                                    if (target == null) {
                                        target = request;
                                    }
                                    target.load(new LoadListener<Bitmap>() {
                                        @Override
                                        public void onStart() {
                                        }

                                        @Override
                                        public void onResult(Bitmap result) {
                                            listener.onResult(result);
                                        }

                                        @Override
                                        public void onError(Exception ex) {
                                            listener.onError(ex);
                                        }
                                    });
                                }
                            }
                        });
                    }

                }
            } catch (Exception ex) {
                // Exceptions are only logged; the listeners of this run are not called.
                Log.e(TAG, ex.toString());
            }
        }
    }
}
