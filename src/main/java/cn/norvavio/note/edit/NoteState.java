package cn.norvavio.note.edit;

import android.os.Bundle;

import cn.norvavio.note.edit.image.ImageFiles;

import java.io.File;

/**
 * Holds the note id, path and thumbnail for saving and restoring through a Bundle.
 */
public class NoteState {

	// Bundle Key
	public static String NOTE_ID_KEY = "NoteId";
	public static String NOTE_PATH_KEY = "NotePath";
	private static String NOTE_THUMB_FILE_KEY = "NoteThumbFileKey"; // 缩略图文件
	public static String CAMERA_OUTPUT_URI_KEY = "STATE_CAREMA_OUTPUT_URI";
	public static String ORIGIN_INTENT_KEY = "STATE_ORIGIN_INTENT";

	private String noteId; // id
	private String notePath; // 路径
	private String thumbFile; // 图片路径
    private String initialContent;

	public void set(String id, String path, String thumbFile) {
		set(id, path, thumbFile, null);
	}

	public void set(String id, String path, String thumbFile, String initialContent) {
		this.noteId = id;
		this.notePath = path;
		this.thumbFile = thumbFile;
		this.initialContent = initialContent;
	}

	/**
	 * The thumbnail is restored only if the note file for the saved path exists. Otherwise the old
	 * value stays. The initial content is not restored.
	 */
	public void restore(Bundle state) {
		noteId = state.getString(NOTE_ID_KEY);
		notePath = state.getString(NOTE_PATH_KEY);
		if (new File(ImageFiles.getNotePath(notePath)).exists()) {
			thumbFile = state.getString(NOTE_THUMB_FILE_KEY);
		}
	}

	/**
	 * Saves a type of 3 along with the id, path and thumbnail. initialContent is left out.
	 */
	public Bundle save() {
		Bundle state = new Bundle();
		state.putInt("type", 3);
		state.putString(NOTE_ID_KEY, noteId);
		state.putString(NOTE_PATH_KEY, notePath);
		state.putString(NOTE_THUMB_FILE_KEY, thumbFile);
		return state;
	}

	public String getNoteId() {
		return noteId;
	}

	public String getNotePath() {
		return notePath;
	}

    public String getInitialContent(){
        return initialContent;
    }
}
