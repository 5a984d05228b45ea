/*
 * Layout and drawing state for one note paragraph: a StaticLayout for its text or a PictureItem
 * for its picture, plus its top and left in editor coordinates. buildLayout picks a paint from the
 * style type, asks LayoutMetrics for the text indent and width, and wraps the spanned text from
 * SpannedTextBuilder. getHeight adds styles.spacing, so ParagraphManager places the next paragraph
 * at this top plus height. draw paints the body translated to (left, top) and then the checkbox,
 * number or bullet prefix in untranslated coordinates left of the text.
 */
package cn.norvavio.note.edit.settings;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import cn.norvavio.note.core.Block;
import cn.norvavio.note.core.CheckboxItem;
import cn.norvavio.note.core.OrderedItem;
import cn.norvavio.note.core.Paragraph;
import cn.norvavio.note.edit.settings.LayoutMetrics.EditorState;
import cn.norvavio.note.edit.textstyle.TextStyle;

public class ParagraphItem {
    /**
     * Also read by PictureItem through owner.state to decide whether a bitmap may be decoded
     * synchronously.
     */
    protected EditorState state;
    /** 段落数据 */
    Paragraph paragraph;
    /** 段落样式 */
    TextStyle styles;

    /** 是否拥有标记符(bullet/checkbox) */
    boolean hasPrefix;
    /** 段落top位置 */
    int top = -1;
    /** 内容左侧 */
    int left = -1;
    /** 段落的文字布局 */
    StaticLayout layout;
    /** 段落的图片 */
    PictureItem pictureItem;

    public ParagraphItem(Paragraph p, EditorState editorState, TextStyle styles) {
        paragraph = p;
        this.state = editorState;
        this.styles = styles;
    }

    /**
     * Only style type 4 yields text, its number followed by a dot, so 3 gives "3."; every other
     * type returns "" and adds no measured width.
     */
    protected String getPrefixText() {
        // 有序列表的序号
        if (paragraph.getProperty().getStyleType() == 4) {
            OrderedItem style = (OrderedItem) paragraph.getProperty().getStyle();
            return style.getNumber() + ".";
        }
        return "";
    }

    /**
     * 返回文字的布局
     */
    public StaticLayout getLayout() {
        // Built lazily once; after a content or style change the caller must call buildLayout, as
        // ParagraphManager.relayoutFrom does, or the old layout stays.
        if (layout == null) {
            buildLayout();
        }
        return layout;
    }

    /**
     * 重新构建布局
     */
    public void buildLayout() {
        int prefixType = paragraph.getProperty().getStyleType();
        // hasPrefix is only set here, so drawPrefix draws nothing until a layout has been built.
        hasPrefix = Block.isBlockStyleType(prefixType);

        // Must follow the hasPrefix assignment, because getTextPaint reads hasPrefix to give a
        // checked checkbox the gray paint.
        TextPaint paint = getTextPaint();
        String prefixText = getPrefixText();

        // 左侧
        left = LayoutMetrics.getIndentLeft(prefixType, prefixText, paint);

        // 文本内容
        CharSequence text = SpannedTextBuilder.buildSpannedText(paragraph.getProperty(), paragraph.content);
        // Spacing multiplier 1.0 and extra 0 leave line heights to the paint; the width is the
        // content width minus the prefix width.
        layout = new StaticLayout(text, paint, LayoutMetrics.getIndentRight(prefixType, prefixText, paint), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);
    }

    public PictureItem getPictureItem() {
        if (pictureItem == null) {
            // Created on first use; its bounds are fixed in its constructor from the LayoutMetrics
            // values at that moment.
            pictureItem = new PictureItem(this, paragraph, styles);
        }
        return pictureItem;
    }

    public Paragraph getParagraph() {
        return paragraph;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public boolean hasTop() {
        // top starts at -1 to mean unset, while 0 is a valid position.
        return top >= 0;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        // Includes styles.spacing through getHeight, so it equals the top computeTop gives the
        // following paragraph.
        return top + getHeight();
    }

    public int getLeft() {
        return left;
    }

    /**
     * 获取段落的总高度
     */
    public int getHeight() {
        // 图片段落
        if (paragraph.content.getKind() == 1) {
            // Kind 1 is a picture paragraph, whose height comes from the picture bounds and never
            // builds a text layout.
            return getPictureItem().getHeight() + styles.spacing;
        }
        return getLayout().getHeight() + styles.spacing;
    }

    /**
     * 绘制段落
     */
    public void draw(Canvas canvas) {
        draw(canvas, false);
    }

    public void draw(Canvas canvas, boolean alwaysNoHighlightImage) {
        try {
            canvas.save();
            canvas.translate(left, top);
            // draw never builds anything: it paints only a layout or picture already created by
            // getLayout or getPictureItem.
            if (layout != null) {
                layout.draw(canvas);
            }
            if (pictureItem != null) {
                pictureItem.draw(canvas, alwaysNoHighlightImage);
            }
            // Restored before drawPrefix because the prefix coordinates are computed without the
            // translation.
            canvas.restore();

            // 绘制prefix
            drawPrefix(canvas);
        } catch (Exception ex) {
        }
    }

    private void drawPrefix(Canvas canvas) {
        if (!hasPrefix) {
            return;
        }

        int prefixType = paragraph.getProperty().getStyleType();
        if (prefixType == 3) {
            // checkbox
            Drawable icon;
            if (isCheckedItem()) {
                icon = LayoutMetrics.getCheckIcon();
            } else {
                icon = LayoutMetrics.getUncheckIcon();
            }
            if (icon != null) {
                int height = LayoutMetrics.getCheckboxSize();
                // The square icon sits at the paragraph top with its right edge leftPadding short
                // of the text. Example: left 120, size 60, padding 12 gives x from 48 to 108.
                int top = getTop();
                int left = this.left - LayoutMetrics.getCheckboxSize() - LayoutMetrics.getLeftPadding();
                icon.setBounds(new Rect(left, top, left + height, top + height));
                icon.draw(canvas);
            }
        } else if (prefixType == 4) {
            // 有序列表
            Paint.FontMetrics fm=styles.getFontMetrics();
            final int left = LayoutMetrics.getContentLeft() + LayoutMetrics.getBulletLeftPadding();
            // The number's baseline is three quarters of the font height below the top: ascent -40
            // and descent 10 give 37.5, so top + 37.
            final int top = (int)(getTop() + 0.75f*(fm.descent-fm.ascent));
            canvas.drawText(getPrefixText(), left, top,
                    styles.getBodyPaint(false));
        } else if (prefixType == 5) {
            // bullet
            Paint.FontMetrics fm=styles.getFontMetrics();
            final int left = LayoutMetrics.getContentLeft() + LayoutMetrics.getBulletLeftPadding();
            // Centres the bullet on the first line using its width as its height. Example: leading
            // 0, descent minus ascent 50, bullet width 12 gives top + 25 - 6 = top + 19.
            final int top = (int)(getTop() + 0.5f*(fm.leading+(fm.descent-fm.ascent))
                    - 0.5f*LayoutMetrics.getBulletWidth());

            Drawable bullet = LayoutMetrics.getBulletIcon();
            bullet.setBounds(left,top, left + bullet.getIntrinsicWidth(), top + bullet.getIntrinsicHeight());
            bullet.draw(canvas);
        }
    }

    /**
     * 获取第N行的高度
     */
    public int getLineHeight(int line) {
        // Paragraph spacing is not part of the layout lines, so no line includes it.
        int h2 = getLayout().getLineBottom(line) - getLayout().getLineTop(line);
        return h2;
    }


    protected TextPaint getTextPaint() {
        // A checked checkbox wins and gets the gray paint; otherwise type 1 takes the title paint,
        // type 2 the sub paint and all other types the body paint.
        return hasPrefix && isCheckedItem() ? styles.getBodyGrayPaint() : (paragraph.getProperty().getStyleType() == 1 ? styles.getTitlePaint(false) : (paragraph.getProperty().getStyleType() == 2 ? styles.getSubPaint(false) : styles.getBodyPaint(true)));
    }

    private boolean isCheckedItem() {
        // The cast to CheckboxItem happens only when the type is 3, so other style objects are
        // never cast.
        return paragraph.getProperty().getStyleType() != 3 ? false
                     : ((CheckboxItem)paragraph.getProperty().getStyle()).isChecked();
    }
}
