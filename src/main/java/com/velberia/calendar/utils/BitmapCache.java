/*
 * A process-wide LRU cache of bitmaps keyed by string, created lazily by the synchronized
 * getInstance. Its budget and its entry sizes are both counted in bytes.
 */
package com.velberia.calendar.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {

    private static BitmapCache instance = null;
    private LruCache<String, Bitmap> cache = null;

    private BitmapCache() {
        // The budget is one eighth of the maximum heap in bytes. For example, a 256 MB heap gives
        // 32 MB.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 8);

        cache = new LruCache<String, Bitmap>(maxMemory) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // The size is row bytes times height, so a 100×100 ARGB_8888 bitmap counts as 400
                // × 100 = 40,000 bytes.
                return value.getRowBytes() * value.getHeight();
            }
        };
    }

    public static synchronized BitmapCache getInstance() {
        if (null == instance) {
            instance = new BitmapCache();
        }

        return instance;
    }

    public Bitmap put(String key, Bitmap value) {
        // Returns the bitmap that was previously stored under the key, or null.
        return cache.put(key, value);
    }

    public Bitmap get(String key) {
        return cache.get(key);
    }
}
