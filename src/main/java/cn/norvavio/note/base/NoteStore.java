/*
 * Holds one record per note id in a process-wide map and copies files between the note_store
 * directory and caller paths. Record changes lock on the class, and result callbacks run on the
 * calling thread once the map is updated. storeDir reads AppContext's instance, so file methods
 * need AppContext.onCreate to have run first.
 */
package cn.norvavio.note.base;

import cn.norvavio.note.base.util.HashUtil;
import cn.norvavio.note.core.util.FileUtils2;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * The store the notes are kept in. There is no note server for the calendar, so this keeps the
 * note records in memory and the uploaded pictures and thumbnails in files/note_store, from where
 * download brings them back into a note directory.
 */
public class NoteStore {

    /** What the store knows of one note. */
    static class NoteRecord {
        String title;
        String body;
        String path;
        String thumb;
        int starred;
        long touched;
    }

    private static final Map<String, NoteRecord> notes = new HashMap<String, NoteRecord>();

    /**
     * Returns the existing record or creates an empty one and stores it, so setters on an unknown
     * id create the note; callers hold the class lock because HashMap is not thread-safe.
     */
    private static synchronized NoteRecord record(String noteId) {
        NoteRecord record = notes.get(noteId);
        if (record == null) {
            record = new NoteRecord();
            notes.put(noteId, record);
        }
        return record;
    }

    /**
     * Made on first use under the app's private files directory.
     */
    private static File storeDir() {
        File dir = new File(AppContext.getContext().getFilesDir(), "note_store");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Stores the current time in epoch milliseconds.
     */
    public static synchronized void touch(String noteId) {
        record(noteId).touched = System.currentTimeMillis();
    }

    public static String encodeName(String fileName) {
        return fileName;
    }

    /** A name made from the file's content, so the same picture gets the same name. */
    public static String nameFor(String path) {
        // Reads the file in 8 KB chunks into an MD5 digest, then writes each of the 16 bytes as
        // two lowercase hex digits, giving a 32-character name; any failure falls back to
        // HashUtil.hash of the path string.
        try {
            InputStream in = new FileInputStream(path);
            try {
                StringBuilder sb = new StringBuilder();
                byte[] buffer = new byte[8192];
                int n;
                MessageDigest digest = MessageDigest.getInstance("MD5");
                while ((n = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, n);
                }
                for (byte b : digest.digest()) {
                    // The mask keeps negative bytes from sign-extending, so -1 prints as "ff".
                    sb.append(String.format("%02x", b & 0xff));
                }
                return sb.toString();
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return HashUtil.hash(path);
        }
    }

    /**
     * The upload flag becomes upload's overwrite flag: true replaces an existing copy under the
     * name.
     */
    public static void registerFile(String name, String path, boolean upload) {
        upload(name, path, upload);
    }

    public static void registerThumbnail(String name, String path, boolean upload) {
        upload(name, path, upload);
    }

    public static void updateNote(String noteId, String title, String body, String path, String thumb,
                                  boolean deferThumbnail, ResultCallback callback) {
        // The callback always hears TRUE once the summary is stored.
        updateNoteSummary(noteId, title, body, path, thumb);
        if (callback != null) {
            callback.onResult(Boolean.TRUE);
        }
    }

    public static synchronized void updateNoteSummary(String noteId, String title, String body, String path,
                                                      String thumb) {
        NoteRecord record = record(noteId);
        record.title = title;
        record.body = body;
        record.path = path;
        // A null thumb keeps the earlier thumbnail, while null title, body or path overwrite
        // theirs.
        if (thumb != null) {
            record.thumb = thumb;
        }
    }

    /**
     * Removing an unknown id still reports TRUE; the callback runs after the lock is released.
     */
    public static void removeNote(String noteId, ResultCallback<Boolean> callback) {
        synchronized (NoteStore.class) {
            notes.remove(noteId);
        }
        if (callback != null) {
            callback.onResult(Boolean.TRUE);
        }
    }

    public static void deleteNote(String noteId, ResultCallback<Boolean> callback) {
        removeNote(noteId, callback);
    }

    public static void setStarred(String noteId, int starred, ResultCallback<Boolean> callback) {
        synchronized (NoteStore.class) {
            // An unknown id gets a new record with only starred set.
            record(noteId).starred = starred;
        }
        if (callback != null) {
            callback.onResult(Boolean.TRUE);
        }
    }

    public static synchronized void setThumbnail(String noteId, String thumb) {
        record(noteId).thumb = thumb;
    }

    /** Keeps a copy of the file under the name. */
    public static void upload(String name, String path, boolean overwrite) {
        // A null name or path copies nothing and reports nothing.
        if (name == null || path == null) {
            return;
        }
        File target = new File(storeDir(), name);
        // With overwrite false an existing copy stays, so content-derived names are not copied
        // twice.
        if (target.exists() && !overwrite) {
            return;
        }
        try {
            FileUtils2.copy(new File(path), target);
        } catch (IOException e) {
            // The failure is printed and swallowed; the caller gets no signal.
            e.printStackTrace();
        }
    }

    /** Copies the file kept under the name to path; the callback hears whether there was one. */
    public static void download(String folder, String name, String path, ResultCallback<Boolean> callback) {
        // Stays false when the name is null, no file exists under it, or the copy throws.
        boolean result = false;
        File source = name == null ? null : new File(storeDir(), name);
        if (source != null && source.isFile()) {
            try {
                FileUtils2.copy(source, new File(path));
                result = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (callback != null) {
            callback.onResult(result);
        }
    }

    public static void downloadImage(String userId, String guid, String path, ResultCallback<Boolean> callback) {
        // The user id goes in as the folder and the guid as the stored name.
        download(userId, guid, path, callback);
    }
}
