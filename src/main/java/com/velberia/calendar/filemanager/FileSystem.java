/*
 * Implements the XSystem file-system interface for the local device, but only tracks a connection
 * type and a current directory. connect and disconnect set the connection state, and chdir and
 * getcwd set and read the current directory as a java.io.File. execute sends protocol command
 * codes to those same methods. Most other operations return 0, or null for opendir and readdir,
 * without touching the disk, and fchdir throws.
 */
package com.velberia.calendar.filemanager;

import com.velberia.calendar.filemanager.engine.ConnectionType;
import com.velberia.calendar.filemanager.engine.DIR;
import com.velberia.calendar.filemanager.engine.DirEnt;
import com.velberia.calendar.filemanager.engine.SymLinkInfo;
import com.velberia.calendar.filemanager.engine.UTimeInfo;
import com.velberia.calendar.filemanager.engine.XFSProtocol;
import com.velberia.calendar.filemanager.engine.XSystem;
import com.velberia.mail.utils.LogUtils;

import java.io.File;

public class FileSystem implements XSystem {
    private static final String TAG = "AndroidSystem";

    /**
     * Current working directory; it stays null until a chdir succeeds, and a failed chdir leaves
     * it as it was.
     */
    private File mCurrentFile;

    /**
     * LOCAL after connecting with an empty path and UNKNOWN after disconnect; nothing in this
     * class reads it.
     */
    private ConnectionType mConnectionType;

    public FileSystem() {
    }

    @Override
    public int connect(String path) {
        // Only a null or empty path is treated as the local file system. Any other path just logs
        // a warning and leaves the connection type unchanged, and 0 is returned in both cases.
        if (path == null || path.isEmpty()) {
            LogUtils.d(TAG, "connection to local file system", new Object[0]);
            mConnectionType = ConnectionType.LOCAL;
        } else {
            LogUtils.w(TAG, "AndroidSystem is only for a local file system, using RemoteSystem instead!");

        }
        return 0;
    }

    @Override
    public int disconnect() {
        LogUtils.d(TAG, "disconnect from AndroidSystem", new Object[0]);
        mConnectionType = ConnectionType.UNKNOWN;
        return 0;
    }

    /**
     * Like the other operations that only return 0 below, this reports success without checking or
     * changing anything on disk.
     */
    @Override
    public int access(String pathname, int mode) {
        return 0;
    }

    @Override
    public int umask(int mask) {
        return 0;
    }

    @Override
    public int chmode(String path, int mode) {
        return 0;
    }

    @Override
    public int fchmode(int fd, int mode) {
        return 0;
    }

    @Override
    public int chown(String path, long owner, long group) {
        return 0;
    }

    @Override
    public int fchown(int fd, long owner, long group) {
        return 0;
    }

    @Override
    public int lchown(String path, long owner, long group) {
        return 0;
    }

    @Override
    public int truncate(String path, long length) {
        return 0;
    }

    @Override
    public int ftruncate(int fd, long length) {
        return 0;
    }

    @Override
    public int link(String from, String to) {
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
    public int rename(String from, String to) {
        return 0;
    }

    @Override
    public int symlink(String path, String symlink) {
        return 0;
    }

    @Override
    public int readlink(String _path, SymLinkInfo info) {
        return 0;
    }

    @Override
    public int utime(String path, UTimeInfo info) {
        return 0;
    }

    @Override
    public int mkdir(String path, int mode) {
        return 0;
    }

    @Override
    public int rmdir(String path) {
        return 0;
    }

    @Override
    public DIR opendir(String path) {
        // Returns no directory handle, so callers cannot list entries through this class.
        return null;
    }

    @Override
    public DirEnt readdir(DIR dp) {
        return null;
    }

    @Override
    public int closedir(DIR dp) {
        return 0;
    }

    @Override
    public int chdir(String directory) {
        // Accepts only a non-empty path naming an existing directory; a path to a file or to
        // nothing logs a warning.
        if (directory != null && !directory.isEmpty()) {
            File temp = new File(directory);
            if (temp.isDirectory() && temp.exists()) {
                mCurrentFile = temp;
                LogUtils.d(TAG, "change dir to: " + mCurrentFile, new Object[0]);
                return 0;
            } else {
                LogUtils.w(TAG, "invalid directory: " + directory);
            }
        } else {
            LogUtils.w(TAG, "invalid directory path!");
        }
        // -1 is the only failure code here, and the previous directory is kept.
        return -1;
    }

    @Override
    public int fchdir(int fd) throws Exception {
        // Always throws, because descriptor-based directory changes are not handled.
        throw new Exception("Not supported!");
    }

    @Override
    public String getcwd() {
        // Returns null until chdir has succeeded at least once.
        String path = null;
        if (mCurrentFile != null) {
            path = mCurrentFile.getPath();
        } else {
            LogUtils.w(TAG, "current directory is null");
        }
        return path;
    }

    @Override
    public void sync() {
    }

    @Override
    public int fsync(int fd) {
        return 0;
    }

    @Override
    public int execute(int command, String... params) {
        // Dispatches by XFSProtocol command code; unknown codes are ignored, and the return value
        // is 0 whatever happens.
        switch (command) {
        case XFSProtocol.CHDIR:
            // CHDIR and CONNECT run only with exactly one parameter, and chdir's -1 is not passed
            // back to the caller.
            if (params != null && params.length == 1) {
                String pathname = params[0];
                this.chdir(pathname);
            }
            break;
        case XFSProtocol.GETCWD:
            // Rebuilds mCurrentFile from its own path without returning it; when no directory is
            // set, nothing changes.
            String cwd = this.getcwd();
            if (cwd != null) {
                mCurrentFile = new File(cwd);
            }
            break;
        case XFSProtocol.CONNECT:
            if (params != null && params.length == 1) {
                this.connect(params[0]);
            }
            break;
        case XFSProtocol.DISCONNECT:
            this.disconnect();
            break;
        }
        return 0;
    }

}
