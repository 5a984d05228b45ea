/*
 * Mutable pair of a paragraph index and an offset inside that paragraph, compared by value.
 */
package cn.norvavio.note.core;

/**
 * A place in the note: the paragraph (line) index and the offset inside that paragraph.
 */
public class Position {
    /**
     * Public and mutable, so a Position kept in a hash set or map must not change while it is
     * stored there.
     */
    public int line;
    public int offset;

    public Position() {
    }

    public Position(int line, int offset) {
        this.line = line;
        this.offset = offset;
    }

    /**
     * getLine, getParagraph, getParagraphIndex and getIndex all return the same line field.
     */
    public int getLine() {
        return line;
    }

    public int getParagraph() {
        return line;
    }

    public int getParagraphIndex() {
        return line;
    }

    public int getIndex() {
        return line;
    }

    public int getOffset() {
        return offset;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Position)) {
            return false;
        }
        Position other = (Position) o;
        return line == other.line && offset == other.offset;
    }

    @Override
    public int hashCode() {
        // For example, (2, 5) hashes to 67; (0, 31) and (1, 0) both give 31 but stay unequal under
        // equals.
        return line * 31 + offset;
    }

    @Override
    public String toString() {
        return "(" + line + ", " + offset + ")";
    }
}
