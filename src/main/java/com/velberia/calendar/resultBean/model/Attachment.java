/*
 * Carries one file attached to an event as the server describes it: its id, address, title, MIME
 * type, icon link, size and time, each kept as text and read or written through plain accessors.
 */
package com.velberia.calendar.resultBean.model;

/**
 * A file attached to an event on the server; size and time travel as text.
 */
public class Attachment {
    private String fileId;
    private String fileUrl;
    private String title;
    private String mimeType;
    private String iconLink;
    /**
     * Kept as text, unlike the long size in AttachmentUploadResponse, so a caller that needs a
     * number has to parse it and cope with text that is not one.
     */
    private String fileSize;
    private String timestamp;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getIconLink() {
        return iconLink;
    }

    public void setIconLink(String iconLink) {
        this.iconLink = iconLink;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
