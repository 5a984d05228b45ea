/*
 * Builds a sorted list of folders that hold images known to the media store. It reads each row's
 * data path from the internal images table, then, after a read-permission check on API 23 and
 * above, from the external table. The parent directory of each path goes into a set, so each
 * folder appears once. The result is cached in folders, and the i() override re-delivers that
 * cache through deliverFolders, then calls s() when v() is true or nothing is cached.
 */
package com.velberia.filemanager;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.velberia.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FolderLoader extends android.support.v4.content.a_2<List<FileItem>> {

    private Context context;
    /**
     * Holds the last completed result. It keeps its previous value when loadFolders returns null.
     */
    private List<FileItem> folders;
    
    public FolderLoader(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public List<FileItem> d() {
        return loadFolders();
    }
    
    /**
     * Returns null when context is null or the permission check fails. In the second case a toast
     * is shown and the internal scan already done is discarded.
     */
    public List<FileItem> loadFolders() {
        if (context == null) {
            LogUtils.warn("FolderLoader", "context is null");
            return null;
        }
        // Images in the same directory add it only once, and the set's order is arbitrary until
        // the sort below.
        Set<String> folderSet = new HashSet<String>();;
        Cursor localCursor = context.getContentResolver().query(
                MediaStore.Images.Media.INTERNAL_CONTENT_URI, null, null, null,
                null);
        if (localCursor != null) {
            try {
                while(localCursor.moveToNext()) {
                    String filePath = localCursor.getString(localCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    if (!TextUtils.isEmpty(filePath)) {
                        // Keeps the text before the last separator, so
                        // "/sdcard/DCIM/Camera/IMG_1.jpg" adds "/sdcard/DCIM/Camera". Paths with
                        // no separator are skipped.
                        int dir = filePath.lastIndexOf(File.separator);
                        if (dir != -1) {
                            String dirName = filePath.substring(0, dir);
                            folderSet.add(dirName);
                        }
                    }
                }  
            } catch (Exception ex) {
                // Any exception stops reading this cursor but keeps the folders gathered so far;
                // the finally block closes the cursor either way.
                ex.printStackTrace();
            } finally {
                localCursor.close();
            }
        }
        
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck1 = android.support.v4.content.d.b(context,"android.permission.READ_EXTERNAL_STORAGE");
            // Any nonzero result counts as missing permission.
            if (permissionCheck1 != 0) {
                FileUtils2.showToastResource(context,R.string.open_external_read_permission);
                return null;
            }
        }
        

        Cursor externalCursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                null);
        if (externalCursor != null) {
            try {
                while(externalCursor.moveToNext()) {
                    String filePath = externalCursor.getString(externalCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    if (!TextUtils.isEmpty(filePath)) {
                        int dir = filePath.lastIndexOf(File.separator);
                        if (dir != -1) {
                            String dirName = filePath.substring(0, dir);
                            folderSet.add(dirName);
                        }
                    }
                }  
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                externalCursor.close();
            }
        }
        
        folders = new ArrayList<FileItem>();

        Iterator<String> iterator = folderSet.iterator();
        while (iterator.hasNext()) {
            java.io.File file = new java.io.File(iterator.next());
            // Each FileItem gets only the path and the directory's modification time.
            FileItem item = new FileItem(file.getPath(), file.lastModified());
            folders.add(item);
        }
        // A null comparator sorts by FileItem's natural ordering.
        Collections.sort(folders, null);
        return folders;
    }
    
    @Override
    public void b(List<FileItem> data) {
        deliverFolders(data);
    }

    public void deliverFolders(List<FileItem> data) {
        super.b(data);
    }

    @Override
    protected void k() {
        super.k();
    }

    @Override
    protected void i() {
        super.i();
        
        if (folders != null) {
            deliverFolders(folders);
        }

        if (v() || folders == null) {
            s();
        }
    }

    @Override
    protected void j() {
        super.j();
    }

}
