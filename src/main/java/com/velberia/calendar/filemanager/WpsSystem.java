/*
 * Implements XSystem as a view with no directories, in which the current directory is the name of
 * a FolderType constant; the WPS fragments use it to remember which document type is shown. Only
 * connect, chdir and getcwd do anything, and every other operation returns 0 or null without
 * touching storage. The static extension arrays group names by type, and wpsFilterAll is their
 * union, which WpsLoader matches against file names with a case-sensitive endsWith.
 */
package com.velberia.calendar.filemanager;

import com.velberia.calendar.filemanager.engine.ConnectionType;
import com.velberia.calendar.filemanager.engine.DIR;
import com.velberia.calendar.filemanager.engine.DirEnt;
import com.velberia.calendar.filemanager.engine.SymLinkInfo;
import com.velberia.calendar.filemanager.engine.UTimeInfo;
import com.velberia.calendar.filemanager.engine.XSystem;
import com.velberia.mail.utils.LogUtils;

/**
 * A FileSystem interface whose current directory is a wps document type.
 */
public class WpsSystem implements XSystem {
    private static final String TAG = "WpsSystem";
    /**
     * Bundle key under which WpsFragment passes the folder type name to its child.
     */
    public static String WPS_FOLDER_TYPE = "wps_folder_type";
    public static String[] wpsFilterDoc = {".doc", ".docx"};
    public static String[] wpsFilterPpt = {".ppt", ".pps"};
    public static String[] wpsFilterXls = {".xls", ".xlsx", ".et", ".ett", ".csv"};
    public static String[] wpsFilterPdf = {".pdf"};
    public static String[] wpsFilterTxt = {".txt"};
    public static String[] wpsFilterOther = {".rar", ".theme", ".vcf", ".wps", ".wpt",".xml", ".html", ".zip", ".zip2", ".eml", ".rfc822"};
    /**
     * Union of the six per-type arrays; report.docx matches, but REPORT.DOCX does not, because the
     * loader's check is case-sensitive.
     */
    public static String[] wpsFilterAll = {
        ".doc", ".docx", ".xls", ".xlsx", ".et", ".ett", ".csv",
        ".ppt", ".pps", ".pdf", ".txt", ".rar", ".theme", ".vcf", ".wps", ".wpt",".xml", ".html", ".zip", ".zip2", ".eml", ".rfc822"};
    private ConnectionType mConnectionType;
    /**
     * Starts as WPS_TYPE_ALL, the same type that chdir(null) restores.
     */
    private FolderType mFolderType = FolderType.WPS_TYPE_ALL;

    @Override
    public int access(String path, int mode) {
        return 0;
    }

    @Override
    public int chdir(String path) {
        // Stays -1 unless path names a constant, so chdir(null) resets to WPS_TYPE_ALL yet returns
        // -1, and an unknown name such as "docs" is logged and leaves the type unchanged.
        int ret = -1;
        if (path == null) {
            mFolderType = FolderType.WPS_TYPE_ALL;
        } else {
            try {
                mFolderType = FolderType.valueOf(path);
                ret = 0;
            } catch (IllegalArgumentException e) {
                LogUtils.e(TAG, e.getMessage());
            }
        }
        return ret;
    }

    @Override
    public int chmode(String path, int mode) {
        return 0;
    }

    @Override
    public int chown(String path, long owner, long group) {
        return 0;
    }

    @Override
    public int closedir(DIR dir) {
        return 0;
    }

    @Override
    public int connect(String server) {
        // A null or empty server selects LOCAL; any other value is only logged and leaves
        // mConnectionType as it was, and 0 is returned either way.
        if (server == null || server.isEmpty()) {
            LogUtils.d(TAG, "connection to gallery file system");
            mConnectionType = ConnectionType.LOCAL;

        } else {
            LogUtils.w(TAG, "Gallery: " + server);
        }
        return 0;
    }

    @Override
    public int disconnect() {
        return 0;
    }

    @Override
    public int execute(int type, String... params) {
        return 0;
    }

    @Override
    public int fchdir(int fd) throws Exception {
        return 0;
    }

    @Override
    public int fchmode(int fd, int mode) {
        return 0;
    }

    @Override
    public int fchown(int fd, long owner, long group) {
        return 0;
    }

    @Override
    public int ftruncate(int fd, long offset) {
        return 0;
    }

    @Override
    public String getcwd() {
        String folderType = null;
        // Returns the type's constant name, which callers pass back to FolderType.valueOf.
        if (null != mFolderType) {
            folderType = mFolderType.name();
        } else {
            LogUtils.w(TAG, "current directory is null");
        }

        return folderType;
    }

    @Override
    public int link(String oldPath, String newPath) {
        return 0;
    }

    @Override
    public int lchown(String path, long owner, long group) {
        return 0;
    }

    @Override
    public int mkdir(String path, int mode) {
        return 0;
    }

    @Override
    public DIR opendir(String path) {
        // There is no directory listing here, so opendir and readdir return null.
        return null;
    }

    @Override
    public DirEnt readdir(DIR dir) {
        return null;
    }

    @Override
    public int readlink(String path, SymLinkInfo result) {
        return 0;
    }

    @Override
    public int remove(String path) {
        return 0;
    }

    @Override
    public int rename(String source, String dest) {
        return 0;
    }

    @Override
    public int rmdir(String path) {
        return 0;
    }

    @Override
    public int symlink(String oldPath, String newPath) {
        return 0;
    }

    @Override
    public void sync() {
    }

    @Override
    public int truncate(String path, long offset) {
        return 0;
    }

    @Override
    public int umask(int mode) {
        return 0;
    }

    @Override
    public int unlink(String path) {
        return 0;
    }

    @Override
    public int utime(String path, UTimeInfo info) {
        return 0;
    }

    @Override
    public int fsync(int fd) {
        return 0;
    }

    /**
     * To distinct between other file types:
     * WPS_TYPE_DOC, WPS_TYPE_PPT,
       WPS_TYPE_XLS, WPS_TYPE_PDF, WPS_TYPE_TXT, WPS_TYPE_OTHER, WPS_TYPE_ALL
     */
    public enum FolderType {
        /**
         * Order matters: WpsListFragment uses ordinal() as its tab index, so the first six must
         * stay in the order DOC, PPT, XLS, PDF, TXT, OTHER, with WPS_TYPE_ALL last.
         */
        WPS_TYPE_DOC, WPS_TYPE_PPT,
        WPS_TYPE_XLS, WPS_TYPE_PDF,
        WPS_TYPE_TXT, WPS_TYPE_OTHER,
        WPS_TYPE_ALL;
    }
}
