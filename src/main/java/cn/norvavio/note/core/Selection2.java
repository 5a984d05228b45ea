package cn.norvavio.note.core;

/**
 * The caret or selection of a note and the edits made at it.
 */
public interface Selection2 {

    /**
     * This adds nothing to the core Position, so the two compare equal when their line and offset
     * match.
     */
    class Position extends cn.norvavio.note.core.Position {
    }

    boolean isCollapsed();

    boolean isAtBlockStart();

    /** The caret lies inside the note's lines. */
    boolean isValid();

    /** No edit may start from the selection while the note is not editable. */
    boolean isLocked();

    /** Replaces the whole note with the note file at the given path. */
    void load(String path);

    /**
     * Each end of the range is a paragraph index and an offset inside that paragraph, as in
     * Position.
     */
    void replaceWithText(int startLine, int startOffset, int endLine, int endOffset, CharSequence content);

    void insertLineBreak();

    void deleteBackward();

    void deleteRange(int startLine, int startOffset, int endLine, int endOffset);

    String insertImageFile(String imagePath, int width, int height);

    void selectWord();

    void selectAll();

    void moveForward(boolean selecting, boolean toEnd);

    void moveBackward(boolean selecting, boolean toHead);

    void toggleParagraphMark();

    void applyStyleFour();

    void applyStyleFive();

    void clearStyle();

    void applyListStyle();

    void applyCheckStyle();

    int getCommonStyle();

    void toggleCheckbox(int row);

    String getSelectedText();

    void toggleBold();

    void toggleItalic();

    void toggleUnderline();

    void copySelection();

    void paste();

    void cut();

    boolean isUnsaved();

    void insertRawText(String input);

    boolean isWholeDocumentSelected();

    /**
     * NoteCore.pasteFrom reads this as the caret: getLine is the paragraph index, getOffset the
     * place in it.
     */
    Position getCursor();

    Position getEnd();

    /**
     * row is the paragraph index and column the offset inside it; pasteFrom passes them that way.
     */
    void setCursor(int row, int column);

    void setSelection(int start, int startIndex, int end, int endIndex);

    void setSelectionAndRefresh(int startLine, int startOffset, int endLine, int endOffset, boolean refresh);

    void clearSelection();

    void setSaved(boolean saved);
}
