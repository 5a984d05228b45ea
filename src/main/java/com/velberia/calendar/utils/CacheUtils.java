/*
 * Wipes local user data: provider tables, sync-related preferences, and the entries of the
 * internal cache, files, external cache and any given directories. clearAllCaches runs every step
 * on a ThreadPools worker, in the order database, preferences, internal cache, external cache,
 * files, then the extra paths. Each other public method can also be called on its own.
 */
package com.velberia.calendar.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.velberia.calendar.GeneralPreferences;
import com.velberia.calendar.common.UISettingsManager;
import com.velberia.calendar.common.WpsCalendarPrefs;
import com.velberia.crypto.ThreadPools;
import com.velberia.calendar.provider.CalendarContract2;
import com.velberia.calendar.provider.MessageContract;
import com.velberia.calendar.provider.UserContract;

import java.io.File;

public class CacheUtils {

    public static void clearInternalCache(Context context) {
        File cacheDir = context.getCacheDir();
        clearDirectory(cacheDir);
    }

    public static void clearDatabase(Context context) {
        // A null context does nothing. The user and message tables are cleared only when their
        // URIs are non-null, while memos and move records are always cleared.
        if (null != context) {
            if (UserContract.Users.contentUri != null) {
                context.getContentResolver().delete(UserContract.Users.contentUri, null, null);
            }
            if (MessageContract.Message.CONTENT_URI != null) {
                context.getContentResolver().delete(MessageContract.Message.CONTENT_URI, null, null);
            }
            context.getContentResolver().delete(CalendarContract2.Memos.contentUri, null, null);
            context.getContentResolver().delete(CalendarContract2.MoveRecords.contentUri, null, null);
        }
    }

    public static void resetPreferences(Context context) {
        // 清空同步位
        WpsCalendarPrefs.getInstance(context).setMemoSyncToken("");

        // The latest user server id is the user key for the last update time.
        String latestSavedUserId = WpsCalendarPrefs.getInstance(context).getLatestUserServerId();
        UISettingsManager.getInstance(context).clearAll();
        // With an empty saved id, the last update time, token, id and last sync time are all left
        // as they were.
        if (!TextUtils.isEmpty(latestSavedUserId)) {
            WpsCalendarPrefs.getInstance(context).setLastUpdateTime(latestSavedUserId, 0L);
            // 清空token
            WpsCalendarPrefs.getInstance(context).setLatestUserToken("");
            WpsCalendarPrefs.getInstance(context).setLatestUserServerId("");
            GeneralPreferences.getSharedPreferences(context)
                    .edit()
                    .putLong("preferences_last_sync_time", 0L)
                    .apply();
        }

    }

    public static void clearFiles(Context context) {
        File filesDir = context.getFilesDir();
        clearDirectory(filesDir);
    }

    public static void clearExternalCache(Context context) {
        // The external cache is touched only when external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File externalCacheDir = context.getExternalCacheDir();
            clearDirectory(externalCacheDir);
        }
    }

    public static void clearDirectoryPath(String filePath) {
        File file = new File(filePath);
        clearDirectory(file);
    }

    /**
     * Only direct entries of the directory are deleted, and the result of each delete is not
     * checked. A null, missing or non-directory argument does nothing.
     */
    private static void clearDirectory(File directory) {
        if (null != directory
                && directory.exists()
                && directory.isDirectory()) {
            File[] childFiles = directory.listFiles();
            for (File childFile : childFiles) {
                childFile.delete();
            }
        }
    }

    public static void clearAllCaches(final Context context, final String... cacheDirPaths) {
        // The work runs asynchronously, so this method returns before anything is cleared.
        ThreadPools.execute(new Runnable() {
            @Override
            public void run() {
                // 清空当前数据库缓存
                clearDatabase(context);
                // 重置偏好设置
                resetPreferences(context);
                clearInternalCache(context);
                clearExternalCache(context);
                clearFiles(context);

                for (String cacheDirPath : cacheDirPaths) {
                    clearDirectoryPath(cacheDirPath);
                }
            }
        });
    }
}
