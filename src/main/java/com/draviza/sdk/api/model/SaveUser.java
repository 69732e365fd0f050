/*
 * Account name and password pair; the password can be set, but this class has no getter for it.
 */
package com.draviza.sdk.api.model;

/**
 * 记住的帐号密码
 */
public class SaveUser {
    private String account;
    private String pwd;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
