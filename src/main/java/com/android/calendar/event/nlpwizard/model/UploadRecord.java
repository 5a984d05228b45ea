package com.android.calendar.event.nlpwizard.model;

/**
 * One row of the recordings still to upload or to delete (file_need_upload).
 */
public class UploadRecord {
    /**
     * Plain public fields with no checks; any value, null included, can be set.
     */
    public long id;
    public String name;
    public String localPath;
    public String type;
    public String deviceId;
    public String userId;
    public String description;
    public long createdTime;
    public int uploaded;
    public int deleted;
}
