/*
 * Reads the non-hidden entries of the given XSystem's current directory on a background thread.
 * When that directory is null, it falls back to mounted external storage. Entries are sorted with
 * directories first and then by name, ignoring case. The last list is cached in mFileEntries:
 * onStartLoading hands it out at once and reloads only when a content change was flagged or
 * nothing is cached. Without an XSystem, loadInBackground returns just the cache, which is null at
 * first.
 */
package com.velberia.calendar.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;

import com.velberia.calendar.filemanager.engine.FileUtils;
import com.velberia.calendar.filemanager.engine.XSystem;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class FileLoader extends AsyncTaskLoader<List<FileEntry>> {

    private static final String TAG = "FileLoader";
    private XSystem mSystem;
    /**
     * Names are compared on the text after the last separator, ignoring case, so "A.txt" sorts
     * before "b.txt". Entries with the same path compare as 0, and an entry that is neither a file
     * nor a directory is ordered by name alone.
     */
    private Comparator<FileEntry> comparatorAZ;
    private List<FileEntry> mFileEntries;

    public FileLoader(Context context) {
        super(context);
    }

    public FileLoader(Context context, Bundle args) {
        super(context);
    }

    public FileLoader(Context context, Bundle args, XSystem system) {
        super(context);
        mSystem = system;

        comparatorAZ = new Comparator<FileEntry>() {
            public int compare(FileEntry file1, FileEntry file2) {
                int compareRes = 0;
                if (file1.equals(file2)) {
                    compareRes = 0;
                } else if (file1.mIsDirectory && file2.mIsFile) {
                    compareRes = -1;
                } else if (file1.mIsFile && file2.mIsDirectory) {
                    compareRes = 1;
                } else {
                    String name1 = file1.mPath.substring(file1.mPath.lastIndexOf(File.separator) + 1);
                    String name2 = file2.mPath.substring(file2.mPath.lastIndexOf(File.separator) + 1);
                    compareRes = name1.compareToIgnoreCase(name2);
                }
                return compareRes;
            }
        };

    }

    @Override
    public List<FileEntry> loadInBackground() {
        LogUtils.d(TAG, "re-load file info");
        if (mSystem != null) {
            String path = mSystem.getcwd();
            if (path == null) {
                File sdcard = Environment.getExternalStorageDirectory();
                String state = Environment.getExternalStorageState();
                // Only the mounted state counts, so read-only storage gives no fallback.
                if (sdcard != null && state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                    path = sdcard.getAbsolutePath();
                }
            }

            // With no path, the cache is left untouched and the previous list is returned.
            if (path != null) {
                List<FileEntry> entries = new ArrayList<FileEntry>();
                // listFiles returns null for a path that cannot be listed as a directory. The
                // empty list is stored anyway, so the result is an empty list rather than null.
                File[] files = new File(path).listFiles();
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        String iPath = f.getAbsolutePath();

                        //not show hidden file
                        if (!FileUtils.isHidden(iPath)) {
                            FileEntry des = new FileEntry(iPath, f.lastModified(), f.length(), f.canRead(),
                                    f.canWrite(), f.canExecute(), f.isFile(), f.isDirectory());
                            entries.add(des);
                        }
                    }
                    Collections.sort(entries, comparatorAZ);
                }
                mFileEntries = entries;
            }
        }
        return mFileEntries;
    }

    @Override
    public void deliverResult(List<FileEntry> data) {
        super.deliverResult(data);
    }

    @Override
    protected void onReset() {
        super.onReset();
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        if (mFileEntries != null) {
            deliverResult(mFileEntries);
        }
        // takeContentChanged also clears the pending-change flag, so one change causes one reload.
        if (takeContentChanged() || mFileEntries == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
    }
}
