/*
 * Collects the distinct parent folders of the images that MediaStore lists in its internal and
 * external image tables, and returns them as a sorted list of FileEntry objects. The scan runs in
 * loadInBackground. onStartLoading hands back the last result at once if one exists, and reloads
 * only when there is none or the content has changed.
 */
package com.velberia.calendar.filemanager;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FolderLoader extends AsyncTaskLoader<List<FileEntry>> {
    private static final String TAG = "FolderLoader";

    /**
     * Last list built by loadInBackground, kept so a restarted loader can deliver it again without
     * querying.
     */
    private List<FileEntry> mFileEntries;

    private Context mContext;

    public FolderLoader(Context context) {
        super(context);
        mContext = context;
    }

    public FolderLoader(Context context, Bundle bundle) {
        super(context);
        mContext = context;
    }

    @Override
    public List<FileEntry> loadInBackground() {
        if (mContext == null) {
            LogUtils.w(TAG, "context is null");
            return null;
        }

        // A set merges images from the same folder, and folders present in both tables, into one
        // path.
        Set<String> paths = new HashSet<String>();

        Cursor c = mContext.getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    // DATA holds the full file path of each image row.
                    final int idxData = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    String data = c.getString(idxData);
                    if (TextUtils.isEmpty(data)) {
                        continue;
                    }

                    // The path is cut at the last separator to get its folder, so
                    // /sdcard/DCIM/Camera/a.jpg gives /sdcard/DCIM/Camera. A path with no
                    // separator is skipped.
                    final int index = data.lastIndexOf(File.separator);
                    if (index != -1) {
                        paths.add(data.substring(0, index));
                    }
                }
            } catch (Exception e){
                // A failure while reading stops the scan of this table but keeps the paths
                // gathered so far. The finally block closes the cursor in either case.
                e.printStackTrace();
            } finally {
                c.close();
            }
        }

        // Same scan over the external image table, adding into the same set.
        c = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    final int idxData = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    String data = c.getString(idxData);
                    if (TextUtils.isEmpty(data)) {
                        continue;
                    }

                    final int index = data.lastIndexOf(File.separator);
                    if (index != -1) {
                        paths.add(data.substring(0, index));
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                c.close();
            }
        }

        List<FileEntry> entries = new ArrayList<FileEntry>();

        for (String str : paths) {
            File f = new File(str);
            // Each entry carries only the folder path and its modification time. File.lastModified
            // gives 0 if the folder no longer exists.
            entries.add(new FileEntry(f.getPath(), f.lastModified()));
        }

        // A null comparator sorts by FileEntry's natural ordering, so FileEntry must be
        // Comparable. Sorting here fixes the display order, since HashSet iteration order is
        // arbitrary.
        Collections.sort(entries, null);
        mFileEntries = entries;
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

        // takeContentChanged also clears the changed flag, so one content change causes one
        // reload.
        if (takeContentChanged() || mFileEntries == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
    }
}
