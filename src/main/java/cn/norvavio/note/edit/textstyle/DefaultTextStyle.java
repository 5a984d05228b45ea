package cn.norvavio.note.edit.textstyle;

import android.content.Context;

import cn.norvavio.note.res.NoteResources.DimenIds;
import cn.norvavio.note.edit.fontsize.BodyFontSize;
import cn.norvavio.note.edit.fontsize.FontSpacing;
import cn.norvavio.note.edit.fontsize.HeadingFontSize;
import cn.norvavio.note.edit.fontsize.TitleFontSize;

public class DefaultTextStyle extends TextStyle {

	public DefaultTextStyle(Context context) {
		super(context);
	}

	@Override
	protected void initStyles(Context context) {
		bodyTextSize = BodyFontSize.createAlternative().getPixelSize(context);
		titleTextSize = TitleFontSize.createAlternative().getPixelSize(context);
		subTextSize = HeadingFontSize.createAlternative().getPixelSize(context);
		remindTextSize = context.getResources().getDimensionPixelSize(
				DimenIds.note_edit_content_remind_text_size);
		spacing = FontSpacing.createAlternative().getPixelSize(context);
		titleLineSpace = context.getResources().getDimensionPixelSize(
				DimenIds.note_edit_title_line_space);
	}

}
