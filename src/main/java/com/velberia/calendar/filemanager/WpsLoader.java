package com.velberia.calendar.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;

import com.velberia.calendar.filemanager.engine.XSystem;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * A custom Loader that scans external storage for wps related files.
 */
class WpsLoader extends AsyncTaskLoader<List<FileEntry>> {
    private static final String TAG = "WpsLoader";

    /**
     * Static and set by WpsFragment from the cache; folders last modified at or before this time
     * are listed but their files are not collected.
     */
    public static long mLastCachedTime = 0;
    private XSystem mSystem;
    private List<FileEntry> mFileEntries;
    private List<FileEntry> mScanEntries;

     public WpsLoader(Context context) {
        super(context);
    }
    public WpsLoader(Context context, Bundle args) {
        super(context);
    }

    public WpsLoader(Context context, Bundle args, XSystem systemFileSystem) {
        super(context);
        this.mSystem = systemFileSystem;
    }

    /**
     * Scans the external storage to pull the list of all the wps related files.
     */
    @Override
    public List<FileEntry> loadInBackground() {
       LogUtils.d(TAG, "re-load file info");
        if (null != mSystem) {
            String cwd = null;
            File sdcardDir = Environment.getExternalStorageDirectory();
            String sdcardState = Environment.getExternalStorageState();
            // With storage unmounted, cwd stays null and an empty list is returned.
            if (sdcardDir != null && sdcardState.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
                cwd = sdcardDir.getAbsolutePath();
            }
            mScanEntries =  new ArrayList<FileEntry>();
            long s = System.currentTimeMillis();
            loadAllWpsFiles(cwd);
            LogUtils.d(TAG, "loadAllWpsFiles cost time: " + (System.currentTimeMillis() - s));
            return mScanEntries;
        }
        return mFileEntries;
    }

    /**
     * Get all wps file by scanning
     */
    private void loadAllWpsFiles(String startFolder){
        if(startFolder != null){
            // An explicit stack gives depth-first traversal without recursion, so deep trees
            // cannot overflow the call stack.
            Stack<File> fileStack = new Stack<File>();
            File folder = new File(startFolder);

            fileStack.push(folder);

            while(!fileStack.empty()){
                folder = fileStack.pop();
                // listFiles returns null for unreadable folders; these are skipped.
                File[] files = folder.listFiles();
                if(files != null){
                    /**
                     * Only files of folders modified after the last cache time are collected,
                     * so that files already in the cached list are not added to {@link #mScanEntries} again.
                     */
                    boolean bCacheFileList = false;
                    // Subfolders are still pushed for an unchanged folder, since a child can
                    // change without updating its parent's time.
                    if (folder.lastModified() > mLastCachedTime) {
                        bCacheFileList = true;
                    }

                    for(File f : files){
                        String name = f.getName();
                        if(f.isDirectory()){//is a directory
                            // Hidden folders and folders named "cache" in any case are not
                            // scanned.
                            if(!name.startsWith(".")//starts with ".", hidden
                                    && !name.equalsIgnoreCase("cache")){
                                fileStack.push(f);
                            }
                        } else{
                            if(bCacheFileList && f.isFile()
                                    && isWpsFile(name)){
                                FileEntry fileEntry = new FileEntry(f.getAbsolutePath(),
                                        f.lastModified(),
                                        f.length(),
                                        f.canRead(),
                                        f.canWrite(),
                                        f.canExecute(),
                                        f.isFile(),
                                        f.isDirectory());
                                mScanEntries.add(fileEntry);
                            }
                        }
                    }
                }
            }
        }
    }
    private boolean isWpsFile(String fullPath){
        boolean bWpsFile = false;
        for(int i = 0; i < WpsSystem.wpsFilterAll.length; i++){
            // Matching is case sensitive, so "A.DOC" is not collected.
            if(fullPath.endsWith(WpsSystem.wpsFilterAll[i])){
                bWpsFile = true;
                break;
            }
        }
        return bWpsFile;
    }


    /**
     * Called when there is new data to deliver to the client.
     */
    @Override public void deliverResult(List<FileEntry> fileEntries) {
        mFileEntries = fileEntries;
        super.deliverResult(fileEntries);
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        super.onStartLoading();
        // Re-delivers the last result at once; a new scan starts only on a content change or the
        // first start.
        if(mFileEntries != null)
            deliverResult(mFileEntries);

        if (takeContentChanged() || mFileEntries == null) {
            // If the data has changed since the last time it was
            // loaded or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        super.onStopLoading();
    }

    /**
     * Handles a request to reset the Loader.
     */
    @Override protected void onReset() {
        super.onReset();
    }
}
