/*
 * Holds the editor's facts about a note as plain fields with getters and setters and no logic of
 * its own: id, directory path, star state, origin and thumbnail name. getId returns the same field
 * as getNoteId.
 */
package cn.norvavio.note.core;

/**
 * What the editor knows about the note it shows: the note id, its directory (the note path),
 * the star state, where it came from (the origin) and the name of its thumbnail.
 */
public class NoteMeta {
    private String noteId;
    private String notePath;
    private int starState;
    private String origin;
    private String thumbnailName;

    public String getNoteId() {
        return noteId;
    }

    public void setNoteId(String noteId) {
        this.noteId = noteId;
    }

    public String getNotePath() {
        return notePath;
    }

    public void setNotePath(String notePath) {
        this.notePath = notePath;
    }

    public int getStarState() {
        return starState;
    }

    public void setStarState(int starState) {
        this.starState = starState;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    public String getThumbnailName() {
        return thumbnailName;
    }

    public void setThumbnailName(String thumbnailName) {
        this.thumbnailName = thumbnailName;
    }

    /** The note id, under which its pictures are kept by the note store. */
    public String getId() {
        return noteId;
    }
}
