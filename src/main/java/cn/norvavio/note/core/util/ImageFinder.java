package cn.norvavio.note.core.util;

/**
 * Names of note pictures. A picture file in a note directory is named "guid.ext"; the note store
 * keeps it under its guid.
 */
public class ImageFinder {

    public static String decodeName(String code) {
        // The code is returned unchanged.
        return code;
    }

    public static String getRemoteName(String fileName) {
        return extractGuid(fileName);
    }

    public static String extractGuid(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // "abc.png" gives "abc". Only the last extension goes: "a.b.png" gives "a.b". A name
        // starting with its only dot comes back whole.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
