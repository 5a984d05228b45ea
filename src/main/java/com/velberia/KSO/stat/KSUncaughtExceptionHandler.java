/*
 * Thread.UncaughtExceptionHandler that, before passing a crash on, writes the stack trace and the
 * crash time in milliseconds into a private properties file named from a fixed prefix, the time
 * and a fixed suffix. The static getCrashFiles finds those files in the app's files dir by the
 * same prefix and suffix, so the two must stay in step.
 */
package com.velberia.KSO.stat;

import android.content.Context;

import com.velberia.KSO.stat.Utils.LogUtil;

import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

/**
 * Saves each uncaught exception as a properties file (stackTrace, crashTime) in the files dir,
 * where KSOStat picks it up at the next start, then hands the crash on to the previous handler.
 */
public class KSUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String CRASH_FILE_PREFIX = "kso_crash_";
    private static final String CRASH_FILE_SUFFIX = ".properties";

    private final Context mContext;
    private final Thread.UncaughtExceptionHandler mPreviousHandler;

    public KSUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        mContext = context;
        mPreviousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        // The file is saved before the crash is handed on, so it is written even if the next
        // handler ends the process.
        saveCrashFile(throwable);
        if (mPreviousHandler != null) {
            // Without a previous handler, the crash ends here once it is saved.
            mPreviousHandler.uncaughtException(thread, throwable);
        }
    }

    private void saveCrashFile(Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));
        // The same millisecond value names the file and is stored as crashTime, giving names of
        // the form kso_crash_<millis>.properties.
        long crashTime = System.currentTimeMillis();
        Properties properties = new Properties();
        properties.setProperty("stackTrace", stackTrace.toString());
        properties.setProperty("crashTime", String.valueOf(crashTime));
        try {
            // MODE_PRIVATE replaces any file of the same name and keeps it readable by this app
            // only.
            FileOutputStream outputStream = mContext.openFileOutput(
                    CRASH_FILE_PREFIX + crashTime + CRASH_FILE_SUFFIX, Context.MODE_PRIVATE);
            properties.store(outputStream, null);
            outputStream.close();
        } catch (Exception e) {
            // Any failure is only logged, and only when logging is on, so the crash still reaches
            // the previous handler.
            LogUtil.e(KSOStat.TAG, "Save crash file failed", e);
        }
    }

    public static String[] getCrashFiles(Context context) {
        // File.list returns null when the directory cannot be read, so callers must handle null as
        // well as an empty array.
        return context.getFilesDir().list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(CRASH_FILE_PREFIX) && name.endsWith(CRASH_FILE_SUFFIX);
            }
        });
    }
}
