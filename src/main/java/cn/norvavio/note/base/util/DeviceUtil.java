package cn.norvavio.note.base.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

public class DeviceUtil {
    public static int getScreenWidth(Context context) {
        // Both sizes are in pixels.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /** Height covered above the activity's window content, e.g. the status bar. */
    public static float getTopInset(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        // Screen pixels down to the top of the visible area.
        return frame.top;
    }

    /** Screen height less the top inset: what the activity's content gets without a keyboard. */
    public static float getContentHeight(Activity activity) {
        // A 1920-pixel screen with a 72-pixel inset gives 1848.
        return getScreenHeight(activity) - getTopInset(activity);
    }
}
