/*
 * Keeps the gallery's current location. setDirectory accepts one of the external images, video or
 * audio media store URIs, or an existing directory on disk, and getDirectory returns it as a
 * string. open marks the connection local only when the path is empty, and disconnect changes
 * nothing and returns 0. The public constants expose the standard Environment directory names for
 * callers.
 */
package com.velberia.filemanager;

import android.os.Environment;
import android.provider.MediaStore;

import com.velberia.filemanager.storage.ConnectionType;
import com.velberia.filemanager.storage.FileSystem;
import com.velberia.log.LogUtils;

import java.io.File;

/**
 * File system for the gallery. Its current path is either an external
 * media store content URI (images, video, audio) or a local directory.
 */
public class GalleryFileSystem implements FileSystem {

    private static final String TAG = "GallerySystem";
    /**
     * open sets this to LOCAL; nothing in this class resets it.
     */
    private ConnectionType connectionState;
    private String currentPath;

    public static final String picturesDirectory = Environment.DIRECTORY_PICTURES;
    public static final String dcimDirectory = Environment.DIRECTORY_DCIM;
    
    public static final String moviesDirectory = Environment.DIRECTORY_MOVIES;
    
    public static final String musicDirectory = Environment.DIRECTORY_MUSIC;
    
    public static final String alarmsDirectory = Environment.DIRECTORY_ALARMS;
    public static final String notificationsDirectory = Environment.DIRECTORY_NOTIFICATIONS;
    public static final String ringtonesDirectory = Environment.DIRECTORY_RINGTONES;
    
    public static final String podcastsDirectory = Environment.DIRECTORY_PODCASTS;
    public static final String downloadsDirectory = Environment.DIRECTORY_DOWNLOADS;

    /**
     * A non-empty path is only logged and leaves connectionState unchanged; the result is always
     * 0.
     */
    @Override
    public int open(String path) {
        if (path != null && !path.isEmpty()) {
            LogUtils.warn(TAG, "Gallery: " + path);
        } else {
            LogUtils.debug(TAG, "connection to gallery file system");
            this.connectionState = ConnectionType.LOCAL;
        }
        
        return 0;
    }

    @Override
    public int disconnect() {
        return 0;
    }

    @Override
    public int setDirectory(String directory) {
        if (directory == null || directory.isEmpty()) {
            LogUtils.warn(TAG, "path is invalid!");
            return -1;
        } else if (MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString().equalsIgnoreCase(directory)) {
            currentPath = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();  
        } else if (MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString().equalsIgnoreCase(directory)) {
            currentPath = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
        } else if (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString().equalsIgnoreCase(directory)) {
            currentPath = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
        } else {
            File tempDir = new File (directory);
            if (!tempDir.isDirectory() || !tempDir.exists()) {
                LogUtils.warn(TAG, "invalid directory: " + directory);
                return -1;
            } else {
                currentPath = directory;
            }
            LogUtils.debug(TAG, "change dir to: " + currentPath);
        }
        
        return 0;
    }

    /**
     * May return a content URI string rather than a file path. Returns null, with a warning, until
     * setDirectory has succeeded.
     */
    @Override
    public String getDirectory() {
        if (currentPath != null) {
            return currentPath;
        } else {
            LogUtils.warn(TAG, "current directory is null");
        }
        
        return null;
    }
    
}
