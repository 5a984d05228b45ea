package cn.norvavio.note.edit.layout;

/**
 * Position and height of a caret in screen coordinates.
 */
public class CaretRect {
    public int left;
    public int top;
    public int height;
    /**
     * Layout line index within the paragraph; only set for text paragraphs, so it stays 0 for
     * pictures.
     */
    public int line;
}
