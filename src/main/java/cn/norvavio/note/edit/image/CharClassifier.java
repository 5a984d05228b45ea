/*
 * Sorts a single UTF-16 char into a kind, testing in order for a line break, then the nonprintable
 * rule, then the invisible rule, then whether it falls in the Latin-1 range.
 */
package cn.norvavio.note.edit.image;

public class CharClassifier {

    public enum CharKind {
        FULL_WIDTH, HALF_WIDTH, Emoji, Invisiable, Enter
    }

    public static CharKind classify(char ch){
        if(isLineBreak(ch)){
            return CharKind.Enter;
        }

        // Control chars other than NUL, tab, CR and LF, all surrogate halves, and U+FFFE and
        // U+FFFF end up here. As a result, Invisiable is only reached for NUL, tab, U+007F and
        // space.
        if(isNonPrintable(ch)){
            return CharKind.Emoji;
        }

        if(isInvisible(ch)){
            return CharKind.Invisiable;
        }

        return isHalfWidth(ch)?CharKind.HALF_WIDTH:CharKind.FULL_WIDTH;
    }

    private static boolean isNonPrintable(char ch) {
        return ch != 0 && ch != '\t' && ch != '\n' && ch != '\r'
                && (ch < 0x20 || ch > 0xD7FF)
                && (ch < 0xE000 || ch > 0xFFFD)
                && (ch < 0x10000 || ch > 0x10FFFF);//非打印字符
    }

    private static boolean isInvisible(char ch){
        return !isLineBreak(ch)&&((ch >= 0x00 && ch <= 0x19) || ch == 0x7f || ch == 0x20);//是控制字符
    }

    private static boolean isLineBreak(char ch){
        return (ch=='\r' || ch=='\n');
    }

    /**
     * Half width means U+0000 to U+00FF; a CJK ideograph such as U+4E2D counts as full width.
     */
    private static boolean isHalfWidth(char ch) {
        return !String.valueOf(ch).matches("[^\\x00-\\xff]");
    }
}
