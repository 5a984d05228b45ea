/*
 * Classifies the system's default input method for a view by the prefix of its id. A null view, a
 * missing setting or an unmatched id gives unknown. EditorInputState uses the result to decide
 * whether to finish composition.
 */
package cn.norvavio.note.edit.input;

import android.provider.Settings;
import android.view.View;

public enum InputMethodType {
	InputMethodType_unknown, InputMethodType_gokeyboard, InputMethodType_bingime;

	public static InputMethodType detectInputMethod(View view) {
		if (view == null) {
			return InputMethodType_unknown;
		}
		String inputMethod = Settings.Secure.getString(view.getContext()
				.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);

		if (inputMethod == null) {
			return InputMethodType_unknown;
		}
		if (inputMethod.startsWith("com.jb.gokeyboard")) {
			return InputMethodType_gokeyboard;
		}
		if (inputMethod.startsWith("com.bingime.ime")) {
			return InputMethodType_bingime;
		}
		return InputMethodType_unknown;
	}
}
