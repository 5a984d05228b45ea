/*
 * Carries a caret's paragraph index and character offset, plus flags that CursorLayout sets while
 * resolving a screen point. Positions are ordered by paragraph first, then by offset.
 */
package cn.norvavio.note.edit.layout;

import cn.norvavio.note.core.Position;

/**
 * A caret target (paragraph index and offset) resolved from a point hit.
 */
public class CaretPosition {
    public int paragraph;
    public int offset;
    /**
     * CursorLayout sets clippedStart for a point left of a style-3 paragraph and clippedEnd for a
     * point on or left of a picture; either flag makes isVisible false.
     */
    public boolean clippedStart;
    public boolean clippedEnd;
    /**
     * Set by CursorLayout when the point lay below every paragraph and the text hit went to the
     * last one.
     */
    public boolean fromEnd = false;
    public boolean edgeSnapped = false;

    public CaretPosition() {
    }

    /**
     * Copies only paragraph and offset, so the copy's flags start at their defaults.
     */
    public CaretPosition(CaretPosition source) {
        this.paragraph = source.paragraph;
        this.offset = source.offset;
    }

    public static CaretPosition fromPosition(Position pos) {
        CaretPosition caret = new CaretPosition();
        caret.paragraph = pos.getParagraphIndex();
        caret.offset = pos.getOffset();
        return caret;
    }

    public boolean isVisible() {
        return !clippedStart && !clippedEnd;
    }

    /**
     * Example: (2,5) against (2,5) is true, (2,4) against (2,5) is false, and (1,9) against (2,0)
     * is false.
     */
    public boolean isAtOrAfter(CaretPosition other) {
        if (paragraph > other.paragraph) {
            return true;
        }
        if (paragraph < other.paragraph) {
            return false;
        }
        return offset >= other.offset;
    }

    /**
     * Ignores all flags and compares only the index and offset.
     */
    public boolean matches(Position position) {
        return position.getParagraphIndex() == paragraph && position.getOffset() == offset;
    }
}
