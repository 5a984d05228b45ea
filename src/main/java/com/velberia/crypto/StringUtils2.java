/*
 * Static string helpers: blank checks, splitting on a literal separator, joining non-blank parts,
 * and telling punctuation apart. isPunctuation judges full-width and CJK marks by Unicode block.
 * isCommonPunctuation matches only the ASCII marks listed in one constant.
 */
package com.velberia.crypto;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public final class StringUtils2 {

    private static final String COMMON_PUNCTUATION = ",.!?;:'\"()[]{}<>~`@#$%^&*_+=|\\/";

    private StringUtils2() {
    }

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String text) {
        // trim strips characters up to U+0020, so "  \t" counts as blank. The ideographic space
        // U+3000 is not stripped and does not count as blank.
        return text == null || text.trim().length() == 0;
    }

    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /**
     * Splits on the literal separator and drops empty parts; null or empty text gives an empty
     * array.
     */
    public static String[] split(String text, String separator) {
        if (TextUtils.isEmpty(text)) {
            return new String[0];
        }
        List<String> parts = new ArrayList<String>();
        int start = 0;
        int index;
        // Each separator found ends a part. Empty parts from adjacent, leading or trailing
        // separators are skipped, e.g. ",a,,b," split on "," gives [a, b].
        while ((index = text.indexOf(separator, start)) >= 0) {
            if (index > start) {
                parts.add(text.substring(start, index));
            }
            start = index + separator.length();
        }
        // The text after the last separator is kept only when it is non-empty.
        if (start < text.length()) {
            parts.add(text.substring(start));
        }
        return parts.toArray(new String[parts.size()]);
    }

    /** Joins the non-blank parts in order. */
    public static String concatNonBlank(String[] parts) {
        StringBuilder builder = new StringBuilder();
        if (parts != null) {
            for (String part : parts) {
                // Null and whitespace-only parts are skipped. Other parts are appended as they
                // are, spaces included.
                if (isNotBlank(part)) {
                    builder.append(part);
                }
            }
        }
        return builder.toString();
    }

    /** Full-width and CJK punctuation, e.g. "，" "。" "、" "！". */
    public static boolean isPunctuation(char ch) {
        Character.UnicodeBlock block = Character.UnicodeBlock.of(ch);
        // Any non-whitespace character in these blocks counts, such as dashes and ellipses. The
        // ideographic space U+3000 is whitespace, so it is excluded.
        if (block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
                || block == Character.UnicodeBlock.GENERAL_PUNCTUATION
                || block == Character.UnicodeBlock.VERTICAL_FORMS
                || block == Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS) {
            return !Character.isWhitespace(ch);
        }
        if (block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
            // In this block only letters and digits are excluded, so full-width "！" and "，" count
            // but "Ａ" and "１" do not.
            return !Character.isLetterOrDigit(ch);
        }
        return false;
    }

    /** ASCII punctuation, e.g. "," "." "!" "?". */
    public static boolean isCommonPunctuation(char ch) {
        // Only the listed ASCII characters match, and '-' is not among them.
        return COMMON_PUNCTUATION.indexOf(ch) >= 0;
    }
}
