/*
 * Derives content flags from a note's paragraphs so that a share can be reported to analytics by
 * content type. analyzeNote scans every paragraph once and writes the flags into the object it is
 * given. isBigPicture is not set here.
 */
package cn.norvavio.note.edit.share;

import cn.norvavio.note.core.Paragraph;
import cn.norvavio.note.core.ParagraphContent;
import cn.norvavio.note.core.Paragraph2;
import cn.norvavio.note.edit.settings.ParagraphManager;

/**
 * Note share data analysis.
 * <br></br>
 * Note content has several kinds of content.
 * <br></br>
 * Like pure text, long text, checklist, font format, pure picture. It is for the statistics.
 * */

 public class ShareContentFlags {
    public boolean isBigPicture = false;
    public boolean isPureText = false;
    public boolean isLongText = false;
    public boolean hasChecklist = false;
    public boolean hasFontFormat = false;
    public boolean isPureImage = false;

    public static void analyzeNote(ShareContentFlags resultFlags, ParagraphManager paragraphs) {
        int count = paragraphs.getCount();
        boolean hasChecklist = false;
        boolean hasFontFormat = false;
        boolean hasImage = false;
        long textCount = 0;
        // Per paragraph, it checks style type 3 for a checklist. For text content it adds the
        // plain-text length and checks for formatting. For image content it records that an image
        // exists.
        for (int i = 0; i < count; i++) {
            Paragraph paragraph = paragraphs.getOrCreateItem(i).getParagraph();
            //checklist (paragraph type 3)
            if (!hasChecklist && paragraph.getProperty().getStyleType() == 3) {
                hasChecklist = true;
            }
            //content: kind 0 is text, kind 1 is image
            ParagraphContent content = paragraph.getContent();
            if (content.getKind() == 0) {
                Paragraph2 paragraph2 = content.getTextRuns();
                textCount += paragraph2.getPlainText().length();
                if (!hasFontFormat) {
                    if (paragraph2.hasFormatting()) {
                        hasFontFormat = true;
                    }
                }
            } else if (content.getKind() == 1) {
                hasImage = true;
            }
        }
        // A note with no image paragraphs counts as pure text, even an empty one. Text longer than
        // 1000 characters counts as long, so 1001 does and 1000 does not. Pure image needs at
        // least one image and zero text characters in total, so an image plus an empty text
        // paragraph still counts as pure image.
        resultFlags.isPureText = !hasImage;
        resultFlags.isLongText = textCount > 1000;
        resultFlags.hasChecklist = hasChecklist;
        resultFlags.hasFontFormat = hasFontFormat;
        resultFlags.isPureImage = hasImage && textCount == 0;
    }

}
