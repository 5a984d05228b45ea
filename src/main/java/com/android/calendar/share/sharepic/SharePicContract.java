package com.android.calendar.share.sharepic;

import android.app.Activity;
import android.app.LoaderManager;
import android.graphics.Bitmap;

import com.android.calendar.listener.ActionListener;
import com.android.calendar.listener.Dismissable;

/**
 * SharePic contract interface definition
 */
public interface SharePicContract {
	/**
	 * A presenter gets its view type through ActionListener; the view gets its presenter type
	 * through Dismissable.
	 */
	interface SharePicPresenter extends ActionListener<SharePicView> {}
	/**
	 * The calls the presenter makes back into the dialog. The loader manager and activity getters
	 * let the presenter start loaders without holding a Fragment.
	 */
	interface SharePicView extends Dismissable<SharePicPresenter> {
		/**
		 * Notify user invalid url.
		 */
		void showInvalidUrl();
		/**
		 * Show sharepic qr code
		 *
		 * @param bitmap qr code
		 */
		void showQrCode(Bitmap bitmap);

		/**
		 * Show model data
		 *
		 * @param shareInfo model
		 */
		void showShareInfo(ShareInfo shareInfo);

		/**
		 * Get the loadermanager
		 */
		LoaderManager getLoaderManager();

		/**
		 * Get the Activity parent with this
		 */
		Activity getActivity();

		/**
		 * Dismiss but not save state
		 */
		void dismissAllowingStateLoss();
	}
}
