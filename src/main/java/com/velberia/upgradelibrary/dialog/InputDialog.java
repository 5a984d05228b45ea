/*
 * Builds a text-entry dialog from a layout resource and looks up its title, message, input field
 * and two buttons in onCreate, so setters that use those views need onCreate to have run first,
 * for example through create or show. A single reusable TextWatcher, attached or detached along
 * with the input's visibility, removes characters matched by filterInvalidChars and cuts text back
 * to maxLength, showing a toast in each case. Each show sets the window width from the shorter
 * screen side.
 */
package com.velberia.upgradelibrary.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velberia.util.AppUtils;
import com.velberia.calendar.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class InputDialog extends Dialog {
	
	/**
	 * The constructor replaces this with the dimension resource, in pixels; 50 remains only if a
	 * subclass's loadScreenMargin leaves it unchanged.
	 */
	protected int screenMargin = 50; //dialog距离屏幕两侧距离
	protected int maxLength = 80;
	private TextWatcher textWatcher;

	public InputDialog(Context context, final int theme) {
		super(context, theme);
		loadScreenMargin(context);
	}
	
	/**
	 * Runs from the constructor, before onCreate has looked up any view.
	 */
	protected void loadScreenMargin(Context context) {
		screenMargin = (int) context.getResources().getDimension(R.dimen.dialog_margin_screen_dp);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_dialog_layout);
		titleLayout = findViewById(R.id.title_layout);
		container = (ViewGroup) findViewById(R.id.container);
		titleView = (TextView) findViewById(R.id.title);
		editText = (EditText) findViewById(R.id.edit);
		okButton = (TextView) findViewById(R.id.dialog_button_ok);
		cancelButton = (TextView) findViewById(R.id.dialog_button_cancel);
		messageView = (TextView) findViewById(R.id.mention_message);
		// Asks soft keyboards to capitalise the first letter of each word.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		buttonPanelView = findViewById(R.id.dialog_button_panel);
		buttonPanel = (RelativeLayout) findViewById(R.id.dialog_button_panel);
		rootView = findViewById(R.id.root);
	}

	private TextView titleView;

	private EditText editText;
	private TextView okButton;
	private TextView cancelButton;
	private TextView messageView;
	private View rootView;
	private View titleLayout;
	private RelativeLayout buttonPanel;
	private ViewGroup container;
	private View buttonPanelView;

	/**
	 * Before onCreate messageView is null, and the call is silently ignored.
	 */
	public void setMentionText(int res) {
		if (messageView != null) {
			messageView.setText(res);
			messageView.setVisibility(View.VISIBLE);
		}
	}

	public void setTitle(String title) {
		// A null or empty title keeps the layout's own title text.
		if (!TextUtils.isEmpty(title)) {
			titleView.setText(title);
		}
	}

	public void setInputVisible(boolean visible) {
		if (visible) {
			editText.setVisibility(View.VISIBLE);
			setTextWatcherEnabled(true);
		} else {
			editText.setVisibility(View.GONE);
			setTextWatcherEnabled(false);
		}
	}

	// Strips invalid characters and truncates input longer than maxLength
	public void setTextWatcherEnabled(boolean enable) {
		if (enable) {
			if (textWatcher == null) {
				textWatcher = new TextWatcher() {
					int length = 0;
					int selectionEnd = 0;
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						// This value is overwritten below, so only the length set at the end
						// reaches afterTextChanged.
						length = before + count;

						String str = editText.getText().toString();
						String evelyString = filterInvalidChars(str);
						// setText re-enters this watcher, but the filtered text then compares
						// equal, which ends the recursion; typing "a?b" leaves "ab".
						if (!str.equals(evelyString)) {
							editText.setText(evelyString);
							editText.setSelection(start);
							AppUtils.showToast(getContext(), R.string.special_character_error, Toast.LENGTH_SHORT);
						}

						// Re-read after any filtering so the overlength check sees the final text.
						length = editText.length();
					}

					@Override
					public void afterTextChanged(Editable s) {
						if (length > maxLength) {
							selectionEnd = editText.getSelectionEnd();
							// With maxLength 80 and 85 characters, a cursor at 85 deletes
							// positions 80 to 85, and a cursor at 10 takes the else branch and
							// deletes the same tail, keeping the first 80 characters.
							if (selectionEnd > maxLength) {
								s.delete(maxLength, selectionEnd);
							} else {
								s.delete(maxLength, length);
							}
							editText.setSelection(editText.length());
							AppUtils.showToast(getContext(), R.string.string_overlength, Toast.LENGTH_SHORT);
						}
					}
				};
			}
			if (editText != null) {
				editText.addTextChangedListener(textWatcher);
			}
		} else {
			// If the watcher was never enabled, there is nothing to remove.
			if (textWatcher != null) {
				editText.removeTextChangedListener(textWatcher);
			}
		}
	}

	/**
	 * The pattern is compiled on every call, and each matched character is replaced with an empty
	 * string.
	 */
	public static String filterInvalidChars(String str) throws PatternSyntaxException {
		String regEx = "[/\\:*?<>|\"\n\t]"; // 要过滤掉的字符
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("");
	}

	public void setOkListener(View.OnClickListener listener) {
		okButton.setOnClickListener(listener);
	}

	public void setCancelListener(View.OnClickListener listener) {
		cancelButton.setOnClickListener(listener);
	}

	@Override
	public void show() {
		super.show();
		// Runs after the window is shown and recomputes the width on every show.
		adjustWidth();
	}

	public void adjustWidth() {
		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);

		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		// On a 1080 by 1920 screen with a 50 pixel margin this gives 1030 pixels in either
		// orientation.
		layoutParams.width = Math.min(metrics.widthPixels, metrics.heightPixels) - screenMargin;
		getWindow().setAttributes(layoutParams);
	}

	public TextView getOkButton() {
		return okButton;
	}

	public TextView getCancelButton() {
		return cancelButton;
	}

}
