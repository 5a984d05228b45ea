/*
 * Full-screen activity that shows one picture chosen by the launching intent's extras, drawing an
 * optional thumbnail first and then the full image. Type 2 reads a local file through the bitmap
 * cache or a BitmapLoadTask, whose callback lands here; other types go through the Universal Image
 * Loader singleton. The loaded bitmap is kept so a long-press menu, offered only for local files,
 * can save it. A tap closes the viewer, and leaving sets a result telling callers whether a local
 * file was shown.
 */
package com.velberia.calendar.widget.photoview;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.velberia.calendar.R;
import com.velberia.calendar.StatusBarActivity;
import com.velberia.calendar.utils.BitmapCache;
import com.velberia.calendar.utils.ImageLoaderHelper;
import com.velberia.crypto.FileUriUtils;
import com.velberia.log.LogUtils;
import com.velberia.util.CommonUtil;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class PhotoViewer extends StatusBarActivity implements
		BitmapLoadTask.OnBitmapLoadedListener {
	protected PhotoView photoView;
	private ImageView progressImage;
	/**
	 * Picks the loading path: 2 for a local file Uri, 1 for direct display from a path, anything
	 * else through loadImage; 0 also shows the spinner.
	 */
	private int pictureType = 0;
	private PopupWindow popupMenu;
	private View container;
	private String cachePath;
	/**
	 * Latest full-size image, from the cache, the decode task or loadImage; the save menu item
	 * writes this one.
	 */
	private Bitmap bitmap;
	/**
	 * True only after a type-2 Uri points at an existing file; it enables the long-press menu and
	 * makes back() return RESULT_OK.
	 */
	private boolean isLocalFile = false;

    private TextView nameText;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_shower);
		container = findViewById(R.id.container);
		Intent intent = getIntent();

        nameText  = (TextView) findViewById(R.id.big_image_name);
        if(intent.getStringExtra("image_name") != null)
        {

            nameText.setText(intent.getStringExtra("image_name"));
        }

        photoView = (PhotoView) findViewById(R.id.image_view);
        photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {

			@Override
			public void onViewTap(View view, float f, float f2) {
				finish();
			}
		});

		photoView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (isLocalFile) {
					showPopupMenu();
					return true;
				}
				return false;
			}
		});

		progressImage = (ImageView) findViewById(R.id.image_view_progress);

		// A thumbnail passed in the intent is shown at once so the screen is not blank while the
		// full image loads.
		Bitmap thumbnail= intent.getParcelableExtra("thumbnail");
		if(thumbnail!=null){
			photoView.setImageBitmap(thumbnail);
		}

		pictureType = intent.getIntExtra("picture_type", 0);

		if (pictureType == 2) {
			Uri localUri = getIntent().getParcelableExtra("uri");

			// A missing Uri or file ends setup with only the thumbnail, if any, and isLocalFile
			// stays false.
			if (localUri == null || !new File(localUri.getPath()).exists()) {
				return;
			}

			isLocalFile = true;
			DisplayMetrics display = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(display);

            int width = 640, height = 960;
			// The file path is the cache key, the same key BitmapLoadTask stores under, so
			// reopening skips decoding.
			bitmap = BitmapCache.getInstance().get(localUri.getPath());

			if (bitmap == null) {
				BitmapLoadTask task = new BitmapLoadTask(this,
						localUri.getPath(), width, height);
				// executeOnExecutor exists only from API 11, so older versions fall back to
				// execute().
				if (Build.VERSION.SDK_INT > 10) {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					task.execute();
				}
				showLoading();
			} else {
				photoView.setImageBitmap(bitmap);
			}
		} else {
			String uriString = intent.getStringExtra("uri_string");
			// A bare absolute path is turned into a URI string so the checks and loaders below see
			// a scheme.
			if (uriString != null && uriString.startsWith("/")) {
				uriString = FileUriUtils.getFileUri(PhotoViewer.this,
						new File(uriString)).toString();
			}
			ImageLoaderHelper.init(PhotoViewer.this);
			// Remote URIs get a scale parameter; content: and file: URIs get an empty string.
			if (uriString != null && !uriString.startsWith("content:")
					&& !uriString.startsWith("file:")) {
				cachePath = CommonUtil.getImageScaleParam(this);
			} else {
				cachePath = "";
			}

			if (uriString != null) {
				if (pictureType == 0) {
					showLoading();
				}
				if (pictureType == 1) {
                    Uri uri = Uri.parse(uriString);
                    String path=uri.getPath();
					ImageLoader.getInstance().displayImage("file://" + path, photoView);
				} else {
					// The result arrives in onLoadingComplete, which hides the spinner shown for
					// type 0, draws the bitmap and keeps it for saving.
					ImageLoader.getInstance().loadImage(uriString,
							CommonUtil.getRgb565Options(),
							new ImageLoadingListener() {
								@Override
								public void onLoadingStarted(String imageUri, View view) {
									LogUtils.verbose("PictureShower",
											"onLoadingStarted:" + imageUri);
								}

								@Override
								public void onLoadingFailed(String imageUri, View view,
										FailReason failReason) {
									LogUtils.error(
											"PictureShower",
											"onLoadingFailed:"
													+ imageUri
													+ "  failReason:"
													+ failReason.getType());
								}

								@Override
								public void onLoadingComplete(String imageUri, View view,
										Bitmap loadedImage) {
									hideLoading();
									photoView
											.setImageDrawable(new BitmapDrawable(
													getBaseContext()
															.getResources(),
													loadedImage));
									PhotoViewer.this.bitmap = loadedImage;
								}

								@Override
								public void onLoadingCancelled(String imageUri, View view) {
								}
							});
				}
			}

		}
	}

	@Override
    protected void setupStatusBar() {
	}

	@Override
	public void onBitmapLoaded(Bitmap bitmap) {
		// Called on the main thread from BitmapLoadTask's onPostExecute; the bitmap may be null
		// when decoding gave nothing.
		hideLoading();
		photoView.setImageDrawable(new BitmapDrawable(getBaseContext()
				.getResources(), bitmap));
		PhotoViewer.this.bitmap = bitmap;
	}

	/**
	 * The spinner is a static drawable spun at constant speed by a linear interpolator.
	 */
	private void showLoading() {
		progressImage
				.setImageResource(R.drawable.ic_spinner_outer_holo);
		progressImage.setVisibility(View.VISIBLE);
		Animation rotate = AnimationUtils.loadAnimation(this,
				R.anim.rotate_360);
		rotate.setInterpolator(new LinearInterpolator());
		progressImage.startAnimation(rotate);
	}

	private void hideLoading() {
		progressImage.clearAnimation();
		progressImage.setVisibility(View.GONE);
	}

	/**
	 * Acts as a toggle: a long press while the menu shows only dismisses it.
	 */
	private void showPopupMenu() {

		if (popupMenu != null && popupMenu.isShowing()) {
			popupMenu.dismiss();
			return;
		}
		View popView = LayoutInflater.from(this).inflate(
				R.layout.picture_shower_pop_up_menu,null);

		// Touching the menu's background, outside its buttons, dismisses it.
		popView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupMenu != null && popupMenu.isShowing()) {
					popupMenu.dismiss();
				}
			}
		});

		popView.findViewById(R.id.save_picture).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						PhotoView.savePicture(PhotoViewer.this, bitmap);
						popupMenu.dismiss();
					}
				});

		popView.findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						popupMenu.dismiss();
					}
				});

		if (popupMenu == null) {
			popupMenu = new PopupWindow(popView,
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// A background drawable, here transparent, lets touches outside the window dismiss it.
			popupMenu.setBackgroundDrawable(new ColorDrawable(0));
			popupMenu.setOutsideTouchable(true);
			popupMenu.setWidth(container.getWidth());
			popupMenu.setAnimationStyle(R.style.popwin_anim_style);
		}

		popupMenu.showAtLocation(container, Gravity.CENTER, 0, 0);
	}

	public void back(View v) {
		if (isLocalFile) {
			setResult(RESULT_OK);
		} else {
			// Any other picture delivers RESULT_CANCELED.
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// Routes the back key through back() so it sets the same result code.
		back(null);
	}

}
