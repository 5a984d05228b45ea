/*
 * Connects an input method to the note editor's Editable. Read calls answer questions about the
 * text around the selection. Write calls (commit, compose, delete, region changes) run between
 * beginBatchEdit and endBatchEdit, so the editor state's nesting counter returns to zero only
 * after the whole edit, and only then is the IME told the new selection. One shared marker span
 * flagged SPAN_COMPOSING tracks the composing text. commitOrCompose targets the composing region
 * if there is one, otherwise the selection, and then calls composeRange or replaceRange. Cursor
 * moves go through NoteEditable.updateSelection, and several optional InputConnection features
 * just return false.
 */
package cn.norvavio.note.edit.input;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CorrectionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputContentInfo;

import cn.norvavio.note.base.Logger;

public class EditorInputConnection implements InputConnection {
	private static final String TAG = null;
	/**
	 * Every method null-checks this before use; it supplies the Editable, the batch counter, the
	 * key listener and the view.
	 */
	EditorInputState editor;//editorView的InputState

	public EditorInputConnection(EditorInputState editor) {
		super();
		this.editor = editor;
	}

	/**
	 * 返回编辑器的 Editable
	 * 
	 * @return
	 */
	public Editable getCurrentEditable() {
		// A null result makes each caller return its "no text" value (null, 0 or false) instead of
		// touching the text.
		if (editor == null)
			return null;
		return editor.getEditable();
	}

	/************ InputConnection接口 ************/

	public CharSequence getTextBeforeCursor(int length, int flags) {
		Editable content = getCurrentEditable();
		if (content == null)
			return null;

		Logger.debug(TAG, "getTextBeforeCursor  length = " + length
				+ "  flags = " + flags);

		// The start is larger than the end when the selection was made backwards, so the two are
		// swapped and a is always the lower bound.
		int a = Selection.getSelectionStart(content);
		int b = Selection.getSelectionEnd(content);

		int tmp;
		if (a > b) {
			tmp = a;
			a = b;
			b = tmp;
		}

		// ensure valid offsets
		if (a <= 0) {
			// This also covers a selection of -1 (no selection span), so an unplaced cursor reads
			// as having nothing before it.
			return "";
		}

		// The request is cut to what exists: cursor at 3 with length 10 gives characters 0..3.
		if (length > a) {
			length = a;
		}

		return TextUtils.substring(content, a - length, a);
	}

	public CharSequence getTextAfterCursor(int length, int flags) {
		Editable content = getCurrentEditable();
		if (content == null)
			return null;

		Logger.debug(TAG, "getTextAfterCursor  length = " + length
				+ "  flags = " + flags);

		int a = Selection.getSelectionStart(content);
		int b = Selection.getSelectionEnd(content);

		int tmp;
		if (a > b) {
			tmp = a;
			a = b;
			b = tmp;
		}

		// ensure valid offsets
		if (b < 0) {
			// With no selection span, reading starts from offset 0.
			b = 0;
		}

		// The request is cut at the end of the text: a 10-character text with b=8 and length 5
		// gives characters 8..10.
		if (b + length > content.length()) {
			length = content.length() - b;
		}

		return TextUtils.substring(content, b, b + length);
	}

	public CharSequence getSelectedText(int flags) {
		Editable content = getCurrentEditable();
		if (content == null)
			return null;

		Logger.debug(TAG, "getSelectedText flags = " + flags);

		int a = Selection.getSelectionStart(content);
		int b = Selection.getSelectionEnd(content);

		int tmp;
		if (a > b) {
			tmp = a;
			a = b;
			b = tmp;
		}

		// An empty selection gives null, not an empty string.
		if (a == b)
			return null;

		return TextUtils.substring(content, a, b);
	}

	public int getCursorCapsMode(int reqModes) {
		Editable content = getCurrentEditable();
		if (content == null)
			return 0;

		int a = Selection.getSelectionStart(content);
		int b = Selection.getSelectionEnd(content);

		int tmp;
		if (a > b) {
			tmp = a;
			a = b;
			b = tmp;
		}

		// The caps mode is judged at the lower end of the selection.
		return TextUtils.getCapsMode(content, a, reqModes);
	}

	public ExtractedText getExtractedText(ExtractedTextRequest request,
			int flags) {
		if (editor == null)
			return null;
		Logger.debug(TAG, "getExtractedText flags = " + flags);
		// The answer is the ExtractedText held by the editor state's BatchState, filled again on
		// each call.
		return editor.getExtractedText(request, flags);
	}

	public boolean deleteSurroundingText(int beforeLength, int afterLength) {

		Editable editable = getCurrentEditable();
		if (editable == null)
			return false;

		// Both deletions run in one batch, so the IME gets one selection update at the end.
		this.beginBatchEdit();
		Logger.debug(TAG, "deleteSurroundingText  beforeLength = "
				+ beforeLength + "  afterLength = " + afterLength);

		int a = Selection.getSelectionStart(editable);
		int b = Selection.getSelectionEnd(editable);

		int tmp;
		if (a > b) {
			tmp = a;
			a = b;
			b = tmp;
		}

		// Both values are -1 when no composing marker is present.
		int ca = getComposingStart(editable);
		int cb = getComposingEnd(editable);
		if (cb < ca) {
			int fa = ca;
			ca = cb;
			cb = fa;
		}

		// With no composing region, the "after" deletion starts at the selection end. Otherwise
		// the range grows to cover both the selection and the composing text: a drops to the
		// composing start and cb rises to the selection end if that is larger.
		if (cb == -1 || ca == -1) {
			cb = b;
		} else {
			if (ca < a) {
				a = ca;
			}

			if (cb < b) {
				cb = b;
			}

		}

		// The "before" deletion stops at 0, and beforeLength becomes the count actually removed:
		// a=2, beforeLength=5 deletes 0..2, so beforeLength=2.
		if (beforeLength > 0) {
			int start = a - beforeLength;
			if (start < 0) {
				start = 0;
			}
			editable.delete(start, a);
			beforeLength = a - start;
		} else {
			beforeLength = 0;
		}

		if (afterLength > 0) {
			// The first deletion shifted later text left by beforeLength, so cb - beforeLength is
			// where the old cb now sits. For example, a=5, cb=7, before=2: 3..5 is removed and the
			// after-deletion starts at 5. The end is capped at the text length.
			int start = cb - beforeLength;
			int end = start + afterLength;
			editable.delete(start, end > editable.length() ? editable.length()
					: end);
		}
		this.endBatchEdit();

		return true;
	}

	public boolean deleteSurroundingTextInCodePoints(int beforeLength,
			int afterLength) {
		return false;
	}

	public boolean setComposingText(CharSequence text, int newCursorPosition) {

		boolean ret = false;
		Editable editable = getCurrentEditable();
		if (editable != null) {
			ret = true;
			this.beginBatchEdit();
			Logger.debug(TAG, "setComposingText  text = " + text
					+ "  newCursorPosition = " + newCursorPosition);
			// Passing true leaves the inserted text marked as the composing region.
			commitOrCompose(text, newCursorPosition, true);
			this.endBatchEdit();
		}
		return ret;
	}

	public boolean setComposingRegion(int start, int end) {

		Editable editable = getCurrentEditable();
		if (editable != null) {
			this.beginBatchEdit();
			Logger.debug(TAG, "setComposingRegion start = " + start + "  end = "
					+ end);
			// Old composing marks are removed before the new region is marked, so only one region
			// exists.
			clearComposingSpans(editable);

			int tmp;
			// The bounds are ordered and then clamped into 0..length: (8, -3) on a 5-character
			// text becomes (0, 5).
			if (start > end) {
				tmp = start;
				start = end;
				end = tmp;
			}

			int length = editable.length();

			if (start < 0) {
				start = 0;
			}

			if (end < 0) {
				end = 0;
			}

			if (start > length) {
				start = length;
			}

			if (end > length) {
				end = length;
			}

			// EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the region.
			editable.setSpan(composingSpanMarker, start, end, Spanned.SPAN_COMPOSING
					| Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			this.endBatchEdit();
		}
		return true;
	}

	public boolean finishComposingText() {
		Editable editable = getCurrentEditable();
		if (editable != null) {
			this.beginBatchEdit();
			Logger.debug(TAG, "finishComposingText start = "
					+ getComposingStart(editable) + "  end = "
					+ getComposingEnd(editable));
			// Finishing only removes the composing marks; the composed text stays as normal text.
			clearComposingSpans(editable);
			this.endBatchEdit();
		}
		return true;
	}

	public boolean commitText(CharSequence text, int newCursorPosition) {

		Editable editable = getCurrentEditable();
		if (editable == null) {
			return false;
		}
		this.beginBatchEdit();
		Logger.debug(TAG, "commitText  text = " + text
				+ "  newCursorPosition = " + newCursorPosition);
		// Passing false replaces the target range with plain text that carries no composing mark.
		commitOrCompose(text, newCursorPosition, false);
		this.endBatchEdit();
		return true;
	}

	public boolean commitCompletion(CompletionInfo text) {
		return false;
	}

	public boolean commitCorrection(CorrectionInfo correctionInfo) {
		return false;
	}

	public boolean setSelection(int start, int end) {
		Editable editable = this.getCurrentEditable();
		if (editable == null) {
			return false;
		}

		int strartPos = Selection.getSelectionStart(editable);
		int endPos = Selection.getSelectionEnd(editable);

		// An unchanged selection returns early without calling updateSelection.
		if (endPos == end && strartPos == start) {
			return true;
		}
		Logger.debug(TAG, "setSelection start = " + start + "  end = " + end);

		((NoteEditable) editable).updateSelection(start, end);
		return false;
	}

	public boolean performEditorAction(int editorAction) {
		return false;
	}

	public boolean performContextMenuAction(int id) {
		Logger.info(TAG, "performContextMenuAction "+id);
		if (editor == null)
			return false;
		this.beginBatchEdit();
		// The command runs inside a batch, so any selection change is reported once afterwards.
		editor.performContextMenuAction(id);
		this.endBatchEdit();
		return true;
	}

	public boolean beginBatchEdit() {
		if (editor != null) {
			EditorInputState.BatchState batchState = editor.batchState;
			// beginBatchEdit returns false until the editor state has created its BatchState in
			// onCreateInputConnection.
			if (batchState != null && batchState.nesting >= 0) {
				batchState.nesting++;
				Logger.debug(TAG,
						"beginBatchEdit ---InputMethodState nesting = "
								+ batchState.nesting);
				return true;
			}
		}
		return false;
	}

	public boolean endBatchEdit() {
		if (editor != null) {
			EditorInputState.BatchState batchState = editor.batchState;
			if (batchState != null && batchState.nesting > 0) {
				Logger.debug(TAG,
						"endBatchEdit ---InputMethodState nesting = "
								+ batchState.nesting);
				batchState.nesting--;
				// Only the outermost end notifies: begin, begin, end, end reports the selection
				// once, on the last end.
				if (batchState.nesting == 0) {
					editor.notifySelectionChanged();
				}
				return true;
			}
		}
		return false;
	}

	public boolean sendKeyEvent(KeyEvent event) {
		if (editor != null) {
			// The event is forwarded to the view's own key dispatch; the return value is false
			// either way.
			editor.dispatchKey(event);
		}
		return false;
	}

	public boolean clearMetaKeyStates(int states) {
		Editable editable = this.getCurrentEditable();
		if (editable == null) {
			return false;
		}

		// clear flags
		KeyListener keyListener = editor.getKeyListener();
		if (keyListener != null) {
			// A listener built against an older KeyListener interface may lack this method. The
			// AbstractMethodError is swallowed and the meta-state clearing is skipped.
			try {
				keyListener.clearMetaKeyState(editor.getView(), editable,
						states);
			} catch (AbstractMethodError ignored) {
			}
		}
		return true;
	}

	public boolean reportFullscreenMode(boolean enabled) {
		return false;
	}

	public boolean performPrivateCommand(String action, Bundle data) {
		return false;
	}

	public boolean requestCursorUpdates(int cursorUpdateMode) {
		return false;
	}

	public boolean commitContent(@NonNull InputContentInfo inputContentInfo,
                                 int flags, @Nullable Bundle opts) {
		return false;
	}

	public Handler getHandler() {
		return null;
	}

	public void closeConnection() {

	}

	/**
	 * One instance is shared by every Editable; setComposingSpan finds it by identity.
	 */
	static final Object composingSpanMarker = new NoCopyMarkerSpan();

	/**
	 * Returns -1 when the marker is not attached to the text.
	 */
	public static int getComposingStart(Spannable text) {
		return text.getSpanStart(composingSpanMarker);
	}

	public static int getComposingEnd(Spannable text) {
		return text.getSpanEnd(composingSpanMarker);
	}

	/**
	 * 使用ca、cb记录Composing的位置，a,b记录commit的位置
	 * 
	 * @param text
	 * @param newCursorPosition
	 * @param composing
	 */
	private void commitOrCompose(CharSequence text, int newCursorPosition,
			boolean composing) {
		Editable editable = getCurrentEditable();
		int a, b, ca, cb, sel;
		ca = getComposingStart(editable);
		cb = getComposingEnd(editable);

		// The composing bounds are ordered so that ca is the lower one.
		if (cb < ca) {
			sel = ca;
			ca = cb;
			cb = sel;
		}

		// With no composing region, the target is the selection, clamped to 0 or more and ordered.
		if (cb == -1 || ca == -1) {
			a = Selection.getSelectionStart(editable);
			b = Selection.getSelectionEnd(editable);
			if (a < 0) {
				a = 0;
			}

			if (b < 0) {
				b = 0;
			}

			if (b < a) {
				sel = a;
				a = b;
				b = sel;
			}
		} else {
			// commit放置的位置为原先区域的左侧边界
			a = ca;
			b = cb;
			// The old marks are removed before the edit; composeRange adds a new mark over the new
			// text.
			clearComposingSpans(editable);
		}

		if (composing) {
			composeRange(a, b, text);
		} else {
			replaceRange(a, b, text);
		}

		// The cursor is moved only for a non-positive newCursorPosition on an empty range, counted
		// from the insert point a. For example, a=4 with -1 gives 3. The result is kept between 0
		// and length-1; otherwise the selection stays where the replace left it.
		if (newCursorPosition <= 0 && a == b) {
			// 将cursor移到相对插入位置的偏移处，超出结尾时放置到最后一个字符
			newCursorPosition += a;
			if (newCursorPosition >= editable.length()) {
				newCursorPosition = editable.length() - 1;
			}
			if (newCursorPosition < 0) {
				newCursorPosition = 0;
			}
			((NoteEditable) editable).updateSelection(newCursorPosition,
					newCursorPosition);
		}
	}

	private void replaceRange(int start, int end, CharSequence text) {
		Editable editable = getCurrentEditable();
		editable.replace(start, end, text);
	}

	private void composeRange(int start, int end, CharSequence text) {
		Editable editable = getCurrentEditable();
		// The composing span is placed once the text has changed, covering the new text from
		// start, so its end never lies past the text length.

		int len = end - start;
		int tlen = text.length();

		// 新旧内容前缀相同时只修改不同的部分
		if (tlen > len) {
			CharSequence content = editable.subSequence(start, end);
			CharSequence add = text.subSequence(0, len);
			// The old range is a prefix of the new text, so only the tail is inserted: old "ab",
			// new "abc" appends "c", and the mark covers start..start+3.
			if (CharSequenceUtils.contentEquals(content, add)) {
				// The start index works out to len, so this is the part of text past the old
				// length.
				CharSequence more = text.subSequence(tlen - (tlen - len), tlen);
				editable.replace(end, end, more);
				setComposingSpan(editable, start, start + tlen);
				return;
			}

		} else if (tlen < len) {
			CharSequence content = editable.subSequence(start, end);
			content = content.subSequence(0, tlen);
			// The new text is a prefix of the old range, so only the surplus end is deleted: old
			// "abc", new "ab" removes end-1..end.
			if (CharSequenceUtils.contentEquals(content, text)) {
				editable.delete(end - (len - tlen), end);
				setComposingSpan(editable, start, start + tlen);
				return;
			}
		} else if (len == tlen) {
			CharSequence content = editable.subSequence(start, end);
			// The text is unchanged, so it is only marked again and the cursor is placed at its
			// end.
			if (CharSequenceUtils.contentEquals(content, text)) {
				setComposingSpan(editable, start, start + tlen);
				((NoteEditable) editable).updateSelection(end, end);
				return;
			}
		}
		// When no prefix matches, the whole range is replaced.
		editable.replace(start, end, text);
		setComposingSpan(editable, start, start + tlen);
	}

	/**
	 * 删除content中的composingSpanMarker以及其他composing flag的span
	 * 
	 * @param content
	 */
	public static final void clearComposingSpans(Spannable content) {
		content.removeSpan(composingSpanMarker);

		// now see if the composing region coincides with some other
		// span that we need to remove
		Object spans[] = content.getSpans(0, content.length(), Object.class);

		if (spans != null) {
			for (int i = spans.length - 1; i >= 0; i--) {
				Object span = spans[i];

				if ((content.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) {
					content.removeSpan(span);
				}
			}
		}
	}

	public static void setComposingSpan(Spannable content, int a, int b) {
		// Any placement of the marker overlapping a..b is removed before it is set again over
		// a..b.
		Object[] spans = content.getSpans(a, b, Object.class);
		if (spans != null) {
			for (int i = spans.length - 1; i >= 0; i--) {
				Object span = spans[i];
				if (span == composingSpanMarker) {
					content.removeSpan(span);
				}
			}
		}
		content.setSpan(composingSpanMarker, a, b, Spanned.SPAN_COMPOSING
				| Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

}
