package com.android.calendar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A loader that works off its queue on one background thread and hands results to the main
 * thread through mHandler. When several requests wait, only the newest is processed and the
 * older ones are skipped.
 */
public abstract class BaseLoader {
    protected Context mContext;
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected LinkedBlockingQueue<LoadRequest> mLoaderQueue;
    protected LoaderThread mLoaderThread;

    public interface LoadRequest {
        void processRequest(BaseLoader loader);

        void skipRequest(BaseLoader loader);
    }

    /**
     * Queued by shutdown(): tells the thread to stop after the requests before it.
     */
    private static class ShutdownRequest implements LoadRequest {
        @Override
        public void processRequest(BaseLoader loader) {
        }

        @Override
        public void skipRequest(BaseLoader loader) {
        }
    }

    public static class LoaderThread extends Thread {
        private final LinkedBlockingQueue<LoadRequest> queue;
        private final BaseLoader loader;

        public LoaderThread(LinkedBlockingQueue<LoadRequest> queue, BaseLoader loader) {
            this.queue = queue;
            this.loader = loader;
        }

        /**
         * An interrupt while putting the request ends the thread directly instead.
         */
        public void shutdown() {
            try {
                queue.put(new ShutdownRequest());
            } catch (InterruptedException e) {
                interrupt();
            }
        }

        @Override
        public void run() {
            // Background priority keeps loading from competing with the main thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                try {
                    LoadRequest request = queue.take();
                    // Only the last request taken is processed, and each older one gets
                    // skipRequest. For example, with A, B and C queued, A and B are skipped and C
                    // is processed.
                    while (!queue.isEmpty()) {
                        request.skipRequest(loader);
                        request = queue.take();
                    }
                    // Reached only when the shutdown request is the newest one waiting; the thread
                    // then exits without processing anything.
                    if (request instanceof ShutdownRequest) {
                        return;
                    }
                    request.processRequest(loader);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
