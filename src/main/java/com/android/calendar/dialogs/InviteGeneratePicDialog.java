/*
 * Bottom sheet with two actions, inviting members and generating a picture, plus a cancel button.
 * All three clicks are routed through onClick.
 */
package com.android.calendar.dialogs;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.velberia.calendar.R;
import com.velberia.util.CommonUtil;

public class InviteGeneratePicDialog extends DialogFragment implements View.OnClickListener{
    /**
     * The owner assigns this field directly. When it is null, the two action buttons do nothing.
     */
    public InviteActionListener listener;

    public interface InviteActionListener {
        void onInviteMembers();
        void onGeneratePic();
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        int screenWidth = CommonUtil.getScreenWidth(getActivity());
        // Full screen width at the bottom of the screen with a transparent background, so the
        // layout supplies its own look.
        window.setLayout(screenWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogWindowAnimFromBottom);
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.dialog_invite_generate_pic,container);

        view.findViewById(R.id.invite_members).setOnClickListener(this);
        view.findViewById(R.id.generate_pic).setOnClickListener(this);
        view.findViewById(R.id.cancel_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            switch (v.getId()) {
                case R.id.cancel_btn:
                    dismiss();

                    break;
                // Neither action button closes the dialog, so dismissing after an action is up to
                // the listener or the cancel button.
                case R.id.invite_members:
                    if(listener != null)
                        listener.onInviteMembers();

                    break;
                case R.id.generate_pic:
                    if(listener != null)
                        listener.onGeneratePic();

                    break;
            }
        }
    }
}
