/*
 * Configures the shared ImageLoader singleton the first time ensureImageLoader is called. The
 * static config also serves as the done flag, so later calls do nothing.
 */
package com.velberia.calendar.filemanager;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * Initializes the universal-image-loader once with a fixed configuration.
 */
public class FileManageImageLoader {

    /**
     * 50 MiB, or 52,428,800 bytes; the memory cache limit below is 10 MiB, or 10,485,760 bytes.
     */
    private static final int DISK_CACHE_SIZE = 50 * 1024 * 1024;

    public static final int IMAGE_LOADER_MEMORY_CACHE_SIZE = 10 * 1024 * 1024; // 10M

    private static ImageLoaderConfiguration config = null;

    /**
     * Initializes the image loader if it has not been configured yet.
     * @param context context used to build the configuration
     */
    public static void ensureImageLoader(Context context) {
        if (config == null) {
            // Uses five worker threads at priority NORM_PRIORITY - 2, which is 3. LIFO processing
            // loads the most recently requested images first, and disk cache files are named by
            // MD5.
            config = new ImageLoaderConfiguration.Builder(context).threadPoolSize(5).threadPriority(
                    Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(
                    new Md5FileNameGenerator()).diskCacheSize(DISK_CACHE_SIZE).memoryCache(
                    new UsingFreqLimitedMemoryCache(IMAGE_LOADER_MEMORY_CACHE_SIZE)).memoryCacheSize(IMAGE_LOADER_MEMORY_CACHE_SIZE).tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs()
                    .build();
            ImageLoader.getInstance().init(config);
        }
    }
}
