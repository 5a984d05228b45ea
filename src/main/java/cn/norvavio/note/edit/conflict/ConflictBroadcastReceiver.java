/*
 * Shows a conflict dialog when a conflict-note broadcast arrives with a non-empty file path,
 * passing on the note and user id given at construction; while this receiver's earlier dialog is
 * still showing, later broadcasts are ignored.
 */
package cn.norvavio.note.edit.conflict;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.norvavio.note.core.NoteCore;

public class ConflictBroadcastReceiver extends BroadcastReceiver {

	private NoteCore noteInfo;
	private String userId;
	/**
	 * Last dialog created, kept so the next broadcast can check whether it is still on screen.
	 */
	ConflictDialog conflictDialog;

	public ConflictBroadcastReceiver(NoteCore noteInfo, String userId) {
		this.noteInfo = noteInfo;
		this.userId = userId;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals("cn.norvavio.note.noteservice.broadcast.CONFLICT_NOTE")) {
			if (conflictDialog != null && conflictDialog.isShowing()) {
				return;
			}
			String filepath = intent
					.getStringExtra("cn.norvavio.note.noteservice.NOTE_CONFLICT_PATH");
			if (filepath != null && filepath.length() > 0) {
				conflictDialog = new ConflictDialog(context, noteInfo,
						filepath, userId);
				conflictDialog.show();
			}
		}
	}

}
