/*
 * Decodes a downsampled thumbnail off the UI thread, then puts it into an ImageView only if that
 * view still points at this task. Callers in ThumbnailUtility tag the view with a WeakWorkerHolder
 * for the task, then pass four or five parameters: path, target width, target height, placeholder
 * resource id, and an optional flag. When that flag is true, the path is treated as a directory
 * and its newest image is used. doInBackground decodes through
 * ThumbnailUtility.decodeSampledBitmap and onPostExecute hands the bitmap to showResult. filePath
 * is recorded during decoding so shouldStartLoad can compare it with a later request for the same
 * view.
 */
package com.velberia.filemanager.thumbnail;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.velberia.calendar.filemanager.FileManagerUtils;
import com.velberia.log.LogUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 加载图片，主要用于不规则加载，比如ListView列表，网格等需要动态加载图片的地方
 *
 */
public class ThumbnailBitmapWorkerTask extends AsyncTask
{
    private final String TAG = "ThumbnailBitmapWorkerTask";
    
    /** ImageView的弱引用，当任务未执行完，系统需要内存时，container能够被GC回收 */
    private final WeakReference<ImageView> imageViewRef;
    
    /**
     * Set in the background from params[0] and read by ThumbnailUtility.shouldStartLoad to skip a
     * repeat load of the same path; it stays null until decoding begins, so a queued task never
     * matches.
     */
    private String filePath;
    
    /**
     * Resource shown when decoding yields no bitmap; the default 0, which
     * loadThumbnailOnThreadPool passes, leaves whatever image the view already has.
     */
    private int placeholderResId = 0;
    
    /**
     * @param container 目标ImageView
     */
    public ThumbnailBitmapWorkerTask(final ImageView container)
    {
        imageViewRef = new WeakReference<ImageView>(container);
    }
    
    @Override
    protected Object doInBackground(Object... params)
    {
        return decodeThumbnail(params);
    }
    
    @Override
    protected void onPostExecute(Object resultObj)
    {
        // Runs on the UI thread; the cast holds because doInBackground returns only a Bitmap or
        // null.
        showResult((Bitmap)resultObj);
    }
    
    protected void showResult(Bitmap bitmap)
    {
        // A cancelled task discards its bitmap, so at most the placeholder is written.
        if (isCancelled())
        {
            LogUtils.debug(TAG, "isCanceled");
            bitmap = null;
        }
        
        if (imageViewRef != null)
        {
            final ImageView imageView = imageViewRef.get();
            // A recycled list row may have been re-tagged with a newer task, and only the task the
            // tag still names may write to the view; clearing the tag afterwards lets the next
            // shouldStartLoad start a fresh load.
            final ThumbnailBitmapWorkerTask bitmapWorker = ThumbnailUtility.getWorkerTask(imageView);
            
            // 判断是否当前的container只和当前的BitmapWorkerTask关联
            if (this == bitmapWorker && imageView != null)
            {
                if (bitmap != null)
                {
                    LogUtils.debug(TAG, "set to thumbnail image");
                    imageView.setImageBitmap(bitmap);
                }
                else
                {
                    LogUtils.debug(TAG, "set to default format icon");
                    if (placeholderResId != 0)
                    {
                        imageView.setImageResource(placeholderResId);
                    }
                }
                // 将tag清空
                imageView.setTag(null);
            }
            else
            {
                LogUtils.debug(TAG, "bitmapWorker is this");
            }
        }
    }
    
    protected Bitmap decodeThumbnail(Object... params)
    {
        Bitmap bitmap = null;
        
        // Any other parameter count returns null and leaves filePath and placeholderResId
        // unchanged.
        if (params.length == 5 || params.length == 4)
        {
            // Decode image in background
            filePath = (String)params[0];
            final int targetWidth = (Integer)params[1];
            final int targetHeight = (Integer)params[2];
            placeholderResId = (Integer)params[3];
            
            if (params.length == 5)
            {
                final boolean fallback = (Boolean)params[4];
                // With fallback on, the loop keeps the child whose inferred MIME type starts with
                // "image" and has the largest lastModified; for example, of a.jpg modified at 100
                // and b.png at 200, b.png is decoded.
                if (fallback)
                {
                    // Use the most recently modified image inside the directory
                    File file = new File(filePath);
                    String fallbackPath = null;
                    if (file != null)
                    {
                        File[] children = file.listFiles();
                        if (children != null && children.length > 0)
                        {
                            File latest = null;
                            for (File child : children)
                            {
                                String mimeType = FileManagerUtils.inferMimeType(child.getAbsolutePath(), null);
                                if (mimeType.startsWith("image") && (latest == null || child.lastModified() > latest.lastModified()))
                                {
                                    latest = child;
                                }
                            }
                            if (latest != null)
                            {
                                fallbackPath = latest.getAbsolutePath();
                                
                            }
                        }
                    }
                    // If the directory had no image child or could not be listed, fallbackPath is
                    // still null here.
                    bitmap = ThumbnailUtility.decodeSampledBitmap(fallbackPath, targetWidth, targetHeight);
                }
                else
                {
                    bitmap = ThumbnailUtility.decodeSampledBitmap(filePath, targetWidth, targetHeight);
                }
            }
            else
            {
                bitmap = ThumbnailUtility.decodeSampledBitmap(filePath, targetWidth, targetHeight);
            }
        }
        
        return bitmap;
    }
    
    /**
     * @return imagefile path
     */
    public String getFilePath()
    {
        return filePath;
    }
}
