/*
 * Lists the image files that sit directly inside the directory the shared XSystem reports as
 * current. It skips non-files, names starting with a dot, and anything whose inferred MIME type
 * does not begin with "image", then returns the rest sorted by FileEntry's natural ordering.
 * addFile walks a tree recursively and skips hidden directories. onStartLoading delivers any
 * cached list at once, and reloads only when there is none or the content has changed.
 */
package com.velberia.calendar.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.velberia.calendar.filemanager.engine.XSystem;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class GalleryLoader extends AsyncTaskLoader<List<FileEntry>> {
    private static final String TAG = "PictureLoader";

    private List<FileEntry> mFileEntries;

    /**
     * Shared with the fragment. Its current directory is read on each load, so a chdir before a
     * reload changes what gets listed.
     */
    private XSystem mSystem;

    public GalleryLoader(Context context) {
        super(context);
    }

    public GalleryLoader(Context context, Bundle bundle) {
        super(context);
    }

    /**
     * Only this constructor sets the system. The other two leave it null, so loadInBackground then
     * returns the cached list, which is null on the first load.
     */
    public GalleryLoader(Context context, Bundle bundle, XSystem system) {
        super(context);

        mSystem = system;
    }

    /**
     * Recursively add file or directory to this loader for next loading.
     * 
     * @param file
     *            which will be detected
     */
    private void addFile(File file, List<FileEntry> fileEntries) {
        if (file == null)
            return;

        if (file.isFile()) {
            LogUtils.d(TAG, "add: " + file.getAbsolutePath());

            String mime = FileManagerUtils.inferMimeType(file.getName(), null);
            if (mime.startsWith("image")) {
                mFileEntries.add(new FileEntry(file.getAbsolutePath(), file.lastModified(),
                        file.length(), file.canRead(), file.canWrite(), file.canExecute(),
                        file.isFile(), file.isDirectory()));
            } else {
                LogUtils.w(TAG, file.getAbsolutePath() + " is not an image file");
            }
        } else if (file.isDirectory()) {
            // Ignore hidden directories
            if (file.getName().startsWith(".")) {
                return;
            }

            // listFiles gives null for a directory that cannot be read, and the descent simply
            // stops there.
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    addFile(f, fileEntries);
                }
            }
        }
    }

    @Override
    public List<FileEntry> loadInBackground() {
        LogUtils.d(TAG, "re-load file info");

        // With no system nothing is scanned, and the previous result, or null, is returned.
        if (mSystem == null) {
        } else {
            final String cwd = mSystem.getcwd();
            List<FileEntry> entries = new ArrayList<FileEntry>();

            // A null directory, an unreadable one and an empty one all give an empty, non-null
            // list. The fragment then shows no items instead of the empty container.
            if (cwd != null) {
                File[] files = new File(cwd).listFiles();

                /**
                 * We will give up to get file attribution if we can not get
                 * files, such as we can not access the directory
                 */
                if (files == null
                        || files.length <= 0) {
                } else {
                    for (File f : files) {
                        // Only regular files count here; subdirectories are not entered.
                        if (!f.isFile())
                            continue;

                        final String name = f.getName();

                        // Names starting with a dot, such as ".nomedia", count as hidden.
                        if (name.startsWith("."))
                            continue;

                        final String mime = FileManagerUtils.inferMimeType(name, null);

                        // Display image only
                        if (mime.startsWith("image")) {
                            // Each entry records the path, modification time, size, permission
                            // flags and file type.
                            entries.add(new FileEntry(f.getAbsolutePath(), f
                                    .lastModified(), f.length(), f.canRead(), f.canWrite(), f
                                            .canExecute(), f.isFile(), f.isDirectory()));
                        }
                    }

                    // A null comparator means FileEntry's natural ordering.
                    Collections.sort(entries, null);
                }
            }
            mFileEntries = entries;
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

        // takeContentChanged clears its flag, so one content change causes exactly one forced
        // reload.
        if (takeContentChanged() || mFileEntries == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        super.onStopLoading();
    }

    @Override
    public void onCanceled(List<FileEntry> data) {
        super.onCanceled(data);
    }

    @Override
    public boolean cancelLoad() {
        return super.cancelLoad();
    }
}
