package cn.norvavio.note.base.util;

import java.io.File;

public class FileUtil {
    /** The file name without its extension. */
    public static String getBaseName(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves names starting with a dot whole: ".nomedia" stays ".nomedia", and "a.b.c"
        // gives "a.b".
        return dot > 0 ? name.substring(0, dot) : name;
    }
}
