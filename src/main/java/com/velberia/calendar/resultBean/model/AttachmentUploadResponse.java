/*
 * Holds what the server returns for an uploaded file: its id, address, numeric size and MIME type,
 * each through plain accessors.
 */
package com.velberia.calendar.resultBean.model;

/**
 * The server's answer to an uploaded file.
 */
public class AttachmentUploadResponse {
    private String fileId;
    private String fileUrl;
    /**
     * A long here, while Attachment keeps its size as text, so copying it into an Attachment needs
     * a conversion.
     */
    private long fileSize;
    private String mimeType;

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

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
