/*
 * Saves the note's selected content as Markdown to a note.md file inside the directory at the
 * note's path. Restoring opens that file and pastes the result into the note. Saving first empties
 * the directory, then streams the selection paragraph by paragraph through a WriteTarget that
 * carries the stream and the directory path. Both directions print their elapsed time to standard
 * output and report success as a boolean rather than throwing.
 */
package cn.norvavio.note.core;

import cn.norvavio.note.core.util.FileUtils2;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;

public class NoteStorage {
    public static boolean save(NoteCore noteCore) {
        // The note's own path is the target directory, so a note with no path is never saved.
        return saveToDirectory(noteCore, noteCore.getPath());
    }

    /**
     * A null or empty path returns false; after that it returns false if writing throws
     * IOException, otherwise true.
     */
    private static boolean saveToDirectory(NoteCore noteCore, String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        long currentTimeMillis = System.currentTimeMillis();
        try {
            // Every existing entry in the directory is deleted before writing, so other files
            // there are lost even if the write later fails.
            clearDirectory(path);
            // Append is false, so an existing note.md is truncated. If the directory does not
            // exist, opening the file throws and the method returns false.
            fileOutputStream = new FileOutputStream(new File(path + "/note.md"), false);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            writeNoteTo(noteCore, new WriteTarget(bufferedOutputStream, path));
            bufferedOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                bufferedOutputStream.close();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        long elapsed = System.currentTimeMillis() - currentTimeMillis;
        PrintStream printStream = System.out;
        printStream.println("NoteCore copy time: " + elapsed + " ms");
        return true;
    }

    /**
     * Only the selection is written, and a collapsed selection writes nothing yet still counts as
     * success, which leaves note.md empty. A selection from paragraph 2 offset 3 to paragraph 4
     * offset 1 saves paragraph 2 from offset 3 to its end, paragraph 3 in full, and paragraph 4
     * from 0 to 1.
     */
    private static boolean writeNoteTo(NoteCore noteCore, WriteTarget writeTarget) throws IOException {
        Selection2 selection = noteCore.getCursor();
        if (selection.isCollapsed()) {
            return true;
        }
        Selection2.Position start = selection.getCursor();
        Selection2.Position end = selection.getEnd();
        int startParagraph = start.getParagraph();
        int endParagraph = end.getParagraph();
        int startOffset = start.getOffset();
        int endOffset = end.getOffset();
        List<Paragraph> lines = noteCore.getLines();
        if (startParagraph == endParagraph) {
            lines.get(startParagraph).saveRange(writeTarget, startOffset, endOffset);
        } else {
            Paragraph first = lines.get(startParagraph);
            first.saveRange(writeTarget, startOffset, first.getLength());
            for (int i = startParagraph + 1; i < endParagraph; i++) {
                lines.get(i).saveTo(writeTarget);
            }
            lines.get(endParagraph).saveRange(writeTarget, 0, endOffset);
        }
        return true;
    }

    public static class WriteTarget {
        public final BufferedOutputStream stream;
        public final String path;

        public WriteTarget(BufferedOutputStream stream, String path) {
            this.stream = stream;
            this.path = path;
        }
    }

    /**
     * Restoring succeeds only when the path is a directory with at least one entry and
     * NoteCore.open returns a note for the note.md inside it. Any entry passes the emptiness
     * check, not only note.md.
     */
    public static boolean restoreNote(NoteCore noteCore) {
        String path = noteCore.getPath();
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles == null || listFiles.length == 0) {
                return false;
            }
            long currentTimeMillis = System.currentTimeMillis();
            NoteCore opened = NoteCore.open(path + "/note.md");
            if (opened == null) {
                return false;
            }
            noteCore.pasteFrom(opened);
            long elapsed = System.currentTimeMillis() - currentTimeMillis;
            PrintStream printStream = System.out;
            printStream.println("NoteCore pastToNote time: " + elapsed + " ms");
            return true;
        }
        return false;
    }

    private static void clearDirectory(String path) {
        File file = new File(path);
        // Only an existing directory is emptied, and each direct entry goes through
        // FileUtils2.delete.
        if (file.exists() && !file.isFile()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null && listFiles.length != 0) {
                for (File child : listFiles) {
                    FileUtils2.delete(child);
                }
            }
        }
    }
}
