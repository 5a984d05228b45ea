/*
 * One line of a note: a block style (ParagraphProperty) plus a body (ParagraphContent) that is
 * either styled text runs or one picture, kept in the note's shared line list, which insert, split
 * and append edit in place. Body edits call setData(null) to mark the paragraph detached; together
 * with original, which clone() sets, this tells the undo code whether a live paragraph still
 * matches its last snapshot copy. Saving writes the style prefix, then the text or picture markup,
 * and copies the picture file.
 */
package cn.norvavio.note.core;

import cn.norvavio.note.core.util.FileUtils2;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * 表示一个段落，内容为文字或图片
 */
public class Paragraph implements Cloneable{
    private ParagraphProperty property;
    public ParagraphContent content;
    public NoteCore note;

    /**
     * Setting this to null, as the body edits here do, also flags the paragraph detached.
     */
    private Object data = null;
    /**
     * Snapshot copy from the last clone(); in a copy made by cloneDetached it points back at the
     * source instead.
     */
    private Paragraph original = null;
    /**
     * True once the body changed after the last clone, so original no longer matches; both clone
     * methods reset it.
     */
    private boolean detached = false;

    public Paragraph(NoteCore n) {
        property = new ParagraphProperty(this);
        content = new ParagraphContent(this);
        note = n;
    }

    public Paragraph(NoteCore n, String line) {
        property = new ParagraphProperty(this);
        content = new ParagraphContent(this);
        note = n;
        parseLine(line);
    }

    public void setNote(NoteCore n) {
        note = n;
    }

    public Object getData() {
        return data;
    }

    /**
     * Only null flags the paragraph detached; a non-null value leaves the flag unchanged.
     */
    public void setData(Object data) {
        this.data = data;
        if (data == null) {
            markDetached();
        }
    }

    private void markDetached() {
        this.detached = true;
    }

    /**
     * Position comes from indexOf, so this paragraph should be in the note's list. Only plain
     * paragraphs pass on their leading spaces, which are parsed as the new line and so start its
     * text.
     */
    public Paragraph insertParagraphAfter(boolean inheritIdentation) {
        List<Paragraph> lines = note.getLines();
        int pos = lines.indexOf(this) + 1;

        int styleType = getProperty().getStyleType();
        String indent;

        // 普通段落可继承当前段落的前导空白
        if(inheritIdentation && styleType == 0) {
            indent = getIndent();
        } else {
            indent = "";
        }

        Paragraph lc = new Paragraph(note, indent);
        lines.add(pos, lc);

        // 新段落沿用当前段落的样式，标题则改为普通段落
        if(styleType == 1
                || styleType == 2) {
            // setStyleType renumbers after applying the style, so a new ordered item takes the
            // number after this one and later items shift up.
            lc.getProperty().setStyleType(0, true);
        } else {
            lc.getProperty().setStyleType(styleType, true);
        }
        return lc;
    }

    /**
     * Collects leading ASCII and ideographic (U+3000) spaces; two spaces and one U+3000 before ab
     * give those three characters.
     */
    public String getIndent() {
        String indent;
        int kind = getContent().getKind();
        if(kind != 1) {
            Paragraph2 p2 = getContent().getTextRuns();
            String str = p2.getPlainText();
            int strl = str.length();
            int i = 0;
            for(; i < strl; i++) {
                char x = str.charAt(i);
                if(x != ' ' && x != '\u3000') {
                    break;
                }
            }
            indent = str.substring(0, i);
        } else {
            indent = "";
        }

        return indent;
    }

    public ParagraphProperty getProperty() {
        return property;
    }

    public final ParagraphContent getContent() {
        return content;
    }

    public String getText() {
        if (content.getKind() == 0) {
            return content.getTextRuns().getPlainText();
        } else {
            return content.getPicture().toString();
        }
    }

    public String getPlainText() {
        if (content.getKind() == 0) {
            return content.getTextRuns().getPlainText();
        } else {
            return "";
        }
    }

    public String getTextRange(int start, int end) {
        if (content.getKind() == 0) {
            String all = content.getTextRuns().getPlainText();
            return all.substring(start, end);
        } else {
            return "";
        }
    }

    /**
     * A picture counts as one position, the image mark, so offset 0 is before it and 1 after it,
     * as saveRange and deleteRange expect.
     */
    public int getLength() {
        if(content.getKind() == 0) {
            return content.getTextRuns().getPlainText().length();
        } else {
            return 1; // the image mark
        }
    }

    /**
     * True only for an empty text paragraph with plain style.
     */
    public boolean hasTrailingBreak() {
        if(property.getStyleType() == 0 &&
                content.getKind() != 1) {
            return content.getTextRuns().isEmpty();
        } else {
            return false;
        }
    }

    public boolean lacksTrailingBreak() {
        if(content.getKind() != 1) {
            return !content.getTextRuns().isEmpty();
        } else {
            return false;
        }
    }

    public boolean isSplittable() {
        return content.getKind() == 1 || !content.getTextRuns().isEmpty();
    }

    public void insertText(CharSequence text, int pos) {
        if (content.getKind() != 0) {
            throw new RuntimeException("not support insert text in Picture paragraph!");
        }

        setData(null);
        content.getTextRuns().insertText(text.toString(), pos);
    }

    /**
     * A picture is removed only by a range starting at 0, leaving an empty text body; any other
     * start changes nothing but still marks the paragraph detached.
     */
    public void deleteRange(int start, int end) {
        if(content.getKind() != 0) {
            if(start == 0) {
                content.setPicture(null);
            }
        } else {
            content.getTextRuns().deleteText(start, end);
        }

        setData(null);
    }

    public void deleteFrom(int start) {
        deleteRange(start, getLength());
    }

    /**
     * Both paragraphs must hold text, else a RuntimeException is thrown; with deleteSource the
     * source leaves the note's list, matched by identity.
     */
    public void appendParagraph(Paragraph ks, boolean deleteSource) {
        ParagraphContent kc = ks.content;

        if (content.getKind() != 0 ||
                kc.getKind() != 0) {
            throw new RuntimeException("KParagraph.append not support the " +
                    "combination of text and picture！");
        }

        content.getTextRuns().append(kc.getTextRuns());
        setData(null);
        if(deleteSource) {
            note.getLines().remove(ks);
        }
    }

    /**
     * Before the end the runs are split at pos and rebuilt around the inserted runs, so XY at 1 in
     * abc gives aXYbc; at or past the end they are appended.
     */
    public void insertContentAt(Paragraph ks, int pos) {
        if(!isAtEnd(pos)) {
            Paragraph2[] likes = content.getTextRuns().split(pos);
            Paragraph2 like0 = likes[0].append(ks.content.getTextRuns());
            Paragraph2 like = like0.append(likes[1]);
            content.setText(like);
        } else {
            content.getTextRuns().append(ks.content.getTextRuns());
        }
        setData(null);
    }

    // insert a new paragraph after this with pos as starting index
    public void splitAt(int pos, boolean ident) {
        // At the end (or on a picture) only a new paragraph is inserted. Otherwise this paragraph
        // keeps the text before pos and the new one gets the rest; the indent is read from the
        // shortened first half, so splitting "  abcd" at 4 on a plain paragraph with ident gives "
        // ab" and "  cd".
        if(isAtEnd(pos)) {
            insertParagraphAfter(ident);
        } else {
            Paragraph2[] likes = content.getTextRuns().split(pos);
            content.setText(likes[0]);

            Paragraph np = insertParagraphAfter( false);
            if(ident && property.getStyleType() == 0) {
                likes[1].insertText(getIndent(), 0);
            }

            np.content.setText(likes[1]);
        }
    }

    public boolean isAtEnd(int pos) {
        return (content.getKind() != 0) || pos >= content.getTextRuns().getPlainText().length();

    }

    /**
     * Only the text after the style prefix becomes the body, e.g. "- [x] buy" gives a checked
     * checkbox holding buy; the whole line length is returned.
     */
    public int parseLine(String line) {
        int consumed = property.parseStylePrefix(line);
        String body = line.substring(consumed, line.length());
        content.loadText(body);
        return line.length();
    }

    void writeTo(BufferedOutputStream stream) throws IOException {
        property.writeTo(stream);
        content.writeTo(stream);
    }

    void appendTo(StringBuilder builder) {
        property.appendTo(builder);
        content.appendTo(builder);
    }

    /**
     * The picture URL is treated as a path relative to both the note directory and the target
     * path.
     */
    void copyPictureFile(NoteStorage.WriteTarget writeTarget, MarkdownImage picture)
            throws IOException {
        String sourcePath = note.getDirectory() + "/" + picture.getUrl();

        String destinationPath = writeTarget.path + "/" + picture.getUrl();
        FileUtils2.copy(new File(sourcePath), new File(destinationPath));
    }

    /**
     * The picture is written and its file copied only when start is below 1 and end is above 0,
     * that is, when the range covers the image mark.
     */
    void saveRange(NoteStorage.WriteTarget t, int start, int end) throws IOException {
        // The prefix is written even when the range misses the picture.
        property.writeTo(t.stream);
        if(content.getKind() == 1){
            if(start < 1 && end > 0) {
                MarkdownImage picture = content.getPicture();
                picture.write(t.stream);
                copyPictureFile(t, picture);
            }
        } else {
            content.getTextRuns().writeRange(t.stream, start, end);
        }
    }

    void saveTo(NoteStorage.WriteTarget t) throws IOException {
        property.writeTo(t.stream);
        if (content.getKind() == 1) {
            MarkdownImage picture = content.getPicture();
            picture.write(t.stream);
            copyPictureFile(t, picture);
        } else {
            content.getTextRuns().writeTo(t.stream);
        }
    }

    public boolean canMerge(){
        return false;
    }

    public void updateNumbering() {
        property.renumberList();
    }

    @Override
    public String toString() {
        return property.toString() + " " + content.toString();
    }

    public Paragraph getOriginal(){
        return original;
    }

    public boolean isDetached() {
        return detached;
    }

    /**
     * The copy gets its own property and content and no original; this paragraph then points at
     * the copy and clears detached, so snapshots can reuse the copy until the body changes.
     */
    @Override
    protected Object clone() {
        Paragraph newCopy = null;
        try{
            newCopy = (Paragraph) super.clone();
            newCopy.property = (ParagraphProperty) property.cloneFor(newCopy);
            newCopy.content = (ParagraphContent) content.cloneFor(newCopy);
            newCopy.original = null;
            newCopy.detached = false;

            this.original = newCopy;
            this.detached = false;
        } catch (CloneNotSupportedException  e){
            e.printStackTrace();
        }
        return newCopy;
    }

    /**
     * Reverse link: the copy's original is this paragraph, whose own original is cleared; undo
     * uses it to revive a snapshot entry that no live paragraph matches.
     */
    protected Paragraph cloneDetached() {
        Paragraph newCopy = null;
        try {
            newCopy = (Paragraph) super.clone();
            newCopy.property = (ParagraphProperty) property.cloneFor(newCopy);
            newCopy.content = (ParagraphContent) content.cloneFor(newCopy);
            newCopy.original = this;
            newCopy.detached = false;

            this.original = null;
            this.detached = false;
        } catch (CloneNotSupportedException  e){
            e.printStackTrace();
        }
        return newCopy;
    }
}
