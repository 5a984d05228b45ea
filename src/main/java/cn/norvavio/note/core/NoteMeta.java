package cn.norvavio.note.core;

/**
 * What the editor knows about the note it shows: the note id (title), its directory (summary),
 * the star state (kind), where it came from (extra) and the name of its thumbnail.
 */
public class NoteMeta {
    /**
     * title holds the note id and summary its directory, as the class comment says; the field
     * names do not.
     */
    private String title;
    private String summary;
    private int kind;
    private String extra;
    private String thumbnailName;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public int getKind() {
        return kind;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getThumbnailName() {
        return thumbnailName;
    }

    public void setThumbnailName(String thumbnailName) {
        this.thumbnailName = thumbnailName;
    }

    /** The note id, under which its pictures are kept by the note store. */
    public String getId() {
        return title;
    }
}
