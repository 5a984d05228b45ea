/*
 * Reads the file's size without loading pixels, then decodes it with a power-of-two sample size.
 */
package com.velberia.calendar.zxing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes a picture file sampled down to about the given size.
 */
public class BitmapDecoder {

    public static Bitmap decode(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // Doubles while both halved sides stay at or above the limits: 4000x3000 with limits
        // 1000x750 gives 2, then 4 (1000x750), then stops.
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }
}
