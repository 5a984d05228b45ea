/*
 * Tracks a local directory for file browsing: open marks the connection local only when it is
 * given no path, disconnect resets it, and setDirectory checks a path on disk before storing it
 * for getDirectory to return. open and disconnect always return 0, and setDirectory returns -1 on
 * rejection. A rejected call leaves the earlier state as it was.
 */
package com.velberia.filemanager;

import com.velberia.filemanager.storage.ConnectionType;
import com.velberia.filemanager.storage.FileSystem;
import com.velberia.log.LogUtils;

import java.io.File;

/**
 * Android file system
 * @see com.velberia.filemanager.storage.FileSystem
 */

public class AndroidFileSystem implements FileSystem {

    private static final String TAG = "AndroidSystem";
    private ConnectionType connectionState;
    private File currentDir;
    
    
    /**
     * A non-empty path is only logged as a warning and leaves connectionState as it was. The call
     * still returns 0.
     */
    @Override
    public int open(String path) {
        if (path != null && !path.isEmpty()) {
            LogUtils.warn(TAG, "AndroidSystem is only for a local file system, using RemoteSystem instead!");
        } else {
            LogUtils.debug(TAG, "connection to local file system");
            this.connectionState = ConnectionType.LOCAL;
        }
        return 0;
    }

    /**
     * Resets the connection state to UNKNOWN.
     */
    @Override
    public int disconnect() {
        LogUtils.debug(TAG, "disconnect from AndroidSystem");
        connectionState = ConnectionType.UNKNOWN;
        return 0;
    }

    /**
     * Returns -1 for a null, empty, missing or non-directory path and keeps the previous
     * currentDir, so getDirectory still returns the last accepted directory.
     */
    @Override
    public int setDirectory(String directory) {
        if (directory == null || directory.isEmpty()) {
            LogUtils.warn(TAG, "invalid directory path!");
            return -1;
        }
        File tempDir = new File (directory);
        if (!tempDir.isDirectory() || !tempDir.exists()) {
            LogUtils.warn(TAG, "invalid directory: " + directory);
            return -1;
        } else {
            currentDir = tempDir;
        }
        LogUtils.debug(TAG, "change dir to: " + currentDir);
        return 0;
    }

    /**
     * Returns null, with a warning, until setDirectory has succeeded once.
     */
    @Override
    public String getDirectory() {
        if (currentDir != null) {
            return currentDir.getPath();
        } else {
            LogUtils.warn(TAG, "current directory is null");
        }
        return null;
    }

}
