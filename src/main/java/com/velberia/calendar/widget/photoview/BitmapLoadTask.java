/*
 * Decodes an image file off the main thread within a maximum width and height. On the main thread
 * it then stores any non-null result in the shared BitmapCache under the file path and hands the
 * result to the listener.
 */
package com.velberia.calendar.widget.photoview;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.velberia.calendar.utils.BitmapCache;
import com.velberia.calendar.zxing.BitmapDecoder;

public class BitmapLoadTask extends AsyncTask<Void, Void, Bitmap> {

	private OnBitmapLoadedListener listener;
	private String imagePath;
	private int maxWidth;
	private int maxHeight;

	public BitmapLoadTask(OnBitmapLoadedListener listener, String imagePath,
                          int maxWidth, int maxHeight) {
		this.listener = listener;
		this.imagePath = imagePath;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return BitmapDecoder.decode(imagePath, maxWidth, maxHeight);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		super.onPostExecute(bitmap);
		if (bitmap != null) {
			BitmapCache.getInstance().put(imagePath, bitmap);
		}
		// The listener is called even when decoding gives null, so it must handle a missing
		// bitmap.
		if (listener != null) {
			listener.onBitmapLoaded(bitmap);
		}
	}

	public interface OnBitmapLoadedListener {
		public void onBitmapLoaded(Bitmap bitmap);
	}
}
