package cn.norvavio.note.core;

/**
 * Told of note changes: 1 selection, 2 relayout and scroll, 3 relayout, 4 relayout and toolbar,
 * 5 text cut to fit, 6 reset, 7 scroll.
 */
public interface ProgressListener {
    /**
     * The argument is one of the codes 1 to 7 above. Nothing is called while NoteCore's notifying
     * is turned off.
     */
    void onProgress(int change);
}
