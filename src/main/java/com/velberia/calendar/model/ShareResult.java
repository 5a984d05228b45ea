package com.velberia.calendar.model;

/**
 * A share link and the WeChat mini-program path that opens it.
 */
public class ShareResult {
    /**
     * There is no setter or constructor, so these fields are only ever set reflectively.
     */
    private String shareUrl;
    private String wxAppPath;

    public String getShareUrl() {
        return shareUrl;
    }

    public String getWxAppPath() {
        return wxAppPath;
    }
}
