/*
 * Variant of the paragraph manager that keeps each paragraph's ParagraphItem in its own list
 * instead of attaching it to the Paragraph through setData, so the document's paragraphs are never
 * written to. It reuses another manager's document and editor state, sizes its cache once from
 * that manager's paragraph count, and builds its styles with DefaultTextStyle.
 */
package cn.norvavio.note.edit.settings;

import cn.norvavio.note.base.AppContext;
import cn.norvavio.note.core.Paragraph;
import cn.norvavio.note.edit.textstyle.DefaultTextStyle;

import java.util.ArrayList;
import java.util.List;

public class CachedParagraphManager extends ParagraphManager {
    /**
     * One slot per paragraph index, null until getItem builds that item; the list is sized at
     * construction and is not resized here.
     */
    private List<ParagraphItem> cachedItems;
    public CachedParagraphManager(ParagraphManager cm) {
        // The parent constructor calls the overridden createStyles before cachedItems exists; that
        // override touches only styles, so the order works.
        super(cm.document, cm.state);

        int count = cm.getCount();
        initCache(count);
    }

    private void initCache(int count) {
        // Filling with nulls makes size() equal count, which set(index, item) in getItem needs; an
        // ArrayList given only a capacity would reject set.
        cachedItems = new ArrayList<ParagraphItem>(count);
        for (int i = 0; i < count; i++) {
            cachedItems.add(null);
        }
    }


    @Override
    protected void createStyles() {
        styles = new DefaultTextStyle(AppContext.getContext());
    }

    @Override
    protected ParagraphItem getItemAt(int index) {
        return cachedItems.get(index);
    }

    @Override
    public ParagraphItem getItem(int index, boolean isCreateTopIfUnset) {
        Paragraph aryParagraph = paragraphs.get(index);

        ParagraphItem item;
        // Same rule as the parent: index 0 becomes a TitleParagraphItem when it canMerge, but the
        // item is stored in cachedItems, not on the Paragraph.
        if (cachedItems.get(index) == null) {
            if (index == 0 && aryParagraph.canMerge()) {
                item = new TitleParagraphItem(aryParagraph, state, styles);
            } else {
                item = new ParagraphItem(aryParagraph, state, styles);
            }
            cachedItems.set(index, item);
        } else {
            item = cachedItems.get(index);
        }

        if (isCreateTopIfUnset && !item.hasTop()) {
            item.setTop(computeTop(index));
        }

        return item;
    }
}
