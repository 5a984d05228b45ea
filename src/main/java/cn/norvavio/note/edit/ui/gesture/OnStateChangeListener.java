package cn.norvavio.note.edit.ui.gesture;

/**
 * SelectionHandler uses this to hide the menu while the page moves.
 */
public interface OnStateChangeListener {
    /** The view scrolled to scrollY; busy while it is touched or still moving. */
    void onStateChanged(int scrollY, boolean busy);
}
