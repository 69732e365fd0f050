/*
 * Serializable record for a customer-service question: numeric id, text content, image address,
 * title, status, owner, type and a count of unread replies. Image, title and owner have setters
 * only, so they are written but never read through this class.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * 客服问题
 */
public class Question implements Serializable {
    /**
     * A long, matching the type of QuestionReply.questionId.
     */
    private long id;
    private String content;
    private String imgUrl;
    private String createTime;
    private String title;
    private String status;
    private String userId;
    private String type;
    /**
     * An int that defaults to 0, meaning no unread replies, until it is set.
     */
    private int unreadReply;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getUnreadReply() {
        return unreadReply;
    }

    public void setUnreadReply(int unreadReply) {
        this.unreadReply = unreadReply;
    }
}
