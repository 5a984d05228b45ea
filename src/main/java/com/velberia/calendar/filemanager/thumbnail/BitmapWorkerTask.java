/*
 * Decodes a thumbnail off the main thread and shows it in an ImageView. doInBackground takes a
 * path, a requested width and height, a fallback resource id and an optional flag. With the flag
 * set, the path is a folder, and the most recently modified image in it is decoded instead.
 * onPostExecute writes the result only if the view's tag is still an AsyncHolder pointing at this
 * task, so a view reused for another file keeps the newer request's image.
 */
package com.velberia.calendar.filemanager.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.velberia.calendar.filemanager.FileManagerUtils;
import com.velberia.filemanager.thumbnail.ThumbnailUtility;
import com.velberia.mail.utils.LogUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {

    private final String TAG = "ThumbnailBitmapWorkerTask";

    /**
     * Weak, so a pending task does not keep a discarded view alive; it is null for tasks built
     * from an attachment id, whose result is never shown.
     */
    private final WeakReference<ImageView> mImageViewReference;

    private int mDefaultResId = 0;
    private long mAttId;
    private Context mContext;

    private String mFilePath;

    public BitmapWorkerTask(ImageView imageView) {
        mImageViewReference = new WeakReference<ImageView>(imageView);
    }

    public BitmapWorkerTask(long attId) {
        mImageViewReference = null;
        mAttId = attId;
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        Bitmap bitmap = null;
        boolean byDir = false;
        // Any other argument count leaves bitmap null. The order is path, width, height, fallback
        // resource id, then the optional folder flag.
        if (params.length == 5 ||params.length == 4) {
            mFilePath = (String) params[0];
            int reqWidth = (Integer)params[1];
            int reqHeight = (Integer)params[2];
            mDefaultResId = (Integer)params[3];

            if (params.length == 5) {
                byDir = (Boolean)params[4];
                if (byDir) {
                    File fileFolder = new File(mFilePath);
                    String imagePath = null;
                    if (fileFolder != null) {
                        File fileReal = null;
                        // listFiles returns null for a path that is not a directory or cannot be
                        // read, which leaves imagePath null.
                        File[] files = fileFolder.listFiles();
                        if (files != null && files.length > 0) {
                            for (File file : files) {
                                String mimeType = null;
                                mimeType = FileManagerUtils.inferMimeType(
                                        file.getAbsolutePath(), mimeType);
                                if (mimeType.startsWith("image")) {
                                    if (fileReal == null) {
                                        fileReal = file;
                                    } else {
                                        // Among image files the latest lastModified wins: with two
                                        // files at 100 and 250, the one at 250 is decoded.
                                        if (file.lastModified() > fileReal.lastModified()) {
                                            fileReal = file;
                                        }
                                    }
                                }
                            }
                            if (fileReal != null) {
                                imagePath = fileReal.getAbsolutePath();
                            }
                        }

                    }
                    bitmap = ThumbnailUtility.decodeSampledBitmap(
                            imagePath, reqWidth, reqHeight);
                } else {
                    bitmap = ThumbnailUtility.decodeSampledBitmap(mFilePath,
                            reqWidth, reqHeight);
                }
            } else {
                bitmap = ThumbnailUtility.decodeSampledBitmap(mFilePath,
                        reqWidth, reqHeight);
            }
        }

        return bitmap;
    }

    @Override
    // Once complete, see if ImageView is still around and set decoded bitmap.
    protected void onPostExecute(Bitmap bitmap) {
        if (isCancelled()) {
            LogUtils.d(TAG, "isCanceled", new Object[] {});
            bitmap = null;
        }

        if (mImageViewReference != null) {
            final ImageView attachedImageView = mImageViewReference.get();
            // The tag records which task currently owns the view; a view reused for another item
            // carries a newer holder, so this stale result is dropped.
            final BitmapWorkerTask bitmapWorkerTask = attachedImageView != null
                    && attachedImageView.getTag() instanceof AsyncHolder
                    ? ((AsyncHolder) attachedImageView.getTag()).getBitmapWorkerTask() : null;
            if (this == bitmapWorkerTask && attachedImageView != null) {
                if (bitmap != null) {
                    LogUtils.d(TAG, "set to thumbnail image", new Object[] {});
                    attachedImageView.setImageBitmap(bitmap);
                } else {
                    LogUtils.d(TAG, "set to default format icon", new Object[] {});
                    // A null result, from a cancelled task, a decode that gives no bitmap or a
                    // folder with no image, falls back to the resource passed as the fourth
                    // argument.
                    attachedImageView.setImageResource(mDefaultResId);
                }
                // Drops the holder now that this task's result is shown.
                attachedImageView.setTag(null);
            } else {
                LogUtils.d(TAG, "bitmapWorker is this", new Object[] {});
            }
        }
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String path) {
        mFilePath = path;
    }
}
