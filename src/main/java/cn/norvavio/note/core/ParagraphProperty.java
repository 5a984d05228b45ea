/*
 * Holds a paragraph's block style as a Block whose getType gives the code used across the editor;
 * setStyleType maps 0 to plain, 1 and 2 to headings, 3 to an unchecked checkbox, 4 to an ordered
 * item and 5 to a bullet. Changing style also sets or clears run flag 1 for the two heading codes
 * and renumbers the ordered items around the paragraph in the note's line list. parseStylePrefix
 * reads the same kinds of style from a Markdown line prefix.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;

/**
 * 属性类，用于保存段落属性
 */
public class ParagraphProperty implements Cloneable{
    /**
     * Every paragraph starts plain.
     */
    private Block style = EmptyBlock.INSTANCE;
    private Paragraph paragraph;

    public ParagraphProperty(Paragraph ks) {
        paragraph = ks;
    }

    public int getStyleType() {
        return style.getType();
    }

    public Block getStyle() {
        return style;
    }

    /**
     * With the same type, keepOrder re-applies the run flags (1 for headings, 0 otherwise). A new
     * type first clears flag 1 when leaving a heading, then builds the new Block, setting flag 1
     * for headings; an unknown code throws before the paragraph is marked or renumbered.
     */
    public void setStyleType(int type, boolean keepOrder) {
        int oldType = getStyleType();
        if (oldType == type) {
            if(keepOrder) {
                applyListFlag(type);
            }
        } else {
            if (oldType == 2 || oldType == 1) {
                clearIndentFlags();
            }

            if (type == 3) {
                style = new CheckboxItem(false);
            } else if (type == 5) {
                style = BulletItem.INSTANCE;
            } else if (type == 4) {
                style = new OrderedItem();
            } else if (type == 1) {
                style = new Heading(2);
                applyIndentFlags();
            } else if (type == 2) {
                style = new Heading3();
                applyIndentFlags();
            } else if (type == 0) {
                style = EmptyBlock.INSTANCE;
            } else {
                throw new RuntimeException("KParagraph property type Error");
            }
        }
        paragraph.setData(null);

        // 重新计算有序列表的序号
        renumberList();
    }

    /**
     * Pictures have no runs, so they are skipped here and in the two flag methods below.
     */
    private void applyIndentFlags() {
        if(paragraph.getContent().getKind() != 1) {
            Paragraph2 kl = paragraph.getContent().getTextRuns();
            for(int i = 0, l = kl.getRunCount(); i < l; i++) {
                kl.getRun(i).setFlag(1);
            }
        }
    }

    private void clearIndentFlags() {
        if(paragraph.getContent().getKind() != 1) {
            Paragraph2 kl = paragraph.getContent().getTextRuns();
            for(int i = 0, l = kl.getRunCount(); i < l; i++) {
                kl.getRun(i).clearFlag(1);
            }
        }
    }

    private void applyListFlag(int type){
        if(paragraph.getContent().getKind() != 1) {
            int flag = (type == 2 || type == 1) ? 1 : 0;

            Paragraph2 kl = paragraph.getContent().getTextRuns();
            for(int i = 0, l = kl.getRunCount(); i < l; i++) {
                kl.getRun(i).setFlags(flag);
            }
        }
    }

    /**
     * Does nothing when the paragraph is not in its note's list. For an ordered item, numbering
     * continues from the nearest preceding non-picture paragraph if it is an ordered item, else
     * starts at 1, then runs through the following ordered items, skipping pictures and stopping
     * at any other style. For example ordered 3, picture, this, ordered, plain gives this 4 and
     * the next 5.
     */
    public void renumberList() {
        List<Paragraph> lines = paragraph.note.getLines();
        int curPos = lines.indexOf(paragraph);
        // it means the paragraph is detached.
        if (curPos == -1) {
            return;
        }
        int size = lines.size();

        // 有序列表
        if(getStyleType() == 4) {
            int number = 1;
            lines.get(0).canMerge();

            // 接续前一个非图片段落的序号
            for (int i = curPos - 1; i >= 0; i--) {
                Paragraph ks = lines.get(i);
                if(ks.getContent().getKind() == 1) {
                    continue;
                }
                ParagraphProperty kp = ks.getProperty();
                if (kp.getStyleType() == 4) {
                    number = ((OrderedItem)kp.getStyle()).getNumber() + 1;
                }
                break;
            }

            ((OrderedItem)style).setNumber(number);
            number++;
            for (int i = curPos + 1; i < size; i++) {
                Paragraph ks = lines.get(i);
                ParagraphContent kc = ks.getContent();

                if(kc.getKind() == 1) {
                    continue;
                }
                ParagraphProperty kp = ks.getProperty();

                if(kp.getStyleType() == 4) {
                    ((OrderedItem)kp.getStyle()).setNumber(number);
                    number++;
                } else {
                    break;
                }
            }
        } else {
            // 其后的有序列表从1开始重新编号
            int number = 1;
            // A non-ordered paragraph splits the list, so the items after it restart at 1.
            for(int i = curPos + 1; i < size; i++) {
                Paragraph ks = lines.get(i);
                ParagraphContent kc = ks.getContent();

                if(kc.getKind() == 1) {
                    continue;
                }

                ParagraphProperty kp = ks.getProperty();
                if(kp.getStyleType() == 4) {
                    ((OrderedItem)kp.getStyle()).setNumber(number);
                    number++;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Returns how many prefix characters were consumed, 0 when none match, in which case the style
     * is left as it was. A heading needs a space after the hashes; a bare # falls through to the
     * list checks.
     */
    public int parseStylePrefix(String line) {
        int consumed = 0;

        if (line.startsWith("#")) {
            if (line.startsWith("###### ")) {
                style = new Heading(6);
                return "###### ".length();
            } else if (line.startsWith("##### ")) {
                style = new Heading(5);
                return "##### ".length();
            } else if (line.startsWith("#### ")) {
                style = new Heading(4);
                return "#### ".length();
            } else if (line.startsWith("### ")) {
                style = new Heading3();
                return "### ".length();
            } else if (line.startsWith("## ")) {
                style = new Heading(2);
                return "## ".length();
            } else if (line.startsWith("# ")) {
                style = new Heading(1);
                return "# ".length();
            }
        }

        // Only lowercase x marks a checked box, and each of the three bullet markers consumes two
        // characters.
        if (line.startsWith("- [ ] ")) {
            style = new CheckboxItem(false);
            consumed = "- [ ] ".length();
        } else if (line.startsWith("- [x] ")) {
            style = new CheckboxItem(true);
            consumed = "- [x] ".length();
        } else if (line.startsWith("* ") || line.startsWith("- ") || line.startsWith("+ ")) {
            style = BulletItem.INSTANCE;
            consumed = "* ".length();
        } else {
            // The prefix length comes from the pattern's first group; renumberList returns at once
            // while the paragraph is not yet in the note's list, as during construction.
            Matcher m = OrderedItem.ZERO_PREFIX_PATTERN.matcher(line);
            if (m.lookingAt()) {
                style = new OrderedItem();
                renumberList();
                consumed = m.group(1).length();
            }
        }

        return consumed;
    }

    void writeTo(BufferedOutputStream stream) throws IOException {
        if(style != null) {
            style.writeTo(stream);
        }
    }

    void appendTo(StringBuilder builder) {
        if(style != null) {
            style.appendTo(builder);
        }
    }

    @Override
    public String toString() {
        return style.toString();
    }

    /**
     * Clones the style as well and binds the copy to its new paragraph.
     */
    protected Object cloneFor(Paragraph ks) throws CloneNotSupportedException {
        ParagraphProperty obj = (ParagraphProperty) super.clone();
        obj.paragraph = ks;
        obj.style = (Block) style.clone();
        return obj;
    }
}
