/*
 * A themed dialog with a title, an optional text field, OK and cancel buttons, mention messages
 * and a collapsible details text. Views are looked up in onCreate, so most setters do nothing
 * before then. setEditVisible and the text watcher use the edit field directly and need onCreate
 * to have run. While the field is visible, a watcher strips characters not allowed in file names
 * and trims input to maxLength. Each show() resizes the window to the shorter screen side minus
 * margin.
 */
package com.velberia.filemanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class InputDialog extends Dialog {

  /**
   * view components.
   */
  private View rootView;
  private View dividerView;
  private TextView titleView;
  private EditText editText;
  private Button okButton;
  private Button cancelButton;
  private TextView mentionView;
  private TextView subMentionView;

  private View centerLine; // seperator of the bottom button.
  private LinearLayout buttonPanel; // bottom button panel.
  private TextView moreInfoView; // show details.
  private ImageView moreToggle; // show/hide details.

  private TextWatcher limitWatcher;
  private ViewGroup container;
  /**
   * Pixels subtracted from the window width in fitWidth. Every constructor replaces the default of
   * 50 with a value from a dimension resource.
   */
  protected int margin = 50;
  /**
   * Longest text, in chars, that the watcher keeps.
   */
  protected int maxLength = 80;
  // dialog title.
  private View titleLayout;

  /*
   * InputDialog Constructor.
   */
  public InputDialog(Context context, int theme) {
    super(context, theme);
    loadMargin(context);
  }

  /*
   * InputDialog Constructor with the default theme.
   */
  public InputDialog(Context context) {
    this(context, ResourceIds.style.SettingsDialog);
    loadMargin(context);
  }

  /**
   * Utility function to remove invalid chars in a filename.
   */
  public static String stripInvalidChars(String filename) throws PatternSyntaxException {
    // Removes every / : * ? < > | " newline and tab. In the regex the backslash escapes the colon,
    // so a backslash itself stays. For example, "a/b:c?.txt" becomes "abc.txt".
    return Pattern.compile("[/\\:*?<>|\"\n\t]").matcher(filename).replaceAll("");
  }

  protected void loadMargin(Context context) {
    this.margin = (int) context.getResources().getDimension(ResourceIds.dimen.dialog_margin_screen_dp);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(ResourceIds.layout.file_manager_settings_dialog);
    titleLayout = findViewById(ResourceIds.id.title_layout);
    container = (ViewGroup) findViewById(ResourceIds.id.container);
    titleView = (TextView) findViewById(ResourceIds.id.title);
    editText = (EditText) findViewById(ResourceIds.id.edit);
    okButton = (Button) findViewById(ResourceIds.id.dialog_button_ok);
    cancelButton = (Button) findViewById(ResourceIds.id.dialog_button_cancel);

    mentionView = (TextView) findViewById(ResourceIds.id.mention_message);
    subMentionView = (TextView) findViewById(ResourceIds.id.sub_mention_message);
    // Plain text input that capitalises the first letter of each word.
    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
    centerLine = findViewById(ResourceIds.id.center_line);
    dividerView = findViewById(ResourceIds.id.dialog_container_divider);
    buttonPanel = (LinearLayout) findViewById(ResourceIds.id.dialog_button_panel);
    rootView = findViewById(ResourceIds.id.root);
    moreToggle = (ImageView) findViewById(ResourceIds.id.login_fail_show_more);
    moreInfoView = (TextView) findViewById(ResourceIds.id.login_fail_more_info);
    moreInfoView.setMovementMethod(ScrollingMovementMethod.getInstance());
    moreToggle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // show is true when the details are open, so a click closes them, and the reverse. The
        // icon is chosen from the state before the click.
        boolean show = moreInfoView.getVisibility() == View.VISIBLE;
        moreInfoView.setVisibility(show ? View.GONE : View.VISIBLE);
        moreToggle.setImageResource(show ? ResourceIds.drawable.file_manager_hide_selector : ResourceIds.drawable.fm_conversation_detail_show_selector);
      }
    });
  }

  public void setMentionMessage(String msg) {
    if (mentionView != null) {
      mentionView.setText(msg);
      mentionView.setVisibility(View.VISIBLE);
    }
  }

  public void setTitleResId(int id) {
    if (titleView != null) {
      titleView.setText(id);
    }
  }

  /**
   * Hiding the field also detaches the length watcher, and showing it attaches the watcher.
   */
  public void setEditVisible(boolean visible) {
    if (visible) {
      editText.setVisibility(View.VISIBLE);
      setTextLimitEnabled(true);
    } else {
      editText.setVisibility(View.GONE);
      setTextLimitEnabled(false);
    }
  }

  public void setTextLimitEnabled(boolean enable) {
    if (enable) {
      // The watcher is built once and reused, so its counters carry over between enabling and
      // disabling.
      if (limitWatcher == null) {
        limitWatcher = new TextWatcher() {

          int textLength = 0;
          int selectionEnd = 0;

          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {
          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // A provisional value. It is overwritten below with the field's real length, which
            // afterTextChanged compares with maxLength.
            textLength = before + count;

            String text = editText.getText().toString();
            String newText = stripInvalidChars(text);
            // only set the text if it's changed, or else infinite loop
            if (!text.equals(newText)) {
              // setText re-enters this watcher, but the second pass finds nothing to strip, so the
              // recursion stops after one level. The cursor goes back to where the edit began.
              editText.setText(newText);
              editText.setSelection(start);
              FileUtils2.showToastResourceWithDuration(InputDialog.this.getContext(), ResourceIds.string.special_character_error, Toast.LENGTH_SHORT);
            }

            textLength = editText.length();
          }

          @Override
          public void afterTextChanged(Editable s) {
            // With maxLength 80 and 85 chars typed at the end, the cursor sits at 85 and chars 80
            // to 85 are deleted. If the cursor is at 10 after an insert in the middle, delete(80,
            // 85) cuts the tail instead. Either way the text ends at 80 chars and the cursor moves
            // to the end.
            if (textLength > maxLength) {
              selectionEnd = editText.getSelectionEnd();
              if (selectionEnd > maxLength) {
                s.delete(maxLength, selectionEnd);
              } else {
                s.delete(maxLength, textLength);
              }
              editText.setSelection(editText.length());
              FileUtils2.showToastResourceWithDuration(InputDialog.this.getContext(), ResourceIds.string.string_overlength, Toast.LENGTH_SHORT);
            }
          }
        };
      }
      if (editText != null) {
        editText.addTextChangedListener(limitWatcher);
      }
    } else if (limitWatcher != null) {
      editText.removeTextChangedListener(limitWatcher);
    }
  }

  /**
   * Before onCreate, okButton is null and the call does nothing.
   */
  public void setOkButton(int textId, View.OnClickListener listener) {
    if (okButton != null) {
      okButton.setText(textId);
      okButton.setOnClickListener(listener);
    }
  }

  public void setCancelButton(int textId, View.OnClickListener listener) {
    if (cancelButton != null) {
      cancelButton.setText(textId);
      cancelButton.setOnClickListener(listener);
    }
  }

  @Override
  public void show() {
    super.show();
    fitWidth();
  }

  public void fitWidth() {
    // fit to screen width instead
    DisplayMetrics dm = new DisplayMetrics();
    ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
    WindowManager.LayoutParams params = getWindow().getAttributes();
    // Uses the shorter screen side so the width is the same in portrait and landscape. On a 1080
    // by 1920 screen with margin 50, the dialog is 1030 pixels wide.
    params.width = Math.min(dm.widthPixels, dm.heightPixels) - margin;
    getWindow().setAttributes(params);
  }
}
