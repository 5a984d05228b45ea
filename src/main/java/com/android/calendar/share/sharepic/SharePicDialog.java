/*
 * Full-screen dialog that shows an event's share picture and lets the user send it to WeChat
 * friends or moments. On creation it hands its arguments to a presenter that starts two loaders,
 * and their results come back through showShareInfo, showQrCode, showInvalidUrl and
 * dismissAllowingStateLoss. Entry and exit are animated: after the first layout the content slides
 * down from above while the share panel slides up from below. Each dismissal through
 * dismissAllowingStateLoss first plays the reverse animation and only then closes the fragment.
 * Sharing captures the rendered content view as a bitmap at full and half scale.
 */
package com.android.calendar.share.sharepic;

import android.animation.Animator;
import android.animation.FloatEvaluator;
import android.animation.ObjectAnimator;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.android.calendar.share.ShareManager;
import com.velberia.calendar.R;
import com.velberia.util.AppUtils;

/**
 * 分享图片dialog
 */
public class SharePicDialog extends DialogFragment implements DialogInterface.OnKeyListener, View.OnClickListener
		, SharePicContract.SharePicView {
	// presenter
	private SharePicContract.SharePicPresenter presenter;
	// 容器
	private View containerView;
	// 分享面板
	private View sharePanel;
	// 分享给微信好友
	private View shareToFriendsView;
	// 分享到微信朋友圈
	private View shareToCircleView;
	// 关闭弹出框
	private View closeView;
	// 分享人(XX邀请你参加)
	private TextView fromView;
	// 标题
	private TextView titleView;
	// 时间
	private TextView timeView;
	// 二维码
	private ImageView qrCodeView;
	// 头像
	private ImageView avatarView;
	// 加载头像图片的option
	private DisplayImageOptions imageOptions;
	// 按下返回按钮标志
	private boolean backPressed = false;
	// 分享人描述的格式化字符串
	private String fromFormat;
	// 时间描述的格式化字符串
	private String timeFormat;

	/**
	 * Wraps the ShareInfo under "param_model", the key both loaders read back from the arguments.
	 */
	public static void showDialog(FragmentManager manager, ShareInfo shareInfo){
		SharePicDialog dialog = new SharePicDialog();
		Bundle bundle = new Bundle();
		bundle.putParcelable("param_model", shareInfo);
		dialog.setArguments(bundle);
		dialog.show(manager, "SharePicDialog");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		// The presenter gets the same arguments bundle, and onConfirm starts both loaders at once,
		// before onCreateView has run.
		setPresenter(new SharePicPresenterImpl(getArguments(), this));
		presenter.onConfirm();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A touch outside cancels through the Dialog itself, which does not pass through the
		// overridden dismissAllowingStateLoss and its animation.
		getDialog().setCanceledOnTouchOutside(true);
		// The format strings are loaded here, so showShareInfo relies on onCreateView having run
		// first.
		fromFormat = getResources().getString(R.string.share_pic_from);
		timeFormat = getResources().getString(R.string.share_pic_time);
		return inflater.inflate(R.layout.dialog_share_pic, container);
	}

	@Override
	public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
		containerView = view.findViewById(R.id.container);
		sharePanel = view.findViewById(R.id.share_panel);
		shareToFriendsView = view.findViewById(R.id.rl_share_to_wechat_friends);
		shareToFriendsView.setOnClickListener(this);
		shareToCircleView = view.findViewById(R.id.rl_share_to_wechat_circle);
		shareToCircleView.setOnClickListener(this);
		closeView = view.findViewById(R.id.iv_close);
		closeView.setOnClickListener(this);
		fromView = (TextView) view.findViewById(R.id.tv_from);
		titleView = (TextView) view.findViewById(R.id.tv_title);
		timeView = (TextView) view.findViewById(R.id.tv_time);
		qrCodeView = (ImageView) view.findViewById(R.id.iv_qr_code);
		avatarView = (ImageView) view.findViewById(R.id.iv_avatar);
		// Waits for the first layout so the views have real heights for the slide offsets; the
		// listener removes itself so the entry animation plays once.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			@SuppressWarnings("deprecation")
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				animatePanels(null);
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getDialog().setOnKeyListener(this);
	}

	public void setPresenter(SharePicContract.SharePicPresenter presenter) {
		this.presenter = presenter;
	}

	@Override
	public void showShareInfo(ShareInfo shareInfo) {
		// Any status other than 0, including the initial -1, closes the dialog instead of filling
		// it.
		if (shareInfo.getStatus() != 0){ // 0: 可分享
			dismissAllowingStateLoss();
		}else{
			fromView.setText(String.format(fromFormat, shareInfo.getFromName()));
			timeView.setText(shareInfo.getTimeText());
			titleView.setText(shareInfo.getTitle());
			// Falls back to the default avatar when the URL is empty or loading fails, using the
			// options from buildImageOptions.
			ImageLoader.getInstance().displayImage(shareInfo.getAvatarUrl(), avatarView, buildImageOptions());
		}
	}

	@Override
	public void showQrCode(@NonNull Bitmap bitmap) {
		qrCodeView.setImageBitmap(bitmap);
	}

	/**
	 * 创建一个加载图片的option对象
	 */
	public DisplayImageOptions buildImageOptions(){
		// Built once and reused; images are cached in memory and on disk and drawn as a circle
		// with a thin border.
		if (imageOptions == null){
			imageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.displayer(new CircleBitmapDisplayer(0xff888888, 1.0f))
					.showImageForEmptyUri(R.drawable.default_avatar)
					.showImageOnFail(R.drawable.default_avatar)
					.cacheOnDisk(true)
					.build();
		}
		return imageOptions;
	}

	@Override
	public void onClick(View v) {
		if(v != null){
			switch(v.getId()){
				case R.id.rl_share_to_wechat_friends: // 微信好友
				case R.id.rl_share_to_wechat_circle: // 微信朋友圈
					if (!ShareManager.getInstance(getActivity()).isWeChatInstalled()){ // 未安装
						AppUtils.showToast(getActivity(), R.string.wx_not_installed);
					} // 无论是否安装，都继续正常流程
					// 0: 微信好友, 1: 微信朋友圈
					int shareTo = (v.getId() == R.id.rl_share_to_wechat_friends ? 0 : 1);
					// When the drawing cache was not built, captureView draws the view into a new
					// bitmap instead, so scaleBitmap always gets a bitmap.
					Bitmap bitmap = captureView(containerView);
					// Both the full-size capture and its half-scale copy are handed to
					// ShareManager along with the target.
					ShareManager.getInstance(getActivity())
							.shareBitmap(bitmap, scaleBitmap(bitmap), shareTo);
					break;
				case R.id.iv_close: // 关闭对话框
					dismissAllowingStateLoss();
					break;
				default:
					break;
			}
		}
	}

	/**
	 * 把给定的View转换为Bitmap
	 */
	private Bitmap captureView(View view) {
		view.setDrawingCacheEnabled(true);  
        view.buildDrawingCache(true);  
        Bitmap drawingCache = view.getDrawingCache();
        Bitmap bitmap = null;
        // When the cache exists it is copied into a new bitmap and caching is switched off again;
        // the fallback branch leaves the flag enabled.
        if (drawingCache != null) {  
            bitmap = Bitmap.createBitmap(drawingCache);  
            view.setDrawingCacheEnabled(false);  
        } else {
            // Needs a laid-out view, because createBitmap throws for a zero width or height.
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
        }
		return bitmap;
	}

	/**
	 * 缩放给定的bitmap
	 */
	private Bitmap scaleBitmap(Bitmap bitmap) {
		// Halves each side, so 720x1280 becomes 360x640; filtering is on for smoother
		// downsampling.
		float fScale = 0.5f;
		Matrix matrix = new Matrix();
		matrix.setScale(fScale, fScale);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	@Override
	public void dismissAllowingStateLoss() {
		// Defers the real dismissal until the exit animation ends, so the presenter, the close
		// button and the back key all get the animated exit.
		Runnable run = new Runnable() {
			@Override
			public void run() {
				SharePicDialog.super.dismissAllowingStateLoss();
			}
		};
		animatePanels(run);
	}

	/**
	 * 动画处理Panels; action不为空时反向播放(隐藏),动画结束后执行action
	 */
	private void animatePanels(final Runnable action) {
		//Animate container appear
		float from = containerView.getTranslationY() - containerView.getHeight();
		// Entry slides the container from one full height above its resting offset: height 900 at
		// offset 0 animates from -900 to 0. A non-null action swaps the ends, so the container
		// slides back up.
		float to = containerView.getTranslationY();
		if(action != null) {
			float tmp = from;
			from = to;
			to = tmp;
		}
		ObjectAnimator containerAnimator = ObjectAnimator.ofObject(containerView, "translationY", new FloatEvaluator(), from, to).setDuration(300);
		containerAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		// The start offset is applied at once so the view does not show at its resting position
		// before the first animation frame.
		containerView.setTranslationY(from);
		containerView.setVisibility(View.VISIBLE);

		//Animate share panels appear
		float from2 = sharePanel.getTranslationY() + sharePanel.getHeight();
		// The share panel mirrors this from below: it starts one panel height lower and returns to
		// its offset, or the reverse when hiding.
		float to2 = sharePanel.getTranslationY();
		if(action != null) {
			float tmp = from2;
			from2 = to2;
			to2 = tmp;
		}
		ObjectAnimator sharePanelAnimator = ObjectAnimator.ofObject(sharePanel, "translationY", new FloatEvaluator(), from2, to2).setDuration(300);
		sharePanelAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		sharePanel.setTranslationY(from2);
		sharePanel.setVisibility(View.VISIBLE);
		if (action != null) {
			// The action is attached only to the container animator; both run for 300 ms, so they
			// end together.
			containerAnimator.addListener(new Animator.AnimatorListener(){
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					action.run();
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
		}

		sharePanelAnimator.start();
		containerAnimator.start();
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Back closes the dialog only on the up event, and only after this dialog saw the first
		// down event, so an up whose down went to another window is ignored. Returning true
		// consumes the up event so the dialog's own back handling does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			if(backPressed){
				dismissAllowingStateLoss();
				return true;
			}
		}else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
			backPressed = true;
		}
		return false;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Resets the flag so a later back press needs a fresh down event.
		backPressed = false;
	}

	@Override
	public void showInvalidUrl() {
		// Shown by the presenter when no QR code could be made, just before it dismisses the
		// dialog.
		AppUtils.showToast(getActivity(), R.string.share_pic_invalid_url);
	}
}
