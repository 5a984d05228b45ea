package com.velberia.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class CustomEditText extends AppCompatEditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * This runs before the input method sees the key, so the listener fires even when the IME
     * would consume the key. It is called for every key event, including both down and up, so
     * only the press of the Back key notifies.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (hideKeyboardListener != null && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            hideKeyboardListener.onHideKeyboard();
        }
        // The event is still passed on, so the listener only observes it and cannot cancel it.
        return super.dispatchKeyEventPreIme(event);
    }

    private OnHideKeyboardListener hideKeyboardListener;

    /**
     * Passing null removes the listener. Only one listener is kept at a time.
     */
    public void setOnHideKeyboardListener(OnHideKeyboardListener listener) {
        hideKeyboardListener = listener;
    }

    public interface OnHideKeyboardListener {
        public void onHideKeyboard();
    }
}
