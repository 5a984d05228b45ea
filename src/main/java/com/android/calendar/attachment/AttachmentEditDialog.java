/*
 * Dialog for naming an attachment and choosing where it comes from. The image, camera and file
 * buttons forward to an OnEverythingListener, and the confirm button copies the trimmed title text
 * into the attachment before passing it to onSaveAttachment. The attachment comes from
 * show(FragmentManager, String, Attachment), which substitutes a new Attachment for null, and
 * onDismiss clears it. Every click hides the keyboard, acts 100 ms later and then dismisses the
 * dialog, whichever button it was.
 */
package com.android.calendar.attachment;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.utils.CommonUtil;
import com.velberia.calendar.utils.Utility;

public class AttachmentEditDialog extends DialogFragment implements View.OnClickListener {

    private View mView;

    private TextView mDialogTitle;
    private EditText mAttachmentTitle;

    private OnEverythingListener mListener;

    /**
     * Set only by the three-argument show; a plain show(m, tag) leaves it null, so confirm just
     * dismisses.
     */
    private Attachment mAttachment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Removes the platform title bar, since the layout carries its own title view.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.layout_attachment_edit_dialog, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mView = view;
        mDialogTitle = (TextView) view.findViewById(R.id.tv_dialog_title);
        mAttachmentTitle = (EditText) view.findViewById(R.id.et_attachment_title);
        view.findViewById(R.id.iv_note_image).setOnClickListener(this);
        view.findViewById(R.id.iv_note_camera).setOnClickListener(this);
        view.findViewById(R.id.iv_note_file).setOnClickListener(this);
        view.findViewById(R.id.tv_attachment_ensure).setOnClickListener(this);
        view.findViewById(R.id.tv_attachment_cancel).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mAttachmentTitle != null) {
            // Runs 20 ms after onStart on the main thread to fill the title, put the cursor at its
            // end, focus it and open the keyboard; the null check covers a dismissal in between.
            Utility.getMainThreadHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mAttachment != null) {
                        mAttachmentTitle.setText(mAttachment.getTitle());
                        mAttachmentTitle.setSelection(mAttachmentTitle.getText().length());
                    }
                    mAttachmentTitle.requestFocus();
                    CommonUtil.showKeyboard(getActivity(), mAttachmentTitle);
                }
            }, 20);
        }
    }

    public void setListener(OnEverythingListener listener) {
        this.mListener = listener;
    }

    /**
     * Cancel has no case and only dismisses; confirm skips saving when no attachment is set.
     * dismissAllowingStateLoss is used because this runs after a delay, possibly after the state
     * has been saved.
     */
    private void realClick(View v) {
        switch (v.getId()) {
            case R.id.iv_note_image:
                if (mListener != null) mListener.onImageClick();
                break;
            case R.id.iv_note_camera:
                if (mListener != null) mListener.onCameraClick();
                break;
            case R.id.iv_note_file:
                if (mListener != null) mListener.onFileClick();
                break;
            case R.id.tv_attachment_ensure:
                if (mAttachment == null) break;
                loadFromUI();
                if (mListener != null) mListener.onSaveAttachment(mAttachment);
                break;
        }
        dismissAllowingStateLoss();
    }

    @Override
    public void onClick(final View v) {
        // Hides the keyboard first, then waits 100 ms before acting on the button.
        CommonUtil.hideKeyboard(mAttachmentTitle);
        Utility.getMainThreadHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                realClick(v);
            }
        }, 100);
    }

    private void loadFromUI() {
        // Blank or whitespace-only text keeps the existing title; "  a.pdf " is saved as "a.pdf".
        String content = mAttachmentTitle.getText().toString().trim();
        if (!TextUtils.isEmpty(content)) {
            mAttachment.setTitle(content);
        }
    }

    public void show(FragmentManager m, String tag, Attachment attachment) {
        this.mAttachment = attachment == null ? new Attachment() : attachment;
        show(m, tag);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Drops the attachment so that a reused dialog does not save a previous one.
        this.mAttachment = null;
    }

    public interface OnEverythingListener {
        void onSaveAttachment(Attachment attachment);
        void onCameraClick();
        void onImageClick();
        void onFileClick();
    }
}
