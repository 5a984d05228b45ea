/*
 * Exports this app's logcat lines to a file and prunes a log directory. dumpLogsToFile looks up
 * the app's pid through ActivityManager, runs logcat once in dump mode, and writes only the lines
 * that contain that pid. findLatestLogFile keeps at most one recent, non-empty file whose name
 * matches a prefix, and deletes other entries it finds.
 */
package com.velberia.util2;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.velberia.log.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

/**
 * 日志导出与日志文件管理
 * 
 */
public class LogDumper {
	/**
	 * 将当前进程的logcat日志写入指定文件
	 */
	public static boolean dumpLogsToFile(Context mContext, File logFile) {
        BufferedReader br = null;
        BufferedOutputStream bo = null;

        java.lang.Process process = null;
        BufferedInputStream bi = null;
        try {
            // The pid comes from the running process whose name equals the package name; with no
            // match the method returns false before starting logcat.
            int pid = getPidByPackageName(mContext, mContext.getPackageName());
            if (pid <= 0) {
                return false;
            }
            String pidStr = String.valueOf(pid);

            // -d dumps the current buffer and exits, so readLine reaches end of stream; -v time
            // prefixes each line with a timestamp.
            process = Runtime.getRuntime().exec("logcat -d -v time");

            br = new BufferedReader(new InputStreamReader(process.getInputStream()));

            bo = new BufferedOutputStream(new FileOutputStream(logFile));

            String line = null;

            byte[] lineBreak = "\n".getBytes();
            while ((line = br.readLine()) != null) {
                // A plain substring test, so any line containing the pid digits anywhere is
                // written, followed by a newline.
                if (line.contains(pidStr)) {
                    bo.write(line.getBytes());
                    bo.write(lineBreak);
                }
            }

            return true;
        } catch (IOException e) {
            LogUtils.warnWithThrowable(LogUtils.defaultTag, e, "dumpLogsToFile IOException");

            // On a read or write failure the partial file is removed and the method falls through
            // to return false.
            if (logFile.exists()) {
                logFile.delete();
            }
        } finally {
            if (bi != null) {
                try {
                    bi.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (bo != null) {
                try {
                    bo.flush();
                    bo.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (process != null) {
                process.destroy();
            }
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LogUtils.warnWithThrowable(LogUtils.defaultTag, e, "close br IOException");
                }
            }
        }
        return false;
	}

    /**
     * With two or more entries, every one is deleted, directories included, and null is returned.
     * A single regular file is kept and returned only if all of these hold: it was modified within
     * 30 * 60 * 1000 ms before now, startsWith is non-empty, its name starts with it, and it has
     * content. Otherwise it is deleted. A lone directory gives null and is left in place. now must
     * be epoch milliseconds, like lastModified.
     */
    public static File findLatestLogFile(File logDir, long now, String startsWith) {
        File latest = null;
        File[] children = logDir.listFiles();
        if (children != null && children.length != 0) {
            if (children.length > 1) {
                for (File file : children) {
                    deleteRecursively(file);
                }
            } else {
                File child = children[0];
                if (child == null || !child.isFile()) {
                    return null;
                }
                // 超过30分钟未修改、名称不匹配或为空的日志文件被删除
                if (!((30 * 60 * 1000) >= now - child.lastModified()) || TextUtils.isEmpty(startsWith) || !child.getName().startsWith(startsWith) || child.length() == 0) {
                    child.delete();
                } else {
                    latest = child;
                }
            }
        }
        return latest;
    }

    /**
     * Deletes children depth-first and returns false at the first one that cannot be deleted,
     * leaving the rest; a plain file is simply deleted.
     */
    private static boolean deleteRecursively(File fileOrDir) {
        if (fileOrDir.isDirectory()) {
            String[] childNames = fileOrDir.list();
            for (int i = 0; i < childNames.length; i++) {
                File child = new File(fileOrDir, childNames[i]);
                boolean deleted = deleteRecursively(child);
                if (!deleted) {
                    return false;
                }
            }
        }
        return fileOrDir.delete();
    }
	
	/**
	 * Returns the pid of the first running process named exactly packageName, or -1 when the list
	 * is null, empty or has no match.
	 */
	private static int getPidByPackageName(Context mContext, String packageName) {
		int pidRet = -1;
		ActivityManager mAm = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = mAm
				.getRunningAppProcesses();

		if(null == list || list.size() == 0 ) {
			return pidRet;
		}
		
		int len = list.size();
		for (int i = 0; i < len; i++) {
			try {
				ActivityManager.RunningAppProcessInfo mInfo = list.get(i);
				if (packageName.equals(mInfo.processName)) {
					pidRet = mInfo.pid;
					break;
				}
			} catch (Exception e) {
				LogUtils.warnWithThrowable(LogUtils.defaultTag, e, "getPidByPackageName Exception");
			}
		}

		return pidRet;
	}
}
