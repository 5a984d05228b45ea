/*
 * Compares two character sequences by their content, so a String and any other CharSequence
 * holding the same characters count as equal.
 */
package cn.norvavio.note.edit.input;

public class CharSequenceUtils {
	public static boolean contentEquals(CharSequence cs1, CharSequence cs2) {
        // The same reference, including two nulls, is equal, while exactly one null is not.
        if (cs1 == cs2) {
            return true;
        }
        if ((cs1 == null) || (cs2 == null)) {
            return false;
        }
        int length = cs1.length();
        if (length != cs2.length()) {
            return false;
        }

        if ((cs1 instanceof String) && (cs2 instanceof String)) {
            return cs1.equals(cs2);
        }
        for (int i = 0; i < length; i++) {
            if (cs1.charAt(i) != cs2.charAt(i)) {
                return false;
            }
        }

        return true;
    }
}
