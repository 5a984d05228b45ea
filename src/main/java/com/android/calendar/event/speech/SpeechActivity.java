/*
 * Shows a speech-input screen that opens and closes with a circular reveal centred on a point
 * passed in the launching intent. onCreate loads an optional background image into a BlurryLayout,
 * reads the reveal centre, and posts the entering animation so it runs after layout. Each resume
 * checks the record-audio permission. Back presses and the dismiss callback both run the reverse
 * animation, whose end listener finishes the activity.
 */
package com.android.calendar.event.speech;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import android.view.ViewAnimationUtils;
import com.velberia.calendar.AbstractCalendarActivity;
import com.velberia.calendar.R;
import com.velberia.calendar.utils.Utility;

import java.io.FileNotFoundException;

public class SpeechActivity extends AbstractCalendarActivity implements
		SpeechFragment.OnSpeechFragmentInteraction {
	public static final String FAB_LOCATION_X = "fab_location_x";
	public static final String FAB_LOCATION_Y = "fab_location_y";

	public static final String BACKGROUND = "background";

	private BlurryLayout mBl;

	private int mFabX;
	private int mFabY;
	private int mColorShadow;
	private int mColorTrans;

	private static final int MIC_PERMISSION_REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speech);
		mBl = (BlurryLayout) findViewById(R.id.bl_container);
		// Hidden until the posted runnable starts the reveal, so the full layout doesn't flash
		// before the animation begins.
		mBl.setAlpha(0);	

		mColorShadow = getResources().getColor(R.color.speech_transparent);
		mColorTrans = getResources().getColor(R.color.transparent);

		Intent i = getIntent();
		setBlurryBg(i);

		getFabLocation(i);
		// Posting defers the reveal until after layout; before that getWidth and getHeight return
		// zero, which would give a zero radius.
		mBl.post(new Runnable() {
			@Override
			public void run() {
				mBl.setAlpha(1);
				createTransitionAnimator(mBl, true, mFabX, mFabY).start();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		checkMicPermission();
	}
	private void checkMicPermission() {
		if (checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			// Before API level M the permission can't be requested at runtime, so only a toast is
			// shown.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				Utility.showToast(this, R.string.has_no_record_permission);
			} else {
				requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, MIC_PERMISSION_REQUEST_CODE);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case MIC_PERMISSION_REQUEST_CODE: {
				// The toast appears only when the returned permissions array is empty.
				if (permissions.length <= 0) {
					Utility.showToast(this, R.string.has_no_record_permission);
				}
			}
		}
	}
	private void getFabLocation(Intent i) {
		Display d = getWindowManager().getDefaultDisplay();
		int width = d.getWidth();
		int height = d.getHeight();
		if (i != null) {
			// Defaults are the display size, so a missing extra puts the reveal centre at the
			// bottom-right corner.
			mFabX = i.getIntExtra(FAB_LOCATION_X, width);
			mFabY = i.getIntExtra(FAB_LOCATION_Y, height);
		} else {
			mFabX = width;
			mFabY = height;
		}
	}

	private void setBlurryBg(Intent i) {
		// The extra names a file in app-private storage, read through openFileInput; an absent or
		// empty name gives a plain white background instead.
		String bgFileName = i.getStringExtra(BACKGROUND);
		FileNotFoundException exception = null;
		try {
			if (TextUtils.isEmpty(bgFileName)) {
				mBl.setBackgroundResource(R.color.white);
			} else {
				mBl.setBackgroundResource(R.color.transparent);
				Bitmap bg = BitmapFactory.decodeStream(openFileInput(bgFileName));
				mBl.setBitmap(bg);
			}

		} catch (FileNotFoundException e) {
			exception = e;
		}

		// A missing file is only logged, leaving the transparent background with no bitmap set.
		if (exception != null) {
			exception.printStackTrace();
		}
	}

	private AnimatorSet createTransitionAnimator(View v, final boolean entering, int x, int y) {
		final FrameLayout layout = (FrameLayout) v.getParent();
		long duration = 400L;
		// The view's diagonal, so a circle of this radius covers the view from any centre inside
		// it; for example 1080 by 1920 gives about 2203.
		float radius = (float) Math.hypot(v.getHeight(), v.getWidth());
		float startRadius = entering ? 0 : radius, endRadius = entering ? radius : 0;

		// Circular reveal animator
		Animator circular = ViewAnimationUtils.createCircularReveal(v, x, y, startRadius, endRadius);
		circular.setDuration(duration);

		DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

		circular.setInterpolator(decelerateInterpolator);

		// Translation animator: value is in pixels
		float startTransY = entering ? 200 : 0, endTransY = entering ? 0 : 200;
		// Entering slides the view up from 200 px below its place; dismissing slides it back down.
		ObjectAnimator ty = ObjectAnimator.ofFloat(v, "translationY", startTransY, endTransY);
		ty.setInterpolator(decelerateInterpolator);

		ty.setDuration(duration);

		int startColor = entering ? mColorTrans : mColorShadow, endColor = entering ? mColorShadow
				: mColorTrans;
		ValueAnimator bgColorAnim = ValueAnimator.ofInt(startColor, endColor);
		bgColorAnim.setInterpolator(decelerateInterpolator);

		// ArgbEvaluator blends each colour channel separately; interpolating the packed int
		// directly would give wrong intermediate colours.
		bgColorAnim.setEvaluator(new ArgbEvaluator());
		bgColorAnim.setDuration(duration);
		bgColorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int color = (Integer) animation.getAnimatedValue();
				// The colour goes to the parent FrameLayout, not the revealed view, so the
				// backdrop around the circle fades in or out.
				layout.setBackgroundColor(color);
			}
		});

		// Compose animators
		AnimatorSet set = new AnimatorSet();
		// All three animations run together with the same 400 ms duration and decelerate curve.
		set.play(ty).with(circular).with(bgColorAnim);
		// Finish activity when dismiss animation is done
		if (!entering) {
			set.addListener(new android.animation.Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(android.animation.Animator animator) {

				}

				@Override
				public void onAnimationEnd(android.animation.Animator animator) {
					// Hides the collapsed view so it cannot show at full size before the activity
					// closes.
					mBl.setAlpha(0);
					finish();
					// Zero resources suppress the system exit transition, since the reveal already
					// plays that role.
					overridePendingTransition(0, 0);
				}

				@Override
				public void onAnimationCancel(android.animation.Animator animator) {

				}

				@Override
				public void onAnimationRepeat(android.animation.Animator animator) {

				}
			});
		}
		return set;
	}

	@Override
	public void dismiss() {
		createTransitionAnimator(mBl, false, mFabX, mFabY).start();
	}

	@Override
	public void onBackPressed() {
		// Replaces the immediate default finish, so the activity closes only when the exit
		// animation ends.
		dismiss();
	}
}
