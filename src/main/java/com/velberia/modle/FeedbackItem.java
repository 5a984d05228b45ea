package com.velberia.modle;

/**
 * Plain holder for one message; every field may be null. Content has a getter but no setter, so
 * after creation it can only be set through the constructor.
 */
public class FeedbackItem {
    // 消息的ID
    private String messageId = null;
    // 消息类型
    private String type = null;
    // 角色
    private String role = null;
    // 内容
    private String content = null;

    public FeedbackItem() {

    }

    public FeedbackItem(String id, String type, String role, String content) {
        this.messageId = id;
        this.type = type;
        this.role = role;
        this.content = content;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }
}
