/*
 * Wraps three asynchronous server calls and a login parser around the shared NetworkClient, taking
 * addresses from ApiUrls and local state from PrefStore. Results arrive only through callbacks,
 * never as return values. loadSdkConfig stores the parsed config and publishes event 31.
 * submitRoleInfo needs a stored current user for its token and saves the role locally only after
 * the server accepts it. uploadFcmToken just logs the outcome. Every failure is logged and never
 * raised to the caller.
 */
package com.draviza.sdk.api;

import android.app.Activity;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.lib.network.GsonHelper;
import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.util.PrefStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * sdk 配置、角色信息、推送 token 接口
 */
public class UserApi {

    private UserApi() {
    }

    private static class SingletonHolder {
        private static final UserApi INSTANCE = new UserApi();
    }

    public static UserApi getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * 读取 sdk 配置，保存后发布事件 31（activity, config）
     */
    public void loadSdkConfig(final Activity activity) {
        NetworkClient.getInstance().get(ApiUrls.getInstance().getSdkConfigUrl(), null, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject rspJson) {
                // A missing code counts as FAIL_CODE, and a success code without a data object is
                // also treated as a failure, so event 31 is published only with a parsed config.
                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                JSONObject data = rspJson.optJSONObject("data");
                if (code != ResultModel.SUCCESS_CODE || data == null) {
                    LogHelper.logError("load sdk config failed: " + code + ", " + rspJson.optString("desc"));
                    return;
                }
                // Gson maps the data object onto SDKConfig by field name. The config is saved
                // before the event is published, so listeners reading PrefStore see the new
                // values.
                SDKConfig config = GsonHelper.getGson().fromJson(data.toString(), SDKConfig.class);
                PrefStore.setSdkConfig(activity, config);
                EventPublisher.instance().publish(31, activity, config);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Transport errors only log; no event is published, so anything waiting for event
                // 31 hears nothing.
                LogHelper.logError("load sdk config failed: " + errorCode + ", " + errorMsg);
            }
        });
    }

    /**
     * 提交当前用户的角色信息，成功后保存到本地
     */
    public void submitRoleInfo(final Activity activity, final String roleId, final String roleName,
                               final String serverId, final String serverName, String roleLevel) {
        // Without a logged-in user there is no token to send, so the request is skipped entirely.
        MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null) {
            LogHelper.logError("submit role info: no login user");
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("roleId", roleId);
        params.put("roleName", roleName);
        params.put("serverId", serverId);
        params.put("serverName", serverName);
        // roleLevel goes to the server, but it is not kept in the local RoleInfo below.
        params.put("roleLevel", roleLevel);
        NetworkClient.getInstance().postWithToken(ApiUrls.getInstance().getRoleInfoUrl(), params, user.getToken(), new JsonCallback() {
            @Override
            public void onSuccess(JSONObject rspJson) {
                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                if (code != ResultModel.SUCCESS_CODE) {
                    LogHelper.logError("submit role info failed: " + code + ", " + rspJson.optString("desc"));
                    return;
                }
                // serverId and serverName are stored as the zone id and zone name, and the local
                // copy is written only when the reply has a success code.
                RoleInfo roleInfo = new RoleInfo();
                roleInfo.setRoleId(roleId);
                roleInfo.setRoleName(roleName);
                roleInfo.setZoneId(serverId);
                roleInfo.setZoneName(serverName);
                PrefStore.setRoleInfo(activity, roleInfo);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                LogHelper.logError("submit role info failed: " + errorCode + ", " + errorMsg);
            }
        });
    }

    /**
     * 登录返回的 data 转为用户
     */
    public MAPIUser parseUser(JSONObject userJson) {
        // optString turns any missing key into an empty string, so no field is null; a response
        // without "token" gives a user whose token is "".
        MAPIUser user = new MAPIUser();
        user.setId(userJson.optString("id"));
        user.setAccount(userJson.optString("account"));
        user.setToken(userJson.optString("token"));
        user.setOpenType(userJson.optString("openType"));
        user.setNickName(userJson.optString("nickName"));
        user.setMobile(userJson.optString("mobile"));
        user.setEmail(userJson.optString("email"));
        return user;
    }

    /**
     * 上传推送 token
     */
    public void uploadFcmToken(String token, String subjectId) {
        Map<String, String> params = new HashMap<>();
        params.put("fcmToken", token);
        params.put("subjectId", subjectId);
        // Posted without a user token, and no current user is read.
        NetworkClient.getInstance().post(ApiUrls.getInstance().getFcmTokenUrl(), params, new JsonCallback() {
            @Override
            public void onSuccess(JSONObject rspJson) {
                // Only the server code is logged, at debug level; a missing code shows as
                // FAIL_CODE.
                LogHelper.logDebug("upload fcm token: " + rspJson.optInt("code", ResultModel.FAIL_CODE));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                LogHelper.logError("upload fcm token failed: " + errorCode + ", " + errorMsg);
            }
        });
    }
}
