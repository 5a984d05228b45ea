package cn.norvavio.note.base.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.velberia.calendar.R;

/**
 * Dialog with a content area, an optional description and cancel / OK buttons. Subclasses give
 * the content in createContentView(); OK closes the dialog unless a positive listener is set.
 */
public class OkCancelDialog extends Dialog {
    private TextView okButton;
    private boolean showDescription;
    private View.OnClickListener positiveListener;

    /** The content is made here, so subclasses have their views before the dialog shows. */
    public OkCancelDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.note_dialog_ok_cancel);
        // Called from the constructor, before a subclass's field initialisers and constructor body
        // run, so an override sees its own fields unset.
        View content = createContentView();
        // Null means no extra content.
        if (content != null) {
            ((ViewGroup) findViewById(R.id.note_dialog_content)).addView(content);
        }
        // Looked up in the constructor so setOkText works before the dialog is shown.
        okButton = (TextView) findViewById(R.id.note_dialog_ok);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read in onCreate, which runs once at first show, so applyDescriptionStyle must be called
        // before that.
        findViewById(R.id.note_dialog_description).setVisibility(showDescription ? View.VISIBLE : View.GONE);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A positive listener replaces the default dismiss and has to close the dialog
                // itself.
                if (positiveListener != null) {
                    positiveListener.onClick(v);
                } else {
                    dismiss();
                }
            }
        });
        findViewById(R.id.note_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // Runs after construction, so it overrides any text colour set on the OK button earlier.
        applyImportantStyle();
    }

    protected View createContentView() {
        return null;
    }

    /** The OK button in the warning colour. */
    protected void applyImportantStyle() {
        okButton.setTextColor(getContext().getResources().getColor(R.color.dialog_item_important_background));
    }

    /** Shows the description line above the buttons. */
    public void applyDescriptionStyle() {
        showDescription = true;
    }

    public void setOkText(String text) {
        okButton.setText(text);
    }

    public void setPositiveListener(View.OnClickListener listener) {
        positiveListener = listener;
    }
}
