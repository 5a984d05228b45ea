/*
 * A popup menu anchored to the bottom-right of the screen that offers four attachment choices:
 * text, picture, take picture and file. onCreateView routes the click of each of the four items to
 * this fragment's onClick. onClick passes the click on to the matching stored listener, if one is
 * set, and then closes the dialog. onStart styles the window, which by then exists.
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
import android.view.WindowManager;

import com.velberia.calendar.R;

public class AddAttachmentDialog extends DialogFragment implements View.OnClickListener {
    public static final String TAG = AddAttachmentDialog.class.getSimpleName();

    private View.OnClickListener textListener;
    private View.OnClickListener picListener;
    private View.OnClickListener takePicListener;
    private View.OnClickListener fileListener;

    @Override
    public void onStart() {
        super.onStart();

        Window window = getDialog().getWindow();//获取窗口
        // Gravity anchors the dialog to the bottom-right corner instead of the default center.
        window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        window.setWindowAnimations(R.style.dialogWindowAnimAlpha);//设置窗口动画
        // An alpha of 0 makes the window background fully transparent, so only the inflated
        // layout's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(0x00000000)); //设置窗口背景

        //获取对话框当前的参数值
        WindowManager.LayoutParams lp = window.getAttributes();
        // getDimension converts the resource to pixels as a float, and the cast truncates any
        // fraction.
        lp.width = (int) getActivity().getResources().getDimension(R.dimen.ui_112_dp);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_attachment, container);
        view.findViewById(R.id.attachment_text).setOnClickListener(this);
        view.findViewById(R.id.attachment_pic).setOnClickListener(this);
        view.findViewById(R.id.attachment_take_pic).setOnClickListener(this);
        view.findViewById(R.id.attachment_file).setOnClickListener(this);
        return view;
    }

    public void onClick(View v) {
        if(v == null) return;

        // Every known item closes the dialog, even when its listener is null. An unrecognised id
        // falls to default and leaves the dialog open.
        switch (v.getId()){
            case R.id.attachment_text:
                if(textListener != null) textListener.onClick(v);
                dismiss();
                break;
            case R.id.attachment_pic:
                if(picListener != null) picListener.onClick(v);
                dismiss();
                break;
            case R.id.attachment_take_pic:
                if(takePicListener != null) takePicListener.onClick(v);
                dismiss();
                break;
            case R.id.attachment_file:
                if(fileListener != null) fileListener.onClick(v);
                dismiss();
                break;
            default:
                break;
        }
    }
}
