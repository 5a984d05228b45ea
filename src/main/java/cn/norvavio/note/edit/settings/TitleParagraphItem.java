/*
 * Item used for the first paragraph when it canMerge: it always uses the title paint, and its
 * height adds titleLineSpace instead of styles.spacing. When the title text is empty it also draws
 * a placeholder layout of LayoutMetrics.getCurrentTitle at the title's position.
 */
package cn.norvavio.note.edit.settings;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import cn.norvavio.note.core.Paragraph;
import cn.norvavio.note.edit.settings.LayoutMetrics.EditorState;
import cn.norvavio.note.edit.textstyle.TextStyle;

public class TitleParagraphItem extends ParagraphItem {
    StaticLayout titleLayout;

    public TitleParagraphItem(Paragraph p, EditorState editorState, TextStyle styles) {
        super(p, editorState, styles);
    }

    @Override
    protected TextPaint getTextPaint() {
        return styles.getTitlePaint(false);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        boolean isEmptyTitle = paragraph.getText() == null || paragraph.getText().length() == 0;
        if (isEmptyTitle) {
            // The placeholder is skipped only when the editor is read-only and the cursor is in
            // paragraph 0; in an editable editor an empty title always shows it.
            if (paragraph.note.getCursor().getCursor().getParagraphIndex() != 0 || !state.isReadOnly()) {
                canvas.save();
                canvas.translate(left, top);
                getTitleLayout().draw(canvas);
                canvas.restore();
            }
        }
    }

    @Override
    public int getHeight() {
        // Example: layout height 60 and titleLineSpace 20 give height 80, while getContentHeight
        // gives 70.
        return getLayout().getHeight() + styles.titleLineSpace;
    }

    public int getContentHeight() {
        return getLayout().getHeight() + styles.titleLineSpace / 2;
    }

    private StaticLayout getTitleLayout() {
        if (titleLayout == null) {
            // build Title layout
            String title = LayoutMetrics.getCurrentTitle();
            int prefixType = paragraph.getProperty().getStyleType();
            TextPaint paint = styles.getTitlePaint(true);
            // Built on first need and reused; unlike body text it adds styles.spacing as extra
            // line spacing.
            titleLayout = new StaticLayout(title, paint, LayoutMetrics.getIndentRight(prefixType, getPrefixText(), paint), Layout.Alignment.ALIGN_NORMAL, 1.0f, styles.spacing, false);
        }
        return titleLayout;
    }
}
