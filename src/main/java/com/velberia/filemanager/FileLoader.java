/*
 * Lists the non-hidden entries of one directory and sorts them with folders first, then by name
 * ignoring case. The directory comes from the FileSystem store, falling back to the external
 * storage root when the store has none and that storage is mounted. d() runs the listing and keeps
 * the result in files, and i() hands that stored list over first.
 */
package com.velberia.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;

import com.velberia.filemanager.storage.FileSystem;
import com.velberia.filemanager.storage.FileUtils2;
import com.velberia.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class FileLoader extends android.support.v4.content.a_2 {

  private static final String TAG = "FileLoader";

  /**
   * Holds the last loaded list. It is replaced only when a directory path resolves, so a later run
   * with no path returns the previous list, or null if nothing was ever loaded.
   */
  private List<FileItem> files;
  private Comparator<FileItem> sorter;
  private FileSystem typeStore;

  public FileLoader(Context context, Bundle args, FileSystem pathStore) {
    super(context);

    this.typeStore = pathStore;

    // create a comparable interface.
    sorter = new Comparator<FileItem>() {
      @Override
      public int compare(FileItem item, FileItem item2) {
        return compareItems(item, item2);
      }

      // For "/a/Beta.txt" and "/b/alpha.doc", "Beta.txt" is compared with "alpha.doc", so
      // alpha.doc comes first. The parent folder plays no part.
      public int compareItems(FileItem file1, FileItem file2) {
        int result = 0;
        if (file1.equals(file2)) {
          result = 0;
        } else if (file1.isDirectory && file2.isFile) {
          result = -1;
        } else if (file1.isFile && file2.isDirectory) {
          result = 1;
        } else {
          String name1 = file1.path.substring(file1.path.lastIndexOf(File.separator) + 1);
          String name2 = file2.path.substring(file2.path.lastIndexOf(File.separator) + 1);
          result = name1.compareToIgnoreCase(name2);
        }

        return result;
      }
    };

  }

  /**
   * An empty or unreadable directory yields an empty list, because the list is created before
   * listFiles() and filled only when that returns entries.
   */
  public List<FileItem> loadFileList() {
    LogUtils.debug(TAG, "re-load file info");
    if (typeStore != null) {
      String loadPath = null;
      loadPath = typeStore.getDirectory();
      if (loadPath == null) {
        // default to the external storage.
        File pathFile = Environment.getExternalStorageDirectory();
        String state = Environment.getExternalStorageState();
        // Only the exact MEDIA_MOUNTED state counts, so read-only or removed storage leaves
        // loadPath null.
        if (pathFile != null && state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
          loadPath = pathFile.getAbsolutePath();
        }
      }

      if (loadPath != null) {
        // create temporary list.
        files = new ArrayList<FileItem>();
        // retrieve file from specified path.
        File[] fileArray = new File(loadPath).listFiles();
        if (fileArray != null && fileArray.length > 0) {
          for (File item : fileArray) {
            String absolutePath = item.getAbsolutePath();
            if (!FileUtils2.isHiddenFile(absolutePath)) {
              // Copies each File's metadata into a FileItem at load time.
              FileItem file = new FileItem(absolutePath, item.lastModified(), item.length(),
                  item.canRead(), item.canWrite(), item.canExecute(),
                  item.isFile(), item.isDirectory());
              files.add(file);
            }
          }

          // apply the sorting rules.
          Collections.sort(files, sorter);
        }
      }
    }

    return files;
  }

  public void deliverFiles(List<FileItem> files) {
    super.b(files);
  }


  @Override
  protected void k() {
    super.k();
  }

  /**
   * Routes through deliverFiles, which calls the superclass b() directly, so this override does
   * not call itself.
   */
  @Override
  public void b(Object files) {
    deliverFiles((List<FileItem>) files);
  }

  /**
   * loads the file list.
   */
  @Override
  public List<FileItem> d() {
    return loadFileList();
  }

  @Override
  protected void i() {
    // A stored list is passed on before anything else.
    super.i();

    if (files != null) {
      deliverFiles(files);
    }

    if (v() || files == null) {
      s();
    }
  }

  @Override
  protected void j() {
    super.j();
  }
}
