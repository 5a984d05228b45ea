/*
 * Holds one file's path, modification time, size, permission flags and type flags. Two items are
 * equal when their paths match, and hashCode uses the path alone, so path must be set before
 * either is used. The natural order puts folders before files, then newer items before older ones.
 */
package com.velberia.filemanager;

import java.io.File;

public class FileItem implements Comparable {

  public String path;
  public long lastModified;
  public long size;
  public boolean readable;
  public boolean writable;
  public boolean executable;
  public boolean isFile;
  public boolean isDirectory;

  /**
   * default constructor.
   */
  public FileItem() {
  }

  /**
   * Leaves size and every flag at zero or false, so the item is neither file nor directory and
   * compareTo orders it by lastModified only.
   */
  public FileItem(String path, long lastModified) {
    this.path = path;
    this.lastModified = lastModified;
  }

  public FileItem(String path, long lastModified, long size, boolean canRead, boolean canWrite, boolean canExecute,
                  boolean isFile, boolean isDirectory) {
    this.path = path;
    this.lastModified = lastModified;
    this.size = size;
    this.readable = canRead;
    this.writable = canWrite;
    this.executable = canExecute;
    this.isFile = isFile;
    this.isDirectory = isDirectory;
  }

  /**
   * Values are read from disk once here and are not refreshed later.
   */
  public FileItem(File file) {
    this.path = file.getPath();
    this.lastModified = file.lastModified();
    this.size = file.length();
    this.readable = file.canRead();
    this.writable = file.canWrite();
    this.executable = file.canExecute();
    this.isFile = file.isFile();
    this.isDirectory = file.isDirectory();
  }

  public boolean equals(Object o) {
    if (o instanceof FileItem) {
      FileItem file = (FileItem) o;
      if (this.path.equals(file.path)) return true;
    }
    return false;
  }

  public int hashCode() {
    return this.path.hashCode();
  }

  /**
   * A folder compared with a file gives -1, and two files modified at 200 and 100 give -1 for the
   * newer one. Equal paths, or the same kind with equal times, give 0. Null or a non-FileItem
   * gives -1.
   */
  public int compareTo(Object obj) {
    int result = 0;

    if (obj != null && obj instanceof FileItem) {
      if (!equals(obj)) {
        FileItem file = (FileItem) obj;
        if (this.isDirectory && file.isFile) {
          // folder take precedence
          result = -1;
        } else if (this.isFile && file.isDirectory) {
          // folder take precedence
          result = 1;
        } else if (this.lastModified > file.lastModified) {
          result = -1;
        } else if (this.lastModified < file.lastModified) {
          result = 1;
        }
      }
    } else {
      // null or other object
      result = -1;
    }

    return result;
  }
}
