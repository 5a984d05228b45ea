package cn.norvavio.note.base.util;

import android.graphics.Color;

public class ColorUtil {
    /** The colour with red, green and blue at 80 %, alpha kept. */
    public static int darken(int color) {
        // 0xFF64C8FF becomes 0xFF50A0CC; channels truncate toward zero.
        return Color.argb(Color.alpha(color), (int) (Color.red(color) * 0.8f),
                (int) (Color.green(color) * 0.8f), (int) (Color.blue(color) * 0.8f));
    }
}
