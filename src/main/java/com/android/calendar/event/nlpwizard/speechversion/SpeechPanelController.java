/*
 * Drives a press-and-hold speech panel. A touch on a button queues a delayed long-press check;
 * once network and record-audio permission pass, it reveals an anchor view with a circular
 * animation and attaches the speech fragment. While the finger stays down, moving up past a
 * threshold toggles cancel mode, and lifting the finger tells the SpeechListener to stop or
 * discard. The press coordinates saved at ACTION_DOWN are the circle center for both showing and
 * hiding. recordingStarted is shared by the touch handler and the delayed message, and it gates
 * every listener call on release.
 */
package com.android.calendar.event.nlpwizard.speechversion;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import com.android.calendar.event.nlpwizard.anim.CircularReveal;
import com.android.calendar.utils.PermissionHelper;
import com.velberia.analytics.AnalyticsSender;
import com.velberia.calendar.R;
import com.velberia.util.AppUtils;

public class SpeechPanelController {

  private final Activity activity;

  /**
   * Set true only by a granted permission check inside the delayed long-press message. It is reset
   * on every DOWN, UP and CANCEL, so release callbacks fire only for a press that reached the
   * panel.
   */
  private boolean recordingStarted;

  private SpeechListener listener;

  private final LongPressHandler longPressHandler;

  // The coordinates of the touch event
  private float downY;
  /**
   * Raw screen coordinates taken at ACTION_DOWN, reused as the circle center when the panel later
   * hides.
   */
  private float downX;

  /**
   * True while the finger is more than 300 px above its press point; on release it chooses
   * onDiscard over onStop.
   */
  private boolean swipedUp = false;

  /**
   * Start and end colors of the parent's background fade, resolved once from resources in the
   * constructor.
   */
  private int speechBackgroundColor;
  private int transparentColor;

  /**
   * Created lazily on the first long press and kept, so later presses either retry inside it or
   * re-attach the same instance.
   */
  private SpeechFragment speechFragment;

  /**
   * View that the animation reveals and hides; when null, the fragment is attached and removed
   * with no animation.
   */
  private View anchorView;

  // For touch event
  private static class LongPressHandler extends Handler {
    /**
     * Messages carry the Activity in obj, and this reference lets handleMessage reach the
     * controller's state.
     */
    private final SpeechPanelController owner;

    LongPressHandler(SpeechPanelController controller) {
      this.owner = controller;
    }

    /**
     * Runs 360 ms after a press unless cancelled, and needs the message object to be an Activity.
     * With no network it shows a toast and stops. Otherwise the permission result decides
     * recordingStarted, and only then is the panel shown in R.id.speech_cover, so a refused
     * permission leaves later UP events silent.
     */
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      if (owner != null && msg != null && msg.obj != null
          && msg.obj instanceof Activity) {

        if (owner.checkNetworkAvailable((Activity) msg.obj)) {
          owner.checkRecordAudioPermission();

          if (owner.recordingStarted) {
            AnalyticsSender.sendEvent((Context) msg.obj, "speech_speech_long_click");
            owner.showSpeechFragment(((Activity) msg.obj).getFragmentManager(),
                R.id.speech_cover);
          }
        }
      }
    }

    // Call when touch starts
    public void scheduleLongPress(Activity activity) {
      // Dropping any pending what-0 message first keeps at most one check queued; a quick second
      // press restarts the 360 ms wait instead of firing twice.
      removeMessages(0);
      Message msg = Message.obtain();
      msg.what = 0;
      msg.obj = activity;
      sendMessageDelayed(msg, 360);
    }

    // Call when touch ends
    public void cancelLongPress() {
      // Lifting or cancelling before 360 ms removes the message, so a short tap never opens the
      // panel.
      removeMessages(0);
    }
  }


  /**
   * The no-argument Handler constructor ties the long-press messages to the looper of the thread
   * that builds this controller.
   */
  public SpeechPanelController(Activity activity) {
    speechBackgroundColor = activity.getResources().getColor(R.color.speech_transparent);
    transparentColor = activity.getResources().getColor(R.color.transparent);
    longPressHandler = new LongPressHandler(this);
    this.activity = activity;
  }


  /**
   * Returns false for a null activity without a toast; an offline device gets the
   * network_unavailable toast.
   */
  private boolean checkNetworkAvailable(Activity activity) {
    boolean networkAvailable = false;
    if (activity != null) {
      if (AppUtils.isNetworkAvailable(activity)) {
        networkAvailable = true;
      } else {
        AppUtils.showToast(activity, R.string.network_unavailable);
      }
    }

    return networkAvailable;
  }

  /**
   * Uses the controller's own activity, not the one in the message; only a return of 1 from
   * requestPermissions sets recordingStarted, and any other result leaves it false.
   */
  private void checkRecordAudioPermission() {
    if (PermissionHelper.getInstance().requestPermissions(activity, 0,
        android.Manifest.permission.RECORD_AUDIO) == 1) {
      recordingStarted = true;
    }
  }

  private void showSpeechFragment(FragmentManager fragmentManager, int id) {

    if (speechFragment == null) {
      speechFragment = SpeechFragment.newInstance();
      speechFragment.setController(this);
    }

    // If the fragment is already attached, the long press counts as another attempt and goes to
    // listener.onRetry. Otherwise the anchor is made visible and animated in, then the fragment
    // replaces whatever fills container id.
    if (speechFragment.isAdded()) {
      if (listener != null) {
        listener.onRetry();
      }
    } else {

      if (anchorView != null) {
        anchorView.setVisibility(View.VISIBLE);
        AnimatorSet animator = createPanelAnimator(anchorView, true,
            (int) downX, (int) downY, fragmentManager);
        animator.start();
      }

      // commitAllowingStateLoss lets the transaction run even after the activity has saved its
      // state, at the cost of that change not being restored.
      fragmentManager.beginTransaction().replace(id, speechFragment, "Speech")
          .commitAllowingStateLoss();
    }
  }

  /**
   * With an anchor, removal waits for the end listener of the hide animation; without one the
   * fragment goes at once.
   */
  public void hideWithAnimation(FragmentManager fragmentManager) {
    if (anchorView != null) {
      AnimatorSet animator = createPanelAnimator(anchorView,
          false, (int) downX, (int) downY, fragmentManager
      );
      animator.start();
    } else {
      removeSpeechFragment(fragmentManager);
    }
  }


  // Return true if consume the touch event
  public boolean handleTouch(View v, MotionEvent event, Activity activity) {
    // Returns true on every path, so the view never falls back to its own click handling for these
    // events.
    if (longPressHandler == null || activity == null) {
      return true;
    }
    switch (MotionEventCompat.getActionMasked(event)) {
      case MotionEvent.ACTION_DOWN:
        v.setPressed(true);
        // Clearing here means a permission granted on an earlier press cannot carry over to this
        // one.
        recordingStarted = false;
        downY = event.getRawY();
        downX = event.getRawX();
        swipedUp = false;
        longPressHandler.scheduleLongPress(activity);

        break;
      case MotionEvent.ACTION_UP:
        v.setPressed(false);
        longPressHandler.cancelLongPress();
        // Nothing is sent if the long press never fired; after it fired, a swipe-up at release
        // discards and any other position stops.
        if (listener != null && recordingStarted) {
          if (swipedUp) {
            listener.onDiscard();
          } else {
            listener.onStop();
          }
        }
        recordingStarted = false;

        break;
      case MotionEvent.ACTION_MOVE:
        // Switch mode according to the moving direction
        if (recordingStarted) {
          float y = event.getRawY();
          // Example: a press at y=1000 that moves to y=650 gives 350 > 300 and turns cancel mode
          // on; drifting back to y=750 gives 250 and turns it off. The swipedUp checks send each
          // change once, not on every move event.
          if (downY - y > 300 && !swipedUp) {
            swipedUp = true;
            if (listener != null) {
              listener.setCancelMode(true);
            }
          } else if (downY - y <= 300 && swipedUp) {
            swipedUp = false;
            if (listener != null) {
              listener.setCancelMode(false);
            }
          }
        }

        break;
      // A system cancel always discards, whatever the swipe state.
      case MotionEvent.ACTION_CANCEL:
        v.setPressed(false);
        longPressHandler.cancelLongPress();
        if (listener != null && recordingStarted) {
          listener.onDiscard();
        }
        recordingStarted = false;

        break;
      default:
        break;
    }

    return true;
  }

  /**
   * Plays three 300 ms decelerating animations together: a circular reveal between radius 0 and
   * the view's diagonal, a 200 px slide, and an ARGB fade of the parent's background. Example: a
   * 600x800 view gives a max radius of 1000. Only the hide variant removes the fragment at the
   * end. The view's parent must be a FrameLayout.
   */
  private AnimatorSet createPanelAnimator(final View speechView,
                                          // show or hide
                                          final boolean show,
                                          int startX, int startY, final FragmentManager fragmentManager) {
    final FrameLayout parent = (FrameLayout) speechView.getParent();
    // Circular Reveal
    float maxRadius = (float) Math.hypot(speechView.getHeight(), speechView.getWidth());
    final Animator circularReveal = CircularReveal.createCircularReveal(
        speechView,
        startX,
        startY,
        show ? 0 : maxRadius,
        show ? maxRadius : 0
    );
    circularReveal.setDuration(300);
    DecelerateInterpolator interpolator = new DecelerateInterpolator();
    circularReveal.setInterpolator(interpolator);
    // Vertical Transition
    ObjectAnimator verticalTransition = ObjectAnimator.ofFloat(speechView,
        "translationY", show ? 200 : 0, show ? 0 : 200);
    verticalTransition.setInterpolator(interpolator);
    verticalTransition.setDuration(300);

    // Background color transition
    ValueAnimator backgroundColorAnimator = ValueAnimator.ofInt(
        show ? transparentColor : speechBackgroundColor,
        show ? speechBackgroundColor : transparentColor
    );
    backgroundColorAnimator.setInterpolator(interpolator);
    // ArgbEvaluator blends each color channel apart; plain int blending of packed colors would
    // pass through unrelated hues.
    backgroundColorAnimator.setEvaluator(new ArgbEvaluator());
    backgroundColorAnimator.setDuration(300);
    backgroundColorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
      @Override
      public void onAnimationUpdate(ValueAnimator animation) {
        int color = (int) animation.getAnimatedValue();
        parent.setBackgroundColor(color);
      }
    });

    AnimatorSet set = new AnimatorSet();
    set.play(verticalTransition).with(circularReveal).with(backgroundColorAnimator);
    if (!show) {
      // Fragment removal waits for onAnimationEnd, so the panel visibly closes before it is
      // detached.
      set.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationEnd(Animator animator) {
          removeSpeechFragment(fragmentManager);
        }

        @Override
        public void onAnimationCancel(Animator animator) {

        }

        @Override
        public void onAnimationRepeat(Animator animator) {

        }
      });
    }

    return set;
  }

  /**
   * Hides the anchor before removing the fragment; if no fragment was ever created, only the
   * visibility changes.
   */
  private void removeSpeechFragment(FragmentManager fragmentManager) {
    if (anchorView != null) {
      anchorView.setVisibility(View.GONE);
    }

    if (speechFragment != null) {
      fragmentManager.beginTransaction().remove(speechFragment)
          .commitAllowingStateLoss();
    }
  }

  public void setListener(SpeechListener listener) {
    this.listener = listener;
  }

  public void setAnchorView(View view) {
    anchorView = view;
  }

  /**
   * Same hide path as hideWithAnimation, but only when the fragment is attached; the result tells
   * the caller whether a hide was started.
   */
  public boolean hideIfShowing(FragmentManager fm) {
    boolean hidden = false;
    if (speechFragment != null && speechFragment.isAdded()) {

      if (anchorView != null) {
        AnimatorSet animator = createPanelAnimator(anchorView, false,
            (int) downX, (int) downY, fm);
        animator.start();
      } else {
        removeSpeechFragment(fm);
      }

      hidden = true;
    }

    return hidden;
  }
}
