/*
 * Saves a note through a side file on a background thread so that the note file itself is only
 * replaced by a finished copy. startBackup checks the core's pending and deleted flags, and a
 * synchronized block claims the running flag so only one backup thread proceeds. That thread has
 * the core write the note into the backup directory, drops the result if it failed or was
 * cancelled, and otherwise copies it over the core's key. Only when the copy works does it notify
 * the save listener and clear the pending flag. Every path removes the backup directory and lowers
 * running.
 */
package cn.norvavio.note.core;

import cn.norvavio.note.core.util.FileUtils2;
import java.io.File;
import java.io.IOException;

/**
 * Writes the note into a "backup" directory under the note's directory on a background thread,
 * then copies that file over the path returned by the core's getKey.
 */
public class NoteBackup {
    private final NoteCore core;
    private final String backupPath;
    /**
     * Set from outside through setCancelled and read once by the backup thread after its write.
     */
    private boolean cancelled;
    /**
     * Volatile because isRunning and startBackup read it on other threads while the backup thread
     * changes it.
     */
    private volatile boolean running;
    /**
     * Written by restoreNote and read straight after it on the same thread.
     */
    private boolean restoreFailed;

    public NoteBackup(NoteCore core) {
        this.core = core;
        // The core's key is final, so its directory, and with it this path, stays the same for the
        // core's life.
        this.backupPath = core.getDirectory() + "/backup";
        this.cancelled = false;
        this.running = false;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Does nothing unless the core has pending changes, no backup is running and the note is not
     * deleted. The same check repeats inside the thread because that state can change before the
     * thread starts.
     */
    public void startBackup() {
        if (!core.isPending() || running || core.isDeleted()) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The recheck and the claim of running sit in one lock on this object, so of two
                // threads started close together only the first gets past.
                synchronized (NoteBackup.this) {
                    if (!core.isPending() || running || core.isDeleted()) {
                        return;
                    }

                    System.out.println("NoteCore start backup...");

                    // Reset here so a cancel left over from an earlier run does not abort this one.
                    cancelled = false;
                    running = true;
                }

                boolean isSuccess = backupNote();
                if (!isSuccess) {
                    System.out.println("NoteCore backup is failed!!!!");

                    // A failed write may leave a partial file, so the whole backup directory is
                    // removed before giving up.
                    deleteBackup();
                    running = false;
                    System.out.println("NoteCore end backup...");
                    return;
                }

                // Cancellation is checked only after the write has finished, so a cancel during
                // writing throws away a complete backup here.
                if (cancelled || core.isDeleted()) {
                    System.out.println("NoteCore backup is canceled.");
                    deleteBackup();
                    running = false;
                    System.out.println("NoteCore end backup...");
                    return;
                }

                System.out.println("NoteCore start backup done.");
                // The copy reads from the backup directory, so it must run before deleteBackup.
                restoreNote();
                deleteBackup();
                if (restoreFailed) {
                    System.out.println("NoteCore backup is failed!!!!");
                    running = false;
                    System.out.println("NoteCore end backup...");
                    return;
                }

                core.notifySaved();
                // Pending is cleared only on this success path. The failure and cancel paths leave
                // it set.
                core.setPending(false);
                running = false;

                System.out.println("NoteCore end backup...");
            }
        }).start();
    }

    /**
     * A plain file sitting at the backup path would make mkdirs fail, so it is deleted first.
     */
    private boolean backupNote() {
        File dir = new File(backupPath);
        if (dir.isFile()) {
            FileUtils2.deleteFile(dir);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {
            // writeFile turns an IOException into a RuntimeException, which this catch turns into
            // a false result.
            core.writeFile(backupPath + "/note");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return  false;
        }
    }

    public void deleteBackup() {
        // Removes the directory together with the note file inside it; the backup thread calls
        // this on every path that gets past the write.
        FileUtils2.deleteDir(new File(backupPath));
    }

    private void restoreNote() {
        // Cleared first so a failure from an earlier run is not read as this run's result.
        restoreFailed = false;
        try {
            FileUtils2.copy(new File(backupPath + "/note"), new File(core.getKey()));
        } catch (IOException e) {
            e.printStackTrace();
            restoreFailed = true;
        }
    }

    public boolean isRunning() {
        return running;
    }
}
