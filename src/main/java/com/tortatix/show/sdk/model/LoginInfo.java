/*
 * Result subclass holding Sid and Uuid strings, both null until filled in; toString gives JSON
 * through JsonUtil.
 */
package com.tortatix.show.sdk.model;

import com.tortatix.show.sdk.utils.JsonUtil;

/**
 * 登录结果
 */
public class LoginInfo extends Result {

    String Sid;
    String Uuid;

    public String getSid() {
        return Sid;
    }

    public String getUuid() {
        return Uuid;
    }

    @Override
    public String toString() {
        return JsonUtil.toJson(this);
    }
}
