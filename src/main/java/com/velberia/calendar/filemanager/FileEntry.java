/*
 * Snapshots one file's path, modification time, size and permission and type flags when it is
 * constructed; none of these values is refreshed afterwards. Identity rests on the path alone:
 * equals and hashCode use mPath, so two snapshots of the same path taken at different moments are
 * equal. mPath must be non-null before either method is called. compareTo puts directories before
 * files and newer entries before older ones.
 */
package com.velberia.calendar.filemanager;

import java.io.File;

public class FileEntry implements Comparable {

    public String mPath;        //file path name
    public long mDate;          //The last modification date
    public long mSize;          //file size
    public boolean mCanRead;    //is can read
    public boolean mCanWrite;   //is can write
    public boolean mCanExecute; //is can execute
    public boolean mIsFile;     //is file
    public boolean mIsDirectory; //Is the directory

    public FileEntry() {

    }

    public FileEntry(String path, long date) {
        this.mPath = path;
        this.mDate = date;
    }

    public FileEntry(String path, long date, long size, boolean canRead, boolean canWrite, boolean canExecute,
                     boolean isFile, boolean isDirectory) {
        this.mPath = path;
        this.mDate = date;
        this.mSize = size;
        this.mCanRead = canRead;
        this.mCanWrite = canWrite;
        this.mCanExecute = canExecute;
        this.mIsFile = isFile;
        this.mIsDirectory = isDirectory;
    }

    /**
     * Each attribute is a separate File query. For a path that does not exist, File reports 0 for
     * the time and length and false for every flag.
     */
    public FileEntry(File file) {
        this.mPath = file.getPath();
        this.mDate = file.lastModified();
        this.mSize = file.length();
        this.mCanRead = file.canRead();
        this.mCanWrite = file.canWrite();
        this.mCanExecute = file.canExecute();
        this.mIsFile = file.isFile();
        this.mIsDirectory = file.isDirectory();
    }

    /**
     * Paths compare as exact strings, so "/a/b" and "/a/b/" count as different entries.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEquals = false;
        if (o instanceof FileEntry) {
            FileEntry other = (FileEntry) o;
            if (this.mPath.equals(other.mPath)) {
                isEquals = true;
            }
        }
        return isEquals;
    }

    @Override
    public int hashCode() {
        return mPath.hashCode();
    }

    /**
     * A null or non-FileEntry argument gives -1 and an equal path gives 0. Otherwise a directory
     * comes before a file, and among the rest the larger mDate comes first: 200 against 100 gives
     * -1. Equal dates with different paths return 0.
     */
    @Override
    public int compareTo(Object another) {
        int compareRes = 0;
        if (another == null || !(another instanceof FileEntry)) {
            compareRes = -1;
        } else if (equals(another)) {
            compareRes = 0;
        } else {
            FileEntry target = (FileEntry) another;
            if (this.mIsDirectory && target.mIsFile) {
                compareRes = -1;
            } else if (this.mIsFile && target.mIsDirectory) {
                compareRes = 1;
            } else if (this.mDate > target.mDate) {
                compareRes = -1;
            } else if (this.mDate < target.mDate) {
                compareRes = 1;
            }
        }
        return compareRes;
    }
}
