package com.velberia.filemanager.storage;

/**
 * A file system with a current directory that can be read and changed,
 * and a location that can be opened.
 */
public interface FileSystem {

    public String getDirectory();

    /**
     * Implementations in this package return 0 on success and -1 otherwise.
     */
    public int setDirectory(String dir);

    /**
     * Sets the location to query for this file system.
     * Depending on the implementation of the FileSystem,
     * this could be a URL, filepath, or any other identifying
     * string.
     *
     * @param location A url or path to the filesystem
     */
	public int open(String location);
	
	public int disconnect();
}
