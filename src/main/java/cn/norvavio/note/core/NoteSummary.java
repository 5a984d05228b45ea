/*
 * Holds a note's title, body text and first picture path, each starting as an empty string, and
 * prints them on three labelled lines.
 */
package cn.norvavio.note.core;

public class NoteSummary {
    /** 笔记标题 */
    public String title;
    /** 笔记正文 */
    public String body;

    public String picturePath; /*第一张图片的文件路径*/

    public NoteSummary(){
        title = "";
        body = "";
        picturePath = "";
    }

    @Override
    public String toString() {
        return "title: " + title + "\n" +
                " body: " + body + "\n" +
                " first picture file path: " + picturePath;
    }

}
