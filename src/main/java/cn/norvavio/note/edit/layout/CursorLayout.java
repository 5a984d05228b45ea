/*
 * Converts between screen coordinates and document positions in the editor. findCaretAt walks the
 * laid-out paragraph items top to bottom and passes the hit item to resolveCaret, while
 * getCursorRectAt goes the other way, from paragraph and offset to a CaretRect. Text paragraphs
 * (kind 0) use the item's android.text.Layout, and picture paragraphs (kind 1) have caret offsets
 * 0 and 1 placed from the picture bounds. Vertical moves pick a y just inside the target line and
 * reuse findCaretAt, and selections combine two caret rects with one rect per covered line or
 * picture.
 */
package cn.norvavio.note.edit.layout;

import android.content.Context;
import android.graphics.Rect;
import android.text.Layout;

import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.Paragraph;
import cn.norvavio.note.core.ParagraphContent;
import cn.norvavio.note.core.Position;
import cn.norvavio.note.edit.settings.LayoutMetrics;
import cn.norvavio.note.edit.settings.ParagraphItem;
import cn.norvavio.note.edit.settings.ParagraphManager;
import cn.norvavio.note.edit.settings.PictureItem;

/**
 * Resolves screen coordinates to document caret positions.
 */
public class CursorLayout {

    /**
     * Used for paragraph kind, text and count lookups, while layoutModel supplies the positioned
     * items for the same indices.
     */
    NoteCore document;
    ParagraphManager layoutModel;
    Context context;

    public CursorLayout(NoteCore doc, ParagraphManager model, Context ctx) {
        this.document = doc;
        this.layoutModel = model;
        this.context = ctx;
    }

    /**
     * Find the caret position closest to a screen coordinate.
     */
    public CaretPosition findCaretAt(int screenX, int screenY) {
        int paragraphCount = layoutModel.getCount();
        // Callers get null when there are no paragraphs and must handle it.
        if (paragraphCount == 0) return null;

        for (int idx = 0; idx < paragraphCount; idx++) {
            ParagraphItem p = layoutModel.getOrCreateItem(idx);
            // A paragraph's hit area ends half a spacing above its bottom. Example: top 100,
            // height 60, spacing 20 gives 150, so y 149 hits this paragraph and y 150 is tested
            // against the next.
            int midline = p.getTop() + p.getHeight() - layoutModel.getStyles().spacing / 2;
            if (midline > screenY) {
                return resolveCaret(p, screenX, screenY, false);
            }
        }

        // Fall through to last paragraph
        ParagraphItem last = layoutModel.getOrCreateItem(paragraphCount - 1);
        // Reached only when y is at or below every boundary; clipBottom true makes a text hit
        // carry fromEnd.
        return resolveCaret(last, screenX, screenY, true);
    }

    public CaretRect getCursorRect(Position pos) {
        return getCursorRectAt(pos.getParagraphIndex(), pos.getOffset());
    }

    public CaretRect getCursorRect(CaretPosition pos) {
        return getCursorRectAt(pos.paragraph, pos.offset);
    }

    /**
     * Item coordinates are added to layout or picture coordinates, so the returned rect is in
     * screen space; line stays 0 for pictures, and other kinds return null.
     */
    public CaretRect getCursorRectAt(int pi, int off) {
        ParagraphItem p = layoutModel.getOrCreateItem(pi);
        ParagraphContent content = p.getParagraph().content;

        // kind 0: text paragraph, kind 1: picture paragraph
        if (content.getKind() == 0) {
            int lineNum = p.getLayout().getLineForOffset(off);
            int lineTop = p.getLayout().getLineTop(lineNum);
            int lineH = p.getLineHeight(lineNum);
            int xPos;

            // At or past the end of the plain text the caret sits at the line's right edge.
            // Example: for "abc", offset 3 uses getLineRight rather than getPrimaryHorizontal.
            if (off >= content.getTextRuns().getPlainText().length()) {
                xPos = (int) p.getLayout().getLineRight(lineNum);
            } else {
                xPos = (int) p.getLayout().getPrimaryHorizontal(off);
            }

            CaretRect r = new CaretRect();
            r.left = xPos + p.getLeft();
            r.top = p.getTop() + lineTop;
            r.height = lineH;
            r.line = lineNum;
            return r;
        } else if (content.getKind() == 1) {
            PictureItem pic = p.getPictureItem();
            CaretRect r = new CaretRect();

            // Offset 0 sits at the picture's horizontal centre, and any other offset sits at its
            // right edge.
            if (off == 0) {
                r.left = p.getLeft() + pic.getBounds().centerX();
            } else {
                r.left = p.getLeft() + pic.getBounds().right;
            }

            r.top = p.getTop() + pic.getBounds().top;
            r.height = pic.getBounds().height();
            return r;
        } else {
            return null;
        }
    }

    /**
     * Turns a screen point into a caret within one item. Text uses the layout's line and offset
     * lookup, and pictures and points left of a style-3 paragraph get fixed offsets with flags.
     */
    private CaretPosition resolveCaret(ParagraphItem p, int sx, int sy, boolean clipBottom) {
        // Adds back the half spacing used in the hit boundary. Example: top 100, spacing 20 and y
        // 95 give relY 5.
        int relY = sy - p.getTop() + layoutModel.getStyles().spacing / 2;
        int relX = sx - p.getLeft();
        Paragraph para = p.getParagraph();

        // Left of the content in a style-3 paragraph, the caret goes to offset 0 and is marked
        // clippedStart, so isVisible is false.
        if (relX < 0 && para.getProperty().getStyleType() == 3) {
            CaretPosition r = new CaretPosition();
            r.paragraph = layoutModel.indexOfItem(p);
            r.offset = 0;
            r.clippedStart = true;
            r.fromEnd = false;
            return r;
        }

        if (para.content.getKind() == 1) {
            CaretPosition r = new CaretPosition();
            r.paragraph = layoutModel.indexOfItem(p);
            r.edgeSnapped = false;
            Rect bounds = p.getPictureItem().getBounds();

            // p.getLeft() + relX equals the original screen x. Right of the picture gives offset
            // 1, left of it gives offset 0 with edgeSnapped, and over it gives offset 0; both
            // offset-0 cases set clippedEnd.
            if (p.getLeft() + relX > bounds.right) {
                r.offset = 1;
                r.clippedEnd = false;
            } else if (relX + p.getLeft() < bounds.left) {
                r.offset = 0;
                r.clippedEnd = true;
                r.edgeSnapped = true;
            } else {
                r.offset = 0;
                r.clippedEnd = true;
            }
            r.fromEnd = false;
            return r;
        } else {
            // Layout clamps y above or below its lines to the first or last line, and
            // getOffsetForHorizontal returns the nearest offset on that line.
            int ln = p.getLayout().getLineForVertical(relY);
            int col = p.getLayout().getOffsetForHorizontal(ln, relX);
            CaretPosition r = new CaretPosition();
            r.paragraph = layoutModel.indexOfItem(p);
            r.offset = col;
            r.fromEnd = clipBottom;
            return r;
        }
    }

    /**
     * True for offset 0 of a picture paragraph, where the caret rect sits at the picture's centre.
     */
    private boolean isLeadingOfImage(Position pos) {
        int pi = pos.getParagraphIndex();
        Paragraph p = document.getLines().get(pi);
        return p.getContent().getKind() == 1 && pos.getOffset() == 0;
    }

    public SelectionRegion getSelectionRegion(Position from, Position to) {
        SelectionRegion sr = new SelectionRegion();

        CaretRect startCaret = getCursorRectAt(from.getParagraphIndex(), from.getOffset());
        CaretRect endCaret = getCursorRectAt(to.getParagraphIndex(), to.getOffset());

        // Moves the centred caret left by half the picture width so the selection starts at the
        // picture's left edge. Example: centre 300 and width 200 give 200.
        if (isLeadingOfImage(from)) {
            startCaret.left -= layoutModel.getOrCreateItem(from.getParagraphIndex()).getPictureItem().getBounds().width() / 2;
        }

        // Likewise moves the end right by half the width to the picture's right edge.
        if (isLeadingOfImage(to)) {
            endCaret.left += layoutModel.getOrCreateItem(to.getParagraphIndex()).getPictureItem().getBounds().width() / 2;
        }

        sr.start = startCaret;
        sr.end = endCaret;

        int total = layoutModel.getCount();
        // Only paragraphs from the start index through the end index get rects; the loop skips
        // earlier ones and stops after the end.
        for (int i = 0; i < total; i++) {
            if (from.getParagraphIndex() > i) continue;
            if (to.getParagraphIndex() < i) break;

            ParagraphItem p = layoutModel.getOrCreateItem(i);
            addSelectionRects(sr, p, i, from, to);
        }

        return sr;
    }

    public CaretPosition previousCaret(CaretPosition pos) {
        // Moves only within one paragraph; offset 0 returns null instead of going to the previous
        // paragraph, and the copy drops the flags.
        if (pos.offset <= 0) return null;
        CaretPosition result = new CaretPosition(pos);
        result.offset = pos.offset - 1;
        return result;
    }

    public CaretPosition nextCaret(CaretPosition pos) {
        Paragraph para = document.getLines().get(pos.paragraph);
        // Only text paragraphs can step forward; pictures return null.
        if (para == null || para.content.getKind() != 0) return null;

        // Example: in "abc", offset 2 becomes 3, and offset 3 returns null because the end of the
        // text is the last caret.
        if (pos.offset < para.content.getTextRuns().getPlainText().length()) {
            CaretPosition result = new CaretPosition(pos);
            result.offset = pos.offset + 1;
            return result;
        } else {
            return null;
        }
    }

    public CaretPosition findCaretAbove(int pi, int off) {
        return findCaretVertical(pi, off, true);
    }

    public CaretPosition findCaretBelow(int pi, int off) {
        return findCaretVertical(pi, off, false);
    }

    /**
     * Keeps the caret's x and picks a y one pixel below the top of the target line, so findCaretAt
     * resolves a point inside that line. Any exception, including a bad index, gives null.
     */
    private CaretPosition findCaretVertical(int pi, int off, boolean above) {
        try {
            CaretRect currentCaret = getCursorRectAt(pi, off);
            if (currentCaret == null) return null;

            int screenX = currentCaret.left;
            int screenY;

            if (above) {
                if (currentCaret.line > 0) {
                    // Same paragraph, but different line
                    ParagraphItem p = layoutModel.getOrCreateItem(pi);
                    Layout lay = p.getLayout();
                    // The one-pixel offset keeps y strictly inside the line above rather than on
                    // its top edge.
                    screenY = p.getTop() + lay.getLineTop(currentCaret.line - 1) + 1;
                } else if (pi == 0) {
                    // Top-most paragraph, cannot move up
                    return null;
                } else {
                    // Go to last line of previous paragraph
                    Paragraph prevPara = document.getLines().get(pi - 1);
                    ParagraphItem prevItem = layoutModel.getOrCreateItem(pi - 1);

                    if (prevPara.getContent().getKind() == 0) {
                        Layout lay = prevItem.getLayout();
                        // Moving up from a paragraph's first line targets the last line of the
                        // previous text paragraph.
                        int lineIdx = lay.getLineCount() - 1;
                        screenY = prevItem.getTop() + lay.getLineTop(lineIdx) + 1;
                    } else {
                        // Non-text paragraph
                        screenY = prevItem.getTop() + 1;
                    }
                }
            } else {
                // Down direction
                Paragraph currPara = document.getLines().get(pi);
                int nextY = -1;

                if (currPara.getContent().getKind() == 0) {
                    ParagraphItem p = layoutModel.getOrCreateItem(pi);
                    Layout lay = p.getLayout();

                    // A missing layout or the last line sends the search to the next paragraph;
                    // pictures always do, because nextY stays -1.
                    if (lay == null || currentCaret.line >= lay.getLineCount() - 1) {
                        nextY = -1;
                    } else {
                        nextY = p.getTop() + lay.getLineTop(currentCaret.line + 1) + 1;
                    }
                }

                if (nextY < 0) {
                    // From the last paragraph there is nowhere to go, so the result is null.
                    if (pi >= document.getLines().size() - 1) return null;
                    // Go to first line of next paragraph
                    ParagraphItem nextItem = layoutModel.getOrCreateItem(pi + 1);
                    screenY = nextItem.getTop() + 1;
                } else {
                    screenY = nextY;
                }
            }

            return findCaretAt(screenX, screenY);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Adds highlight rects for one paragraph. A picture gets either its whole bounds or, when the
     * selection starts after it, the strip to its right; text gets one rect per covered line.
     */
    private void addSelectionRects(SelectionRegion sr, ParagraphItem p, int pi, Position from, Position to) {
        if (from.getParagraphIndex() > pi || to.getParagraphIndex() < pi) return;

        if (p.getParagraph().content.getKind() == 1) {
            Rect img = p.getPictureItem().getBounds();

            // A selection starting at offset 1 begins after the picture, so only the area from the
            // picture's right edge to the content width is shaded.
            if (pi == from.getParagraphIndex() && from.getOffset() > 0) {
                Rect r = new Rect();
                r.left = p.getLeft() + img.right;
                r.right = p.getLeft() + LayoutMetrics.getContentWidth();
                r.top = p.getTop();
                r.bottom = r.top + img.height();
                sr.rects.add(r);
            } else {
                Rect adjusted = new Rect(img);
                adjusted.offset(p.getLeft(), p.getTop());
                sr.rects.add(adjusted);
            }
        } else {
            // -1 and MAX_VALUE make every line count as covered when this paragraph is neither the
            // start nor the end.
            int startOff = -1;
            int endOff = Integer.MAX_VALUE;

            if (from.getParagraphIndex() == pi) {
                startOff = from.getOffset();
            }
            if (to.getParagraphIndex() == pi) {
                endOff = to.getOffset();
            }

            int lineCount = p.getLayout().getLineCount();
            for (int ln = 0; ln < lineCount; ln++) {
                int lineStart = p.getLayout().getLineStart(ln);
                int lineEnd = p.getLayout().getLineEnd(ln);
                if (lineEnd < startOff || lineStart > endOff) continue;
                if (lineEnd == startOff && ln != lineCount - 1) continue;

                boolean lineHasFrom = lineStart <= startOff && lineEnd >= startOff;
                // An end exactly at the end of the last line still counts, so the rect is clipped
                // at the end caret there.
                boolean lineHasTo = (lineStart <= endOff && lineEnd > endOff)
                        || (ln == lineCount - 1 && endOff >= lineStart && endOff == lineEnd);

                Rect r = new Rect();
                // Line rects are shifted up by half the spacing, matching the hit boundary in
                // findCaretAt.
                int top = p.getTop() + p.getLayout().getLineTop(ln) - layoutModel.getStyles().spacing / 2;
                int bottom = p.getTop() + p.getLayout().getLineBottom(ln) - layoutModel.getStyles().spacing / 2;

                if (ln == lineCount - 1) {
                    // The last line reaches half a spacing below its bottom, so the highlight
                    // covers the paragraph's share of the gap.
                    bottom = p.getTop() + p.getLayout().getLineBottom(ln) + layoutModel.getStyles().spacing / 2;
                }

                // Lines start full width, and the start and end caret x then trim the lines that
                // hold the selection's ends.
                r.set(p.getLeft(), top, p.getLeft() + p.getLayout().getWidth(), bottom);

                if (lineHasFrom) {
                    r.left = sr.start.left;
                }
                if (lineHasTo) {
                    r.right = sr.end.left;
                }

                sr.rects.add(r);
            }
        }
    }
}
