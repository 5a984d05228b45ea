package com.velberia.crypto;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for the app's short background jobs.
 */
public final class ThreadPools {

    /**
     * Cached pool: threads are created as needed and reused, and idle ones end after a minute.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private ThreadPools() {
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
