/*
 * Holds the input state for one editor view: the NoteEditable built from the view's note, the key
 * listener, the IME options and the batch-edit counter. It creates the EditorInputConnection
 * instances that call back into it. onCreateInputConnection must run first, because it creates the
 * BatchState that batching and getExtractedText depend on. updateImeSelection reports the
 * selection and composing range to InputMethodManager only when no batch is open. release drops
 * the Editable and the view.
 */
package cn.norvavio.note.edit.input;

import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import cn.norvavio.note.base.AppContext;
import cn.norvavio.note.edit.KEditorView;

public class EditorInputState {
	/**
	 * setKeyListener sets this from the listener; it is TYPE_NULL when there is no listener.
	 */
	int inputType = 0;

	/**
	 * Refreshed by updateInputMethodType and read by finishComposingIfNeeded.
	 */
	InputMethodType inputMethodType = InputMethodType.InputMethodType_unknown;

	KEditorView editorView;// editorView的View
	/**
	 * The most recent connection; each onCreateInputConnection replaces it.
	 */
	InputConnection inputConnection;// editorView的InputConnection
	Editable editable;
	KeyListener keyListener;
	ImeOptions imeOptions;
	BatchState batchState;

	public EditorInputState(KEditorView editorView) {
		super();
		this.editorView = editorView;
		// The Editable is made once from the view's note, so editorView must not be null here.
		editable = new NoteEditable(editorView.getNote());
	}

	public void release() {
		if (editable != null) {
			((NoteEditable) editable).release();
			// After release, getEditable returns null and every connection method treats the text
			// as absent.
			editable = null;
		}
		editorView = null;
		imeOptions = null;
		batchState = null;
		keyListener = null;
	}

	public void updateInputMethodType() {
		if (editorView != null) {
			inputMethodType = InputMethodType.detectInputMethod(editorView);
		}
	}

	public void finishComposingIfNeeded() {
		// Only for these two detected input methods is pending composition finished on the current
		// connection.
		if (inputMethodType == InputMethodType.InputMethodType_bingime
				|| inputMethodType == InputMethodType.InputMethodType_gokeyboard) {
			if (inputConnection != null) {
				inputConnection.finishComposingText();
			}
		}
	}

	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		if (isInputEnabled()) {
			// Creating these here is what makes beginBatchEdit and getExtractedText work.
			this.ensureBatchState();
			ensureImeOptions();
			outAttrs.inputType = getInputType();
			outAttrs.imeOptions = this.imeOptions.imeOptions;
			inputConnection = new EditorInputConnection(this);
			outAttrs.initialSelStart = Selection.getSelectionStart(editable);
			outAttrs.initialSelEnd = Selection.getSelectionEnd(editable);
			outAttrs.initialCapsMode = inputConnection
					.getCursorCapsMode(getInputType());
			return inputConnection;
		}
		return null;
	}

	public void setKeyListener(KeyListener keyListener) {
		this.keyListener = keyListener;
		// The view is focusable, clickable and long-clickable only while a listener is set.
		applyFocusState();

		if (this.keyListener != null) {
			try {
				inputType = keyListener.getInputType();
			} catch (IncompatibleClassChangeError e) {
				inputType = EditorInfo.TYPE_CLASS_TEXT;
			}
			// Text-class listeners also get the multi-line flag.
			if ((inputType & EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_CLASS_TEXT) {
				inputType |= EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;
			}
		} else
			inputType = EditorInfo.TYPE_NULL;

		InputMethodManager imm = this.getInputMethodManager();
		// Input is restarted so the IME picks up the new input type.
		if (imm != null)
			imm.restartInput(editorView);
	}

	private void applyFocusState() {
		if (editorView != null) {
			if (keyListener != null) {
				editorView.setFocusable(true);
				editorView.setClickable(true);
				editorView.setLongClickable(true);
			} else {
				editorView.setFocusable(false);
				editorView.setClickable(false);
				editorView.setLongClickable(false);
			}
		}
	}

	public int getInputType() {
		return inputType;
	}

	void ensureImeOptions() {
		if (imeOptions == null) {
			imeOptions = new ImeOptions();
		}
	}

	void ensureBatchState() {
		if(batchState==null){
			batchState = new BatchState();
		}
	}

	public boolean isInputEnabled() {
		return true;
	}

	public void updateImeSelection() {
		if (editorView == null)
			return;
		// Reporting is skipped while a batch is open; endBatchEdit calls notifySelectionChanged at
		// nesting zero, so the report comes after the batch.
		if (batchState == null || batchState.nesting > 0) {
			return;
		}

		InputMethodManager imm = this.getInputMethodManager();
		if (imm != null) {
			int a = Selection.getSelectionStart(editable);
			int b = Selection.getSelectionEnd(editable);
			int ca = -1;
			int cb = -1;
			// The composing bounds stay -1 when there is no marker or the text is not Spannable.
			if (editable instanceof Spannable) {
				ca = EditorInputConnection.getComposingStart((Spannable) editable);
				cb = EditorInputConnection.getComposingEnd((Spannable) editable);
			}
			imm.updateSelection(editorView, a, b, ca, cb);
		}
	}

	public InputMethodManager getInputMethodManager() {
		return InputMethodHelper
				.getInputMethodManager(editorView == null ? AppContext
						.getContext() : editorView.getContext());
	}

	public void notifySelectionChanged() {
		updateImeSelection();
	}

	public KeyListener getKeyListener() {
		return keyListener;
	}

	public View getView() {
		return editorView;
	}

	public ExtractedText getExtractedText(ExtractedTextRequest request,
			int flags) {
		// Fills and returns the one ExtractedText held in BatchState; the call always passes -1 as
		// oldStart.
		return fillExtractedText(request, -1, -1, -1, batchState.extractedText) ? batchState.extractedText
				: null;
	}

	private boolean fillExtractedText(ExtractedTextRequest req,
			int oldStart, int oldEnd, int delta, ExtractedText et) {

		if (editable != null) {
			int a = oldStart;
			int b;
			if (a != -2) {
				final int len = editable.length() - 1;
				// A negative oldStart asks for text from offset 0; -2 uses oldEnd as given.
				if (oldStart < 0) {
					et.partialEndOffset = -1;
					et.partialStartOffset = -1;
					a = 0;
					b = len;
				} else {
					a = oldStart;
					b = oldEnd + delta;
				}
				et.partialStartOffset = a;
				et.partialEndOffset = b - delta;

				if (a > len) {
					a = len;
				} else if (a < 0) {
					a = 0;
				}

				if (b > len) {
					b = len;
				} else if (b < 0) {
					b = 0;
				}
			} else {
				b = oldEnd;
			}
			et.text = TextUtils.substring(editable, a, b);
		} else {
			et.partialStartOffset = 0;
			et.partialEndOffset = 0;
			et.text = "";
		}

		et.flags = 0;
		if (MetaKeyKeyListener.getMetaState(editable, 65536) != 0) {
			et.flags |= ExtractedText.FLAG_SELECTING;
		}
		// Offsets are reported from the start of the text, with the current selection.
		et.startOffset = 0;

		et.selectionStart = Selection.getSelectionStart(editable);
		et.selectionEnd = Selection.getSelectionEnd(editable);

		return true;
	}

	public Editable getEditable() {
		return editable;
	}
	
	public void restartInput(){
		if(editorView!=null){
			this.getInputMethodManager().restartInput(editorView);
		}
	}
	
	public void dispatchKey(KeyEvent e){
		if(editorView!=null)
			editorView.dispatchKeyEvent(e);
	}
	
	public void performContextMenuAction(int id){
		if(editorView!=null){
			// Framework context-menu ids map to editor command strings; any other id is ignored.
			switch (id) {
			case android.R.id.selectAll:
				editorView.getCommandCenter().onCommand("ID_SELECT_ALL");
				break;

			case android.R.id.cut:
				editorView.getCommandCenter().onCommand("ID_CUT");
				break;
			case android.R.id.copy:
				editorView.getCommandCenter().onCommand("ID_COPY");
				break;
			case android.R.id.paste:
				editorView.getCommandCenter().onCommand("ID_PASTE");
				break;
			default:
				break;
			}
		}
	}

	public static class ImeOptions {

		int imeOptions = EditorInfo.IME_ACTION_NONE;

		public ImeOptions() {

		}
	}

	public static class BatchState {
		/**
		 * The count of open batch edits; the selection is reported only at zero.
		 */
		int nesting;

		/**
		 * Reused for every getExtractedText call instead of making a new object.
		 */
		final ExtractedText extractedText = new ExtractedText();
	}

}
