package com.velberia.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.AsyncTaskLoader;

import com.velberia.filemanager.storage.FileSystem;
import com.velberia.log.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * A loader that scans the external storage for supported files
 * and returns them as a list. Scanning only happens when a
 * {@link FileSystem} object was provided.
 */
class FileLoader2 extends AsyncTaskLoader<List<FileItem>> {

    private FileSystem fileSystem;
    private List<FileItem> files;
    private List<FileItem> scanFiles;

	/**
	 * Shared across loaders; files in directories not modified after this time are skipped, so at
	 * 0 everything is scanned.
	 */
	public static long lastScanTime = 0;

    /**
     * Creates an instance of FileLoader2 based
     * on the provided {@link FileSystem} object.
     */
    public FileLoader2(Context context, Bundle args, FileSystem fileSystem) {
        super(context);

        this.fileSystem = fileSystem;
    }

    @Override public List<FileItem> loadInBackground() {
        return loadFiles();
    }

    public List<FileItem> loadFiles() {
        LogUtils.debug("WpsLoader", "re-load file info");

        // Without a file system no scan runs and any earlier result, or null, is returned.
        if (this.fileSystem != null) {
            final File dcim = Environment.getExternalStorageDirectory();
            final String state = Environment.getExternalStorageState();
            String root = null;
            // Scanning only happens when external storage is mounted; otherwise root stays null
            // and the list stays empty.
            if (dcim != null && state.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
				root = dcim.getAbsolutePath();
            }
			// A new list each load, so a delivered earlier result is not changed during the scan;
			// it replaces files only once the scan is complete.
			final List<FileItem> found = new ArrayList<FileItem>();
			scanFiles = found;
			long start = System.currentTimeMillis();
			scanDirectory(root);
			files = found;
			LogUtils.debug("WpsLoader", "loadAllWpsFiles cost time: " + (System.currentTimeMillis() - start));
        }
        return files;
    }

	private void scanDirectory(String rootPath) {
		if (rootPath == null)
			return;
		// An explicit stack walks the tree depth first without recursion, so deep trees do not
		// exhaust the call stack.
		final Stack<File> scanStack = new Stack<File>();
		final File root_dir = new File(rootPath);
		scanStack.push(root_dir);

		while (!scanStack.isEmpty()) {	
			final File dir = scanStack.pop();
			final File[] fileEntries = dir.listFiles();
			// listFiles returns null for unreadable entries, which are skipped.
			if (fileEntries == null) {
				continue;
			}
			// Compares the directory's own timestamp, not the file's; subdirectories are still
			// descended into either way.
			final boolean check = dir.lastModified() > lastScanTime;
			for (File entry : fileEntries) {
				final String name = entry.getName();
				if (entry.isDirectory()) {
					// Hidden directories and any directory named cache, in any case, are never
					// scanned.
					if (name.startsWith(".") || name.equalsIgnoreCase("cache"))
						continue;
					scanStack.push(entry);
				} else {
					if (!check)
						continue;
					if (entry.isFile() && hasSupportedExtension(name))
						scanFiles.add(new FileItem(entry.getAbsolutePath(),
											   entry.lastModified(),
											   entry.length(),
											   entry.canRead(),
											   entry.canWrite(),
											   entry.canExecute(),
											   entry.isFile(),
											   entry.isDirectory()));
				}
			}
		}
	}

	private boolean hasSupportedExtension(String name) {
		boolean isSupported = false;

		for (int i = 0; i < WpsFileSystem.allExtensions.length; i++) {
			// Case sensitive, so "REPORT.DOC" is not matched.
			if (name.endsWith(WpsFileSystem.allExtensions[i])) {
				isSupported = true;
				break;
			}
		}
		return isSupported;
	}

	/**
	 * Passes the loaded files on to the superclass delivery.
	 */
	public void deliverFiles(List<FileItem> files) {
		super.deliverResult(files);
	}

    @Override protected void onStopLoading() {
        super.onStopLoading();
    }

    @Override protected void onStartLoading() {
        super.onStartLoading();

		// deliver any previously loaded data immediately.
        if (files != null) {
            deliverFiles(files);
        }

		// Reloads when content changed or nothing was loaded yet, after any cached list was
		// delivered.
		if (takeContentChanged() || files == null) {
            forceLoad();
        }
    }

    @Override protected void onReset() {
        super.onReset();
    }
}
