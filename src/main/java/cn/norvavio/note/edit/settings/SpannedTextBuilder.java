/*
 * Turns a paragraph's text runs into a SpannableString for ParagraphItem's StaticLayout. Each run
 * starts where the previous one ended, so offsets are running sums of run lengths, and only runs
 * with bold, italic, underline or strike-through get spans. A checked checkbox paragraph then gets
 * gray text over its whole length.
 */
package cn.norvavio.note.edit.settings;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import cn.norvavio.note.core.CheckboxItem;
import cn.norvavio.note.core.ParagraphContent;
import cn.norvavio.note.core.ParagraphProperty;
import cn.norvavio.note.core.Paragraph2;
import cn.norvavio.note.core.StyledText;

public class SpannedTextBuilder {
    public static final CharSequence buildSpannedText(ParagraphProperty prop, ParagraphContent textContent) {
        final Paragraph2 text = textContent.getTextRuns();
        if (text == null) {
            // With no runs the paragraph lays out as empty text with no spans.
            return "";
        }
        final String plainText = text.getPlainText();

        SpannableString ss = new SpannableString(plainText);
        // apply text styles
        StyledText span;
        int count = textContent.getRunCount();
        int start = 0;
        // Offsets line up only when the plain text is the runs joined in order: "ab" bold then
        // "cde" underlined give bold over 0..2 and underline over 2..5.
        for (int i = 0; i < count; i++) {
            span = textContent.getRun(i);
            if (hasStyle(span)) {
                applyStyleSpans(span, ss, start);
            }

            // Advances for unstyled runs too, so later styled runs keep correct offsets.
            start += span.getText().length();
        }

        // 已勾选的checkbox整段置灰
        int styleType = prop.getStyleType();
        // Set after the run spans, so the whole paragraph turns gray on top of any per-run
        // colours.
        if (styleType == 3) {
            CheckboxItem style = (CheckboxItem) prop.getStyle();
            if (style.isChecked()) {
                ss.setSpan(new ForegroundColorSpan(Color.GRAY), 0, plainText.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        return ss;
    }

    private static void applyStyleSpans(StyledText span, SpannableString ss, int spanStart) {
        // Strike-through is shown only as gray text colour; no strike-through span is added.
        if (span.isStrikeThrough()) {
            ss.setSpan(new ForegroundColorSpan(Color.GRAY), spanStart, spanStart + span.getText().length(),
                       Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (span.isUnderline()) {
            ss.setSpan(new UnderlineSpan(), spanStart, spanStart + span.getText().length(),
                       Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        int textStyle = Typeface.NORMAL;
        // Bold with italic gives BOLD_ITALIC, otherwise BOLD or ITALIC alone; NORMAL adds no span.
        if (span.isBold()) {
            textStyle = Typeface.BOLD;
            if (span.isItalic()) {
                textStyle = Typeface.BOLD_ITALIC;
            }
        } else if (span.isItalic()) {
            textStyle = Typeface.ITALIC;
        }
        if (textStyle != Typeface.NORMAL) {
            ss.setSpan(new StyleSpan(textStyle), spanStart, spanStart + span.getText().length(),
                       Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
    private static boolean hasStyle(StyledText span) {
        return span.isBold() || span.isItalic() || span.isStrikeThrough() || span.isUnderline();
    }
}
