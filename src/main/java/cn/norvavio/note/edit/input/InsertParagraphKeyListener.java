/*
 * A TextKeyListener, with no capitalization or autotext, that turns Enter into an editor command.
 * The Enter key down is consumed, and the key up sends ID_INSERT_PARAGRAPH to the action handler;
 * all other keys are typed by the superclass. Adding entries to keyCommands gives other keys the
 * same down-consumed, up-executed handling.
 */
package cn.norvavio.note.edit.input;

import android.text.Editable;
import android.text.InputType;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;

import java.util.HashMap;

import cn.norvavio.note.edit.action.EditActionHandler;

public class InsertParagraphKeyListener extends TextKeyListener {
	private HashMap<Integer, String> keyCommands = new HashMap<Integer, String>();
	EditActionHandler commandCenter;

	public InsertParagraphKeyListener(EditActionHandler commandCenter) {
		super(Capitalize.NONE, false);
		this.commandCenter = commandCenter;
		keyCommands.put(KeyEvent.KEYCODE_ENTER, "ID_INSERT_PARAGRAPH");
	}

	@Override
	public boolean onKeyDown(View view, Editable content, int keyCode,
			KeyEvent event) {

		boolean returnValue;
		boolean isCommandKey = isCommandKey(event);

		// Back and escape reach the superclass just as typed keys do.
		if (!isCommandKey && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
			returnValue = super.onKeyDown(view, content, keyCode, event);
		} else if (isCommandKey) {
			// Command keys are consumed here and run on key up.
			returnValue = true;
		} else {
			// Handle typing.
			returnValue = super.onKeyDown(view, content, keyCode, event);
		}
		
		return returnValue;
	}

	@Override
	public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
		// Runs on every key up, but only keys in keyCommands send a command; the superclass still
		// sees the event.
		runCommandForKey(event);
		return super.onKeyUp(view, text, keyCode, event);
	}

	private boolean isCommandKey(KeyEvent event) {
		String command = keyCommands.get(event.getKeyCode());
		if (command != null) {
			return true;
		}
		return false;
	}

	private void runCommandForKey(KeyEvent event) {
		String command = keyCommands.get(event.getKeyCode());
		if (command != null) {
			commandCenter.onCommand(command);
		}
	}
	
	@Override
	public int getInputType() {
		// Text, multi-line and sentence-capitalization flags are added to whatever the superclass
		// reports.
		int a = super.getInputType();
		a |= InputType.TYPE_CLASS_TEXT;
		a |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		a |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		return a;
	}
}
