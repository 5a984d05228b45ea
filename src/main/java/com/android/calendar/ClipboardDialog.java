/*
 * Dialog that shows the text passed in the content_clipboard argument in a transparent, undimmed
 * window anchored bottom-left. Tapping the copy button calls the listener given to setCopyListener
 * and then closes the dialog.
 */
package com.android.calendar;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.velberia.calendar.R;

public class ClipboardDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = ClipboardDialog.class.getSimpleName();

    private TextView contentView;
    private TextView copyButton;
    private View.OnClickListener copyListener;

    /**
     * Placement is applied in onStart, once the dialog window exists. The width comes from a
     * dimension resource, the height wraps its content, and the x and y offsets come from
     * dimension resources measured from the left and bottom edges. FLAG_DIM_BEHIND with a dim
     * amount of 0 leaves the screen behind undarkened.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogWindowAnimAlpha);
        ColorDrawable dw = new ColorDrawable(0x00000000);
        window.setBackgroundDrawable(dw);
        android.view.WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = (int) getActivity().getResources().getDimension(R.dimen.clipboard_width);
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.y = getActivity().getResources().getDimensionPixelOffset(R.dimen.ui_54_dp);
        wlp.x = getActivity().getResources().getDimensionPixelOffset(R.dimen.ui_10_dp);
        wlp.dimAmount = 0f;
        wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(wlp);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the content is set, which is why it comes
        // before inflating. A touch outside the dialog cancels it.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);

        View view = inflater.inflate(R.layout.layout_clipboard, container);
        contentView = (TextView) view.findViewById(R.id.clipboard_content);
        copyButton = (TextView) view.findViewById(R.id.clipboard_copy);
        copyButton.setOnClickListener(this);

        // Without arguments, the content view keeps whatever text its layout gives it.
        Bundle data = getArguments();
        if (data != null) {
            String content = data.getString("content_clipboard");
            contentView.setText(content);
        }

        return view;
    }

    /**
     * May be left unset, in which case a copy tap only dismisses the dialog.
     */
    public void setCopyListener(View.OnClickListener copyListener) {
        this.copyListener = copyListener;
    }

    @Override
    public void onClick(View v) {

        if (v != null) {
            switch (v.getId()) {
                case R.id.clipboard_copy:
                    // The listener runs before dismiss, while the dialog is still showing.
                    if (copyListener != null) {
                        copyListener.onClick(v);
                    }

                    dismiss();

                    break;
                default:
                    break;
            }
        }
    }
}
