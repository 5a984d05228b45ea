/*
 * Tracks a cursor/end pair of positions over the note's paragraph list and turns editing commands
 * into paragraph changes. Ranges are stored in order through setSelectionOrdered, with cursor
 * never after end, and most edits read their range from these two fields rather than from
 * parameters. Multi-step edits turn notifications off on the note, change paragraphs, turn them
 * back on and then call notifyProgress with a numeric code. Bold, italic and underline toggled on
 * a collapsed cursor wait in pendingStyleFlags until the next inserted text; most other commands
 * reset them.
 */
package cn.norvavio.note.core;

import cn.norvavio.note.core.clipboard.ClipboardBuffer;
import cn.norvavio.note.core.util.FileUtils2;
import cn.norvavio.note.core.util.TextUtils2;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class TextSelection implements Selection2 {
	private final NoteCore note;
	private Position cursor;
	private Position end;
	/**
	 * Starts true; setCursor and setSelection clear it, and while it is true setCursor skips its
	 * no-change early return.
	 */
	private boolean unsaved;

	/**
	 * Bit set waiting for the next insert: the toggle methods flip 1, 2 and 8 while collapsed, and
	 * applyPendingStyles applies each set bit, checking 4 too.
	 */
	private int pendingStyleFlags = 0;

	public TextSelection(NoteCore note) {
		this.note = note;
		cursor = new Position();
		end = new Position();

		unsaved = true;
	}

	@Override
	public boolean isCollapsed() {
		return cursor.equals(end);
	}

	@Override
	public boolean isAtBlockStart() {
		// Only a collapsed cursor qualifies: true anywhere on a kind-0 line, or at offset 1 of a
		// kind-1 line.
		if (isCollapsed()) {
			final int typeId = note.getLines().get(getCursor().getLine()).content.getKind();
			return typeId == 0
					|| (typeId == 1 && getCursor().getOffset() == 1);
		}
		return false;
	}

	public void insertText(CharSequence text) {
		// Returns without effect only when the selection is collapsed and the text is empty; a
		// range with empty text is still deleted.
		if (!isCollapsed() || text.length() != 0) {
			note.setPending(true);
			note.setNotifyEnabled(false);
			if (!isCollapsed()) {
				// Passing false keeps deleteSelectedRange from switching notifications, which this
				// method has already turned off.
				deleteSelectedRange(false);
			}

			boolean hasParaInsert = false;

			ArrayList<String> blocks = TextUtils2.split(text.toString(), "\n");
			for (int blockIndex = 0, count = blocks.size(); blockIndex < count; ++blockIndex) {
				CharSequence inputText = blocks.get(blockIndex);
				// A null entry from the split is handled as a line break, any other entry as
				// paragraph text.
				if (inputText == null) {
					insertLineBreak();
				} else {
					// Each piece overwrites the flag, so it reports whether the last piece
					// inserted was cut.
					hasParaInsert = insertParaText(inputText);
				}
			}

			// Cleared only after the loop so that every piece of the text gets the pending styles.
			pendingStyleFlags = 0;

			note.setNotifyEnabled(true);
			// Code 5 is sent, before the usual code 2, only when text was cut to the length limit.
			if (hasParaInsert) {
				note.notifyProgress(5);
			}
			note.notifyProgress(2);
		}
	}

	@Override
	public void replaceWithText(int startLine, int startOffset, int endLine, int endOffset, CharSequence content) {
		// Follows the same steps as insertText, but first orders the given range into the
		// selection, and it runs even for empty content, which then only deletes the range.
		note.setPending(true);
		note.setNotifyEnabled(false);

		setSelectionOrdered(startLine, startOffset, endLine, endOffset);

		// clear range
		if (!isCollapsed()) {
			deleteSelectedRange(false);
		}

		boolean hasParaInsert = false;

		ArrayList<String> blocks = TextUtils2.split(content.toString(), "\n");
		for (int blockIndex = 0, count = blocks.size(); blockIndex < count; ++blockIndex) {
			CharSequence inputText = blocks.get(blockIndex);
			if (inputText == null) {
				insertLineBreak();
			} else {
				hasParaInsert = insertParaText(inputText);
			}
		}

		pendingStyleFlags = 0;

		note.setNotifyEnabled(true);
		if (hasParaInsert) {
			note.notifyProgress(5);
		}
		note.notifyProgress(2);
	}

	/**
	 * Inserts one piece without newlines at the collapsed cursor and moves the cursor past it;
	 * returns true when the piece was cut to fit.
	 */
	private boolean insertParaText(CharSequence content) {
		boolean hasParaInsert = false;
		if (!isCollapsed()) {
			throw new RuntimeException("insertParaText selection status error");
		}

		Position cursor = getCursor();
		int rowIndex = cursor.getLine();
		int columnIndex = cursor.getOffset();
		final List<Paragraph> lines = note.getLines();
		final Paragraph line = lines.get(rowIndex);
		// On a kind-1 line the text goes into a new line below it, not into the line itself.
		if (line.content.getKind() == 1) {
			note.insertLine(content.toString(), rowIndex + 1);
			applyPendingStyles(rowIndex + 1, 0, rowIndex + 1, content.length());
			note.getCursor().setCursor(rowIndex + 1, content.length());
		} else {
			// Such a line holds at most 512 characters; longer text is cut to fit.
			if (line.canMerge()) {
				final int currentLength = line.content.getTextRuns().getPlainText().length();
				if (content.length() + currentLength > 512) {
					// Example: a 500-character line and a 20-character piece give limit 12, so 12
					// characters go in; a negative limit leaves the piece uncut.
					final int limit = 512 - currentLength;
					if (limit >= 0) {
						content = content.toString().substring(0, limit);
					}
					hasParaInsert = true;
				}

			}
			// An empty piece, including one cut to zero, leaves the line and the cursor untouched.
			if (content.length() > 0) {
				line.insertText(content, columnIndex);
				applyPendingStyles(rowIndex, columnIndex, rowIndex, columnIndex + content.length());
				note.getCursor().setCursor(rowIndex, columnIndex + content.length());
			}
		}

		return hasParaInsert;
	}

	/**
	 * Apply the currently pending style flags (if any) to the given range.
	 */
	private void applyPendingStyles(int startLine, int startOffset, int endLine, int endOffset) {
		// The selection is moved onto the inserted span so that applyFlag can read it; each set
		// bit is toggled on its own, in the order 1, 2, 4, 8.
		if (pendingStyleFlags != 0) {
			setSelectionOrdered(startLine, startOffset, endLine, endOffset);
			if ((pendingStyleFlags & 1) != 0) {
				applyFlag(1);
			}
			if ((pendingStyleFlags & 2) != 0) {
				applyFlag(2);
			}
			if ((pendingStyleFlags & 4) != 0) {
				applyFlag(4);
			}
			if ((pendingStyleFlags & 8) != 0) {
				applyFlag(8);
			}
		}
	}

	@Override
	public void insertLineBreak() {
		final Position cursor = getCursor();
		final int rowIndex = cursor.getLine();
		final List<Paragraph> lines = note.getLines();
		final Paragraph item = lines.get(rowIndex);
		// Lines where canMerge is true are not split; otherwise the cursor goes to the new next
		// line just after its indent, e.g. offset 2 for a two-space indent.
		if (!item.canMerge()) {
			note.setPending(true);
			item.splitAt(cursor.getOffset(), false);
			final Paragraph line = lines.get(rowIndex + 1);
			note.getCursor().setCursor(rowIndex + 1, line.getIndent().length());
			note.notifyProgress(2);
		}
	}

	@Override
	public void deleteBackward() {
		pendingStyleFlags = 0;
		note.setPending(true);

		// True lets the helpers switch notifications themselves and send their own progress codes.
		deleteAtCursorOrSelection(true);
	}

	private void deleteAtCursorOrSelection(boolean merge) {
		if (isCollapsed()) {
			deleteBackspace(merge);
		} else {
			deleteSelectedRange(merge);
		}
	}

	@Override
	public void deleteRange(int startLine, int startOffset, int endLine, int endOffset) {
		pendingStyleFlags = 0;
		note.setPending(true);
		note.setNotifyEnabled(false);

		setSelectionOrdered(startLine, startOffset, endLine, endOffset);

		// clear range
		if (!isCollapsed()) {
			// True makes deleteSelectedRange turn notifications on and send code 2 itself.
			deleteSelectedRange(true);
		}

		note.setNotifyEnabled(true);
	}

	private void deleteSelectedRange(boolean checkLastPara) {
		if (isCollapsed()) {
			return;
		}

		// With checkLastPara set this call owns the notification switch; callers passing false
		// have already turned it off.
		if (checkLastPara) {
			note.setNotifyEnabled(false);
		}

		final List<Paragraph> lines = note.getLines();
		final Position left = getCursor();
		final Position right = getEnd();
		final int startLine = left.getLine();
		final int endLine = right.getLine();
		final int startIndex = left.getOffset();
		final int endIndex = right.getOffset();
		if (startLine == endLine) {
			lines.get(startLine).deleteRange(startIndex, endIndex);
		} else {
			// store lines before they are cleaned up
			final Paragraph first = lines.get(startLine);
			final Paragraph last = lines.get(endLine);
			// The first line keeps its text before startIndex. Middle lines are removed from the
			// back so the lower indexes stay valid, and the last line is held by reference.
			first.deleteFrom(startIndex);

			for (int i = endLine - 1; i > startLine; --i) {
				lines.remove(i);
			}

			last.deleteRange(0, endIndex);
			// A block style on the tail would make deleteBackspace only clear that style, so it is
			// reset to 0 to make the backspace merge.
			last.getProperty().setStyleType(0, true);

			// The tail now sits at startLine + 1, and a backspace at its start merges it into the
			// first line.
			setCursor(startLine + 1, 0);
			deleteBackspace(false);
		}

		// update cursor
		setCursor(startLine, startIndex);

		if (checkLastPara) {
			note.setNotifyEnabled(true);
			note.notifyProgress(2);
		}
	}

	private int getFirstEditableIndex() {
		if (note.getLines().size() > 0 && note.getLines().get(0).canMerge()) {
		}
		return 0;
	}

	/**
	 * Works on a collapsed cursor. The branch depends on the line's content kind, and checkLast
	 * decides whether this call turns notifications back on and sends progress.
	 */
	private void deleteBackspace(boolean checkLast) {
		if (!isCollapsed()) {
			throw new RuntimeException("KSelection.deleteBackspace() selection status is error");
		}

		final Position cursor = getCursor();
		int line = cursor.getLine();
		int column = cursor.getOffset();
		final List<Paragraph> lines = note.getLines();
		final Paragraph selectedLine = lines.get(line), previousLine;

		// On kind-1 lines, offset 0 removes the whole line and offset 1 only steps the cursor to
		// 0; other offsets change nothing.
		if (selectedLine.content.getKind() == 1) {
			if (column == 0) {
				lines.remove(line);
				final int firstEditableIndex = getFirstEditableIndex();
				if (line - 1 >= firstEditableIndex) {
					// Put the cursor on the previous line if there is one (and it is editable).
					setCursor(line - 1, lines.get(line - 1).getLength());
				} else {
					// Otherwise put it at the start.
					setCursor(firstEditableIndex, 0);
				}
				// The line that moved into the removed slot updates its numbering.
				if (line < lines.size()) {
					lines.get(line).updateNumbering();
				}
				if (checkLast) {
					note.setNotifyEnabled(true);
					note.notifyProgress(2);
				}

			} else if (column == 1) {
				setCursor(line, 0);
				if (checkLast) {
					note.setNotifyEnabled(true);
					note.notifyProgress(4);
				}
			}
		} else {
			// Notifications stay off through the nested delete and merge calls until the end of
			// this method.
			if (checkLast) {
				note.setNotifyEnabled(false);
			}
			if (column > 0) {
				// Select the character before the cursor, then delete it
				deleteCodePointBefore();
				// Removes the code-point range that deleteCodePointBefore just selected; false
				// keeps notification handling here.
				deleteSelectedRange(false);
			} else {
				// At first position
				final Paragraph currentItem = lines.get(line);
				final ParagraphProperty currentProperty = currentItem.getProperty();
				// At offset 0 a block style is cleared first, and only a further backspace merges
				// the line.
				if (Block.isBlockStyleType(currentProperty.getStyleType())) {
					currentProperty.setStyleType(0, true);
				} else if (line > getFirstEditableIndex()) {
					previousLine = lines.get(line - 1);
					// If not at first line, try to merge with previous one
					if (previousLine.content.getKind() == 1) {
						// Before a kind-1 line, the cursor moves to offset 1 of that line. The
						// current line is dropped only if it has a trailing break and is not the
						// last line.
						setCursor(line - 1, 1);
						boolean remove = !currentItem.lacksTrailingBreak() && line != lines.size() - 1;
						if (remove) {
							lines.remove(line);
						}
						if (checkLast) {
							note.setNotifyEnabled(true);
							if (remove) {
								note.notifyProgress(2);
							} else {
								note.notifyProgress(1);
							}
						}
						return;
					}

					// Merge with previous
					int len = previousLine.getText().length();
					final int type = currentItem.getProperty().getStyleType();
					// List-like styles 1 and 2 on the merged line are reset before its content is
					// appended.
					if (type == 1 || type == 2) {
						currentItem.getProperty().setStyleType(0, false);
					}
					previousLine.appendParagraph(currentItem, true);
					previousLine.updateNumbering();
					// The cursor lands where the previous text ended: previous "abc" and current
					// "de" leave it at (line - 1, 3).
					setCursor(line - 1, len);
				}
			}

			if (checkLast) {
				note.setNotifyEnabled(true);
				note.notifyProgress(2);
			}
		}
	}

	/**
	 * Selects the code point before the cursor.
	 */
	private void deleteCodePointBefore() {
		Position cursor = getCursor();
		int row = cursor.getLine();
		int column = cursor.getOffset();

		if (column <= 0) {
			return;
		}

		final Paragraph paragraph = note.getLines().get(row);
		// Kind-1 lines have no text runs to select in.
		if (paragraph.getContent().getKind() == 1) {
			return;
		}

		String text = paragraph.content.getTextRuns().getPlainText();

		char prev = text.charAt(column - 1);

		// Example: with "a" followed by a surrogate pair at indexes 1 and 2 and the cursor at 3,
		// the selection is 1 to 3, so the pair is removed together.
		if (Character.isLowSurrogate(prev)) {
			// A complete surrogate pair is selected as a whole
			if (column - 2 >= 0 && Character.isHighSurrogate(text.charAt(column - 2))) {
				setSelectionOrdered(row, column - 2, row, column);
			} else {
				// Only the low surrogate, since it has no matching high surrogate
				setSelectionOrdered(row, column - 1, row, column);
			}
		} else if (Character.isHighSurrogate(prev)
				&& column < text.length()
				&& Character.isLowSurrogate(text.charAt(column))) {
			// A high surrogate before the cursor takes the following low surrogate with it
			setSelectionOrdered(row, column - 1, row, column + 1);
		} else {
			// Only the character before
			setSelectionOrdered(row, column - 1, row, column);
		}
	}

	@Override
	public String insertImageFile(String imagePath, int width, int height) {
		pendingStyleFlags = 0;
		// Returns null without copying when the collapsed cursor is on a line where canMerge is
		// true.
		if (isImageSelected()) {
			return null;
		}

		File item = new File(imagePath);

		// The file is copied under the image namer's name before the document changes, so a failed
		// copy leaves the note untouched.
		final String path = FileUtils2.getImageDir(note.getKey());
		if (path == null) {
			return null;
		}

		final String subName = note.getImageNamer().getSubName(imagePath);
		final String imageName = note.getImageNamer().getImageName(subName);
		final String targetPath = path + '/' + imageName;
		File file = new File(targetPath);
		try {
			FileUtils2.copyFile(item, file);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		note.setPending(true);
		note.setNotifyEnabled(false);
		insertImageItem(imageName, width, height);
		note.setNotifyEnabled(true);
		note.notifyProgress(2);

		return targetPath;
	}

	private boolean isImageSelected() {
		if (isCollapsed()) {
			final Position cursor = getCursor();
			int selectedIndex = cursor.getLine();
			return note.getLines().get(selectedIndex).canMerge();
		}

		return false;
	}

	/**
	 * Places the image on its own line at the cursor, makes sure an editable line follows it, and
	 * moves the cursor to the start of that line.
	 */
	void insertImageItem(String imageItem, int width, int height) {
		if (!isCollapsed()) {
			// A range is first collapsed to its end.
			setCursor(getEnd().getLine(), getEnd().getOffset());
		}
		int rowIndex = getCursor().getLine();
		final List<Paragraph> lines = note.getLines();
		final Paragraph line = lines.get(rowIndex);
		ParagraphContent lineContent = line.content;
		if (lineContent.getKind() == 1) {
			note.insertLine(MarkdownImage.format("", imageItem, width, height), ++rowIndex);
		} else if (lineContent.getKind() == 0) {
			// An empty kind-0 line becomes the image line itself.
			if (lineContent.getTextRuns().isEmpty()) {
				line.content.setPicture(new MarkdownImage("", imageItem, width, height));
			} else {
				// Both flags are read before the split. At the end, the image fills the new empty
				// line below. At the start, it fills the emptied first half. Otherwise it gets a
				// new line between the two halves.
				final boolean isAtStart = getCursor().getOffset() == 0;
				final boolean atEnd = line.isAtEnd(getCursor().getOffset());
				insertLineBreak();
				if (atEnd) {
					lines.get(++rowIndex).content.setPicture(new MarkdownImage("", imageItem, width, height));
				} else if (isAtStart) {
					lines.get(rowIndex).content.setPicture(new MarkdownImage("", imageItem, width, height));
				} else {
					note.insertLine(MarkdownImage.format("", imageItem, width, height), ++rowIndex);
				}
			}
		}
		// A kind-1 line directly above the image gets an empty line inserted after it, which
		// pushes the image down one row.
		if (rowIndex > 0 && lines.get(rowIndex - 1).content.getKind() == 1) {
			note.insertLine("", rowIndex);
			rowIndex++;
		}
		// The line after the image must exist and not be of kind 1; for example, an image on row 4
		// of 5 rows gets a new empty row 5 and the cursor at (5, 0).
		if (rowIndex == lines.size() - 1) {
			note.appendLine("");
		} else {
			final int kind = lines.get(rowIndex + 1).content.getKind();
			if (kind == 1) {
				note.insertLine("", rowIndex + 1);
			}
		}
		lines.get(rowIndex + 1).updateNumbering();
		setCursor(rowIndex + 1, 0);
	}

	@Override
	public void selectWord() {
		pendingStyleFlags = 0;
		if (!isCollapsed()) {
			return;
		}
		final Position cursor = getCursor();
		// cursorX holds the line index and cursorY the offset.
		int cursorX = cursor.line;
		int cursorY = cursor.offset;
		final Paragraph selectedLine = note.getLines().get(cursorX);
		String text = selectedLine.getText();
		int textLength = text.length();
		if (textLength == 0) {
			return;
		}
		int start = cursorY, end = cursorY;
		// A cursor on either half of a surrogate pair selects exactly that pair and returns
		// without notifying.
		if (start < text.length()) {
			if (Character.isLowSurrogate(text.charAt(start))
					&& start - 1 >= 0
					&& Character.isHighSurrogate(text.charAt(start - 1))) {
				// Surrogate pair: select both chars.
				getCursor().offset = start - 1;
				getEnd().offset = start + 1;
				return;
			} else {
				if (Character.isHighSurrogate(text.charAt(start))
						&& start + 2 <= text.length()
						&& Character.isLowSurrogate(text.charAt(start + 1))) {
					getCursor().offset = start;
					getEnd().offset = start + 2;
					return;
				}
			}
		}

		// Growth is capped at 30 characters: up to 15 to the left, then to the right with what
		// remains, then to the left again. Example: at offset 20 inside a 40-letter run, the
		// selection is 5 to 35.
		int expansion = 0;
		final int maxExpansion = 30;
		while (expansion < maxExpansion / 2 && start > 0) {
			char currentChar = text.charAt(start - 1);
			// Letters, digits and combining marks count as word characters; a lone surrogate char
			// is none of these, so it stops the scan.
			if (Character.isLetterOrDigit(currentChar) || isMarkChar(currentChar)) {
				expansion++;
				start--;
			} else {
				break;
			}
		}

		while (expansion < maxExpansion && end < textLength) {
			char currentChar = text.charAt(end);
			if (Character.isLetterOrDigit(currentChar) || isMarkChar(currentChar)) {
				expansion++;
				end++;
			} else {
				break;
			}
		}

		while (expansion < maxExpansion && start > 0) {
			char currentChar = text.charAt(start - 1);
			if (Character.isLetterOrDigit(currentChar) || isMarkChar(currentChar)) {
				expansion++;
				start--;
			} else {
				break;
			}
		}
		// Only the offsets change, so the selection stays on the cursor's line.
		getCursor().offset = start;
		getEnd().offset = end;
		note.notifyProgress(1);
	}

	@Override
	public void selectAll() {
		pendingStyleFlags = 0;
		selectAllContent(false, true);
	}

	@Override
	public void moveForward(boolean selecting, boolean toEnd) {
		// Without selecting, a range collapses to its end, and a collapsed cursor steps one char
		// right or to the next line's start; it stays put at the document end.
		if (!selecting) {
			final List<Paragraph> lines = note.getLines();
			final int cursorY = getEnd().getLine();
			final int cursorX = getEnd().getOffset();

			if (!isCollapsed()) {
				setCursor(cursorY, cursorX);
				return;
			}

			// End of current line
			if (cursorX >= lines.get(cursorY).getLength()) {
				if (cursorY < note.getLines().size() - 1) {
					setCursor(cursorY + 1, 0);
				}
			} else {
				setCursor(cursorY, cursorX + 1);
			}

			return;
		}

		final List<Paragraph> lines = note.getLines();
		int cursorY;
		int cursorX;

		int endLine;
		int endIndex;

		cursorY = getCursor().getLine();
		cursorX = getCursor().getOffset();

		endLine = getEnd().getLine();
		endIndex = getEnd().getOffset();

		// When selecting, toEnd on a range moves the cursor end right; otherwise the end position
		// moves right. setSelection reorders the two if they cross.
		if (!isCollapsed() && toEnd) {
			if (cursorX < lines.get(cursorY).getLength()) {
				cursorX++;
			} else {
				if (cursorY < lines.size() - 1) {
					cursorY++;
					cursorX = 0;
				}
			}
		} else if (endIndex < lines.get(endLine).getLength()) {
			// Not last character in line
			endIndex++;
		} else if (endLine < lines.size() - 1) {
			// Go to line below
			endLine++;
			endIndex = 0;
		}

		setSelection(cursorY, cursorX, endLine, endIndex);
	}

	@Override
	public void moveBackward(boolean selecting, boolean toHead) {
		// Without selecting, a range collapses to its start, and a collapsed cursor steps left or
		// to the end of the previous line.
		if (!selecting) {
			final List<Paragraph> lines = note.getLines();
			int cursorY = getCursor().getLine();
			int cursorX = getCursor().getOffset();

			if (!isCollapsed()) {
				setCursor(cursorY, cursorX);
				return;
			}

			if (cursorX == 0) {
				if (cursorY > 0) {
					setCursor(cursorY - 1, lines.get(cursorY - 1).getLength());
				}
			} else {
				setCursor(cursorY, cursorX - 1);
			}

			return;
		}

		final List<Paragraph> lines = note.getLines();
		int startLine = getCursor().getLine();
		int startIndex = getCursor().getOffset();
		int endLine = getEnd().getLine();
		int endIndex = getEnd().getOffset();

		// A collapsed cursor or toHead moves the front left; otherwise the end shrinks, e.g.
		// (0,2)-(0,5) becomes (0,2)-(0,4).
		if (isCollapsed() || toHead) {
			if (startIndex == 0) {
				// We are at start of line
				if (startLine > 0) {
					startLine--;
					startIndex = lines.get(startLine).getLength();
				}
			} else {
				// Not at start of line
				startIndex--;
			}
		} else {
			if (endIndex == 0) {
				if (endLine > 0) {
					endLine--;
					endIndex = lines.get(endLine).getLength();
				}
			} else {
				endIndex--;
			}
		}

		setSelection(startLine, startIndex, endLine, endIndex);
	}

	private void selectAllContent(boolean reverse, boolean forward) {
		final List<Paragraph> lines = note.getLines();
		int lastIndex = lines.size();
		if (lastIndex <= 0) {
			return;
		}
		int startMain = lines.get(0).canMerge() ? 1 : 0;
		// A note whose only line has canMerge true gets no selection at all.
		if (lastIndex > startMain) {
			lastIndex--;
			Paragraph lastLine = lines.get(lastIndex);
			int endOffset = lastLine.content.getKind() == 1
					? 1 : lastLine.getText().length();
			if (forward) {
				setSelection(startMain, 0, lastIndex, endOffset);
			} else {
				setSelectionOrdered(startMain, 0, lastIndex, endOffset);
			}
		}
	}

	/**
	 * Toggles style 3: across several lines it is removed only if every line already has it,
	 * otherwise it is set on all lines, skipping those where canMerge is true.
	 */
	private void toggleRangeParagraphMark() {
		int startLine = getCursor().getLine();
		int endLine = getEnd().getLine();
		final List<Paragraph> lines = note.getLines();
		if (startLine != endLine) { // multi-line selection
			// If every line already has the style, we remove it. Otherwise, we add it.
			int type = 0;
			boolean removeStyle = true;
			for (int i = startLine; i <= endLine; ++i) {
				if (lines.get(i).getProperty().getStyleType() != 3) {
					removeStyle = false;
					break;
				}
			}
			if (!removeStyle) {
				type = 3;
			}
			for (int i = startLine; i <= endLine; ++i) {
				Paragraph line = lines.get(i);
				if (line.canMerge()) {
					continue;
				}
				line.getProperty().setStyleType(type, false);
			}
		} else { // single line
			Paragraph line = lines.get(startLine);
			if (line.canMerge()) {
				return;
			}
			ParagraphProperty property = line.getProperty();
			if (property.getStyleType() != 3) {
				property.setStyleType(3, false);
			} else {
				property.setStyleType(0, false);
			}
		}

		note.setPending(true);
		note.notifyProgress(2);
	}

	private void applyStyle(int style) {
		int startLine = getCursor().getLine();
		int endLine = getEnd().getLine();
		final List<Paragraph> lines = note.getLines();

		// Check whether every line already has the style.
		boolean removeStyle = true;
		for (int i = startLine; i <= endLine; ++i) {
			if (lines.get(i).getProperty().getStyleType() != style) {
				removeStyle = false;
				break;
			}
		}

		for (int i = startLine; i <= endLine; ++i) {
			Paragraph line = lines.get(i);
			if (line.canMerge()) {
				continue;
			}
			// setStyleType gets true when every line already had the style or the range covers one
			// line, and false for a mixed multi-line range.
			line.getProperty().setStyleType(style, removeStyle || startLine == endLine);
		}
		note.setPending(true);
		note.notifyProgress(2);
	}

	@Override
	public void toggleParagraphMark() {
		pendingStyleFlags = 0;
		toggleRangeParagraphMark();
	}

	@Override
	public void applyStyleFour() {
		pendingStyleFlags = 0;
		applyStyle(4);
	}

	@Override
	public void applyStyleFive() {
		pendingStyleFlags = 0;
		applyStyle(5);
	}

	@Override
	public void clearStyle() {
		pendingStyleFlags = 0;
		applyStyle(0);
	}

	@Override
	public void applyListStyle() {
		pendingStyleFlags = 0;
		applyStyle(1);
	}

	@Override
	public void applyCheckStyle() {
		pendingStyleFlags = 0;
		applyStyle(2);
	}

	@Override
	public int getCommonStyle() {
		int startLine = getCursor().getLine();
		int endLine = getEnd().getLine();
		final List<Paragraph> lines = note.getLines();
		int styleType = lines.get(startLine).getProperty().getStyleType();

		// Returns -1 at the first line that differs from the start line, e.g. styles 1, 1, 2 give
		// -1 and styles 2, 2 give 2.
		for (int i = startLine + 1; i <= endLine; ++i) {
			if (lines.get(i).getProperty().getStyleType() != styleType) {
				return -1;
			}
		}
		return styleType;
	}

	@Override
	public void toggleCheckbox(int row) {
		pendingStyleFlags = 0;

		Paragraph line = note.getLines().get(row);
		ParagraphProperty property = line.getProperty();
		// Only style-3 lines flip; their style object is cast to CheckboxItem, and setData(null)
		// is called as applyFlag does on each changed line.
		if (property.getStyleType() == 3) {
			CheckboxItem style = (CheckboxItem) property.getStyle();
			style.setChecked(!style.isChecked());
			line.setData(null);

			note.notifyProgress(3);
			note.setPending(true);
		}
	}

	@Override
	public String getSelectedText() {
		if (isCollapsed()) {
			return "";
		}

		final Position left = getCursor();
		final Position right = getEnd();
		final List<Paragraph> lines = note.getLines();
		final int startLine = left.line;
		final int startIndex = left.offset;
		final int endLine = right.line;
		final int endIndex = right.offset;

		// Lines are joined with newlines and middle lines contribute all their text, e.g.
		// (0,2)-(2,1) over "abcd", "ef", "gh" gives "cd\nef\ng".
		if (startLine == endLine) { // same line
			return lines.get(startLine).getTextRange(startIndex, endIndex);
		} else { // multi-line
			final StringBuilder sb = new StringBuilder();
			final Paragraph start = lines.get(startLine);
			sb.append(start.getTextRange(startIndex, start.getLength()));
			sb.append('\n');
			for (int i = startLine + 1; i < endLine; ++i) {
				sb.append(lines.get(i).getPlainText());
				sb.append('\n');
			}
			final Paragraph end = lines.get(endLine);
			sb.append(end.getTextRange(0, endIndex));
			return sb.toString();
		}
	}

	void prepareClipboard() {
		// copySelection saves the whole note through NoteStorage before putting the selected text
		// on the clipboard.
		NoteStorage.save(note);
	}

	boolean pasteFromClipboard() {
		boolean ret = NoteStorage.restoreNote(note);
		// Code 2 is sent only when the restore reports success; paste uses the result to choose
		// its fallback.
		if (ret) {
			note.notifyProgress(2);
		}
		return ret;
	}

	private void setCursorPosition(int line, int index) {
		cursor.line = line;
		cursor.offset = index;
	}

	private void setAnchorPosition(int line, int index) {
		end.line = line;
		end.offset = index;
	}

	private static boolean isMarkChar(char c) {
		// Combining marks count as word characters, so selectWord keeps accents with their base
		// letters.
		int type = Character.getType(c);
		return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK || type == Character.ENCLOSING_MARK;
	}

	@Override
	public void toggleBold() {
		// With no range the flag only flips in the pending set; with a range it is applied at once
		// and pending flags are dropped.
		if (isCollapsed()) {
			pendingStyleFlags = StyledText.toggleFlag(pendingStyleFlags, 1);
		} else {
			pendingStyleFlags = 0;
			note.setPending(true);
			applyFlag(1);
			note.notifyProgress(2);
		}
	}

	@Override
	public void toggleItalic() {
		if (isCollapsed()) {
			// Flag 2 works the same way as bold's flag 1.
			pendingStyleFlags = StyledText.toggleFlag(pendingStyleFlags, 2);
		} else {
			pendingStyleFlags = 0;
			note.setPending(true);
			applyFlag(2);
			note.notifyProgress(2);
		}
	}

	@Override
	public void toggleUnderline() {
		if (isCollapsed()) {
			// Underline uses flag 8; flag 4 is only read by applyPendingStyles.
			pendingStyleFlags = StyledText.toggleFlag(pendingStyleFlags, 8);
		} else {
			pendingStyleFlags = 0;
			note.setPending(true);
			applyFlag(8);
			note.notifyProgress(2);
		}
	}

	/**
	 * Toggles one flag on the text runs in the selection: if every checked run already has it the
	 * flag is cleared, otherwise it is set everywhere.
	 */
	private void applyFlag(int flag) {
		final List<Paragraph> lines = note.getLines();
		final Position left = getCursor();
		final Position right = getEnd();
		final int startLine = left.getLine();
		final int endLine = right.getLine();
		// Lines whose kind is not 0 are trimmed from both ends of the range; if none remain,
		// nothing changes.
		int start = startLine;
		while (start <= endLine && lines.get(start).content.getKind() != 0) {
			++start;
		}
		int end = endLine;
		while (end >= start && lines.get(end).content.getKind() != 0) {
			--end;
		}
		if (start > end) {
			return;
		}

		boolean clear = true;

		// calculate Run index
		final ParagraphContent startContent = lines.get(startLine).content;
		final ParagraphContent endContent = lines.get(endLine).content;
		// The first pass finds run indexes without splitting runs: offset + 1 on the start line
		// and the end offset on the end line.
		int runStartLine = startContent.getKind() == 0
				? startContent.getTextRuns().findRunIndex(left.getOffset() + 1) : 0;
		int runEndLine = endContent.getKind() == 0 ? endContent.getTextRuns().findRunIndex(right.getOffset()) : 0;

		// check whether every run in the range already has the flag
		final int lineStart[] = new int[1];
		final int lineEnd[] = new int[1];

		// The break leaves only the inner loop, so later lines are still scanned while clear stays
		// false.
		for (int line = start; line <= end; ++line) {
			final Paragraph item = lines.get(line);
			ParagraphContent content = item.content;
			lineStart[0] = line == startLine ? runStartLine : 0;
			lineEnd[0] = line == endLine ? runEndLine + 1 : content.getRunCount();
			for (int runIndex = lineStart[0]; runIndex < lineEnd[0]; ++runIndex) {
				final StyledText run = content.getRun(runIndex);
				if (!run.getFlag(flag)) {
					clear = false;
					break;
				}
			}
		}

		// Splitting on the start and end lines puts run boundaries at the selection offsets; the
		// returned indexes bound the runs changed below.
		runStartLine = startLine == start ? lines.get(start).content.getTextRuns().splitRunAt(left.getOffset()) : runStartLine;
		runEndLine = endLine == end ? lines.get(end).content.getTextRuns().splitRunAt(right.getOffset()) : runEndLine;

		// set flag for Run
		for (int eachLine = start; eachLine <= end; ++eachLine) {
			final Paragraph item = lines.get(eachLine);
			item.setData(null);
			final ParagraphContent content = item.content;
			lineStart[0] = eachLine == startLine ? runStartLine : 0;
			// Here runEndLine is used directly as the exclusive bound, while the first pass added
			// 1 to its index.
			lineEnd[0] = eachLine == endLine ? runEndLine : content.getRunCount();
			for (int runIndex = lineStart[0]; runIndex < lineEnd[0]; ++runIndex) {
				final StyledText run = content.getRun(runIndex);
				if (clear) {
					run.clearFlag(flag);
				} else {
					run.setFlag(flag);
				}
			}
		}
	}

	@Override
	public void copySelection() {
		pendingStyleFlags = 0;
		// Nothing is copied when isAtBlockStart is true: a collapsed cursor on a kind-0 line, or
		// at offset 1 of a kind-1 line.
		if (!isAtBlockStart()) {
			prepareClipboard();
			String text = getSelectedText();
			note.getClipboard().putText(text);
		}
	}

	@Override
	public void paste() {
		pendingStyleFlags = 0;
		if (!isAtBlockStart()) {
			deleteAtCursorOrSelection(false);
		}
		// If NoteStorage has nothing to restore and the clipboard holds a row, that row's checkbox
		// is toggled instead.
		if (!pasteFromClipboard()) {
			ClipboardBuffer clipboardItem = note.getClipboard();
			if (clipboardItem.hasRow()) {
				toggleCheckbox(clipboardItem.getRow());
			}
		}
		note.setPending(true);
	}

	@Override
	public void cut() {
		copySelection();

		// Deletes only when not at a block start, passing true so the delete sends its own
		// progress.
		if (!isAtBlockStart()) {
			deleteAtCursorOrSelection(true);
		}
		note.setPending(true);
	}

	@Override
	public boolean isUnsaved() {
		return unsaved;
	}

	@Override
	public void insertRawText(String input) {
		pendingStyleFlags = 0;
		// Replaces the whole note through reload and sends code 6; load feeds it a file's text.
		note.reload(input);
		note.notifyProgress(6);
	}

	@Override
	public boolean isValid() {
		final List<Paragraph> lines = note.getLines();
		// Checks lower bounds on cursor and upper bounds on end only; with cursor kept before end,
		// end.line >= 0 follows from cursor.line >= 0.
		return cursor.line >= 0 && end.line < lines.size() && cursor.offset >= 0
				&& end.offset <= lines.get(end.line).getLength();
	}

	@Override
	public boolean isLocked() {
		return !note.getEditState().isEditable();
	}

	@Override
	public void load(String path) {
		insertRawText(NoteCore.readText(path));
	}

	@Override
	public boolean isWholeDocumentSelected() {
		if (!isCollapsed()) {
			final Position left = getCursor();
			final Position right = getEnd();
			final List<Paragraph> lines = note.getLines();
			return left.line == 0 && left.offset == 0
					&& right.line == lines.size() - 1
					&& right.offset == lines.get(right.line).getLength();
		}
		return false;
	}

	@Override
	public Position getCursor() {
		return cursor;
	}

	@Override
	public Position getEnd() {
		return end;
	}

	@Override
	public void setCursor(int row, int column) {
		// Check for redundant call.
		if (cursor.getLine() == row
				&& cursor.getOffset() == column
				&& end.getLine() == row
				&& end.getOffset() == column
				&& !unsaved) {
			return;
		}
		// While unsaved is true the early return above is skipped, so the first setCursor after
		// construction or setSaved(false) always stores and notifies.
		if (unsaved) {
			unsaved = false;
		}
		pendingStyleFlags = 0;
		setSelectionOrdered(row, column, row, column);
		note.notifyProgress(1);
	}

	@Override
	public void setSelection(int start, int startIndex, int end, int endIndex) {
		setSelectionAndRefresh(start, startIndex, end, endIndex, false);
	}

	@Override
	public void setSelectionAndRefresh(int startLine, int startOffset, int endLine, int endOffset, boolean refresh) {
		pendingStyleFlags = 0;
		if (unsaved) {
			unsaved = false;
		}
		// An unchanged range stores and notifies nothing, but pending flags and unsaved are still
		// cleared; refresh adds code 7 after code 1.
		if (cursor.getLine() != startLine
				|| cursor.getOffset() != startOffset
				|| end.getLine() != endLine
				|| end.getOffset() != endOffset) {
			setSelectionOrdered(startLine, startOffset, endLine, endOffset);
			note.notifyProgress(1);
			if (refresh) {
				note.notifyProgress(7);
			}
		}
	}

	/**
	 * The earlier position goes in cursor and the later in end, e.g. (3,1,1,4) stores cursor (1,4)
	 * and end (3,1).
	 */
	private final void setSelectionOrdered(int a, int b, int c, int d) {
		if (a < c || (a == c && b <= d)) {
			setCursorPosition(a, b);
			setAnchorPosition(c, d);
		} else {
			setCursorPosition(c, d);
			setAnchorPosition(a, b);
		}
	}


	@Override
	public void clearSelection() {
		// Marks the selection unsaved so the next setCursor is not skipped, then collapses to (0,
		// 0) without notifying.
		setSaved(false);
		setSelectionOrdered(0, 0, 0, 0);
	}

	@Override
	public void setSaved(boolean saved) {
		unsaved = !saved;
	}

	@Override
	public String toString() {
		if (isCollapsed()) {
			return "Cursor at :" + "(" + getCursor().getLine() + ", " + getCursor().getOffset() + ")";
		} else {
			return "Selection at ;" + "(" + getCursor().getLine() + ", " + getCursor().getOffset() + ")" + "to" + " (" + getEnd().getLine() + ", " + getEnd().getOffset() + ")";
		}
	}
}
