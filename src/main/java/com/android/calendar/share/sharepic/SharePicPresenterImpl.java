/*
 * Coordinates the share dialog with its two background loaders. onConfirm starts the event-info
 * loader and the QR code loader with the dialog's arguments, and their callbacks push the results
 * to the attached view. A null result from either loader closes the view, with a toast first in
 * the QR case. After onCancel the view is detached and late results are dropped.
 */
package com.android.calendar.share.sharepic;

import android.app.LoaderManager;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * SharePic Presenter Implematation
 */
public class SharePicPresenterImpl implements SharePicContract.SharePicPresenter {
	private SharePicContract.SharePicView view;
	private LoaderManager.LoaderCallbacks<ShareInfo> shareInfoCallbacks;
	private LoaderManager.LoaderCallbacks<Bitmap> qrCodeCallbacks;
	private ShareInfo shareInfo;
	private final Bundle arguments;

	public SharePicPresenterImpl(Bundle arguments, @NonNull SharePicContract.SharePicView view){
		this.arguments = arguments;
		attachView(view);
	}
	
	@Override
	public void onConfirm() {
		if(arguments != null){
			if(shareInfoCallbacks == null){
				shareInfoCallbacks = new ShareInfoCallbacks();
			}
			if(qrCodeCallbacks == null){
				qrCodeCallbacks = new QrCodeCallbacks();
			}
			// initLoader reuses an existing loader with the same id, and forceLoad is needed
			// because neither loader overrides onStartLoading to begin loading by itself.
			view.getLoaderManager().initLoader(0 /* ShareInfo */, arguments, shareInfoCallbacks).forceLoad();
			view.getLoaderManager().initLoader(1 /* QrCodeBitmap */, arguments, qrCodeCallbacks).forceLoad();
		}
	}

	@Override
	public void onCancel() {
		// Clearing the view makes both deliver methods return early if a load finishes later.
		view = null;
		shareInfo = null;
	}

	public void attachView(SharePicContract.SharePicView view) {
		this.view = view;
	}

	// ShareInfo loader callbacks definition
	private class ShareInfoCallbacks implements LoaderManager.LoaderCallbacks<ShareInfo>{
		@Override
		public Loader<ShareInfo> onCreateLoader(int id, Bundle args) {
			// The loader's context is the view's activity, so this must run while a view is
			// attached.
			return new EventInfoLoader(view.getActivity(), args);
		}

		@Override
		public void onLoadFinished(Loader<ShareInfo> loader, ShareInfo data) {
			deliverShareInfo(loader, data);
		}

		@Override
		public void onLoaderReset(Loader<ShareInfo> loader) {

		}

		public void deliverShareInfo(Loader<ShareInfo> loader, ShareInfo data){
			if(view == null || loader == null){
				return;
			}

			// Null means the arguments had no ShareInfo; for a non-null result the status check is
			// done by the view.
			if(data == null){
				view.dismissAllowingStateLoss();
			}else{
				shareInfo = data;
				view.showShareInfo(shareInfo);
			}
		}
	}

	// QrCode loader callbacks definition
	private class QrCodeCallbacks implements LoaderManager.LoaderCallbacks<Bitmap>{
		@Override
		public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
			return new QrCodeLoader(view.getActivity(), args);
		}

		@Override
		public void onLoadFinished(Loader<Bitmap> loader, Bitmap data) {
			deliverQrCode(loader, data);
		}

		@Override
		public void onLoaderReset(Loader<Bitmap> loader) {

		}

		public void deliverQrCode(Loader<Bitmap> loader, Bitmap data){
			if(view == null || loader == null){
				return;
			}
			// Null covers missing fields, an invalid API response and caught errors in
			// QrCodeLoader.
			if(data == null){
				view.showInvalidUrl();
				view.dismissAllowingStateLoss();
			}else {
				view.showQrCode(data);
			}
		}
	}
}
