/*
 * Serializable holder for a logged-in user: id, account, token, login type and contact fields.
 * LoginFragment receives one in its login callback, stores it with PrefStore, publishes its token
 * as event 4 and passes its id with event 50.
 */
package com.draviza.sdk.api.model;

import java.io.Serializable;

/**
 * DraviZa 用户（登录返回的 data）
 */
public class MAPIUser implements Serializable {
    private String id;
    private String account;
    private String password;
    private String token;
    private String openType;
    private String nickName;
    private String mobile;
    private String email;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    /**
     * No getter exists for the password, so nothing reads it back through this class.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * openType is plain text; the values it can take are not defined here.
     */
    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
