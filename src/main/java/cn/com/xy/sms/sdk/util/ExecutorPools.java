/*
 * Fixed-size thread pools, held in static fields and created when the class is first loaded, each
 * for its own kind of work. Pools of size one run their tasks one at a time in the order they were
 * submitted.
 */
package cn.com.xy.sms.sdk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A collection of thread pools for the application.
 */
public final class ExecutorPools {

    public final static ExecutorService queryExecutor = Executors.newFixedThreadPool(1);
    
    /**
     * Up to five network tasks run at once, and any further tasks wait in the queue.
     */
    public final static ExecutorService networkExecutor = Executors.newFixedThreadPool(5);

    /**
     * This pool runs two tasks at a time.
     */
    public static final ExecutorService countingExecutor = Executors.newFixedThreadPool(2);

    public final static ExecutorService asyncExecutor = Executors.newFixedThreadPool(1);
    
    public final static ExecutorService backgroundExecutor = Executors.newFixedThreadPool(1);

    public final static ExecutorService databaseExecutor = Executors.newFixedThreadPool(1);

    public final static ExecutorService auxiliaryExecutor = Executors.newFixedThreadPool(1);

    public final static ExecutorService miscExecutor = Executors.newFixedThreadPool(1);
}
