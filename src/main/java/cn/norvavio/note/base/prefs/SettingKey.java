/*
 * Preference keys for the body, title and heading text sizes and for the spacing size.
 */
package cn.norvavio.note.base.prefs;

public class SettingKey {
    public static final String FONT_BODY_TEXT_SIZE = "font_body_text_size";
    public static final String FONT_TITLE_TEXT_SIZE = "font_title_text_size";
    public static final String FONT_HEADING_TEXT_SIZE = "font_heading_text_size";
    public static final String FONT_SPACING_SIZE = "font_spacing_size";
}
