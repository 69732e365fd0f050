/*
 * One reply in a question thread, linked to its question through questionId. Unlike Question it
 * does not implement Serializable, so it cannot travel as a Serializable extra.
 */
package com.draviza.sdk.api.model;

/**
 * 问题的回复，fromUser 0 为玩家，1 为客服
 */
public class QuestionReply {
    private long id;
    private long questionId;
    private String content;
    private String createTime;
    private String userId;
    private String userName;
    /**
     * As an int it defaults to 0, the player value, until it is set, so an unset reply reads as
     * coming from the player.
     */
    private int fromUser;
    /**
     * Whole stars held as an int, while RatingDialog.RatingCallback reports a float, so a value
     * taken from there has to be converted, for example 4.0f to 4.
     */
    private int stars;
    private String managerAccount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getQuestionId() {
        return questionId;
    }

    public void setQuestionId(long questionId) {
        this.questionId = questionId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getFromUser() {
        return fromUser;
    }

    public void setFromUser(int fromUser) {
        this.fromUser = fromUser;
    }

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public String getManagerAccount() {
        return managerAccount;
    }

    public void setManagerAccount(String managerAccount) {
        this.managerAccount = managerAccount;
    }
}
