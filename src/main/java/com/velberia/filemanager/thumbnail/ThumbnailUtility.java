/*
 * Loads file thumbnails into ImageViews and computes downsampling factors for BitmapFactory,
 * either from pixel size or from file length. Each loadThumbnail variant first calls
 * shouldStartLoad, which reads the view's tag through getWorkerTask. If the tagged task already
 * loads the same path, the request is dropped; otherwise that task is cancelled. A new
 * ThumbnailBitmapWorkerTask is then put in the view's tag inside a WeakWorkerHolder before it
 * runs, so the task can later confirm it still owns the view. The decode helpers read image bounds
 * first and decode pixels only in a second pass with inSampleSize set.
 */
package com.velberia.filemanager.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.velberia.log.LogUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 缩略图管理类
 *
 */
public class ThumbnailUtility
{
    /**
     * Returns null without reading the file when either requested dimension is 0; otherwise it
     * reads bounds only, then decodes at the sample size from calculateInSampleSize.
     */
    public static Bitmap decodeSampledBitmap(String filePath, int reqWidth, int reqHeight)
    {
        Bitmap bitmap = null;
        if (reqWidth != 0 && reqHeight != 0)
        {
            LogUtils.debug("ThumbnailUtility", "filePath->%s", filePath);
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            
            // Calculate inSampleSize
            options.inSampleSize = 1;// Reset sample size
            options.inJustDecodeBounds = false;
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            
            // Decode bitmap with inSampleSize set
            bitmap = BitmapFactory.decodeFile(filePath, options);
        }
        else
        {
            LogUtils.warn("ThumbnailUtility", "image width or height should not be 0");
        }
        
        return bitmap;
    }
    
    // down-sampling according to the file size
    public static Bitmap decodeScaledBitmap(String filePath, long minSize)
    {
        Bitmap bitmap = null;
        if (minSize < 64 * 1024)
        {
            LogUtils.warn("ThumbnailUtility", "The image is less than 64K, use it!");
            return bitmap;
        }
        else
        {
            File file = new File(filePath);
            if (file.exists())
            {
                long fileSize = file.length();
                if (minSize > fileSize)
                {
                    LogUtils.warn("ThumbnailUtility", "no need to down-sampling");
                    return bitmap;
                }
                
                // scale doubles until fileSize / scale is at most minSize; for example, a
                // 1,000,000-byte file with minSize 300,000 gives 500,000 at scale 2 and 250,000 at
                // scale 4, so the decode uses 4.
                int scale = 1;
                long per = fileSize / scale;
                while (per > minSize)
                {
                    scale *= 2;
                    per = fileSize / scale;
                }
                LogUtils.debug("ThumbnailUtility", "filePath->%s", filePath);
                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(filePath, options);
                
                // Calculate inSampleSize
                options.inSampleSize = 1;// Reset sample size
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                
                // Decode bitmap with inSampleSize set
                bitmap = BitmapFactory.decodeFile(filePath, options);
                
                return bitmap;
            }
            else
            {
                return null;
            }
        }
        
    }
    
    /**
     * Expects outWidth and outHeight from a bounds-only decode and returns 1 when the image
     * already fits. Otherwise it doubles the sample while both halved sides divided by it still
     * exceed the request. For 4000x3000 requested at 400x300, the halves are 2000x1500; the sample
     * passes 1, 2 and 4, then stops at 8 since 1500/8 = 187 is not above 300. The result is 8,
     * giving 500x375, still no smaller than requested.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        
        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            
            // Largest power of 2 that keeps both halved dimensions above the requested size
            while (halfHeight / inSampleSize > reqHeight && halfWidth / inSampleSize > reqWidth)
            {
                inSampleSize *= 2;
            }
        }
        
        return inSampleSize;
    }
    
    /**
     * Returns false only when the view's tagged task is still reachable, has recorded a non-empty
     * path equal to fileName, and the view still has a tag. Any other existing task is cancelled
     * with interruption and true is returned. A task that has not started decoding has a null
     * path, so it is replaced even for the same file.
     */
    public static boolean shouldStartLoad(String fileName, ImageView container)
    {
        final ThumbnailBitmapWorkerTask loadBitmapWorker = getWorkerTask(container);
        
        LogUtils.debug("ThumbnailUtility", "fileName: " + fileName);
        boolean loadBitmapFlag = true;
        if (loadBitmapWorker != null)
        {
            final String filePath = loadBitmapWorker.getFilePath();
            
            LogUtils.debug("ThumbnailUtility", "filePath:" + filePath);
            // 若任务的path和当前的path相同，且任务仍在进行中，则不重复加载
            if ((!TextUtils.isEmpty(filePath) && container.getTag() != null) && filePath.equals(fileName))
            {
                LogUtils.debug("ThumbnailUtility", "loadBitmapWorker is in progress");
                loadBitmapFlag = false;
            }
            else
            {
                loadBitmapWorker.cancel(true);
            }
        }
        
        if (loadBitmapFlag)
        {
            LogUtils.debug("ThumbnailUtility", "start a new BitmapWorkerTask");
        }
        return loadBitmapFlag;
    }
    
    /**
     * Returns null for a null view, for a tag of any other type, or for a holder whose task has
     * been collected.
     */
    static ThumbnailBitmapWorkerTask getWorkerTask(ImageView container)
    {
        ThumbnailBitmapWorkerTask workerTask = null;
        if (container != null)
        {
            final Object tag = container.getTag();
            if (tag instanceof WeakWorkerHolder)
            {
                final WeakWorkerHolder weakCallerTask = (WeakWorkerHolder)tag;
                workerTask = weakCallerTask.getWorker();
            }
        }
        return workerTask;
    }
    
    /**
     * An empty path shows the default icon at once and clears the tag, so any task still running
     * for this view no longer owns it and cannot overwrite the icon. The task runs on AsyncTask's
     * default executor with fallback off.
     */
    public static void loadThumbnail(String filePath, ImageView imageView, int reqWidth, int reqHeight, int defaultIconResId,
                                     Context context)
    {
        LogUtils.debug("ThumbnailUtility", "loadBitmap filePath: " + filePath);
        if (TextUtils.isEmpty(filePath))
        {
            LogUtils.debug("ThumbnailUtility", "set to default format icon: " + defaultIconResId);
            imageView.setImageResource(defaultIconResId);
            imageView.setTag(null);
            
        }
        else
        {
            if (filePath.startsWith("file://"))
            {
                try
                {
                    filePath = URLDecoder.decode(filePath, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                     e.printStackTrace();
                }
                filePath = filePath.substring(7);
            }
            
            if (shouldStartLoad(filePath, imageView))
            {
                final ThumbnailBitmapWorkerTask task = new ThumbnailBitmapWorkerTask(imageView);
                // The tag must be set before execute so that showResult and later shouldStartLoad
                // calls find this task.
                imageView.setTag(new WeakWorkerHolder(task));
                task.execute(filePath, reqWidth, reqHeight, defaultIconResId,false);
            }
        }
    }
    
    /**
     * Shows the default icon first, then decodes on the shared THREAD_POOL_EXECUTOR so several
     * thumbnails can load at once. The placeholder passed is 0, so a failed decode leaves the icon
     * set here. Unlike loadThumbnail, the path is used exactly as given.
     */
    public static void loadThumbnailOnThreadPool(String filePath, ImageView imageView, int reqWidth, 
											     int reqHeight, int defaultIcon,
											     Context context) {
        imageView.setImageResource(defaultIcon);
        
        if (shouldStartLoad(filePath, imageView)) {
        	final ThumbnailBitmapWorkerTask task = new ThumbnailBitmapWorkerTask(imageView);
            imageView.setTag(new WeakWorkerHolder(task));
            
            task.executeOnExecutor(ThumbnailBitmapWorkerTask.THREAD_POOL_EXECUTOR, filePath, reqWidth, reqHeight, 0, false);
        }
    }
    
    /**
     * Same flow as loadThumbnailOnThreadPool but with fallback on, so filePath is read as a
     * directory and its newest image is shown; the default icon also serves as the placeholder
     * when no image is found.
     */
    public static void loadThumbnailWithFallback(String filePath, ImageView imageView, int reqWidth, int reqHeight, int defaultIcon,
                                                 Context context)
    {
        imageView.setImageResource(defaultIcon);
        
        if (shouldStartLoad(filePath, imageView))
        {
            final ThumbnailBitmapWorkerTask task = new ThumbnailBitmapWorkerTask(imageView);
            imageView.setTag(new WeakWorkerHolder(task));
            task.executeOnExecutor(ThumbnailBitmapWorkerTask.THREAD_POOL_EXECUTOR, filePath, reqWidth, reqHeight, defaultIcon,true);
        }
    }
    
}
