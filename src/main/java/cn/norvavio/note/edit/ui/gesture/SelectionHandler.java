/*
 * Keeps two flags, whether the caret is shown and whether the selection start is the moving end,
 * and uses them with the note's cursor to draw the caret, the highlighted selection and its
 * handles. An EditorState built from the same flag goes to the ScrollBar made by createOverlay and
 * to whoever calls createCallbacks, so both see the same visibility. The touch handler is supplied
 * later through addLayers. Each clearing call also hides the edit menu.
 */
package cn.norvavio.note.edit.ui.gesture;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.velberia.calendar.R;

import java.util.List;

import cn.norvavio.note.base.ThemeColors;
import cn.norvavio.note.core.Paragraph;
import cn.norvavio.note.core.Selection2;
import cn.norvavio.note.edit.KEditorView;
import cn.norvavio.note.edit.layout.CaretRect;
import cn.norvavio.note.edit.layout.SelectionRegion;
import cn.norvavio.note.edit.settings.LayoutMetrics;
import cn.norvavio.note.edit.ui.ScrollBar;

/**
 * The caret, the selection and its two handles: whether they show, and drawing them.
 */
public class SelectionHandler implements OnStateChangeListener {
    private final KEditorView view;
    private EditorTouchHandler touchHandler;
    private final Paint caretPaint = new Paint();
    private boolean cursorVisible;
    /** True while the start of the selection is the end that moves. */
    private boolean selectionMode;

    /**
     * A single state instance is shared, so isSelectionVisible always reflects the current
     * cursorVisible flag and the note's current cursor.
     */
    private final LayoutMetrics.EditorState state = new LayoutMetrics.EditorState() {
        @Override
        public boolean isReadOnly() {
            return false;
        }

        @Override
        public boolean isShareMode() {
            return false;
        }

        @Override
        public boolean isSelectionVisible() {
            // Visible when the caret flag is on, or when the cursor spans text even though the
            // caret flag is off.
            return cursorVisible || !view.getNote().getCursor().isCollapsed();
        }

        @Override
        public boolean isLoaded() {
            return view.isTextLoaded();
        }
    };

    public SelectionHandler(KEditorView view) {
        this.view = view;
        caretPaint.setColor(ThemeColors.getColor(R.color.note_edit_selection_handler_color,
                ThemeColors.ColorLevel.eleven));
        caretPaint.setAntiAlias(true);
    }

    public void addLayers(EditorTouchHandler handler) {
        touchHandler = handler;
    }

    public ScrollBar createOverlay() {
        return new ScrollBar(view, state);
    }

    public LayoutMetrics.EditorState createCallbacks() {
        return state;
    }

    public void draw(Canvas canvas) {
        Selection2 sel = view.getNote().getCursor();
        // An invalid cursor draws nothing: no caret, no highlight and no handles.
        if (!sel.isValid()) {
            return;
        }
        float density = view.getResources().getDisplayMetrics().density;
        if (sel.isCollapsed()) {
            if (cursorVisible) {
                CaretRect caret = view.getHitLocate().getCursorRect(sel.getCursor());
                if (caret != null) {
                    // The caret bar is 2 dp wide but never less than 1 px. At density 1.5 it is 3
                    // px; at density 0.4 the cast gives 0, so 1 px is used.
                    canvas.drawRect(caret.left, caret.top, caret.left + Math.max(1, (int) (2 * density)),
                            caret.top + caret.height, caretPaint);
                }
            }
            return;
        }
        // A non-collapsed selection is drawn as one rect per covered line, followed by a handle at
        // each end. The caret flag plays no part here.
        SelectionRegion region = view.getHitLocate().getSelectionRegion(sel.getCursor(), sel.getEnd());
        Paint selectionPaint = view.getLayouts().getStyles().getSelectionPaint();
        for (Rect rect : region.rects) {
            canvas.drawRect(rect, selectionPaint);
        }
        // The handle diameter equals the drag radius.
        float radius = LayoutMetrics.getCaretDragRadius() / 2f;
        drawHandle(canvas, region.start, radius);
        drawHandle(canvas, region.end, radius);
    }

    private void drawHandle(Canvas canvas, CaretRect caret, float radius) {
        if (caret != null) {
            // The circle is centred on the caret's x and one radius below the caret's bottom, so
            // it hangs just under the text line.
            canvas.drawCircle(caret.left, caret.top + caret.height + radius, radius, caretPaint);
        }
    }

    public boolean hasCursor() {
        // True only for a shown caret with no selection; a visible selection returns false.
        return cursorVisible && view.getNote().getCursor().isCollapsed();
    }

    public void showCursor() {
        cursorVisible = true;
        view.invalidate();
    }

    public void scrollToCursor() {
        cursorVisible = true;
        view.scrollToPosition(view.getNote().getCursor().getCursor());
    }

    public void clearCursor() {
        cursorVisible = false;
        view.getMenu().hideSelectionMenu();
        view.invalidate();
    }

    public void clearAll() {
        cursorVisible = false;
        // Unlike clearCursor, this also resets which end of the selection moves.
        selectionMode = false;
        view.getMenu().hideSelectionMenu();
        view.invalidate();
    }

    /** The keyboard went down: the caret hides, a selection stays. */
    public void clearUnlessInput() {
        if (view.getNote().getCursor().isCollapsed()) {
            cursorVisible = false;
            view.invalidate();
        }
    }

    /** Puts the caret at the end of the last paragraph. */
    public void selectLastItem() {
        // Needs at least one paragraph. With an empty list, last is -1 and get throws.
        List<Paragraph> lines = view.getNote().getLines();
        int last = lines.size() - 1;
        view.getNote().getCursor().setCursor(last, lines.get(last).getLength());
        cursorVisible = true;
        view.invalidate();
    }

    /** Without a selection there is nothing for the menu to act on. */
    public void hideMenuIfIdle() {
        if (view.getNote().getCursor().isCollapsed()) {
            view.getMenu().hideSelectionMenu();
        }
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void setSelectionMode(boolean mode) {
        selectionMode = mode;
    }

    public boolean isDragging() {
        // False until addLayers has supplied a touch handler.
        return touchHandler != null && touchHandler.isDragging();
    }

    /** The menu does not follow a moving page; it goes away while the page moves. */
    @Override
    public void onStateChanged(int scrollY, boolean busy) {
        // scrollY is not used. The menu is only hidden here; it is not shown again when the page
        // comes to rest.
        if (busy) {
            view.getMenu().hideSelectionMenu();
        }
    }
}
