/*
 * Measures named spans of elapsed time together with a count of database operations, writing the
 * results to logcat. startTimingWithPoint stores a record under a key with the start time and the
 * current operation count. countDbOperation increments the shared counter. endTiming or
 * endTimingWithPoint looks up the key, logs the elapsed milliseconds and the operation delta, and
 * removes the record. The records map is read and written only while holding the single lock.
 */
package com.velberia.util2;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class PerformanceTimer {
    /**
     * While false, the start, count and end methods return without recording or logging.
     */
    private static boolean enabled = false;

    /**
     * Keyed by a caller-chosen key; starting again with the same key replaces the earlier record.
     */
    private static Map<String, PerfRecord> records = new HashMap<String, PerfRecord>();
    /**
     * Running total; each record keeps its value at start so the end log reports only the
     * operations in between.
     */
    private static long dbOperCount = 0;
    private static Lock lock = new ReentrantLock();
    
    private static class PerfRecord {
        long startTime;
        long startDbOperCount;
        String startPoint;
        String name;
        Map<String, Object> extras = new HashMap<String, Object>();

        PerfRecord(String startPoint, String name) {
            this.startTime = SystemClock.elapsedRealtime();
            this.startDbOperCount = dbOperCount;
            this.startPoint = startPoint;
            this.name = name;
        }
    }

    public static void startTiming(String key, String name) {
        startTimingWithPoint(key, name, null);
    }

    public static void startTimingWithPoint(String key, String name, String startPoint) {
        if (!enabled)
            return;
        lock.lock();
        try {
            records.put(key, new PerfRecord(startPoint,name));
            Log.e("PerformanceDataMark", buildMarkMessage(name,dbOperCount,true));
        } finally {
            lock.unlock();
        }
    }
    
    
    /**
     * Builds a semicolon-separated key:value line such as
     * name:load;type:start_point;time:...;db_oper_count:3; its time is wall-clock
     * System.currentTimeMillis, while durations use elapsedRealtime.
     */
    public static String buildMarkMessage(String name, long dbOperCount, boolean pb){
        StringBuilder builder=new  StringBuilder();
        builder.append("name").append(":").append(name).append(";");
        builder.append("type").append(":");
        if(pb){
            builder.append("start_point");
        }else{
            builder.append("end_point");
        }
        builder.append(";");
        builder.append("time").append(":").append(System.currentTimeMillis()).append(";");
        builder.append("db_oper_count").append(":").append(dbOperCount).append(";");
        return builder.toString();
    }

    /**
     * Adds one per call when enabled.
     */
    public static void countDbOperation(int count) {
        if (enabled) {
            dbOperCount += 1;
        }
    }

    public static void endTiming(String key, String endPoint) {
        logTiming(key, null, endPoint, true);
    }

    public static void endTimingWithPoint(String key, String varArg, String endPoint) {
        logTiming(key, varArg, endPoint, true);
    }
    
    /**
     * Reads the clock before taking the lock, so time spent waiting is not counted; an unknown or
     * already ended key logs nothing. Example: a record started at 1000 ms with 5 operations and
     * ended at 1250 ms with 8 logs name;time:250ms;db_oper_count:3. Start and end points appear
     * when non-empty, then any extras, then an end_point mark line.
     */
    private static void logTiming(String key, String varArg, String endPoint, boolean remove) {
        if (!enabled)
            return;
        long endTime = SystemClock.elapsedRealtime();
        lock.lock();
        try {
            PerfRecord record = records.get(key);
            if (record != null) {
                long duration = endTime - record.startTime;
                long opCount = dbOperCount - record.startDbOperCount;
                StringBuilder sb = new StringBuilder(record.name+";");
                if (!TextUtils.isEmpty(record.startPoint)) {
                    sb.append("start_point:" + record.startPoint+";");
                }
                if (!TextUtils.isEmpty(endPoint)) {
                    sb.append("end_point:" + endPoint+";");
                }
                sb.append("time:" + duration + "ms;");
                sb.append("db_oper_count:" + opCount);
                if (record.extras != null) {
                    Iterator<String> keyIter = record.extras.keySet().iterator();
                    while (keyIter.hasNext()) {
                        String ek = keyIter.next();
                        sb.append(";" + ek + ":" + record.extras.get(ek));
                    }
                }
                Log.e("PerformanceData", sb.toString());
                Log.e("PerformanceDataMark", buildMarkMessage(record.name,dbOperCount,false));
                if (remove) {
                    records.remove(key);
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
