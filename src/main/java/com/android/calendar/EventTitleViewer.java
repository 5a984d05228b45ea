/*
 * Shows an event title, passed as the "event_title" argument, in a dialog with no frame, a
 * transparent background and a window animation. Tapping the title or the area outside it
 * dismisses the dialog. The title's alignment is chosen only after its text has been laid out: a
 * pre-draw listener centres a one-line title and left-aligns a wrapped one.
 */
package com.android.calendar;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.util.CommonUtil;

public class EventTitleViewer extends DialogFragment {
    public static final String TAG = EventTitleViewer.class.getSimpleName();
    private TextView titleView;

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        int screenWidth = CommonUtil.getScreenWidth(getActivity());
        // The attributes applied at the end of this method replace this width and height with
        // MATCH_PARENT, so the window finally fills the screen in both directions.
        window.setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);//高度自适应
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialogWindowAnimAlpha);  //添加动画
        // A transparent background removes the dialog's default frame, so only what the inflated
        // layout draws is seen.
        Drawable transparent = new ColorDrawable(Color.TRANSPARENT);
        window.setBackgroundDrawable(transparent);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View rootView = inflater.inflate(R.layout.layout_event_title_viewer, container);
        titleView = (TextView) rootView.findViewById(R.id.event_title);
        Bundle arguments = getArguments();
        if (arguments != null) {
            String title = arguments.getString("event_title");
            titleView.setText(title);
            // The line count is known only after layout, so it is read just before drawing. The
            // listener stays registered and runs before every draw, and returning true lets each
            // draw go ahead.
            titleView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            int lineCount = titleView.getLineCount();
                            // A count of 0, as happens before any layout, is treated like a single
                            // line.
                            if (lineCount <= 1) {
                                titleView.setGravity(Gravity.CENTER);
                            } else {
                                titleView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            }
                            return true;
                        }
                    }
            );
        }
        // The click listener is set even without arguments, so tapping the title always closes the
        // dialog.
        titleView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                }
        );
        return rootView;
    }
}
