/*
 * Implements XSystem for the gallery views, but only connect, chdir and getcwd keep state. Every
 * other operation returns 0, or null for opendir and readdir, without touching the file system.
 * chdir accepts one of the three MediaStore external content URI strings for images, video or
 * audio, or a path to an existing directory, and stores it. getcwd returns the stored value, or
 * null until a chdir has succeeded.
 */
package com.velberia.calendar.filemanager;

import android.os.Environment;
import android.provider.MediaStore;

import com.velberia.calendar.filemanager.engine.ConnectionType;
import com.velberia.calendar.filemanager.engine.DIR;
import com.velberia.calendar.filemanager.engine.DirEnt;
import com.velberia.calendar.filemanager.engine.SymLinkInfo;
import com.velberia.calendar.filemanager.engine.UTimeInfo;
import com.velberia.calendar.filemanager.engine.XSystem;
import com.velberia.mail.utils.LogUtils;

import java.io.File;

public class GallerySystem implements XSystem {
    private static final String TAG = "GallerySystem";

    public static final String DIRECTORY_ALL = "*";

    /**
     * These constants re-export the standard public directory names defined by Environment.
     */
    public static final String DIRECTORY_ALARMS = Environment.DIRECTORY_ALARMS;

    public static final String DIRECTORY_DCIM = Environment.DIRECTORY_DCIM;

    public static final String DIRECTORY_DOWNLOADS = Environment.DIRECTORY_DOWNLOADS;

    public static final String DIRECTORY_MOVIES = Environment.DIRECTORY_MOVIES;

    public static final String DIRECTORY_MUSIC = Environment.DIRECTORY_MUSIC;

    public static final String DIRECTORY_NOTIFICATIONS = Environment.DIRECTORY_NOTIFICATIONS;

    public static final String DIRECTORY_PICTURES = Environment.DIRECTORY_PICTURES;

    public static final String DIRECTORY_PODCASTS = Environment.DIRECTORY_PODCASTS;

    public static final String DIRECTORY_RINGTONES = Environment.DIRECTORY_RINGTONES;

    /**
     * Set to LOCAL only when connect gets a null or empty account; otherwise it keeps its previous
     * value.
     */
    private ConnectionType mConnectionType;

    /**
     * Current directory, held either as a MediaStore URI string or as a file-system path. It stays
     * null until chdir succeeds.
     */
    private String mContentUri;

    @Override
    public int connect(String account) {
        // A non-empty account is only logged: the connection type is left unchanged and the call
        // still returns 0.
        if (account == null || account.isEmpty()) {
            LogUtils.d(TAG, "connection to gallery file system");
            mConnectionType = ConnectionType.LOCAL;
        } else {
            LogUtils.w(TAG, "Gallery: " + account);
        }
        return 0;
    }

    @Override
    public int disconnect() {
        return 0;
    }

    @Override
    public int access(String path, int ad) {
        return 0;
    }

    @Override
    public int umask(int uMask) {
        return 0;
    }

    @Override
    public int chmode(String path, int newMode) {
        return 0;
    }

    @Override
    public int fchmode(int filedes, int newMode) {
        return 0;
    }

    @Override
    public int chown(String path, long ownerId, long groupId) {
        return 0;
    }

    @Override
    public int fchown(int filedes, long ownerId, long groupId) {
        return 0;
    }

    @Override
    public int lchown(String linkPath, long ownerId, long groupId) {
        return 0;
    }

    @Override
    public int truncate(String path, long size) {
        return 0;
    }

    @Override
    public int ftruncate(int filedes, long offset) {
        return 0;
    }

    @Override
    public int link(String path, String newPath) {
        return 0;
    }

    @Override
    public int unlink(String path) {
        return 0;
    }

    @Override
    public int remove(String path) {
        return 0;
    }

    @Override
    public int rename(String oldPath, String newPath) {
        return 0;
    }

    @Override
    public int symlink(String path, String linkPath) {
        return 0;
    }

    @Override
    public int readlink(String linkPath, SymLinkInfo linkInfo) {
        return 0;
    }

    @Override
    public int utime(String path, UTimeInfo uTimeInfo) {
        return 0;
    }

    @Override
    public int mkdir(String dir, int mode) {
        return 0;
    }

    @Override
    public int rmdir(String dir) {
        return 0;
    }

    @Override
    public DIR opendir(String dir) {
        return null;
    }

    @Override
    public DirEnt readdir(DIR dir) {
        return null;
    }

    @Override
    public int closedir(DIR dir) {
        return 0;
    }

    @Override
    public int chdir(String path) {
        int retValue = 0;
        // A null or empty path fails with -1 and keeps the previous directory.
        if (path == null || path.isEmpty()) {
            LogUtils.w(TAG, "path is invalid!");
            retValue = -1;
        } else if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()
                .equalsIgnoreCase(path)) {
            // The URI match ignores case, and the stored value is the URI's own string rather than
            // the caller's spelling of it.
            mContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
        } else if (MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString().equalsIgnoreCase(
                path)) {
            mContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
        } else if (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString().equalsIgnoreCase(
                path)) {
            mContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
        } else {
            // Any other value must name an existing directory. A file or a missing path fails with
            // -1 and leaves the previous value in place.
            File temp = new File(path);
            if (temp.isDirectory() && temp.exists()) {
                mContentUri = path;
                LogUtils.d(TAG, "change dir to: " + mContentUri);
            } else {
                LogUtils.w(TAG, "invalid directory: " + path);
                retValue = -1;
            }
        }

        return retValue;
    }

    @Override
    public int fchdir(int filedes) throws Exception {
        return 0;
    }

    @Override
    public String getcwd() {
        // The "*" default is always overwritten: by the stored directory, or by null when chdir
        // has not yet succeeded.
        String retValue = "*";
        if (mContentUri != null) {
            retValue = mContentUri;
        } else {
            LogUtils.w(TAG, "current directory is null");
            retValue = null;
        }

        return retValue;
    }

    @Override
    public void sync() {
    }

    @Override
    public int fsync(int filedes) {
        return 0;
    }

    @Override
    public int execute(int envelopeVersion, String... envelope) {
        return 0;
    }
}
