/*
 * A bottom-sheet action dialog for an agenda item. The arguments decide which of the mark, share,
 * share-picture and detail rows appear, and what the mark row says. Every row click goes to the
 * listener given through setListener, and then the dialog dismisses itself. onCreateView builds
 * the content from the arguments, and onStart fixes the window to full screen width at the bottom
 * with a transparent background. A listener set after a click misses that click; with no listener,
 * clicks only close the dialog.
 */
package com.android.calendar;

import android.app.DialogFragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.velberia.calendar.R;
import com.velberia.calendar.utils.DebouncedClickListener;
import com.velberia.util.CommonUtil;

public class EditDeleteAgendaDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Receives every row click; when null, clicks only close the dialog.
     */
    private DebouncedClickListener listener;
    private TextView markButton;
    /**
     * Read from the arguments; when it is null or empty, the detail row is hidden.
     */
    private String eventId;
    private View detailButton;
    private TextView shareButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(true);
        View view = inflater.inflate(R.layout.dialog_edit_delete_agenda, container);

        // All flags default to false, so with no arguments every row stays visible and the mark
        // row gets the mark-finished label.
        boolean markInvisible = false;
        boolean shareInvisible = false;
        boolean hasShareItemInvisible = false;
        boolean hasMarkEvent = false;
        Bundle arguments = getArguments();
        if (arguments != null) {
            markInvisible = arguments.getBoolean("mark_item_invisible");
            shareInvisible = arguments.getBoolean("share_item_invisible");
            hasShareItemInvisible = arguments.getBoolean("extra_share_pic_item_invisible");
            hasMarkEvent = arguments.getBoolean("mark_event");
            eventId = arguments.getString("eventId");
        }
        markButton = (TextView) view.findViewById(R.id.dialog_mark_btn);
        shareButton = (TextView) view.findViewById(R.id.dialog_share_btn);
        detailButton = view.findViewById(R.id.dialog_detail_btn);
        View detailPicButton = view.findViewById(R.id.dialog_share_pic_btn);
        if (markInvisible) {
            markButton.setVisibility(View.GONE);
        }
        if (shareInvisible) {
            shareButton.setVisibility(View.GONE);
        }

        // A marked event gets the cancel label and always hides share, even when
        // share_item_invisible is false. Because this runs after the earlier share check, it can
        // only hide share, never show it again.
        if(!hasMarkEvent){
            markButton.setText(R.string.mark_finish);
        }else{
            markButton.setText(R.string.cancel_mark_finish);
            shareButton.setVisibility(View.GONE);
        }
        if(hasShareItemInvisible){
            detailPicButton.setVisibility(View.GONE);
        }
        detailButton.setVisibility(TextUtils.isEmpty(eventId)? View.GONE: View.VISIBLE);

        detailButton.setOnClickListener(this);
        markButton.setOnClickListener(this);
        shareButton.setOnClickListener(this);
        // Every row, including delete and cancel, goes to the same onClick, so the listener must
        // tell rows apart by the clicked view's id.
        view.findViewById(R.id.dialog_delete_btn).setOnClickListener(this);
        view.findViewById(R.id.dialog_cancel_btn).setOnClickListener(this);
        detailPicButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // Sizing is done here, once the dialog's window exists: full screen width with
        // wrap-content height, plus bottom gravity, anchors the sheet to the bottom edge.
        window.setLayout(CommonUtil.getScreenWidth(getActivity()), ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.dialogWindowAnimFromBottom);
        // A transparent background (color 0) leaves only the inflated layout's own background
        // visible.
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            if (listener != null) {
                listener.onClick(v);
            }
            // The listener runs before dismissal. The state-loss variant avoids an exception when
            // a click lands after the host has saved its state.
            dismissAllowingStateLoss();
        }
    }

    public void setListener(DebouncedClickListener listener) {
        this.listener = listener;
    }
}
