package com.velberia.core;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps an event title on one line: typed or pasted line breaks are left out.
 */
public class TitleInputFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Stays null while no line break is seen, and null tells InputFilter to accept the source
        // unchanged.
        StringBuilder kept = null;
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c == '\n' || c == '\r') {
                if (kept == null) {
                    // Copies the characters before the first break, once.
                    kept = new StringBuilder(source.subSequence(start, i));
                }
            } else if (kept != null) {
                kept.append(c);
            }
        }
        return kept;
    }
}
