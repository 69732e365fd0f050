/*
 * Builds server endpoint URLs by appending fixed relative paths to one base address held in a
 * process-wide singleton. init must run first. Until then getGameInfo returns null, and each
 * getter returns only the bare relative path, because the base starts as an empty string. Getters
 * whose path ends in a slash are prefixes that callers finish with an id, as the payment URL in
 * GooglePayActivity does.
 */
package com.draviza.sdk.api;

import com.draviza.sdk.api.model.GameInfo;

/**
 * 接口地址：所有地址都在 server_address 之下
 */
public class ApiUrls {

    private GameInfo gameInfo;
    private String serverAddress = "";

    /**
     * Private, so the holder's instance is the only one; the JVM creates it once, lazily, on the
     * first getInstance call.
     */
    private ApiUrls() {
    }

    private static class SingletonHolder {
        private static final ApiUrls INSTANCE = new ApiUrls();
    }

    public static ApiUrls getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void init(GameInfo gameInfo, String serverAddress) {
        this.gameInfo = gameInfo;
        this.serverAddress = serverAddress.endsWith("/") ? serverAddress : serverAddress + "/";
    }

    public GameInfo getGameInfo() {
        return gameInfo;
    }

    /**
     * Plain concatenation, so every path here is written without a leading slash to avoid a double
     * slash after the base.
     */
    private String url(String path) {
        return serverAddress + path;
    }

    // 帐号
    public String getRegisterUrl() {
        return url("v1/accounts/registrations");
    }

    public String getLoginUrl() {
        return url("v1/accounts/sessions");
    }

    public String getAccountsUrl() {
        return url("v1/accounts");
    }

    public String getV2EmailsUrl() {
        return url("v2/emails");
    }

    public String getEmailUrl() {
        return url("v1/emails/");
    }

    public String getV2MobilesUrl() {
        return url("v2/mobiles/");
    }

    public String getMobileUrl() {
        return url("v1/mobiles/");
    }

    public String getV2CipherCodesUrl() {
        return url("v2/cipher-codes");
    }

    public String getCipherCodeRetrieveUrl() {
        return url("v1/cipher-codes/retrievals");
    }

    public String getMobileRetrieveUrl() {
        return url("v1/mobiles/retrievals");
    }

    public String getBindPhoneStatusUrl() {
        return url("v1/bindings/mobile");
    }

    public String getBindEmailStatusUrl() {
        return url("v1/bindings/email");
    }

    public String getSendBindMobileCodeUrl() {
        return url("v1/bindings/mobile/codes");
    }

    public String getValidateBindMobileUrl() {
        return url("v1/bindings/mobile/validations");
    }

    public String getSendBindEmailCodeUrl() {
        return url("v1/bindings/email/codes");
    }

    public String getValidateBindEmailUrl() {
        return url("v1/bindings/email/validations");
    }

    // 客服
    public String getComplaintsUrl() {
        return url("v1/complaints");
    }

    public String getComplaintListUrl() {
        return url("v1/complaints/list");
    }

    public String getComplaintUrl() {
        return url("v1/complaints/");
    }

    public String getClosedComplaintUrl() {
        return url("v1/complaints/closed/");
    }

    public String getReplicationsUrl() {
        return url("v1/replications");
    }

    public String getReplicationUrl() {
        return url("v1/replications/");
    }

    public String getReplicationRatingUrl() {
        return url("v1/replications/ratings/");
    }

    public String getFilesTokenUrl() {
        return url("v1/files/token");
    }

    // 订单
    public String getOrderDetailUrl() {
        // Prefix only. Order "o-1" plus "/payments" gives ".../v1/orders/o-1/payments".
        return url("v1/orders/");
    }

    // 配置、角色、推送
    public String getSdkConfigUrl() {
        return url("v1/configs");
    }

    public String getRoleInfoUrl() {
        return url("v1/roles");
    }

    public String getFcmTokenUrl() {
        return url("v1/fcm-tokens");
    }
}
