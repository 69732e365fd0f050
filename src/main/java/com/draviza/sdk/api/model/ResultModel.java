/*
 * Status vocabulary and a plain result holder. The key constants match the "desc", "data" and
 * "code" fields that CustomerServiceApi reads from each JSON reply, and the int constants are
 * compared against "code". A new instance has status 0, which equals SUCCESS_CODE until
 * setFailCode or setStatusCode changes it.
 */
package com.draviza.sdk.api.model;

public class ResultModel {
    public final static String MSG_KEY = "desc";
    public final static String RESULT_KEY = "data";
    public final static String STATUS_CODE_KEY = "code";
    public final static int SUCCESS_CODE = 0;
    public final static int FAIL_CODE = 1;

    public static final int ACCOUNT_EXIST = 2; // 帐号已存在
    /**
     * Same value as ACCOUNT_EXIST, so a code of 2 alone does not show which of the two is meant.
     */
    public static final int ACCOUNT_OR_PWD_ERROR_CODE = 2;
    public static final int ACCOUNT_BIND_EXIST = 510018; // 绑定帐号已存在
    public static final int GOOGLE_BILLING_UNAVAILABLE = 10001;

    public static final int ORDER_EXIST = 510008; // 订单已存在
    public static final int ORDER_IS_NOT_EXIST = 510024; // 订单不存在
    public static final int PARAM_ERROR = 50001; // 参数错误
    public static final int USER = 10001; // 用户错误
    public static final int USER_IS_NOT_EXIST = 510004; // 用户不存在

    public static final int REFRESH_TOKEN = 110013;

    private String msg;
    private int statusCode;
    private Object data;


    public void setFailCode(){
        statusCode = FAIL_CODE;
    }
    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
