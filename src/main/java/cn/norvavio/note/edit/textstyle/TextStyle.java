/*
 * Holds the pixel sizes and prepared paints used to draw a note in the editor. The constructor
 * fills the size fields through the overridable initStyles, then builds the paints from those
 * fields and theme colors, so a subclass only needs to change where the sizes come from. Callers
 * then fetch paints through the getters; body, title and sub text each have a normal and a gray
 * paint of the same size.
 */
package cn.norvavio.note.edit.textstyle;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;

import com.velberia.calendar.R;
import cn.norvavio.note.base.ThemeColors;
import cn.norvavio.note.edit.fontsize.BodyFontSize;
import cn.norvavio.note.edit.fontsize.FontSpacing;
import cn.norvavio.note.edit.fontsize.HeadingFontSize;
import cn.norvavio.note.edit.fontsize.TitleFontSize;

public class TextStyle {
	private Paint.FontMetrics fontMetrics;
	private TextPaint bodyPaint;
	private TextPaint bodyGrayPaint;
	private TextPaint titlePaint;
	private TextPaint titleGrayPaint;
	private TextPaint subPaint;
	private TextPaint subGrayPaint;
	private Paint selectionPaint;
	private Paint emptyPicturePaint;
	private Paint plainPaint;
	private TextPaint remindPaint;
	/**
	 * Pixel sizes set by initStyles and read by initPaints; changing them after construction does
	 * not resize the paints already built.
	 */
	public int bodyTextSize;
	public int titleTextSize;
	public int subTextSize;
	public int spacing;
	public int titleLineSpace;
	public int remindTextSize;

	public TextStyle(Context context) {
		// initStyles must run first because initPaints reads the size fields; a subclass override
		// is called here, before the subclass constructor's own body runs.
		initStyles(context);
		initPaints();
	}

	protected void initStyles(Context context) {
		// These defaults ignore saved preferences; DefaultTextStyle overrides this method to use
		// them.
		bodyTextSize = BodyFontSize.createDefault().getPixelSize(context);
		titleTextSize = TitleFontSize.createDefault().getPixelSize(context);
		subTextSize = HeadingFontSize.createDefault().getPixelSize(context);
		remindTextSize = context.getResources().getDimensionPixelSize(
				R.dimen.note_edit_content_remind_text_size);
		spacing = FontSpacing.createDefault().getPixelSize(context);
		titleLineSpace = context.getResources().getDimensionPixelSize(
				R.dimen.note_edit_title_line_space);
	}

	private void initPaints() {
		fontMetrics = new Paint.FontMetrics();
		// Each text paint is filled and anti-aliased, and takes its text size from the matching
		// size field.
		bodyPaint = new TextPaint();
		bodyPaint.setColor(ThemeColors.getColor(
				R.color.note_edit_default_text_color, ThemeColors.TextLevel.one));
		bodyPaint.setStyle(Paint.Style.FILL);
		bodyPaint.setTextSize(bodyTextSize);
		bodyPaint.setAntiAlias(true);

		bodyGrayPaint = new TextPaint();
		bodyGrayPaint.setColor(ThemeColors.getColor(
				R.color.note_edit_title_text_gray_color, ThemeColors.TextLevel.one));
		bodyGrayPaint.setStyle(Paint.Style.FILL);
		bodyGrayPaint.setTextSize(bodyTextSize);
		bodyGrayPaint.setAntiAlias(true);

		titlePaint = new TextPaint();
		titlePaint.setColor(ThemeColors.getColor(R.color.note_edit_title_text_color,
				ThemeColors.TextLevel.one));
		titlePaint.setStyle(Paint.Style.FILL);
		titlePaint.setTextSize(titleTextSize);
		titlePaint.setAntiAlias(true);

		titleGrayPaint = new TextPaint();
		titleGrayPaint.setColor(ThemeColors.getColor(
				R.color.note_edit_title_text_gray_color, ThemeColors.TextLevel.one));
		titleGrayPaint.setStyle(Paint.Style.FILL);
		titleGrayPaint.setTextSize(titleTextSize);
		titleGrayPaint.setAntiAlias(true);

		subPaint = new TextPaint();
		subPaint.setColor(ThemeColors.getColor(R.color.note_edit_title_text_color,
				ThemeColors.TextLevel.one));
		subPaint.setStyle(Paint.Style.FILL);
		subPaint.setTextSize(subTextSize);
		subPaint.setAntiAlias(true);

		subGrayPaint = new TextPaint();
		subGrayPaint.setColor(ThemeColors.getColor(
				R.color.note_edit_title_text_gray_color, ThemeColors.TextLevel.one));
		subGrayPaint.setStyle(Paint.Style.FILL);
		subGrayPaint.setTextSize(subTextSize);
		subGrayPaint.setAntiAlias(true);

		selectionPaint = new Paint();
		selectionPaint.setAntiAlias(true);
		// Only the alpha is replaced: 0x80 is 128 of 255, while red, green and blue come from the
		// theme color.
		int color = ThemeColors.getColor(
				R.color.note_edit_selection_handler_color, ThemeColors.ColorLevel.eleven);
		// half-transparent version of the handler color
		color = Color.argb(0x80, Color.red(color), Color.green(color),
				Color.blue(color));
		selectionPaint.setColor(color);

		emptyPicturePaint = new Paint();
		emptyPicturePaint.setStyle(Paint.Style.FILL);
		emptyPicturePaint.setColor(ThemeColors.getColor(
				R.color.note_edit_empty_picture_bg_color, ThemeColors.ColorLevel.five));

		plainPaint = new TextPaint();
		plainPaint.setStyle(Paint.Style.FILL);
		
		remindPaint = new TextPaint();
		remindPaint.setColor(ThemeColors.getColor(
				R.color.note_edit_remind_text_color, ThemeColors.TextLevel.one));
		remindPaint.setStyle(Paint.Style.FILL);
		remindPaint.setTextSize(remindTextSize);
		remindPaint.setAntiAlias(true);
	}

	/**
	 * Fills one reused FontMetrics object from the body paint and returns it, so each call
	 * overwrites values a caller may still hold; the metrics follow bodyTextSize.
	 */
	public Paint.FontMetrics getFontMetrics() {
		bodyPaint.getFontMetrics(fontMetrics);
		return fontMetrics;
	}

	public TextPaint getBodyPaint(boolean gray) {
		return gray ? bodyPaint : bodyPaint;
	}

	public TextPaint getBodyGrayPaint() {
		return bodyGrayPaint;
	}

	/**
	 * Gray paints share the normal paint's text size and differ only in color.
	 */
	public TextPaint getTitlePaint(boolean gray) {
		return gray ? titleGrayPaint : titlePaint;
	}

	public TextPaint getSubPaint(boolean gray) {
		return gray ? subGrayPaint : subPaint;
	}

	public Paint getSelectionPaint() {
		return selectionPaint;
	}

	public Paint getEmptyPicturePaint() {
		return emptyPicturePaint;
	}
}
