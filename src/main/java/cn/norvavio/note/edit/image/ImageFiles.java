/*
 * Static helpers for a note editor's image files and caret queries. Inserting an image goes
 * through prepareImage, which fits the picture within 1280 by 4096 and inserts it at the cursor.
 * prepareImage then calls compressInBackground, which shrinks wide files on a new thread and
 * uploads them. Other helpers build per-user note directories, write small thumbnails, and test
 * where the caret or selection sits in a NoteCore. The static roots are set by the first
 * getCacheRoot call and shared by later calls.
 */
package cn.norvavio.note.edit.image;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import cn.norvavio.note.base.NoteStore;
import cn.norvavio.note.base.util.FileChooser;
import cn.norvavio.note.base.util.HashUtil;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.Paragraph;
import cn.norvavio.note.core.Selection2;
import cn.norvavio.note.core.util.FileUtils2;
import cn.norvavio.note.core.util.ImageFinder;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class ImageFiles {
    public static String cacheRoot;
    /**
     * Set only by getCacheRoot, so saveThumbnail needs getCacheRoot to have been called first.
     */
    public static String thumbRoot;
    public static long lastTimestamp = 0;
    public static boolean enabled = true;

    /**
     * Sets the roots on first use: the clipboard of copied note content in the cache directory,
     * thumbnails in the files directory. Returns the clipboard root.
     */
    public static String getCacheRoot(Context context) {
        if (cacheRoot == null) {
            cacheRoot = new File(context.getCacheDir(), "note_clipboard").getAbsolutePath();
            thumbRoot = new File(context.getFilesDir(), "note_thumb").getAbsolutePath();
        }
        // Runs on every call, so the directory is recreated if it was removed.
        new File(cacheRoot).mkdirs();
        return cacheRoot;
    }

    /**
     * Hashes a random UUID joined with the current time in milliseconds.
     */
    public static String generateUniqueName() {
        return HashUtil.hash(UUID.randomUUID().toString() + String.valueOf(System.currentTimeMillis()));
    }

    /**
     * A null or empty id maps to the shared folder name "local".
     */
    public static String orLocal(String userId) {
        return TextUtils.isEmpty(userId) ? "local" : userId;
    }

    public static File getFilesRoot(Context context) {
        File file = context.getFilesDir();
        // A plain file sitting at the directory path is deleted so that mkdirs can create the
        // directory.
        if (file.exists() && file.isFile()) {
            FileUtils2.delete(file);
        }

        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    public static File getNoteDir(Context context, String userId, String noteId) {
        File file = getFilesRoot(context);
        // Layout is <files>/<user or local>/<noteId>; a plain file in the way is removed the same
        // way as in getFilesRoot.
        file = new File(file, orLocal(userId) + "/" + noteId);

        if (file.exists() && file.isFile()) {
            FileUtils2.delete(file);
        }

        if (!file.exists()) {
            file.mkdirs();
        }

        return file;
    }

    public static String getNotePath(String noteDir) {
        File file = new File(noteDir, "note");
        return file.getAbsolutePath();
    }

    /**
     * Only images wider than 1280 px are shrunk, keeping aspect ratio within 1280 by 4096, and the
     * scaled temp file replaces the original by delete and then copy. The upload runs afterwards
     * whether scaling happened, was skipped, or failed with an IOException. A null path starts no
     * thread.
     */
    public static void compressInBackground(final String path) {
        if (path != null) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Rect rect = FileChooser.getImageSize(path);
                    if (rect.width() > 1280) {
                        try {
                            File file = File.createTempFile("temp", FileUtils2.getExtension(path));
                            String out = file.getAbsolutePath();

                            Rect nextRect = fitRect(1280, 1024 * 4, rect);
                            File savedFile = FileChooser.scaleImage(path, out,
                                    nextRect, false, true, false, false);

                            if (savedFile != null) {
                                File origin = new File(path);
                                FileUtils2.delete(origin);
                                FileUtils2.copy(savedFile, origin);
                                FileUtils2.delete(savedFile);
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }

                    NoteStore.upload(ImageFinder.getRemoteName(FileUtils2.getFileName(path)), path, true);
                }
            };
            new Thread(task).start();
        }
    }

    /**
     * Scales the image to fit 90 by 90 in a temp file, then copies it into thumbRoot under the
     * name NoteStore.nameFor gives for the temp path. Returns that name, or null when path is
     * empty or missing, scaling returns null, or an IOException occurs.
     */
    public static String saveThumbnail(String path, Context context) {
        String name = null;
        if (path != null && path.length() != 0) {
            if (new File(path).exists()) {
                try {
                    Rect rect = new Rect(0, 0, 90, 90);
                    File file = FileChooser.scaleImage(path, File.createTempFile("temp", ".tmp").getAbsolutePath(), rect, false, false, true, true);
                    if (file != null) {
                        name = NoteStore.nameFor(file.getAbsolutePath());
                        String filePath = thumbRoot + "/" + name;
                        File target = new File(filePath);
                        File parent = target.getParentFile();
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }

                        FileUtils2.copy(file, target);
                        FileUtils2.delete(file);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    name = null;
                }
            }
        }
        return name;
    }

    /**
     * Like saveThumbnail, but sized to 30 dp, rounded (density 3 gives 90 px), and always written
     * to parentDir/thumb. The returned name is not used as the file name.
     */
    public static String saveThumbnailIn(String path, String parentDir, Context context) {
        String name = null;
        if (path != null && path.length() != 0) {
            if (new File(path).exists()) {
                try {
                    int i = (int) (30 * context.getResources().getDisplayMetrics().density + 0.5F);

                    Rect rect = new Rect(0, 0, i, i);
                    File file = FileChooser.scaleImage(path, File.createTempFile("temp", ".tmp").getAbsolutePath(), rect, false, false, true, true);
                    if (file != null) {
                        name = NoteStore.nameFor(file.getAbsolutePath());
                        String filePath = parentDir + "/thumb";
                        File target = new File(filePath);
                        File parent = target.getParentFile();
                        // The parent here is parentDir itself, which is created if it is missing.
                        if (parent != null && !parent.exists()) {
                            parent.mkdirs();
                        }

                        FileUtils2.copy(file, target);
                        FileUtils2.delete(file);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    name = null;
                }
            }
        }

        return name;
    }

    /**
     * Asks the paragraph under the caret whether it can merge; the caret index must be a valid
     * line index.
     */
    public static boolean isCurrentItemEnabled(NoteCore model) {
        Selection2.Position caret = model.getCursor().getCursor();
        Paragraph item = model.getLines().get(caret.getIndex());
        return item.canMerge();
    }

    /**
     * True only for an unlocked, collapsed caret at offset 0 of a paragraph whose content kind is
     * 1. Every other case, including an index out of range, gives false.
     */
    public static boolean isCaretAtStart(NoteCore model) {
        boolean at = false;
        Selection2 sel = model.getCursor();

        if (!sel.isLocked() && sel.isCollapsed()) {
            int index = sel.getCursor().getIndex();
            if (index >= 0 && index < model.getLines().size()) {
                Paragraph obj = model.getLines().get(index);
                if(obj.content.getKind()==1){
                    return sel.getCursor().getOffset() == 0;
                }
            }
        }
        return at;
    }


    /**
     * Counterpart of isCaretAtStart that treats offset 1 as the end of a kind 1 paragraph. It
     * checks neither the lock nor the index range.
     */
    public static boolean isCaretAtEnd(NoteCore model) {
        boolean at = false;
        Selection2 sel = model.getCursor();
        if (sel.isCollapsed()) {
            Selection2.Position caret = sel.getCursor();
            int offset = caret.getIndex();
            Paragraph content = model.getLines().get(offset);
            if(content.content.getKind()==1){
                at = caret.getOffset() == 1;
            }
        }
        return at;
    }

    /**
     * Treats getCursor() as the start and getEnd() as the end, giving a half-open range. Example
     * with start (2,5) and end (4,3): (2,4) no, (2,5) yes, (3,0) yes, (4,2) yes, (4,3) no. A
     * collapsed selection contains nothing.
     */
    public static final boolean isInSelection(NoteCore model, int index, int where) {
        boolean isSelected = false;
        Selection2 sel = model.getCursor();

        if (!sel.isCollapsed()) {
            Selection2.Position start = sel.getCursor();
            Selection2.Position end = sel.getEnd();

            if (index >= start.getIndex() && index <= end.getIndex()) {
                if (((index == start.getIndex()) && where < start.getOffset())
                        || ((index == end.getIndex()) && where >= end.getOffset()))
                    isSelected = false;
                else
                    isSelected = true;
            }
        }

        return isSelected;
    }

    /**
     * Returns the path from insertImageFile, which is then compressed and uploaded in the
     * background, or null when path is null or the file is missing. Here either side above its
     * limit triggers fitRect, while compressInBackground reacts to width only.
     */
    public static final String prepareImage(NoteCore model, String path, Context context) {

        String filePath = null;
        if (path != null && (new File(path)).exists()) {

            Rect rect = FileChooser.getImageSize(path);
            if (rect.width() > 1280 || rect.height() > 1024 * 4) {
                rect = fitRect(1280, 1024 * 4, rect);
            }

            filePath = model.getCursor().insertImageFile(path, rect.width(), rect.height());

            compressInBackground(filePath);
        }

        return filePath;
    }

    /**
     * Scales rect to fit within maxW by maxH, keeping its aspect ratio and its left and top;
     * whichever side overshoots more decides the scale. Example with 1280 by 4096: for 2560 by
     * 1440, width ratio 2 beats 0.35, giving 1280 by 720; 1000 by 8192 gives 500 by 4096. A rect
     * that already fits is returned as a copy.
     */
    private static final Rect fitRect(int maxW, int maxH, Rect rect) {
        Rect next = new Rect(rect);

        if (rect.width() > maxW || rect.height() > maxH) {
            float widthRatio = (float) rect.width() / maxW;
            float heightRatio = (float) rect.height() / maxH;
            if (widthRatio > heightRatio) {
                next.bottom = (int) (next.top + (float) maxW * rect.height() / rect.width());
                next.right = next.left + maxW;
            } else {
                next.right = (int) (next.left + (float) maxH * rect.width() / rect.height());
                next.bottom = next.top + maxH;
            }
        }

        return next;
    }
}
