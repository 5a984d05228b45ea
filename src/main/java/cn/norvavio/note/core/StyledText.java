/*
 * A run of text with four independent style switches, which callers exchange as a bit mask through
 * setFlags and getFlags. render wraps the text in Markdown markers, opening bold, italic,
 * strike-through and underline in that order and closing them in reverse so they nest; bold italic
 * "hi" becomes "***hi***". Serialization escapes the text while toString shows it raw. A run with
 * null or empty text renders as nothing, without stray markers. Edits replace the text string
 * rather than mutating it.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;

// Style bits: 1 bold, 2 italic, 4 strike-through, 8 underline.
public class StyledText implements Cloneable {
    private boolean bold;
    private boolean italic;
    private boolean strikeThrough;
    /**
     * This field is public and not final, so callers can replace the text directly; doing so
     * leaves the style fields unchanged.
     */
    public String text;
    private boolean underline;

    public StyledText(String text) {
        this.text = text;
    }

    public StyledText(String text, int flags) {
        this.text = text;
        setFlags(flags);
    }

    /**
     * Offsets are within this run's text, and the piece keeps this run's style.
     */
    public StyledText subText(int start, int end) {
        return new StyledText(this.text.substring(start, end), getFlags());
    }

    public StyledText subText(int start) {
        return subText(start, this.text.length());
    }

    /**
     * Clears the bit if it is set and sets it otherwise: toggling 1 in 3 gives 2, and toggling 1
     * in 2 gives 3. (flag ^ -1) is the complement of flag.
     */
    public static int toggleFlag(int flags, int flag) {
        return (flags & flag) != 0 ? (flag ^ -1) & flags : flags | flag;
    }

    /**
     * Only bits 1, 2, 4 and 8 are read, and higher bits are dropped, so getFlags after
     * setFlags(17) returns 1.
     */
    public void setFlags(int flags) {
        boolean hasUnderline = false;
        this.bold = (flags & 1) != 0;
        this.italic = (flags & 2) != 0;
        this.strikeThrough = (flags & 4) != 0;
        if ((flags & 8) != 0) {
            hasUnderline = true;
        }
        this.underline = hasUnderline;
    }

    public int getFlags() {
        int flags = 0;
        if (this.bold) {
            flags = 1;
        }
        if (this.italic) {
            flags |= 2;
        }
        if (this.strikeThrough) {
            flags |= 4;
        }
        return this.underline ? flags | 8 : flags;
    }

    /**
     * Accepts one bit only; combined values such as 3, or unknown values, return false here and
     * are ignored by setFlag and clearFlag.
     */
    boolean getFlag(int flag) {
        if (flag == 1) {
            return this.bold;
        }
        if (flag == 2) {
            return this.italic;
        }
        if (flag == 4) {
            return this.strikeThrough;
        }
        if (flag != 8) {
            return false;
        }
        return this.underline;
    }

    void setFlag(int flag) {
        if (flag == 1) {
            this.bold = true;
        } else if (flag == 2) {
            this.italic = true;
        } else if (flag == 4) {
            this.strikeThrough = true;
        } else if (flag == 8) {
            this.underline = true;
        }
    }

    void clearFlag(int flag) {
        if (flag == 1) {
            this.bold = false;
        } else if (flag == 2) {
            this.italic = false;
        } else if (flag == 4) {
            this.strikeThrough = false;
        } else if (flag == 8) {
            this.underline = false;
        }
    }

    public String getText() {
        return this.text;
    }

    /**
     * offset counts within this run; a value outside 0 to the text length makes substring throw
     * StringIndexOutOfBoundsException.
     */
    public void insertText(String str, int offset) {
        this.text = this.text.substring(0, offset) + str + this.text.substring(offset);
    }

    public void deleteRange(int start, int end) {
        this.text = this.text.substring(0, start) + this.text.substring(end);
    }

    public void deleteFrom(int start) {
        deleteRange(start, this.text.length());
    }

    public boolean isBold() {
        return this.bold;
    }

    public boolean isItalic() {
        return this.italic;
    }

    public boolean isStrikeThrough() {
        return this.strikeThrough;
    }

    public boolean isUnderline() {
        return this.underline;
    }

    void writeTo(BufferedOutputStream bufferedOutputStream) throws IOException {
        bufferedOutputStream.write(render(true).getBytes());
    }

    void appendTo(StringBuilder sb) {
        sb.append(render(true));
    }

    @Override
    public String toString() {
        return render(false);
    }

    private String render(boolean escaped) {
        String value = this.text;
        if (value == null || value.length() == 0) {
            return "";
        }
        StringBuffer stringBuffer = new StringBuffer();
        if (this.bold) {
            stringBuffer.append("**");
        }
        if (this.italic) {
            stringBuffer.append("*");
        }
        if (this.strikeThrough) {
            stringBuffer.append("~~");
        }
        if (this.underline) {
            stringBuffer.append("~");
        }
        if (escaped) {
            stringBuffer.append(MarkdownEscaper.escape((CharSequence) this.text));
        } else {
            stringBuffer.append(this.text);
        }
        if (this.underline) {
            stringBuffer.append("~");
        }
        if (this.strikeThrough) {
            stringBuffer.append("~~");
        }
        if (this.italic) {
            stringBuffer.append("*");
        }
        if (this.bold) {
            stringBuffer.append("**");
        }
        return stringBuffer.toString();
    }

    /**
     * A field-by-field copy is enough because the booleans are primitives and the String cannot be
     * mutated, so an edit to the copy replaces only its own text field.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
