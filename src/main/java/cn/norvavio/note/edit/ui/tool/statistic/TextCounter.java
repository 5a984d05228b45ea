/*
 * Counts words and characters in a string by sorting each char into a CharClassifier class. All
 * counting happens once, in the constructor. A run of half-width chars is one word, and each
 * full-width or emoji char counts as a word on its own. Chars of any other class are neither
 * counted nor word breaks.
 */
package cn.norvavio.note.edit.ui.tool.statistic;

import cn.norvavio.note.edit.image.CharClassifier;

public class TextCounter {
    private String text;

    private int invisibleCount;
    private int emojiCount;
    private int wordCount;
    private int halfWidthCount;
    private int fullWidthCount;
    private int lineBreakCount;

    public TextCounter(String content) {
        this.text = content;

        this.invisibleCount = 0;
        this.emojiCount = 0;
        this.wordCount = 0;
        this.halfWidthCount = 0;
        this.fullWidthCount = 0;
        this.lineBreakCount = 0;

        countText();
    }

    private void countText() {
        // Null or empty text leaves every count at zero.
        if (this.text == null || this.text.length() == 0) {
            return;
        }

        // Only the length of the builder matters: a non-empty builder means a half-width word is
        // still open.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < this.text.length(); i++) {
            char c = this.text.charAt(i);

            switch (CharClassifier.classify(c)) {
                case Invisiable:
                    this.invisibleCount++;
                    flushWord(builder);
                    break;

                case Enter:
                    this.lineBreakCount++;
                    flushWord(builder);
                    break;

                case HALF_WIDTH:
                    this.halfWidthCount++;
                    appendChar(builder, c);
                    break;

                case FULL_WIDTH:
                    this.fullWidthCount++;
                    flushWord(builder);
                    break;

                case Emoji:
                    this.emojiCount++;
                    flushWord(builder);
                    break;

                default:
                    break;
            }
        }

        // Closes a word that runs to the end of the text.
        flushWord(builder);
        // The emoji count is halved, so two Emoji-class chars count as one. For example, 4 such
        // chars give 2.
        this.emojiCount /= 2;
    }

    private void appendChar(StringBuilder builder, char c) {
        if (builder == null) {
            builder = new StringBuilder();
        }

        builder.append(c);
    }

    /**
     * Adds a word only if half-width chars have piled up since the last break. Repeated breaks
     * therefore add nothing, and the builder is emptied for the next word.
     */
    private void flushWord(StringBuilder builder) {
        if (builder == null || builder.length() <= 0) {
            return;
        }

        this.wordCount++;
        builder.setLength(0);
    }

    public int wordCount() {
        // For example, half, half, invisible, full (classes of four chars) gives 1 half-width word
        // plus 1 full-width char, so 2.
        return this.wordCount + this.fullWidthCount + this.emojiCount;
    }

    public int charsWithBlank() {
        // With the same four chars this gives 4. `charsWithoutBlank` leaves out the invisible
        // class and gives 3, and line breaks are left out of both.
        return this.halfWidthCount + this.fullWidthCount + this.emojiCount + this.invisibleCount;
    }

    public int charsWithoutBlank() {
        return this.halfWidthCount + this.fullWidthCount + this.emojiCount;
    }
}
