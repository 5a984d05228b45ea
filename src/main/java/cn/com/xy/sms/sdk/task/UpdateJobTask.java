package cn.com.xy.sms.sdk.task;

import android.os.Process;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread pools of the SDK's services, and the naming of the threads that run their tasks.
 */
public class UpdateJobTask {

    public static final ExecutorService domainExecutor = Executors.newSingleThreadExecutor();
    /**
     * poolExecutor, parseExecutor and urlPool have two threads each. The single-thread executors
     * run their tasks one at a time in submit order.
     */
    public static final ExecutorService poolExecutor = Executors.newFixedThreadPool(2);
    public static final ExecutorService queryExecutor = Executors.newSingleThreadExecutor();
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final ExecutorService parseExecutor = Executors.newFixedThreadPool(2);
    private static final ExecutorService urlPool = Executors.newFixedThreadPool(2);

    public static ExecutorService getParseExecutor() {
        return parseExecutor;
    }

    public static ExecutorService getUrlPool() {
        return urlPool;
    }

    /** Names the current pool thread and sets its Linux priority (e.g. 10 = background). */
    public static void prepareThread(String name, int priority) {
        // Pool threads are reused, so the name and priority carry over to the next task unless it
        // sets its own.
        Thread.currentThread().setName(name);
        // Lower values get more CPU time. The setting applies to the calling thread only.
        Process.setThreadPriority(priority);
    }

    public static void preparePool(String name, int priority) {
        prepareThread(name, priority);
    }

    public static void setThreadNameAndPriority(String name, int priority) {
        prepareThread(name, priority);
    }
}
