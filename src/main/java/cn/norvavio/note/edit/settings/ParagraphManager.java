/*
 * Keeps the vertical layout of a note's paragraphs, creating a ParagraphItem per Paragraph on
 * demand and storing it on the Paragraph through setData. Each item's top is the previous item's
 * top plus height, with the first at LayoutMetrics.getContentTop. getItem and getOrCreateItem
 * create items, computeTop fills missing tops by walking back, and relayoutFrom and layoutItems
 * recompute tops after changes. getItemAt and createStyles are the hooks CachedParagraphManager
 * overrides to store items elsewhere and use other styles.
 */
package cn.norvavio.note.edit.settings;

import cn.norvavio.note.base.AppContext;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.Paragraph;
import cn.norvavio.note.edit.settings.LayoutMetrics.EditorState;
import cn.norvavio.note.edit.textstyle.TextStyle;

import java.util.List;

public class ParagraphManager {
    /** 编辑器文档 */
    NoteCore document;
    List<Paragraph> paragraphs;
    /** 编辑器状态 */
    EditorState state;

    /** 默认配置 */
    TextStyle styles;

    public ParagraphManager(NoteCore note, EditorState editorState) {
        document = note;
        this.state = editorState;
        paragraphs = document.getLines();

        // Runs inside the constructor, so a subclass override executes before the subclass's own
        // fields are initialised.
        createStyles();
    }

    protected void createStyles() {
        styles = new TextStyle(AppContext.getContext());
    }

    protected ParagraphItem getItemAt(int index) {
        // Null for a paragraph whose item was never created; layoutItems, relayoutFrom and
        // getContentBottom treat null as not laid out.
        return (ParagraphItem) paragraphs.get(index).getData();
    }

    /**
     * Recalculate paragraphs Y coordinate
     */
    public void relayoutFrom(int y) {
        // get total block count
        int paragraphCount = getCount();
        if (paragraphCount == 0) {
            return;
        }

        // first paragraph starts at y
        getOrCreateItem(0).setTop(y);
        for (int i = 1; i < paragraphCount; i++) {
            ParagraphItem prev = getItemAt(i);
            if (prev == null) {
                // invalid tag, stop relayout now
                return;
            }
            // computeTop(i) reads item i-1, already moved in this pass; buildLayout then rebuilds
            // the text, and that new height feeds the next iteration. Item 0 is moved but not
            // rebuilt.
            prev.setTop(computeTop(i));
            prev.buildLayout();
        }
    }

    /**
     * Missing items are created only while the running bottom is below minBottomDP, so paragraphs
     * past that point stay without items.
     */
    public void layoutItems(int minBottomDP) {
        // get total block count
        final int paragraphCount = getCount();

        // current bottom
        int bottom = 0;
        // whether invalidate current paragraph
        boolean invalidate = false;
        ParagraphItem prev = null;
        ParagraphItem item;
        for (int i = 0; i < paragraphCount; i++) {
            item = getItemAt(i);

            // test whether invalidate rest of paragraphs
            if (!invalidate) {
                if (item == null) {
                    invalidate = true;
                } else if (i == 0 && LayoutMetrics.getContentTop() != item.getTop()) {
                    invalidate = true;
                } else if (prev != null && prev.getBottom() != item.getTop()) {
                    invalidate = true;
                } else {
                    bottom = item.getBottom();
                }
            }

            // create ParagraphItem or invalidate layout
            if (invalidate) {
                if (item != null) {
                    item.setTop(computeTop(i));
                    bottom = item.getBottom();
                } else {
                    // Example: minBottomDP 2000 and bottom 1800 creates the item; with bottom 2100
                    // it stays null and prev becomes null for the next index.
                    if (bottom < minBottomDP) {
                        item = getOrCreateItem(i);
                        bottom = item.getBottom();
                    }
                }
            }
            prev = item;
        }
    }

    public int getContentBottom() {
        int bottom = 0;
        int size = getCount();
        // Walks back to the last item that has a top and returns its bottom, e.g. top 900 and
        // height 80 give 980; with no such item the result is 0.
        for (int i = size - 1; i >= 0; i--) {
            if (getItemAt(i) != null) {
                ParagraphItem last = getItemAt(i);
                int top = last.getTop();
                if (top >= 0) {
                    bottom = top + last.getHeight();
                    break;
                }
            }
        }
        return bottom;
    }

    /**
     * 获取段落总数
     */
    public int getCount() {
        return paragraphs.size();
    }

    /**
     * 获取指定段落的位置
     */
    public int indexOfItem(ParagraphItem item) {
        // List.indexOf gives -1 when the item's paragraph is not in the list.
        return paragraphs.indexOf(item.getParagraph());
    }

    /**
     * 获取段落
     */
    public ParagraphItem getOrCreateItem(int index) {
        return getItem(index, true);
    }

    public ParagraphItem getItem(int index, boolean isCreateTopIfUnset) {
        Paragraph aryParagraph = paragraphs.get(index);
        ParagraphItem item = null;
        if (aryParagraph.getData() == null) {
            // Only index 0 can become a title item, and only when canMerge; the item is kept on
            // the Paragraph so later calls return the same object.
            if (index == 0 && aryParagraph.canMerge()) {
                item = new TitleParagraphItem(aryParagraph, state, styles);
            } else {
                item = new ParagraphItem(aryParagraph, state, styles);
            }
            aryParagraph.setData(item);
        } else {
            item = (ParagraphItem) aryParagraph.getData();
        }

        // Only a missing top is filled; an existing top, even an outdated one, is left for
        // relayoutFrom or layoutItems to change.
        if (isCreateTopIfUnset && !item.hasTop()) {
            item.setTop(computeTop(index));
        }

        return item;
    }

    public int getTitleHeight() {
        int height = 0;
        // Uses the content height, which adds only half of titleLineSpace: top 40, layout 60 and
        // titleLineSpace 20 give 110.
        if (getCount() > 0 && getOrCreateItem(0).getParagraph().canMerge()) {
            TitleParagraphItem title = (TitleParagraphItem) getOrCreateItem(0);
            height = title.getTop() + title.getContentHeight();
        }
        return height;
    }

    public boolean hasEmptyTitle() {
        boolean emptyTitle = false;
        if (getCount() > 0) {
            ParagraphItem title = getOrCreateItem(0);
            // Empty means the mergeable first paragraph's text is null or has length zero.
            if (title.getParagraph().canMerge() && (title.getParagraph().getText() == null
                                                            || title.getParagraph().getText().length() == 0)) {
                emptyTitle = true;
            }
        }
        return emptyTitle;
    }

    /**
     * 计算指定段落TOP值
     */
    protected int computeTop(int index) {
        int top;
        if (index == 0) {
            top = LayoutMetrics.getContentTop();
        } else {
            // Passing false lets the previous item be read without computing its top. When it has
            // none, the loop creates items 0 to index-1 in order, each finding its predecessor
            // already placed, so recursion stays one level deep; e.g. index 3 places 0, 1, 2 and
            // returns top2 + height2.
            ParagraphItem prev = getItem(index - 1, false);
            if (prev.hasTop()) {
                top = prev.getTop() + prev.getHeight();
            } else {
                // create the preceding items so that their tops are computed
                for (int i = 0; i < index; ++i) {
                    getOrCreateItem(i);
                }

                prev = getOrCreateItem(index - 1);
                top = prev.getTop() + prev.getHeight();
            }
        }
        return top;
    }

    public TextStyle getStyles() {
        return styles;
    }
}
