package cn.norvavio.note.base.util;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The padding of a nine-patch, read from its serialized chunk: four counts, two offsets, then
 * left, right, top and bottom padding.
 */
public class NinePatchPadding {
    public final Rect rect = new Rect();

    public static NinePatchPadding parse(byte[] chunk) {
        NinePatchPadding padding = new NinePatchPadding();
        // A null or shorter chunk gives an all-zero rect.
        if (chunk != null && chunk.length >= 28) {
            // Read in the device's native byte order.
            ByteBuffer buffer = ByteBuffer.wrap(chunk).order(ByteOrder.nativeOrder());
            // Four one-byte counts plus two four-byte offsets put left at byte 12; bottom ends at
            // 28.
            padding.rect.left = buffer.getInt(12);
            padding.rect.right = buffer.getInt(16);
            padding.rect.top = buffer.getInt(20);
            padding.rect.bottom = buffer.getInt(24);
        }
        return padding;
    }
}
