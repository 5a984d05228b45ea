package cn.com.xy.sms.sdk.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executor of the SDK's scheduled jobs.
 */
public class TaskExecutors {
    /**
     * One thread: jobs run one at a time in the order submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
}
