// Stand-in for the Bugtags SDK (crash and feedback reporting service; no registry serves the
// SDK). It keeps what the app hands it in memory and writes it to the log; nothing leaves the
// process.
package com.bugtags.library;

import android.app.Activity;
import android.app.Application;
import android.util.Log;
import android.view.MotionEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Bugtags {

    private static final String TAG = "Bugtags";

    private static String appKey;
    private static int invocationEvent;
    private static BugtagsOptions options;
    private static Activity resumed;
    private static final Map<String, String> userData = new LinkedHashMap<String, String>();
    private static final List<String> feedback = new ArrayList<String>();

    private Bugtags() {
    }

    public static synchronized void start(String key, Application application, int event, BugtagsOptions opts) {
        appKey = key;
        invocationEvent = event;
        options = opts;
        Log.i(TAG, "started, invocation event " + event);
    }

    public static void onResume(Activity activity) {
        resumed = activity;
    }

    public static void onPause(Activity activity) {
        if (resumed == activity) {
            resumed = null;
        }
    }

    public static void onDispatchTouchEvent(Activity activity, MotionEvent event) {
        // Touch steps are only tracked while reporting is started.
    }

    public static synchronized void setUserData(String key, String value) {
        userData.put(key, value);
    }

    public static synchronized void sendFeedback(String message) {
        feedback.add(message);
        Log.i(TAG, "feedback: " + message);
    }

    /**
     * The attachment is read to its end only to count its bytes for the log, and its content is
     * dropped; the SDK sends the attachment with the feedback.
     */
    public static synchronized void sendFeedback(String message, InputStream attachment) {
        int size = 0;
        if (attachment != null) {
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = attachment.read(buffer)) != -1) {
                    size += len;
                }
            } catch (IOException e) {
                Log.w(TAG, "attachment unreadable", e);
            }
        }
        feedback.add(message);
        Log.i(TAG, "feedback: " + message + " (" + size + " bytes attached)");
    }
}
