/*
 * Presents a NoteCore's paragraph list as one flat Editable that Android text input can read and
 * edit. Each paragraph fills getCursorSpan() slots of a running offset. locatePosition turns a
 * flat offset into a paragraph index and an offset inside that paragraph, and getOffset turns a
 * position back into a flat offset. Reads return the plain text of kind 0 paragraphs and a '\n'
 * for every other slot. Writes convert both ends with locatePosition and hand them to the note's
 * cursor inside an undo transaction. Spans live in a local list matched by reference and do not
 * move when the text changes.
 */
package cn.norvavio.note.edit.input;

import android.text.Editable;
import android.text.InputFilter;

import cn.norvavio.note.base.Logger;
import cn.norvavio.note.core.NoteCore;
import cn.norvavio.note.core.Paragraph;
import cn.norvavio.note.core.ParagraphContent;
import cn.norvavio.note.core.Selection2;
import cn.norvavio.note.core.UndoManager;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class NoteEditable implements Editable {
	private static final String TAG = NoteEditable.class.getSimpleName();
	NoteCore note;
	/**
	 * Cached when the object is built, and used by getChars and getCharAtOffset. locatePosition
	 * and getNoteLength read note.getLines() afresh on each call.
	 */
	List<Paragraph> paragraphs;
	private ArrayList<SpanEntry> spans = new ArrayList<SpanEntry>();
	/**
	 * These scratch pairs hold a paragraph index and an offset inside it, as filled by
	 * locatePosition. They are shared, so every new lookup overwrites them.
	 */
	int[] selStart = new int[2];
	int[] selEnd = new int[2];
	int[] position = new int[2];

	public NoteEditable(NoteCore note) {
		this.note = note;
		paragraphs = note.getLines();
	}

	/**
	 * After this call spans is null, so the span methods must not be called again.
	 */
	public void release() {
		if (spans != null) {
			spans.clear();
			spans = null;
		}
	}

	// ////////////////////////////////////////////////////////////////////////////////
	// Editable interface
	// ////////////////////////////////////////////////////////////////////////////////
	@Override
	public int length() {
		return getNoteLength();
	}

	@Override
	public char charAt(int index) {
		return getCharAtOffset(index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		char[] dest = new char[end - start];
		getChars(start, end, dest, 0);
		return new String(dest, 0, end - start);
	}

	@Override
	public void getChars(int start, int end, char[] dest, int destoff) {
		// Locates the first character and the last one (end - 1), then copies paragraph by
		// paragraph, treating the last offset as inclusive. Example: the first paragraph holds
		// "ab" with a span of 3 and the second holds "c". getChars(1,4) maps to (0,1) and (1,0),
		// copies 'b' and '\n' from the first paragraph, then 'c', giving "b\nc".
		try {
			locatePosition(position, start);
			int startPara = position[0];
			int startOffset = position[1];

			locatePosition(position, end - 1);
			int endPara = position[0];
			int endOffset = position[1];
			for (int i = startPara; i <= endPara; i++) {
				int offsetStart;
				int offsetEnd;
				Paragraph para = paragraphs.get(i);
				ParagraphContent paraContent = para.content;
				// Middle paragraphs copy every slot of their span, and slots past the text length
				// read as '\n'.
				offsetEnd = paraContent.getCursorSpan();
				if (i == endPara) {
					offsetEnd = endOffset + 1;
				}

				// Only a kind 0 paragraph holds text; every other kind reads as newlines across its whole span.
				boolean paraIsBreak = paraContent.getKind() != 0;
				String text = null;
				int paraLength = 0;
				if (!paraIsBreak) {
					text = paraContent.getTextRuns().getPlainText();
					paraLength = text.length();
				}
				if (i == startPara) {
					offsetStart = startOffset;
				} else {
					offsetStart = 0;
				}
				for (int j = offsetStart; j < offsetEnd; j++) {
					if (paraIsBreak) {
						dest[destoff] = '\n';
					} else if (j >= paraLength) {
						dest[destoff] = '\n';
					} else {
						dest[destoff] = text.charAt(j);
					}
					destoff++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setSpan(Object what, int start, int end, int flags) {
		// A span already present by reference is moved in place rather than added a second time.
		int count = spans.size();
		for (int i = 0; i < count; i++) {
			SpanEntry entry = spans.get(i);
			if (entry.span == what) {
				entry.start = start;
				entry.end = end;
				entry.flags = flags;
				return;
			}
		}
		SpanEntry entry = new SpanEntry();
		entry.span = what;
		entry.start = start;
		entry.end = end;
		entry.flags = flags;
		spans.add(entry);
	}

	@Override
	public void removeSpan(Object what) {
		int count = spans.size();
		// The index advances only when nothing was removed, so every entry with that reference is
		// removed.
		for (int i = 0; i < count;) {
			SpanEntry entry = spans.get(i);
			if (entry.span == what) {
				spans.remove(i);
				count--;
			} else {
				i++;
			}
		}
	}

	@Override
	public <T> T[] getSpans(int start, int end, Class<T> kind) {
		T[] result = null;
		if (kind == null) {
			result = ArrayPool.obtain(kind);
		} else {
			ArrayList<T> list = new ArrayList<T>();
			int count = spans.size();
			for (int i = 0; i < count; i++) {
				SpanEntry entry = spans.get(i);
				// Spans entirely outside [start, end] are skipped. When both ranges are non-empty,
				// spans that only touch at a boundary are skipped too. Example: span 2..5 matches
				// the query 5..5 but not 5..8.
				if (entry.start > end) {
					continue;
				}
				if (entry.end < start) {
					continue;
				}
				if (entry.start != entry.end && start != end) {
					if (entry.start == end) {
						continue;
					}
					if (entry.end == start) {
						continue;
					}
				}
				if (!kind.isInstance(entry.span)) {
					continue;
				}
				list.add((T) entry.span);
			}
			// With no match, the result comes from ArrayPool rather than a newly created array.
			if (list.size() == 0) {
				result = ArrayPool.obtain(kind);
			} else {
				result = list.toArray((T[]) (Array.newInstance(kind, list
						.size())));
			}
		}
		return result;
	}

	@Override
	public int getSpanStart(Object tag) {
		int count = spans.size();
		for (int i = 0; i < count; i++) {
			SpanEntry entry = spans.get(i);
			if (entry.span == tag) {
				return entry.start;
			}
		}
		// -1 means the object is not attached.
		return -1;
	}

	@Override
	public int getSpanEnd(Object tag) {
		int count = spans.size();
		for (int i = 0; i < count; i++) {
			SpanEntry entry = spans.get(i);
			if (entry.span == tag) {
				return entry.end;
			}
		}
		return -1;
	}

	@Override
	public int getSpanFlags(Object tag) {
		int count = spans.size();
		for (int i = 0; i < count; i++) {
			SpanEntry entry = spans.get(i);
			if (entry.span == tag) {
				return entry.flags;
			}
		}
		// An unknown span reports flags of 0.
		return 0;
	}

	@Override
	public int nextSpanTransition(int start, int limit, Class kind) {
		if (kind == null) {
			kind = Object.class;
		}
		int found = limit;
		int count = spans.size();
		for (int i = 0; i < count; i++) {
			SpanEntry entry = spans.get(i);
			int st = entry.start;
			int en = entry.end;
			if (st > start && st < found && kind.isInstance(entry.span)) {
				found = st;
			}
			if (en > start && en < found && kind.isInstance(entry.span)) {
				found = en;
			}
		}
		return found;
	}

	@Override
	public Editable replace(int st, int en, CharSequence source, int start,
			int end) {
		return replace(st, en, source.subSequence(start, end));
	}

	@Override
	public Editable replace(int startIndex, int endIndex, CharSequence text) {
		Logger.debug(TAG, String.format("replace  ----startIndex:%d --- endIndex:%d --- replace text:%s----len = %d", 
				startIndex, endIndex, text, text.length()));
		// Both flat offsets become paragraph positions, because the cursor edits in paragraph
		// terms. The transaction wraps one replaceWithText call, so undo reverts it as a single
		// MODIFY step.
		locatePosition(selStart, startIndex);
		locatePosition(selEnd, endIndex);
		note.getUndoManager().beginTransaction(UndoManager.OperationType.MODIFY);
		note.getCursor().replaceWithText(selStart[0], selStart[1], selEnd[0],
				selEnd[1], text);
		note.getUndoManager().endTransaction();
		return this;
	}

	@Override
	public Editable insert(int where, CharSequence source, int start, int end) {
		return replace(where, where, source.subSequence(start, end));
	}

	@Override
	public Editable insert(int where, CharSequence source) {
		return replace(where, where, source);
	}

	@Override
	public Editable delete(int st, int en) {
		// An empty range changes nothing and opens no undo transaction.
		if (st == en) {
			return this;
		} else {
			locatePosition(selStart, st);
			locatePosition(selEnd, en);
			// Deletions are recorded as BACKSPACE steps, separate from the MODIFY steps that
			// replace records.
			note.getUndoManager().beginTransaction(
					UndoManager.OperationType.BACKSPACE);
			note.getCursor().deleteRange(selStart[0], selStart[1],
					selEnd[0], selEnd[1]);
			note.getUndoManager().endTransaction();
		}
		return this;
	}

	@Override
	public Editable append(CharSequence text) {
		// Inserts at the last slot, not at length(). With a length of 5 the text goes in at offset
		// 4, ahead of the note's final slot.
		return insert(getNoteLength() - 1, text);
	}

	@Override
	public Editable append(CharSequence text, int start, int end) {
		return append(text.subSequence(start, end));
	}

	@Override
	public Editable append(char text) {
		return append("" + text);
	}

	@Override
	public void clear() {
		// Replaces the whole range with an empty string, so clearing undoes as one MODIFY step.
		replace(0, this.length(), "", 0, 0);
	}

	@Override
	public void clearSpans() {
		spans.clear();
	}

	/**
	 * Filters are ignored, and getFilters returns null.
	 */
	@Override
	public void setFilters(InputFilter[] filters) {
		
	}

	@Override
	public InputFilter[] getFilters() {
		return null;
	}

	public void updateSelection(int selStart, int selEnd) {
		locatePosition(this.selStart, selStart);
		locatePosition(this.selEnd, selEnd);
		// A negative offset yields a negative in-paragraph offset from locatePosition, and then
		// the cursor is left where it is.
		if (this.selStart[0] < 0 || this.selStart[1] < 0 || this.selEnd[0] < 0
				|| this.selEnd[1] < 0)
			return;
		note.getCursor().setSelectionAndRefresh(this.selStart[0], this.selStart[1],
				this.selEnd[0], this.selEnd[1], true);
	}

	private char getCharAtOffset(int offset) {
		Logger.debug(TAG, TAG + " getChar " + offset);
		// This default covers an index outside the list, a paragraph that is not kind 0, and an
		// offset past the text.
		char result = '\n';
		locatePosition(position, offset);
		int paraIndex = position[0];
		int offsetInParagraph = position[1];
		// Bounds are checked against the cached list, which locatePosition does not use.
		if ((paraIndex < 0) || (paraIndex >= paragraphs.size())) {
			return result;
		}
		ParagraphContent content = paragraphs.get(paraIndex).content;
		// only kind 0 holds text; every other kind reads as a line break
		if (content.getKind() != 0) {
			return result;
		}
		String str = content.getTextRuns().getPlainText();
		if ((offsetInParagraph >= 0) && (offsetInParagraph < str.length())) {
			return str.charAt(offsetInParagraph);
		}
		return result;
	}

	private void locatePosition(int[] result, int offset) {
		// Reads the lines fresh from the note, not the cached field, so the latest paragraph
		// list is used.
		List<Paragraph> paragraphs = note.getLines();
		int paraCount = paragraphs.size();
		int startOffset = 0;
		int endOffset;
		// Paragraph i covers [startOffset, startOffset + span). With spans of 3 and 2, offset 2
		// maps to (0,2) and offset 3 to (1,0).
		for (int i = 0; i < paraCount; i++) {
			Paragraph paragraph = paragraphs.get(i);
			int paraLength = paragraph.content.getCursorSpan();
			endOffset = startOffset + paraLength;
			if ((endOffset > offset)) {
				int offsetInParagraph = offset - startOffset;
				result[0] = i;
				result[1] = offsetInParagraph;
				return;
			}
			startOffset = endOffset;
		}

		// An offset at or past the total length falls back to the current cursor position. With a
		// total of 5, offset 5 returns wherever the cursor stands.
		Selection2 cursor = note.getCursor();
		result[0] = cursor.getCursor().getParagraphIndex();
		result[1] = cursor.getCursor().getOffset();
	}

	/**
	 * Uses the same span measure as locatePosition, so every offset from 0 to length() - 1 maps to
	 * a paragraph.
	 */
	private int getNoteLength() {
		Logger.debug(TAG, TAG + " getNoteLength ");
		List<Paragraph> paragraphs = note.getLines();
		int paraCount = paragraphs.size();
		int result = 0;
		for (int i = 0; i < paraCount; i++) {
			Paragraph paragraph = paragraphs.get(i);
			result += paragraphLength(paragraph);
		}
		return result;
	}

	private static int paragraphLength(Paragraph paragraph) {
		return paragraph.content.getCursorSpan();
	}

	/**
	 * Works as the inverse of locatePosition: the spans of all earlier paragraphs plus the offset
	 * inside the paragraph. With spans of 3 and 2, position (1,1) gives 4.
	 */
	public final static int getOffset(NoteCore note, Selection2.Position position) {
		Logger.debug(TAG, TAG + " getOffset ");
		List<Paragraph> paragraphs = note.getLines();
		int paraIndex = position.getParagraphIndex();
		int result = 0;
		for (int i = 0; i < paraIndex; i++) {
			Paragraph paragraph = paragraphs.get(i);
			result += paragraphLength(paragraph);
		}
		return result + position.getOffset();
	}

	/**
	 * One attached span, with start and end as flat offsets and flags stored exactly as given.
	 */
	static class SpanEntry {
		Object span;
		int start;
		int end;
		int flags;
	}
}
