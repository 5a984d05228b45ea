/*
 * Models a file system whose only directory state is a WPS file type, named by its enum constant.
 * It also holds the extension lists used to match files of each type. setDirectory parses a type
 * name, and getDirectory returns the current one, starting from WPS_TYPE_ALL. open records a local
 * connection for an empty location, and disconnect does nothing.
 */
package com.velberia.filemanager;

import com.velberia.filemanager.storage.ConnectionType;
import com.velberia.filemanager.storage.FileSystem;
import com.velberia.log.LogUtils;

/**
 * A file system for scanned WPS files; its current directory
 * is the name of a WPS file type.
 */
public class WpsFileSystem implements FileSystem {

	/**
	 * A key where clients can store a WPS file type name as value.
	 */
	public static String folderTypeKey = "wps_folder_type";

    public static String[] docExtensions = { ".doc", ".docx" };
    public static String[] pptExtensions = { ".ppt", ".pps" };
    public static String[] xlsExtensions = { ".xls", ".xlsx", ".et", ".ett", ".csv" };
    public static String[] pdfExtensions = { ".pdf" };
    public static String[] txtExtensions = { ".txt" };
    public static String[] otherExtensions = { ".rar", ".theme", ".vcf", ".wps", ".wpt", ".xml", ".html", ".zip", ".zip2", ".eml", ".rfc822" };
    /**
     * The union of the six per-type lists above, in a different order. A new extension must be
     * added both here and to its type list: scans match against this list, while filters match
     * against the type lists.
     */
    public static String[] allExtensions = { ".doc", ".docx", ".xls", ".xlsx", ".et", ".ett", ".csv", ".ppt", ".pps", ".pdf", ".txt",
                                             ".rar", ".theme", ".vcf", ".wps", ".wpt", ".xml", ".html", ".zip", ".zip2", ".eml", ".rfc822" };

    /**
     * WPS file types, the corresponding folder name is this file type name.
     */
    public enum FileType {
		WPS_TYPE_DOC,
		WPS_TYPE_PPT,
		WPS_TYPE_XLS,
		WPS_TYPE_PDF,
		WPS_TYPE_TXT,
		WPS_TYPE_OTHER,
		WPS_TYPE_ALL,
    };

    private FileType fileType = FileType.WPS_TYPE_ALL;
    private ConnectionType locationType;

    /**
     * Always returns 0. A non-empty location is only logged and leaves locationType as it was.
     */
    @Override
    public int open(String location) {
        if (location == null || location.isEmpty()) {
			LogUtils.debug("WpsSystem", "connection to gallery file system");
            locationType = ConnectionType.LOCAL;
        } else {
			LogUtils.warn("WpsSystem", "Gallery: " + location);
        }

        return 0;
    }

    @Override
	public int disconnect() {
		return 0;
	}

    @Override
    public String getDirectory() {
        if (fileType != null) {
            return fileType.name();
        } else {
			LogUtils.warn("WpsSystem", "current directory is null");
            return null;
        }
    }

    /**
     * A null dir resets the type to WPS_TYPE_ALL but still returns -1. A name must match a
     * constant exactly, so WPS_TYPE_PDF returns 0, while pdf returns -1 and keeps the previous
     * type.
     */
    @Override
    public int setDirectory(String dir) {
		int ret = -1;
        if (dir == null) {
            this.fileType = FileType.WPS_TYPE_ALL;
        } else {
			try {
				this.fileType = FileType.valueOf(dir);
				ret = 0;
			} catch (IllegalArgumentException e) {
				LogUtils.error("WpsSystem", e.getMessage());
			}
        }
		return ret;
    }
}
