package cn.com.xy.sms.sdk.constant;

import android.content.Context;

import java.io.File;

/**
 * Process-wide state of the SDK: its application context and the folder of its parse jars.
 */
public class Constant {

    private static Context context;

    /**
     * Keeps the application context when there is one, so no Activity is held for the life of the
     * process. A null ctx leaves the stored context unchanged.
     */
    public static void initContext(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public static Context getContext() {
        return context;
    }

    /** The app's private folder "duoqu/parse/" holding the downloaded parse jars. */
    public static String getPARSE_PATH() {
        // Null until initContext has run.
        if (context == null) {
            return null;
        }
        return new File(context.getFilesDir(), "duoqu" + File.separator + "parse").getPath() + File.separator;
    }
}
