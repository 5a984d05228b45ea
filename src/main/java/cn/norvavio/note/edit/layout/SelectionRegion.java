package cn.norvavio.note.edit.layout;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a selection is drawn: its start and end carets and one rect per covered line.
 */
public class SelectionRegion {
    public CaretRect start;
    public CaretRect end;
    /**
     * Created empty and never null, so drawing code can loop over it when nothing is covered.
     */
    public List<Rect> rects = new ArrayList<Rect>();
}
