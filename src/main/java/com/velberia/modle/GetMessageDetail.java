package com.velberia.modle;

/**
 * One message of the feedback server's list; dateline reads "yyyy-MM-dd HH:mm:ss", messagetype
 * "0" text or "1" image (content is then the image path on the server), role "1" the user.
 */
public class GetMessageDetail {
    /**
     * All fields are strings, messagetype and role included, so compare them as text, e.g. "1".
     */
    private String messageid;
    private String content;
    private String messagetype;
    private String dateline;
    private String role;

    public String getMessageid() {
        return messageid;
    }

    public String getContent() {
        return content;
    }

    public String getMessagetype() {
        return messagetype;
    }

    public String getDateline() {
        return dateline;
    }

    public String getRole() {
        return role;
    }
}
