package cn.norvavio.note.base.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class PermissionUtil {
    /** Decodes the file through a stream of its own; null when it cannot be read. */
    static Bitmap decodeFile(String path, BitmapFactory.Options options) {
        try {
            InputStream in = new FileInputStream(path);
            try {
                return BitmapFactory.decodeStream(in, null, options);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Decodes the image at a power-of-two sample size that keeps it at least w x h; with exact set
     * it is then scaled to exactly w x h.
     */
    public static Bitmap decodeBitmap(String path, int w, int h, Bitmap.Config config, boolean exact) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeFile(path, options);
        int sample = 1;
        // Doubles while the result stays at least w x h: 4000x3000 for 1000x700 stops at 4, giving
        // 1000x750. A w or h of zero or less, or a failed bounds read, keeps 1.
        while (w > 0 && h > 0 && options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        // Must be switched off, or the second decode returns no bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        options.inPreferredConfig = config;
        Bitmap bitmap = decodeFile(path, options);
        if (bitmap != null && exact && (bitmap.getWidth() != w || bitmap.getHeight() != h)) {
            // Scales to w x h regardless of aspect ratio: 1000x750 becomes 1000x700.
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        return bitmap;
    }
}
