/*
 * Lists the regular files in a FileSystem's current directory whose names are not hidden and whose
 * resolved MIME type starts with "image". It builds a FileItem with size and permission flags for
 * each one and sorts them. The result is cached in files, and the i() override re-delivers that
 * cache through deliverFiles, then calls s() when v() is true or nothing is cached.
 */
package com.velberia.filemanager;

import android.content.Context;
import android.os.Bundle;

import com.velberia.filemanager.storage.FileSystem;
import com.velberia.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Loads the visible image files of the file system's current directory.
 */
class PictureLoader extends android.support.v4.content.a_2<List<FileItem>> {
    /**
     * If i() runs on a different thread from loadFiles, volatile makes the list assigned there
     * visible to it.
     */
    private volatile List<FileItem> files;
    private FileSystem fileSystem;

    public PictureLoader(Context context, Bundle args, FileSystem fileSystem) {
        super(context);
        this.fileSystem = fileSystem;
    }

    @Override
    public List<FileItem> d() {
        return loadFiles();
    }
    
    /**
     * With a null fileSystem, the previous files value (initially null) is returned unchanged. A
     * null directory, or one File.listFiles cannot list, such as a media store URI string, gives
     * an empty list.
     */
    public List<FileItem> loadFiles() {
        LogUtils.debug("PictureLoader", "re-load file info");
        
        if (fileSystem != null) {
            String dir = fileSystem.getDirectory();

            List<FileItem> loaded = new ArrayList<FileItem>();
            if (dir != null) {
                File[] dir_files = new File(dir).listFiles();
                if (dir_files != null && dir_files.length > 0) {
                    for (File file : dir_files) {
                        if (file.isFile()) {
                            String name = file.getName();
                            // Example: "IMG_1.JPG" resolves through its extension "jpg" to an
                            // image type and is kept, while ".cover.png" is skipped as hidden.
                            if ((! name.startsWith(".")) && FileUtils2.resolveMimeType(name, null).startsWith("image")) {
                                FileItem item = new FileItem(file.getAbsolutePath(), file.lastModified(),
                                        file.length(), file.canRead(), file.canWrite(), file.canExecute(), 
                                        file.isFile(), file.isDirectory());
                                loaded.add(item);
                            } 
                        }
                    }

                    // A null comparator sorts by FileItem's natural ordering.
                    Collections.sort(loaded, null);
                }
            }
            files = loaded;
        }
        return files;
    }

    @Override
    public void b(List<FileItem> newFiles) {
        deliverFiles(newFiles);
    }

    public void deliverFiles(List<FileItem> data) {
        super.b(data);
    }

    @Override
    protected void k() {
        super.k();
    }

    @Override
    protected void i() {
        super.i();
        
        if (files != null) {
            deliverFiles(files);
        }
        
        if (v() || files == null)  {
            s();
        }
    }

    @Override
    protected void j() {
        super.j();
    }

    @Override
    public void a(List<FileItem> data) {
        publishFiles(data);
    }

    public void publishFiles(List<FileItem> data) {
        super.a(data);
    }

    @Override
    public boolean r() {
        return super.r();
    }
}
