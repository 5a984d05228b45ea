package cn.com.xy.sms.sdk.util;

import java.io.Closeable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * File helpers of the SDK.
 */
public class FileUtils {

    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are dropped, so cleanup code can call this without its own try.
                closeable.close();
            } catch (Throwable e) {
            }
        }
    }

    /** The files of the folder whose names start with prefix and end with suffix. */
    public static List<File> getFileList(String dir, String prefix, String suffix) {
        List<File> result = new ArrayList<File>();
        // A null path, a missing folder or a plain file gives an empty list, never null.
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                String name = file.getName();
                // Sub-folders are left out. The order is whatever listFiles returns.
                if (file.isFile() && name.startsWith(prefix) && name.endsWith(suffix)) {
                    result.add(file);
                }
            }
        }
        return result;
    }
}
