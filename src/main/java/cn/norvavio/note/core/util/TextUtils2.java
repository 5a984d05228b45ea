package cn.norvavio.note.core.util;

import java.util.ArrayList;

public class TextUtils2 {

    /**
     * Splits text at every separator; each separator becomes a null entry between the pieces and
     * empty pieces are left out, so "a\n\nb" gives [a, null, null, b].
     */
    public static ArrayList<String> split(String text, String separator) {
        ArrayList<String> result = new ArrayList<String>();
        int start = 0;
        int index;
        // A separator at either end still gives its null, so "\na" gives [null, a]. Empty text
        // gives an empty list.
        while ((index = text.indexOf(separator, start)) >= 0) {
            if (index > start) {
                result.add(text.substring(start, index));
            }
            result.add(null);
            start = index + separator.length();
        }
        if (start < text.length()) {
            result.add(text.substring(start));
        }
        return result;
    }
}
