/*
 * ImageView acting as a two-state switch, with the checked flag mirrored in the view's activated
 * state. Every change, whether from a tap or from code, goes through setChecked, which calls the
 * listener once per actual change.
 */
package com.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.velberia.calendar.R;

/**
 * An on/off switch. A tap flips it and tells the listener with fromUser true; the screen setting
 * it (setChecked / setToggleState) tells the listener with the flag it passes.
 */
public class KToggleButton extends ImageView implements View.OnClickListener {

    public interface LunarToggleListener {
        void onToggled(boolean checked, boolean fromUser);
    }

    private boolean checked;
    private LunarToggleListener listener;

    public KToggleButton(Context context) {
        this(context, null);
    }

    public KToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.toggle_button);
        // Starts unactivated, in step with the checked field's default of false.
        setActivated(false);
        setOnClickListener(this);
    }

    public void setKToggleButtonListener(LunarToggleListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked, boolean fromUser) {
        // Setting the current value again returns early, so the listener hears nothing and the
        // view is not touched.
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        // The activated state is what the view shows, so it must be updated together with the
        // field.
        setActivated(checked);
        if (listener != null) {
            listener.onToggled(checked, fromUser);
        }
    }

    /**
     * Behaves the same as setChecked, including the early return when nothing changes.
     */
    public void setToggleState(boolean checked, boolean fromUser) {
        setChecked(checked, fromUser);
    }

    @Override
    public void onClick(View v) {
        // A tap always flips the state and reports it with fromUser true.
        setChecked(!checked, true);
    }
}
