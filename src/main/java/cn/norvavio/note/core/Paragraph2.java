/*
 * Holds one paragraph as an ordered list of styled runs plus a cached plainText, the runs' text
 * joined together, so that a character offset maps to a run and a position inside it. Every method
 * that changes the runs calls refreshPlainText afterwards to keep that cache in step. Offset
 * lookups add up run lengths and pick the first run whose running total reaches the offset, so an
 * offset on a boundary belongs to the earlier run. setMarkdown parses emphasis into runs, and
 * writeTo, appendTo and writeRange render runs back as Markdown ending in a newline.
 */
package cn.norvavio.note.core;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Paragraph2 implements Cloneable {
    private List<StyledText> runs = new ArrayList<>();
    /**
     * A package-visible cache. insertText, split and splitRunAt read it for their range checks, so
     * changing runs without a refresh would make those checks stale.
     */
    String plainText = "";

    /**
     * Returns true when any run carries a nonzero style flag; a null list counts as unformatted.
     */
    public boolean hasFormatting() {
        List<StyledText> list = this.runs;
        if (list == null) {
            return false;
        }
        int size = list.size();
        for (int i = 0; i < size; i++) {
            if (this.runs.get(i).getFlags() != 0) {
                return true;
            }
        }
        return false;
    }

    public int getRunCount() {
        return this.runs.size();
    }

    public StyledText getRun(int i) {
        return this.runs.get(i);
    }

    public final String getPlainText() {
        return this.plainText;
    }

    public boolean isEmpty() {
        String str = this.plainText;
        return str == null || str.length() == 0;
    }

    /**
     * Adds the other paragraph's run objects themselves rather than copies, so a later edit to a
     * shared run shows in both paragraphs.
     */
    public Paragraph2 append(Paragraph2 other) {
        this.runs.addAll(other.runs);
        refreshPlainText();
        return this;
    }

    private Paragraph2 appendRun(StyledText styledText) {
        this.runs.add(styledText);
        refreshPlainText();
        return this;
    }

    /**
     * For runs "ab" and "cd", offset 2 gives 0 and offset 3 gives 1. An offset past the end gives
     * the last index, and an empty list gives -1.
     */
    public int findRunIndex(int offset) {
        int size = this.runs.size();
        int total = 0;
        for (int index = 0; index < size; index++) {
            total += this.runs.get(index).getText().length();
            if (total >= offset) {
                return index;
            }
        }
        return size - 1;
    }

    /**
     * An offset past the text throws only when runs exist; with no runs, the offset is ignored and
     * the string becomes one unstyled run. Text inserted at a boundary joins the earlier run and
     * takes its style: with bold "ab" then plain "cd", inserting "x" at 2 gives bold "abx".
     */
    public void insertText(String str, int offset) {
        if (offset > this.plainText.length() && this.runs.size() > 0) {
            throw new RuntimeException("KTextParagraph insert text index error");
        } else if (this.runs.size() == 0) {
            this.runs.add(new StyledText(str));
            refreshPlainText();
        } else {
            int size = this.runs.size();
            StyledText run = null;
            int total = 0;
            for (int index = 0; index < size; index++) {
                run = this.runs.get(index);
                total += run.getText().length();
                if (total >= offset) {
                    break;
                }
            }
            run.insertText(str, offset - (total - run.getText().length()));
            refreshPlainText();
        }
    }

    /**
     * A start greater than end throws; an empty range, or a paragraph with no runs, is left
     * untouched.
     */
    public void deleteText(int start, int end) {
        if (start > end) {
            throw new RuntimeException("KTextParagraph.deleteText parameter error");
        } else if (start != end && this.runs.size() != 0) {
            int size = this.runs.size();
            if (size == 1) {
                this.runs.get(0).deleteRange(start, end);
                refreshPlainText();
                return;
            }
            int startOffset = -1;
            int endOffset = -1;
            int startRun = -1;
            int endRun = -1;
            int length = 0;
            int total = 0;
            // The loop finds the first run whose running total reaches start, then the run
            // reaching end, and converts each to an offset within its run. For runs "ab", "cd",
            // "ef" and the range 1 to 5, this gives run 0 offset 1 and run 2 offset 1, leaving "a"
            // and "f" once the middle run is removed.
            for (int index = 0; index < size; index++) {
                length = this.runs.get(index).getText().length();
                total += length;
                if (total >= start) {
                    if (startRun == -1) {
                        startOffset = start - (total - length);
                        startRun = index;
                    }
                    if (total >= end) {
                        endOffset = end - (total - length);
                        endRun = index;
                        break;
                    }
                }
            }
            // A run emptied by a deletion stays in the list with empty text; for example, deleting
            // 0 to 2 from "ab", "cd" leaves "" and "cd".
            if (startRun == endRun) {
                this.runs.get(startRun).deleteRange(startOffset, endOffset);
            } else {
                this.runs.get(startRun).deleteFrom(startOffset);
                this.runs.get(endRun).deleteRange(0, endOffset);
                // Removing from the highest index down keeps the lower indices, including
                // startRun, valid while the list shrinks.
                for (int index = endRun - 1; index > startRun; index--) {
                    this.runs.remove(index);
                }
            }
            refreshPlainText();
        }
    }

    /**
     * Returns two new paragraphs holding the text before and after offset. Runs wholly on one side
     * move across as shared objects, and only the run containing the offset is copied with
     * subText. An offset at or beyond the length puts everything in the first part and leaves the
     * second with no runs.
     */
    public Paragraph2[] split(int offset) {
        Paragraph2[] parts = {new Paragraph2(), new Paragraph2()};
        if (offset < this.plainText.length()) {
            StyledText run = null;
            int size = this.runs.size();
            int runIndex = 0;
            int total = 0;
            for (; runIndex < size; runIndex++) {
                run = this.runs.get(runIndex);
                total += run.getText().length();
                if (total >= offset) {
                    break;
                }
            }
            // For runs "ab" and "cd" at offset 3, runIndex is 1 and runOffset is 1, giving parts
            // "ab","c" and "d". At offset 2 the split falls at the end of "ab", so a copy of "ab"
            // goes left and "cd" goes right.
            int runOffset = offset - (total - run.getText().length());
            for (int index = 0; index < runIndex; index++) {
                parts[0].appendRun(this.runs.get(index));
            }
            if (runOffset > 0) {
                parts[0].appendRun(run.subText(0, runOffset));
            }
            if (runOffset < run.getText().length()) {
                parts[1].appendRun(run.subText(runOffset, run.getText().length()));
            }
            for (int index = runIndex + 1; index < size; index++) {
                parts[1].appendRun(this.runs.get(index));
            }
        } else {
            parts[0].append(this);
        }
        return parts;
    }

    /**
     * Ensures a run boundary sits at offset and returns the index of the first run after it;
     * "abcd" split at 1 becomes "a","bcd" and returns 1. An offset of zero or less gives 0, and an
     * offset at or past the length gives the run count. The text itself is unchanged, so plainText
     * needs no refresh.
     */
    public int splitRunAt(int offset) {
        int result;
        if (offset <= 0) {
            return 0;
        }
        if (offset < this.plainText.length()) {
            StyledText run = null;
            int size = this.runs.size();
            int runIndex = 0;
            int total = 0;
            while (true) {
                if (runIndex >= size) {
                    break;
                }
                run = this.runs.get(runIndex);
                total += run.getText().length();
                if (total >= offset) {
                    break;
                }
                runIndex++;
            }
            int runOffset = offset - (total - run.getText().length());
            // A runOffset equal to the run's length means a boundary already exists there, so the
            // run is left whole.
            if (runOffset > 0 && runOffset < run.getText().length()) {
                StyledText head = run.subText(0, runOffset);
                StyledText tail = run.subText(runOffset, run.getText().length());
                this.runs.set(runIndex, head);
                this.runs.add(runIndex + 1, tail);
            }
            result = runIndex + 1;
        } else {
            result = this.runs.size();
        }
        return result;
    }

    /**
     * Each run renders with its own markers and escaping, and byte 10 ends the paragraph with a
     * newline.
     */
    void writeTo(BufferedOutputStream bufferedOutputStream) throws IOException {
        int size = this.runs.size();
        for (int i = 0; i < size; i++) {
            this.runs.get(i).writeTo(bufferedOutputStream);
        }
        bufferedOutputStream.write(10);
    }

    void appendTo(StringBuilder sb) {
        int size = this.runs.size();
        for (int i = 0; i < size; i++) {
            this.runs.get(i).appendTo(sb);
        }
        sb.append('\n');
    }

    /**
     * Writes only the characters from start to end, in the same form as writeTo. For runs "ab" and
     * "cd", the range 1 to 3 writes "b" from run 0 and "c" from run 1. subText keeps each piece's
     * flags, so every piece gets its own markers.
     */
    void writeRange(BufferedOutputStream bufferedOutputStream, int start, int end) throws IOException {
        int startRun = findRunIndex(start);
        int endRun = findRunIndex(end);
        if (startRun == endRun) {
            StyledText styledText = this.runs.get(startRun);
            int runStart = 0;
            for (int index = 0; index < startRun; index++) {
                runStart += this.runs.get(index).getText().length();
            }
            styledText.subText(start - runStart, end - runStart).writeTo(bufferedOutputStream);
        } else {
            StyledText firstRun = this.runs.get(startRun);
            int firstStart = 0;
            for (int index = 0; index < startRun; index++) {
                firstStart += this.runs.get(index).getText().length();
            }
            firstRun.subText(start - firstStart).writeTo(bufferedOutputStream);
            for (int index = startRun + 1; index < endRun; index++) {
                this.runs.get(index).writeTo(bufferedOutputStream);
            }
            StyledText lastRun = this.runs.get(endRun);
            int lastStart = 0;
            for (int index = 0; index < endRun; index++) {
                lastStart += this.runs.get(index).getText().length();
            }
            lastRun.subText(0, end - lastStart).writeTo(bufferedOutputStream);
        }
        bufferedOutputStream.write(10);
    }

    /**
     * Appends to any runs already present rather than replacing them. Null or empty input adds one
     * empty run and returns 0. Otherwise the method returns the input length, and text with no
     * markers becomes a single unstyled run after unescaping.
     */
    public int setMarkdown(String markdown) {
        if (markdown == null || markdown.length() == 0) {
            this.runs.add(new StyledText(""));
            refreshPlainText();
            return 0;
        }
        List<FormatMarker> markers = parseMarkers(markdown);
        if (markers.size() == 0) {
            this.runs.add(new StyledText(MarkdownEscaper.unescape(markdown)));
            refreshPlainText();
        } else {
            addRuns(markdown, markers);
            refreshPlainText();
        }
        return markdown.length();
    }

    // Each marker toggles its style for the text that follows it.
    private void addRuns(String str, List<FormatMarker> markers) {
        // For "a**b**c" the markers are bold at 1 and at 4. "a" is added with flags 0, position
        // moves past the marker to 3 and flags become 1. "b" is then added bold, position moves to
        // 6, and "c" follows with flags 0. Adjacent markers add no empty run.
        int size = markers.size();
        int flags = 0;
        int position = 0;
        for (int index = 0; index < size; index++) {
            FormatMarker marker = markers.get(index);
            int markerPosition = marker.position;
            if (position < markerPosition) {
                this.runs.add(new StyledText(MarkdownEscaper.unescape(str.substring(position, markerPosition)), flags));
            }
            position = marker.getLength() + markerPosition;
            if (marker.type == FormatType.bold) {
                flags = StyledText.toggleFlag(flags, 1);
            } else if (marker.type == FormatType.italic) {
                flags = StyledText.toggleFlag(flags, 2);
            } else if (marker.type == FormatType.strikeThrough) {
                flags = StyledText.toggleFlag(flags, 4);
            } else if (marker.type == FormatType.underline) {
                flags = StyledText.toggleFlag(flags, 8);
            }
        }
        if (position < str.length()) {
            this.runs.add(new StyledText(MarkdownEscaper.unescape(str.substring(position)), flags));
        }
    }

    private void refreshPlainText() {
        this.plainText = "";
        int size = this.runs.size();
        for (int i = 0; i < size; i++) {
            this.plainText += this.runs.get(i).getText();
        }
    }

    enum FormatType {
        bold,
        italic,
        strikeThrough,
        underline
    }

    /**
     * position is the index of the marker's first character in the parsed string; getLength gives
     * the marker's width so addRuns can skip past it.
     */
    public static class FormatMarker {
        public int position;
        public FormatType type;

        FormatMarker(int position, FormatType type) {
            this.position = position;
            this.type = type;
        }

        public int getLength() {
            if (this.type == FormatType.bold) {
                return "**".length();
            }
            if (this.type == FormatType.italic) {
                return "*".length();
            }
            if (this.type == FormatType.underline) {
                return "~".length();
            }
            if (this.type == FormatType.strikeThrough) {
                return "~~".length();
            }
            throw new RuntimeException("PlaceHolderType error");
        }
    }

    // Finds emphasis markers (** bold, * italic, ~~ strike-through, ~ underline);
    // a backslash escapes the character after it.
    public static List<FormatMarker> parseMarkers(String str) {
        // pendingStar and pendingTilde record a single '*' or '~' at the previous index. An
        // identical character right after it makes a bold or strike-through marker at index - 1,
        // while any other character resolves the pending one as italic or underline. While the
        // italic or underline count is odd, a lone '*' or '~' closes at once. For "*a*", the first
        // '*' is pending, 'a' turns it into italic at 0, and the last '*' closes italic at 2.
        List<FormatMarker> markers = new ArrayList<>();
        int length = str.length();
        int strikeThroughCount = 0;
        int boldCount = 0;
        int pendingTilde = 0;
        int underlineCount = 0;
        int italicCount = 0;
        int escaped = 0;
        int pendingStar = 0;
        int index;
        for (index = 0; index < length; index++) {
            char charAt = str.charAt(index);
            if (charAt == '*') {
                if (pendingTilde != 0) {
                    markers.add(new FormatMarker(index - 1, FormatType.underline));
                    underlineCount++;
                    pendingTilde = 0;
                }
                // An escaped '*' adds no marker and only clears the escape; the backslash itself
                // stays in the text handed to addRuns.
                if (escaped == 0) {
                    if (pendingStar == 0) {
                        if (italicCount % 2 != 0) {
                            markers.add(new FormatMarker(index, FormatType.italic));
                            italicCount++;
                        } else {
                            pendingStar = 1;
                        }
                    } else {
                        markers.add(new FormatMarker(index - 1, FormatType.bold));
                        boldCount++;
                        pendingStar = 0;
                    }
                } else {
                    escaped = 0;
                }
            } else if (charAt == '~') {
                if (pendingStar != 0) {
                    markers.add(new FormatMarker(index - 1, FormatType.italic));
                    italicCount++;
                    pendingStar = 0;
                }
                if (escaped == 0) {
                    if (pendingTilde == 0) {
                        if (underlineCount % 2 != 0) {
                            markers.add(new FormatMarker(index, FormatType.underline));
                            underlineCount++;
                        } else {
                            pendingTilde = 1;
                        }
                    } else {
                        markers.add(new FormatMarker(index - 1, FormatType.strikeThrough));
                        strikeThroughCount++;
                        pendingTilde = 0;
                    }
                } else {
                    escaped = 0;
                }
            } else {
                if (pendingStar != 0) {
                    markers.add(new FormatMarker(index - 1, FormatType.italic));
                    italicCount++;
                }
                if (pendingTilde != 0) {
                    markers.add(new FormatMarker(index - 1, FormatType.underline));
                    underlineCount++;
                }
                if (escaped == 0) {
                    pendingTilde = 0;
                    pendingStar = 0;
                    // Only an unescaped backslash escapes the next character, so two backslashes
                    // in a row leave the flag cleared.
                    escaped = charAt == '\\' ? 1 : 0;
                } else {
                    pendingTilde = 0;
                    pendingStar = 0;
                    escaped = 0;
                }
            }
        }
        // A '*' or '~' still pending at the end of the string closes as italic or underline at the
        // last index.
        if (pendingStar != 0) {
            markers.add(new FormatMarker(index - 1, FormatType.italic));
            italicCount++;
        }
        if (pendingTilde != 0) {
            markers.add(new FormatMarker(index - 1, FormatType.underline));
            underlineCount++;
        }
        return markers;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        int size = this.runs.size();
        for (int i = 0; i < size; i++) {
            sb.append(this.runs.get(i).toString());
        }
        return sb.toString();
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        Paragraph2 copy = (Paragraph2) super.clone();
        copy.runs = new ArrayList<>(this.runs.size());
        for (StyledText run : this.runs) {
            copy.runs.add((StyledText) run.clone());
        }
        return copy;
    }
}
