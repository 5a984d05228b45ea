/*
 * Holds one paragraph's body as either styled text runs or a single Markdown picture, with the
 * kind taken from whether a picture is set. Loading tries picture syntax first and falls back to
 * text, and writing, appending and cloning follow the same kind.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

public class ParagraphContent implements Cloneable{
    // Text / Picture: Index = 0 / 1
    private Paragraph2 text;
    private MarkdownImage picture;
    private Paragraph paragraph;

    public ParagraphContent(Paragraph ks) {
        paragraph = ks;
    }

    /**
     * A set picture wins even if text is also non-null.
     */
    public final int getKind() {
        return picture != null ? 1 : 0;
    }

    public int getRunCount() {
        return text == null ? 0 : text.getRunCount();
    }

    public StyledText getRun(int i) {
        return text.getRun(i);
    }

    public final Paragraph2 getTextRuns() {
        return text;
    }

    /**
     * Text length plus one; a picture, one position long, always gives 2, and "abc" gives 4.
     */
    public final int getCursorSpan() {
        return picture == null ? text.plainText.length() + 1 : 2;
    }

    public void setText(Paragraph2 l){
        this.text = l;
        paragraph.setData(null);
    }

    public final MarkdownImage getPicture() {
        return picture;
    }

    /**
     * Clearing the picture leaves an empty text body, setting one drops the text; either way the
     * owner is marked detached.
     */
    public void setPicture(MarkdownImage p) {
        picture = p;
        if (p == null) {
            text  = new Paragraph2();
        } else {
            // here we should free text
            text = null;
        }
        paragraph.setData(null);
    }

    /**
     * If the line parses as a picture its full length is returned, otherwise whatever setMarkdown
     * reports.
     */
    public int loadText(String line) {
        picture = MarkdownImage.parse(line);
        if (picture != null) {
            return line.length();
        } else {
            text = new Paragraph2();
            return text.setMarkdown(line);
        }
    }

    void writeTo(BufferedOutputStream stream) throws IOException {
        if (picture != null) {
            picture.write(stream);
        } else {
            text.writeTo(stream);
        }
    }

    void appendTo(StringBuilder builder) {
        if (picture != null) {
            picture.appendTo(builder);
        } else {
            text.appendTo(builder);
        }
    }

    @Override
    public String toString() {
        return getKind() == 1 ? (picture.toString()) : (text.toString());
    }

    /**
     * Deep-copies only the active part, nulls the other and binds the copy to its new paragraph.
     */
    protected Object cloneFor(Paragraph ks) throws CloneNotSupportedException {
        ParagraphContent newObj = (ParagraphContent) super.clone();
        newObj.paragraph = ks;
        if (getKind() == 0) {
            newObj.text = (Paragraph2) text.clone();
            newObj.picture = null;
        } else {
            newObj.picture = (MarkdownImage) picture.clone();
            newObj.text = null;
        }
        return newObj;
    }
}
