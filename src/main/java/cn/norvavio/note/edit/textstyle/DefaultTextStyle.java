/*
 * Text style variant whose body, title, heading and spacing sizes come from the user's saved font
 * choices instead of the built-in defaults. The remind text size and the title line space still
 * come from fixed dimension resources.
 */
package cn.norvavio.note.edit.textstyle;

import android.content.Context;

import com.velberia.calendar.R;
import cn.norvavio.note.edit.fontsize.BodyFontSize;
import cn.norvavio.note.edit.fontsize.FontSpacing;
import cn.norvavio.note.edit.fontsize.HeadingFontSize;
import cn.norvavio.note.edit.fontsize.TitleFontSize;

public class DefaultTextStyle extends TextStyle {

	public DefaultTextStyle(Context context) {
		super(context);
	}

	/**
	 * Called from the base constructor before the paints are built, so the paints receive these
	 * preference-based sizes.
	 */
	@Override
	protected void initStyles(Context context) {
		bodyTextSize = BodyFontSize.fromPreferences().getPixelSize(context);
		titleTextSize = TitleFontSize.fromPreferences().getPixelSize(context);
		subTextSize = HeadingFontSize.fromPreferences().getPixelSize(context);
		remindTextSize = context.getResources().getDimensionPixelSize(
				R.dimen.note_edit_content_remind_text_size);
		spacing = FontSpacing.fromPreferences().getPixelSize(context);
		titleLineSpace = context.getResources().getDimensionPixelSize(
				R.dimen.note_edit_title_line_space);
	}

}
