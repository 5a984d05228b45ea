package cn.norvavio.note.core.clipboard;

/**
 * The clipboard a note copies plain text to. The editor bridges it to the system clipboard.
 */
public abstract class ClipboardBuffer {
    /** Paragraph whose checkbox a paste toggles when there is nothing to paste; -1 for none. */
    private int row = -1;

    public abstract boolean hasText();

    public abstract CharSequence getText();

    public abstract void setText(CharSequence text);

    /**
     * This only forwards to setText, so a subclass needs to override setText alone.
     */
    public void putText(String text) {
        setText(text);
    }

    /**
     * The row starts at -1, so this is false until a row at or above 0 is held.
     */
    public boolean hasRow() {
        return row >= 0;
    }

    public int getRow() {
        return row;
    }
}
