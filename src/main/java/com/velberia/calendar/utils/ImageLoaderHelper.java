/*
 * Sets up the Universal Image Loader singleton once per process, with fixed thread, cache and
 * queue settings.
 */
package com.velberia.calendar.utils;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * <p> 初始化网络图片加载类 </p>
 */
public class ImageLoaderHelper {

    private static ImageLoaderConfiguration config = null;

    public static void init(Context context) {
        // The static config acts as the guard, so later init calls do nothing.
        if (null == config) {
            // The loader uses 5 threads at priority 3, a 50 MB disk cache with MD5 file names and
            // a 10 MB LRU memory cache. LIFO order serves the newest request first, and debug logs
            // are on.
            config = new ImageLoaderConfiguration.Builder(context)
                    .threadPoolSize(5)
                    .threadPriority(3)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCacheSize(50 * 1024 * 1024)
                    .memoryCache(new LruMemoryCache(10 * 1024 * 1024))
                    .memoryCacheSize(10 * 1024 * 1024)
                    .tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs().build();
            ImageLoader.getInstance().init(config);
        }
    }
}
