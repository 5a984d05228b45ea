/*
 * Captures this app's own logcat output into a file and manages the single cached log file kept
 * for upload. dumpLogsToFile gets the app's pid from getPidByPackageName, dumps the system log
 * once and writes only the lines that mention that pid. getLastUploadLogFile checks the log
 * directory and returns its one file only while it is still usable, removing stale, mismatched or
 * surplus entries through the recursive deleteFile. All members are static and share no state.
 */
package com.velberia.calendar.feedback;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.text.TextUtils;

import com.velberia.mail.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class LogUploadUtils {

    /** 日志搜集最后一次上传文件目录名称 **/
    public static final String LOG_FILE_DIR = "debug_log";
    /** 日志搜集最后一次上传文件名称后缀 **/
    public static final String LOG_FILE_SUFFIX = ".txt";

    /**
     * 上传日志文件文件名称包含的信息个数
     */
    public static final int LOG_NAME_WITH_ACCOUNT_COUNT = 4;

    /**
     * 允许上传的日志文件的最大时间间隔 半小时
     */
    private static final long UPLOAD_LAST_LOG_MAX_TIME = 30 * 60 * 1000L;

    /**
     * 把本应用进程的相关log写到dumpPath
     * @return true:日志信息存在并且成功写入文件.
     */
    public static boolean dumpLogsToFile(Context context, File dumpPath) {

        boolean successful = false;
        BufferedInputStream in = null;
        BufferedOutputStream bos = null;
        Process mProcess = null;
        BufferedReader br = null;
        try {
            // An app's main process is named after its package by default, so this finds its pid,
            // or -1 when no process matches.
            int emailPid = getPidByPackageName(context, context.getPackageName());

            // With no pid the method returns false without creating dumpPath.
            if (emailPid > 0) {
                String strEmailPid = String.valueOf(emailPid);
                // The -d option dumps the current buffer and exits, so the read loop ends at end
                // of stream; -v time adds a timestamp to each line.
                mProcess = Runtime.getRuntime().exec("logcat -d -v time");
                br = new BufferedReader(new InputStreamReader(
                        mProcess.getInputStream()));
                bos = new BufferedOutputStream(new FileOutputStream(dumpPath));
                byte[] ln = ("\n").getBytes();
                String line;
                // 只保留包含本进程pid的日志行
                while ((line = br.readLine()) != null) {
                    // A substring test, so pid 123 also keeps a line containing 41234.
                    if (line.contains(strEmailPid)) {
                        bos.write(line.getBytes());
                        bos.write(ln);
                    }
                }
                successful = true;
            }
        } catch (IOException e) {
            LogUtils.w(LogUtils.TAG, e, "dumpLogsToFile IOException");
            // Removes a partly written file so no truncated log is left behind.
            if (dumpPath.exists()) {
                dumpPath.delete();
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mProcess != null)
                mProcess.destroy();
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LogUtils.w(LogUtils.TAG, e, "close br IOException");
                }
            }
        }

        return successful;
    }

    /**
     * 获取上一次上传完成后最后一次上传的日志文件
     * 
     * @return 仍可使用的日志文件，没有则返回null
     */
    public static File getLastUploadLogFile(File file, long nowTime,
            String uniqueId) {
        File[] files = file.listFiles();

        File lastFile = null;
        if (files != null && files.length != 0) {
            // 日志文件夹下面不能有超过1个文件
            if (files.length > 1) {
                // More than one entry breaks the one-file rule: every entry, subdirectories and
                // their contents included, is deleted and null is returned.
                for (File f : files) {
                    deleteFile(f);
                }
            } else {
                lastFile = files[0];
                // The file is kept only if it was modified at most 30 minutes (1,800,000 ms)
                // before nowTime, its name starts with a non-empty uniqueId, and it is not empty;
                // a file 40 minutes old gives 2,400,000 > 1,800,000 and is deleted.
                if (lastFile != null && lastFile.isFile()) {
                    // 日志文件与文件夹下文件不匹配 或者日志文件超过最大间隔时间
                    if (UPLOAD_LAST_LOG_MAX_TIME < (nowTime - lastFile
                            .lastModified())
                            || TextUtils.isEmpty(uniqueId)
                            || !lastFile.getName().startsWith(uniqueId)
                            || lastFile.length() == 0) {
                        // 删除日志文件
                        lastFile.delete();
                        lastFile = null;
                    }
                } else {
                    // A lone subdirectory is left in place and not reused.
                    lastFile = null;
                }
            }
        }
        return lastFile;
    }

    /**
     * Deletes children first because File.delete fails on a non-empty directory, and returns false
     * at the first entry that cannot be removed.
     */
    private static boolean deleteFile(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteFile(new File(file, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return file.delete();
    }

    private static int getPidByPackageName(Context context, String pkgName) {

        int pid = -1;
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> plist = am
                .getRunningAppProcesses();
        if (plist == null || plist.size() == 0)
            return pid;

        String name;
        for (int i = 0; i < plist.size(); i++) {
            try {
                RunningAppProcessInfo info = plist.get(i);
                name = info.processName;
                // Needs an exact name match; an entry that throws is logged and skipped.
                if (pkgName.equals(name)) {
                    pid = info.pid;
                    break;
                }
            } catch (Exception e) {
                LogUtils.w(LogUtils.TAG, e, "getPidByPackageName Exception");
            }

        }

        return pid;

    }
}
