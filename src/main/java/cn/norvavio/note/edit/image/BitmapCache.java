/*
 * Keeps one process-wide LRU cache of decoded bitmaps, keyed by file path and bounded by total
 * byte size. preload decodes and stores a bitmap, get only reads, and each map access happens
 * under a lock on the cache.
 */
package cn.norvavio.note.edit.image;

import android.graphics.Bitmap;
import android.util.LruCache;

import cn.norvavio.note.base.util.PermissionUtil;

public class BitmapCache {

    private LruCache<String, Bitmap> lruCache;
    private static BitmapCache instance;

    private BitmapCache() {
        // The budget is a sixth of the heap limit in bytes; for example, a 256 MB limit allows
        // about 42.7 MB of bitmaps.
        int maxSize = (int) Runtime.getRuntime().maxMemory() / 6;
        lruCache = new LruCache<String, Bitmap>(maxSize) {

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return entrySize(key, value);
            }

            protected int entrySize(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }

        };
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            instance = new BitmapCache();
        }
        return instance;
    }

    /**
     * Empties the cache but keeps the instance.
     */
    public static void release() {
        if (instance != null) {
            instance.clear();
        }
    }

    /**
     * Returns true only when it decoded and stored a new entry; a path already cached, or any
     * exception, gives false. The RGB_565 decode is stretched to exactly w by h when either side
     * is larger, so in that case the aspect ratio is not kept.
     */
    public boolean preload(String path, int w, int h) {
        try {
            Bitmap cachedImage = null;
            synchronized (lruCache) {
                cachedImage = lruCache.get(path);
            }

            if (cachedImage == null) {
                Bitmap bigImage = PermissionUtil.decodeBitmap(path, w, h,
                        Bitmap.Config.RGB_565, false);

                if (bigImage.getWidth() > w || bigImage.getHeight() > h) {
                    bigImage = Bitmap.createScaledBitmap(bigImage, w, h, false);
                }

                synchronized (lruCache) {
                    lruCache.put(path, bigImage);
                    return true;
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * w and h are ignored; the lookup uses the path only.
     */
    public Bitmap get(String path, int w, int h) {
        Bitmap cachedImage = null;
        try {
            synchronized (lruCache) {
                cachedImage = lruCache.get(path);
            }
        } catch (Exception ex) {
            cachedImage = null;
        }
        return cachedImage;
    }

    public void clear() {
        synchronized (lruCache) {
            lruCache.evictAll();
        }
    }
}
