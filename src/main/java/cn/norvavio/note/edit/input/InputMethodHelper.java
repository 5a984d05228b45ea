/*
 * Drives the soft keyboard for a view and tracks one show request in a single static state object.
 * showKeyboardWithCallback sets showPending and stores the callback, then hands that state object
 * to the input method service as its result receiver, and a RESULT_SHOWN reply sets ready. The
 * caller then calls finishShow, which clears both flags and runs the stored callback once. The
 * hide methods send the view's window token to the same service. A single static broadcast
 * receiver, added and removed through the two listener methods, hides and re-shows the keyboard
 * when the input method changes.
 */
package cn.norvavio.note.edit.input;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class InputMethodHelper {
	
	/**
	 * Shared by every call, so a new show request replaces any callback still waiting.
	 */
	private static InputMethodHelper.KeyboardResultReceiver state = new InputMethodHelper.KeyboardResultReceiver();
	/**
	 * Cached manager, refreshed by every call that passes a context.
	 */
	private static InputMethodManager imm = null;
	
	/**
	 * At most one receiver is held at a time, whichever view registered it.
	 */
	private static BroadcastReceiver receiver = null;
	
	public static final void markReady() {
		state.ready = true;
	}

	public static final boolean isShowPending() {
		return state.showPending;
	}

	public static InputMethodManager getInputMethodManager(Context context) {
		// Without a context the last cached manager is returned, which is null until some call has
		// passed a context.
		if (context == null)
			return imm;
		imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		return imm;
	}

	public static void showKeyboard(View focus) {
		showKeyboardWithCallback(focus, null);
	}

	/* 显示底部键盘 */
	public static void showKeyboardWithCallback(View focus, Runnable callback) {
		if (focus == null)
			return;
		state.showPending = true;
		state.callback = callback;
		// The state object is passed as the result receiver so that the service's reply reaches
		// onReceiveResult.
		final InputMethodManager imm = getInputMethodManager(focus.getContext());
		if (imm != null)
			imm.showSoftInput(focus, 0, state);
	}

	public static boolean isReady() {
		return state.ready;
	}

	/**
	 * Sets ready to false, so isReady stays false until markReady or a RESULT_SHOWN reply sets it
	 * again.
	 */
	public static void finishShow() {
		state.ready = false;
		state.showPending = false;
		if (state.callback != null) {
			state.callback.run();
			state.callback = null;
		}
	}

	public static void hideKeyboard(View focus) {
		hideKeyboardWithReceiver(focus, null);
	}

	/* 隐藏底部键盘 */
	public static boolean hideKeyboardWithReceiver(View focus, ResultReceiver re) {
		if (focus == null)
			return false;
		final InputMethodManager imm = getInputMethodManager(focus.getContext());
		// False when there is no view or no manager, otherwise whatever the manager reports for
		// the request.
		if (imm != null)
			return imm.hideSoftInputFromWindow(focus.getWindowToken(), 0, re);
		return false;
	}

	/**
	 * @param focus
	 *            window token of the focused view
	 * @return true if we have successfully requested to hide soft inputs.
	 */
	public static boolean hideKeyboardFromWindow(Context context, IBinder focus, ResultReceiver re) {
		final InputMethodManager imm = getInputMethodManager(context);
		if (imm != null)
			return imm.hideSoftInputFromWindow(focus, 0, re);
		return false;
	}

	/**
	 * @param view
	 *            focused view
	 * @return true if we have successfully requested to hide soft inputs.
	 */
	public static boolean hideKeyboardFromView(View view) {
		if (view == null)
			return false;
		return hideKeyboardFromWindow(view.getContext(), view.getWindowToken(), null);
	}

	/**
	 * @param view
	 *            focused view
	 * @return the registered BroadcastReceiver
	 */
	public static BroadcastReceiver registerInputMethodListener(final View view) {
		// Once a receiver exists, later calls return it unchanged, and it stays bound to the first
		// view passed.
		if(receiver == null) {
			receiver = new BroadcastReceiver() {
				
				@Override
				public void onReceive(Context context, Intent intent) {
					// 键盘切换时有焦点的view才需要隐藏显示键盘
					if(view.isFocused()) {
						InputMethodHelper.hideKeyboardFromView(view);
						view.postDelayed(new Runnable() {
							@Override
							public void run() {
								InputMethodHelper.showKeyboard(view);
							}
						}, 500);
					}
				}
			};
			
			view.getContext().registerReceiver(
				receiver, new IntentFilter(Intent.ACTION_INPUT_METHOD_CHANGED));
		}
		return receiver;
	}
	
	public static void unregisterInputMethodListener(final View view) {
		// If unregistering throws, the error is logged and receiver keeps its reference, so the
		// next register call will not create a new one.
		try {
			if(receiver != null) {
				view.getContext().unregisterReceiver(receiver);
				receiver = null;
			}
		} catch (Exception e) {
			Log.e("unBindInputMethodChange", e.toString());
		}
	}

	/**
	 * Built with a null Handler, so results are delivered on whatever thread sends them.
	 */
	@SuppressLint("ParcelCreator") 
	public static class KeyboardResultReceiver extends ResultReceiver {

		/**
		 * Starts true, so isReady reports true before any show request has been made.
		 */
		boolean ready = true;
		boolean showPending = false;
		Runnable callback;

		public KeyboardResultReceiver() {
			super(null);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			// Any other result code leaves ready unchanged.
			if (resultCode == InputMethodManager.RESULT_SHOWN) {
				ready = true;
			}
		}
	}
}
