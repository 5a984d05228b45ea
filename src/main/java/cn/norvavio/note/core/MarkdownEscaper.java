package cn.norvavio.note.core;

/**
 * Escapes the characters that Paragraph2.parseMarkers reads as markers ('*', '~') and the escape
 * character itself with a backslash, and undoes it.
 */
class MarkdownEscaper {

    static String escape(CharSequence text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The backslash is escaped as well, so unescape can tell an escaped marker from a
            // literal backslash: "a*\" becomes "a\*\\".
            if (c == '*' || c == '~' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * A backslash makes the next character literal, as in parseMarkers; a trailing backslash
     * stays.
     */
    static String unescape(String text) {
        // Without a backslash there is nothing to undo, and the same string is returned uncopied.
        if (text.indexOf('\\') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The bounds check keeps a trailing backslash: "a\" stays "a\".
            if (c == '\\' && i + 1 < text.length()) {
                i++;
                c = text.charAt(i);
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
