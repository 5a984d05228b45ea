/*
 * Handles key callbacks for KEditorView. On key down, KeyNavigator, then delete-key handling, then
 * the input state's KeyListener each get a turn, and the first to return true ends the chain. On
 * key up, the listener goes first, and an unhandled DPAD_CENTER hides the soft keyboard. Volume
 * and headset keys are left unhandled. After release, every key-down and key-up returns false.
 */
package cn.norvavio.note.edit.input;

import android.text.Editable;
import android.text.Spannable;
import android.text.method.KeyListener;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;
import android.view.View;

import cn.norvavio.note.edit.KEditorView;

/**
 * 处理编辑器的按键事件<br>
 * 按下时依次交给KeyNavigator、删除键处理、KeyListener
 */
public class EditorKeyHandler implements KeyEvent.Callback {

	private KEditorView editorView;
	private EditorInputState inputState;

	public EditorKeyHandler(KEditorView editorView, EditorInputState inputState) {
		super();
		this.editorView = editorView;
		this.inputState = inputState;
	}

	public void release() {
		editorView = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		if (editorView == null || inputState == null) {
			return result;
		}

		switch (keyCode) {
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_HEADSETHOOK:
			// 音量键和耳机键不处理
			break;

		default:
			result = KeyNavigator.getInstance().onKey(editorView, event,
					keyCode, isShiftHeld(inputState.getEditable()));
			// Clears one-shot meta states in the Editable after the navigator has read the shift
			// state, whether or not it handled the key.
			MetaKeyKeyListener
					.adjustMetaAfterKeypress(inputState.getEditable());
			if (!result) {
				result = handleDefaultKey(editorView,	inputState.getEditable(), keyCode, event);
			}
			if (!result) {
				KeyListener keyListener = inputState.getKeyListener();
				if (keyListener != null) {
					result = keyListener.onKeyDown(editorView, inputState.getEditable(),
							keyCode, event);
				}
			}
			break;
		}
		return result;
	}

	public boolean handleDefaultKey(View view, Editable content, int keyCode, KeyEvent event){
		boolean result = false;
		// Delete keys become editor commands only while the note is editable; otherwise they fall
		// through to the listener.
		if (editorView == null || inputState == null || !editorView.getNote().getEditState().isEditable()) {
			return result;
		}

		// 应用自己的逻辑
		switch (keyCode) {
		// Backspace and forward delete send the same command.
		case KeyEvent.KEYCODE_DEL:
			editorView.getCommandCenter().onCommand("ID_DELETE");
			result = true;
			break;

		case KeyEvent.KEYCODE_FORWARD_DEL:
			editorView.getCommandCenter().onCommand("ID_DELETE");
			result = true;
			break;

		default:
			break;
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean result = false;
		if (editorView == null || inputState == null) {
			return result;
		}

		if (inputState.getKeyListener() != null
				&& inputState.getKeyListener().onKeyUp(editorView, inputState.getEditable(), keyCode,
						event)) {
			return true;
		}

		// Application key
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
			final View v = editorView;
			InputMethodHelper.hideKeyboardFromView(v);
			break;

		default:
			break;
		}

		return result;
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {

		// Every repeated-key event is reported as handled.
		return true;
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {

		return false;
	}

	private boolean isShiftHeld(Spannable content) {
		int shiftState = MetaKeyKeyListener.getMetaState(content,
				MetaKeyKeyListener.META_SHIFT_ON);
		// Only the value 1 counts as held; a locked shift (2) returns false.
		if (shiftState == 1) {
			return true;
		} else {
			return false;
		}
	}
}
