/*
 * Builds on SdkTestBase, whose login() stores user 42 with token-42 as the current user. The tests
 * check that logout clears the user and role and publishes 13, or 14 when nobody is logged in.
 * submitRoleData must post the role and save it. Several AccountApi calls are checked for how each
 * failure reaches the callback's code and message. The remaining tests cover CustomDialog's
 * cancelable flag and an RsaCrypto round trip.
 */
package com.draviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draviza.sdk.api.AccountApi;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.draviza.CustomDialog;
import com.draviza.sdk.draviza.callback.PairCallback;
import com.draviza.sdk.draviza.callback.RetryCallback;
import com.draviza.sdk.draviza.callback.TokenCallback;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.PrefStore;
import com.draviza.sdk.util.RsaCrypto;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Map;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** logout, role info, AccountApi's answers to an expired token, an HTTP error, a dropped answer, no current
 * user and a refused code; the SDK's dialog and RSA helper. */
@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest extends SdkTestBase {

    @Test
    public void logoutClearsUserAndRoleThenPublishes13_withoutUser14() throws Exception {
        login();
        PrefStore.setRoleInfo(activity, new RoleInfo());
        // With a user logged in, logout removes both the user and the saved role, then publishes
        // 13.
        DraviZaSdk.defaultSdk().logout(activity, null);
        assertNull(PrefStore.getCurrentUser(activity));
        assertNull(PrefStore.getRoleInfo(activity));
        assertEquals("13", events.get(events.size() - 1));

        // A second logout finds no current user and publishes 14 with the reason text.
        DraviZaSdk.defaultSdk().logout(activity, null);
        assertEquals("14:帐号已登出", events.get(events.size() - 1));
    }

    @Test
    public void submitRoleDataPostsRoleWithTokenAndSavesIt() throws Exception {
        login();
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"desc\":\"ok\"}"));
        DraviZaSdk.defaultSdk().submitRoleData(activity, new SDKParams().put("role_id", "r7").put("role_name", "勇者")
                .put("role_level", "12").put("zone_id", "s1").put("zone_name", "一服"));

        // Waits up to five seconds for the role POST to arrive.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST /v1/roles HTTP/1.1", request.getRequestLine());
        assertEquals("token-42", request.getHeader("accessToken"));
        // The body maps role_id to roleId, zone_id to serverId and zone_name to serverName, and
        // keeps names such as 勇者 intact as UTF-8.
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        assertEquals("r7", body.getString("roleId"));
        assertEquals("勇者", body.getString("roleName"));
        assertEquals("s1", body.getString("serverId"));
        assertEquals("一服", body.getString("serverName"));
        assertEquals("12", body.getString("roleLevel"));

        // The role is saved only when the answer is handled on the main looper, so the test waits
        // before reading it.
        waitFor(() -> PrefStore.getRoleInfo(activity) != null);
        RoleInfo role = PrefStore.getRoleInfo(activity);
        assertEquals("r7", role.getRoleId());
        assertEquals("一服", role.getZoneName());
    }

    @Test
    public void expiredTokenServerErrorAndMissingUser() throws Exception {
        final List<String> errors = new ArrayList<>();
        login();
        TokenCallback callback = new TokenCallback() {
            @Override
            public void onSuccess(String msg) {
                errors.add("success");
            }

            @Override
            public void onError(int code, String msg) {
                errors.add(code + " " + msg);
            }
        };
        // Code 110013 reaches onError with that code, and its message becomes "110013:" followed
        // by the account-exception text instead of the server's desc.
        server.enqueue(new MockResponse().setBody("{\"code\":110013,\"desc\":\"token expired\"}"));
        AccountApi.getInstance().changePassword(activity, "old111", "new222", "phone-token", callback);
        assertEquals("/v2/cipher-codes", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        waitFor(() -> errors.size() == 1);
        assertEquals("110013 110013:" + activity.getString(R.string.bbg_tips_account_exception), errors.get(0));

        // An HTTP 500 gives code 500 and the message "500:" plus the status reason MockWebServer
        // sends.
        server.enqueue(new MockResponse().setResponseCode(500));
        AccountApi.getInstance().changePassword(activity, "old111", "new222", "phone-token", callback);
        waitFor(() -> errors.size() == 2);
        assertEquals("500 500:Server Error", errors.get(1));

        // the connection drops in the answer's body: an error too
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"desc\":\"ok\"}").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        AccountApi.getInstance().changePassword(activity, "old111", "new222", "phone-token", callback);
        waitFor(() -> errors.size() == 3);
        // A dropped body gives code -1. The message is passed to assertTrue so a failure shows
        // what came back.
        assertTrue(errors.get(2), errors.get(2).startsWith("-1 "));

        // Without a current user, fetchBoundPhone shows the account-exception toast and calls
        // neither callback method.
        PrefStore.setCurrentUser(activity, null);
        AccountApi.getInstance().fetchBoundPhone(activity, new PairCallback() {
            @Override
            public void onSuccess(String mobile, String token) {
                errors.add("success");
            }

            @Override
            public void onError(int code, String msg) {
                errors.add(msg);
            }
        });
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.bbg_tips_account_exception), ShadowToast.getTextOfLatestToast());
        assertEquals(3, errors.size());
        // Four requests so far: the setup's config request and the three changePassword calls.
        // fetchBoundPhone sent none.
        assertEquals(4, server.getRequestCount());

        login();
        // Code 3 reaches onError with the server's desc unchanged, unlike 110013 above.
        server.enqueue(new MockResponse().setBody("{\"code\":3,\"desc\":\"驗證碼錯誤\"}"));
        AccountApi.getInstance().changeMobile(activity, "912345678", "886", "1357", "phone-token", new RetryCallback() {
            @Override
            public void onSuccess() {
                errors.add("success");
            }

            @Override
            public void onError(int code, String msg) {
                errors.add(code + " " + msg);
            }
        });
        waitFor(() -> errors.size() == 4);
        assertEquals("3 驗證碼錯誤", errors.get(3));
    }

    @Test
    public void dialogSetNotCancelableStaysOnBack() {
        // With setCancelable(false), a back press must leave the dialog showing.
        CustomDialog dialog = new CustomDialog.Builder(activity).setMessage("更新中").setCancelable(false).create();
        dialog.show();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void rsaEncryptsChineseText() throws Exception {
        Map<String, Object> keys = RsaCrypto.generateRsaKeyPair();
        // The text is 61 characters, 181 bytes in UTF-8, and must come back identical after
        // encrypting with the public key and decrypting with the private one.
        String text = "1" + "帳號綁定手機".repeat(10);
        String secret = RsaCrypto.encryptRsa(text, (RSAPublicKey) keys.get("public"));
        assertEquals(text, RsaCrypto.decryptRsa(secret, (RSAPrivateKey) keys.get("private")));
    }
}
