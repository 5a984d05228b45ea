/*
 * Holds one note in memory as a list of paragraphs and moves it to and from the note file at its
 * key. open, createEmpty and createWithText build a note, parseText and toText convert between
 * file text and paragraphs, and save or writeFile write it back. pending, saved, deleted and
 * closed are shared with NoteBackup and the editor, which read them before saving or editing.
 * Pictures live in the key's directory; pasteFrom copies them across notes and deleteImage removes
 * one only when neither the lines nor the undo history still show it.
 */
package cn.norvavio.note.core;

import cn.norvavio.note.core.clipboard.ClipboardBuffer;
import cn.norvavio.note.core.util.FileUtils2;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A note: one paragraph per line of its note file (the key), pictures beside it in the same
 * directory, the caret, the undo steps and the listeners told of changes.
 */
public class NoteCore {

    /**
     * Called through notifySaved, which NoteBackup invokes after a successful copy.
     */
    public interface SaveListener {
        void onSaved();
    }

    /**
     * Only encode is called in this class, by ImageNamer.getImageName, to turn a generated name
     * into the stored picture name.
     */
    public interface NameCodec {
        String encode(String fileName);

        String decode(String code);
    }

    /** Whether the note takes edits: not once it is deleted or closed. */
    public class EditState {
        public boolean isEditable() {
            return !deleted && !closed;
        }
    }

    /** Names the copy of a picture that is put into the note directory. */
    public class ImageNamer {
        public String getSubName(String imagePath) {
            // 32 hex characters from a random UUID with the dashes removed, followed by whatever
            // FileUtils2.getExtension gives for the source path, so each copied picture gets a new
            // name.
            return UUID.randomUUID().toString().replace("-", "") + FileUtils2.getExtension(imagePath);
        }

        public String getImageName(String subName) {
            // Without a codec the generated name is used unchanged.
            return nameCodec != null ? nameCodec.encode(subName) : subName;
        }
    }

    /**
     * Path of the note file; being final, the directory derived from it never changes.
     */
    private final String key;
    private String path;
    /**
     * Holds at least one paragraph after construction and after parseText. getLines hands out this
     * live list, so callers edit it directly.
     */
    private final List<Paragraph> lines = new ArrayList<Paragraph>();
    private final TextSelection cursor;
    private final UndoManager undoManager;
    private final List<ProgressListener> progressListeners = new ArrayList<ProgressListener>();
    private final EditState editState = new EditState();
    private final ImageNamer imageNamer = new ImageNamer();
    /**
     * A per-note clipboard that only keeps text in memory until setClipboard puts another buffer
     * in its place.
     */
    private ClipboardBuffer clipboard = new ClipboardBuffer() {
        private CharSequence text;

        @Override
        public boolean hasText() {
            return text != null;
        }

        @Override
        public CharSequence getText() {
            return text;
        }

        @Override
        public void setText(CharSequence text) {
            this.text = text;
        }
    };
    private NameCodec nameCodec;
    private SaveListener saveListener;
    private NoteMeta meta = new NoteMeta();
    /**
     * Replaced by each buildSnapshot call; getSnapshot returns the last one built.
     */
    private NoteSummary snapshot = new NoteSummary();
    /**
     * When false, notifyProgress drops changes without queueing them.
     */
    private boolean notifyEnabled = true;
    /**
     * Set by reload, pasteFrom and setPending; cleared by save, delete and a successful backup.
     */
    private boolean pending;
    private boolean saved;
    private boolean deleted;
    private boolean closed;

    private NoteCore(String key) {
        this.key = key;
        cursor = new TextSelection(this);
        undoManager = new UndoManager(this);
        // A new note starts with one empty paragraph so the caret always has a line to sit on.
        lines.add(new Paragraph(this, ""));
    }

    /** Opens the note file at path; null when there is no such file. */
    public static NoteCore open(String path) {
        String text = readText(path);
        if (text == null) {
            return null;
        }
        // The path becomes the key, so later saves overwrite the same file.
        NoteCore note = new NoteCore(path);
        note.parseText(text);
        return note;
    }

    /** A note of one empty paragraph whose file is written by the first save. */
    public static NoteCore createEmpty(String path) {
        return new NoteCore(path);
    }

    public static NoteCore createWithText(String path, String text) {
        NoteCore note = new NoteCore(path);
        note.parseText(text);
        return note;
    }

    /** The content of a note file, or null when it cannot be read. */
    public static String readText(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // read returns -1 at end of file, which stops the loop; a full 8192 buffer is
                // copied on each pass.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // Written with getBytes(), so read back with the same platform charset.
                return new String(out.toByteArray());
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the lines with the text, one paragraph per line. The newline that ends the last
     * line starts no paragraph, so toText() parses back to the same lines.
     */
    public void parseText(String text) {
        lines.clear();
        if (text != null && text.length() > 0) {
            // The -1 limit keeps trailing empty strings. "a\nb\n" splits to ["a", "b", ""] and its
            // count is 2, giving two paragraphs; "a\n\n" gives "a" and one empty paragraph. Null
            // or empty text falls through to a single empty paragraph.
            String[] parts = text.split("\n", -1);
            int count = text.endsWith("\n") ? parts.length - 1 : parts.length;
            for (int i = 0; i < count; i++) {
                lines.add(new Paragraph(this, parts[i]));
            }
        }
        if (lines.isEmpty()) {
            lines.add(new Paragraph(this, ""));
        }
        renumber();
    }

    /** Puts new text in place of the content; the caret goes back to the start. */
    public void reload(String text) {
        parseText(text);
        cursor.clearSelection();
        pending = true;
    }

    private void renumber() {
        // updateNumbering is called only on the first paragraph of each run of style type 4. For
        // types [4, 4, 0, 4], indices 0 and 3 are updated.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).getProperty().getStyleType() == 4
                    && (i == 0 || lines.get(i - 1).getProperty().getStyleType() != 4)) {
                lines.get(i).updateNumbering();
            }
        }
    }

    /** Writes the note file; the note then counts as saved and no longer pending. */
    public void save() {
        // writeFile throws on failure, so pending and saved stay unchanged when the write does not
        // complete.
        writeFile(key);
        pending = false;
        saved = true;
    }

    public void saveIfPending() {
        // The deleted check matters because writeFile recreates missing parent directories and
        // would bring a deleted note's directory back.
        if (pending && !deleted) {
            save();
        }
    }

    public void writeFile(String filePath) {
        File file = new File(filePath);
        File parent = file.getParentFile();
        // Missing directories are created so the first save of an empty note works.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try {
            // false truncates the file, so the new content fully replaces the old.
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file, false));
            try {
                for (Paragraph paragraph : lines) {
                    paragraph.writeTo(out);
                }
                out.flush();
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Wrapped in an unchecked exception so callers need no throws clause; NoteBackup
            // catches it and reports failure.
            throw new RuntimeException("write note failed: " + filePath, e);
        }
    }

    public String toText() {
        StringBuilder sb = new StringBuilder();
        for (Paragraph paragraph : lines) {
            paragraph.appendTo(sb);
        }
        return sb.toString();
    }

    /** The text of every paragraph without marks, one per line; pictures give empty lines. */
    public String buildPlainText() {
        StringBuilder sb = new StringBuilder();
        // The newline goes only between paragraphs, so there is no trailing newline.
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(lines.get(i).getPlainText());
        }
        return sb.toString();
    }

    /**
     * Title is the first line with text, body the text of the lines after it, picture the path of
     * the first picture.
     */
    public NoteSummary buildSnapshot() {
        NoteSummary summary = new NoteSummary();
        StringBuilder body = new StringBuilder();
        boolean hasTitle = false;
        for (Paragraph paragraph : lines) {
            // Kind 1 paragraphs carry a picture, and only the first one found becomes the picture
            // path.
            if (paragraph.getContent().getKind() == 1) {
                if (summary.picturePath.length() == 0) {
                    summary.picturePath = getDirectory() + "/" + paragraph.getContent().getPicture().getUrl();
                }
                continue;
            }
            // Blank lines are skipped. For lines "", "  Hello ", a picture, "a" and "b", the title
            // is "Hello" and the body is "a\nb".
            String text = paragraph.getPlainText().trim();
            if (text.length() == 0) {
                continue;
            }
            if (!hasTitle) {
                summary.title = text;
                hasTitle = true;
            } else {
                if (body.length() > 0) {
                    body.append('\n');
                }
                body.append(text);
            }
        }
        summary.body = body.toString();
        // Cached so getSnapshot returns this summary until the next build.
        snapshot = summary;
        return summary;
    }

    public NoteSummary getSnapshot() {
        return snapshot;
    }

    public String getKey() {
        return key;
    }

    public String getDirectory() {
        File parent = new File(key).getParentFile();
        // Absolute path of the key's parent, or "" when the key has no parent.
        return parent == null ? "" : parent.getAbsolutePath();
    }

    /** Directory that holds what was last copied from a note; null when copies are not kept. */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public List<Paragraph> getLines() {
        return lines;
    }

    public Selection2 getCursor() {
        return cursor;
    }

    public UndoManager getUndoManager() {
        return undoManager;
    }

    public ClipboardBuffer getClipboard() {
        return clipboard;
    }

    public void setClipboard(ClipboardBuffer clipboard) {
        this.clipboard = clipboard;
    }

    public ImageNamer getImageNamer() {
        return imageNamer;
    }

    public void setNameCodec(NameCodec codec) {
        this.nameCodec = codec;
    }

    public void setSaveListener(SaveListener listener) {
        this.saveListener = listener;
    }

    public void notifySaved() {
        if (saveListener != null) {
            saveListener.onSaved();
        }
    }

    public NoteMeta getMeta() {
        return meta;
    }

    public void setMeta(NoteMeta meta) {
        this.meta = meta;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /** Deletes the note's directory, its file and pictures; later saves do nothing. */
    public void delete() {
        // Flags are set before the files go, so a later saveIfPending or backup sees deleted or
        // not-pending and writes nothing.
        deleted = true;
        pending = false;
        FileUtils2.deleteDir(new File(getDirectory()));
    }

    public boolean isDeleted() {
        return deleted;
    }

    /** Ends editing: pending changes are written and no more edits are taken. */
    public void close() {
        // Saves before closed is set, so the last changes are written while the note still counts
        // as editable.
        saveIfPending();
        closed = true;
    }

    public EditState getEditState() {
        return editState;
    }

    public void addProgressListener(ProgressListener listener) {
        // A listener already added is not added twice.
        if (!progressListeners.contains(listener)) {
            progressListeners.add(listener);
        }
    }

    public void setNotifyEnabled(boolean enabled) {
        this.notifyEnabled = enabled;
    }

    public void notifyProgress(int change) {
        if (!notifyEnabled) {
            return;
        }
        for (int i = 0; i < progressListeners.size(); i++) {
            // Listeners are called in the order they were added.
            progressListeners.get(i).onProgress(change);
        }
    }

    /** Inserts a paragraph read from one Markdown line at the index. */
    public void insertLine(String markdown, int index) {
        Paragraph paragraph = new Paragraph(this, markdown);
        lines.add(index, paragraph);
        // Only the new paragraph is renumbered, and pending is left as it was.
        paragraph.updateNumbering();
    }

    public void appendLine(String markdown) {
        insertLine(markdown, lines.size());
    }

    /**
     * Inserts the paragraphs of another note at the caret and moves the caret after them. The
     * first one joins the caret's paragraph, the rest of that paragraph joins the last one, and
     * pictures are copied into this note's directory.
     */
    public void pasteFrom(NoteCore other) {
        List<Paragraph> source = new ArrayList<Paragraph>();
        for (Paragraph paragraph : other.getLines()) {
            StringBuilder sb = new StringBuilder();
            paragraph.appendTo(sb);
            // Drops the last character appendTo wrote, the line ending that toText joins on, so
            // each paragraph is rebuilt from its single line.
            String line = sb.substring(0, sb.length() - 1);
            source.add(new Paragraph(this, line));
            // Picture files are copied while the list is built, before it is known whether
            // anything gets inserted.
            if (paragraph.getContent().getKind() == 1) {
                copyPicture(other, paragraph.getContent().getPicture().getUrl());
            }
        }
        // An empty source changes nothing and leaves pending untouched.
        if (source.isEmpty()) {
            return;
        }
        setPending(true);
        int row = cursor.getCursor().getLine();
        int offset = cursor.getCursor().getOffset();
        Paragraph current = lines.get(row);
        if (current.getContent().getKind() == 1) {
            // When the caret is on a picture, offset 0 inserts before it and any other offset
            // inserts after it; the caret ends at the end of the last inserted paragraph.
            int index = offset == 0 ? row : row + 1;
            lines.addAll(index, source);
            Paragraph last = source.get(source.size() - 1);
            last.updateNumbering();
            cursor.setCursor(index + source.size() - 1, last.getLength());
            return;
        }
        Paragraph first = source.get(0);
        // One text paragraph is merged inline at the caret. For offset 3 and a pasted length of 5,
        // the caret lands at 8.
        if (source.size() == 1 && first.getContent().getKind() == 0) {
            int length = first.getLength();
            current.insertContentAt(first, offset);
            cursor.setCursor(row, offset + length);
            return;
        }
        // The caret paragraph keeps the text before the offset (parts[0]), and parts[1] is held to
        // follow the pasted content.
        Paragraph2[] parts = current.getContent().getTextRuns().split(offset);
        current.getContent().setText(parts[0]);
        int index = row + 1;
        int start = 0;
        // A leading text paragraph joins the kept head, so insertion starts from the second source
        // paragraph.
        if (first.getContent().getKind() == 0) {
            current.appendParagraph(first, false);
            start = 1;
        }
        for (int i = start; i < source.size(); i++) {
            lines.add(index++, source.get(i));
        }
        Paragraph last = lines.get(index - 1);
        // A text paragraph at the end takes the tail, and the caret stays where the pasted text
        // ended, before the tail.
        if (last.getContent().getKind() == 0) {
            int caretOffset = last.getLength();
            last.getContent().getTextRuns().append(parts[1]);
            last.setData(null);
            cursor.setCursor(index - 1, caretOffset);
        } else if (!parts[1].isEmpty()) {
            Paragraph tail = new Paragraph(this, "");
            tail.getContent().setText(parts[1]);
            lines.add(index, tail);
            cursor.setCursor(index, 0);
        } else {
            // With no tail, the caret sits at offset 1 of the last picture, which is after it.
            cursor.setCursor(index - 1, 1);
        }
        // Runs after the insertions so numbering sees the final order of lines.
        current.updateNumbering();
    }

    private void copyPicture(NoteCore other, String url) {
        File from = new File(other.getDirectory(), url);
        File to = new File(getDirectory(), url);
        // Both notes use the same file name. A file already present here is not overwritten, and a
        // failed copy is printed without stopping the paste.
        if (from.exists() && !to.exists()) {
            try {
                FileUtils2.copy(from, to);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Deletes a picture file that neither the lines nor an undo step still show. */
    public void deleteImage(String url) {
        // The file is kept while any line or any undo step still shows the name, so undoing a
        // removal can bring the picture back.
        if (url == null || getImageNames().contains(url) || !undoManager.isPictureUnreferenced(url)) {
            return;
        }
        FileUtils2.deleteFile(new File(getDirectory(), url));
    }

    public List<String> getImageNames() {
        // Names come in line order, and a picture shown twice appears twice.
        List<String> names = new ArrayList<String>();
        for (Paragraph paragraph : lines) {
            if (paragraph.getContent().getKind() == 1) {
                names.add(paragraph.getContent().getPicture().getUrl());
            }
        }
        return names;
    }
}
