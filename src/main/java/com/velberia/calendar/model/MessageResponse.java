/*
 * A page of messages as Gson reads it: the JSON list under notifications becomes messages, next to
 * a cursor string and a version number.
 */
package com.velberia.calendar.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MessageResponse {

    /**
     * The JSON key is notifications, not messages.
     */
    @SerializedName("notifications")
    private List<Message> messages;

    private String cursor;
    private long version;

    public List<Message> getMessages() {
        return messages;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public String getCursor() {
        return cursor;
    }

    public void setCursor(String cursor) {
        this.cursor = cursor;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }
}
