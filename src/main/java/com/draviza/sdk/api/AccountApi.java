/*
 * Wraps the SDK's account endpoints: registration, password login, phone binding, changes to
 * email, mobile and password, password recovery, and the verification codes these flows need. Each
 * method checks some of its inputs on the caller's Activity, builds a form map and sends it
 * through the NetworkClient singleton. Calls that act on the signed-in account attach the token of
 * the user held by PrefStore. The JSON "code" field of each response is mapped to the supplied
 * callback. Calls that change credentials or profile data write back to PrefStore, updating the
 * current user and/or the remembered-user list. The value these endpoints return under
 * oldPhoneValidatedToken (from fetchBoundPhone, verifyOldPhone or verifyBoundEmailCode) is the one
 * changeEmail, changeMobile and changePassword send under that same key.
 */
package com.draviza.sdk.api;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.api.model.SaveUser;
import com.draviza.sdk.draviza.callback.ActionCallback;
import com.draviza.sdk.draviza.callback.CancelableCallback;
import com.draviza.sdk.draviza.callback.CodeCallback;
import com.draviza.sdk.draviza.callback.CompleteCallback;
import com.draviza.sdk.draviza.callback.DismissCallback;
import com.draviza.sdk.draviza.callback.KeyCallback;
import com.draviza.sdk.draviza.callback.LoginCallback;
import com.draviza.sdk.draviza.callback.PairCallback;
import com.draviza.sdk.draviza.callback.RetryCallback;
import com.draviza.sdk.draviza.callback.TextCallback;
import com.draviza.sdk.draviza.callback.TokenCallback;
import com.draviza.sdk.draviza.callback.UrlCallback;
import com.draviza.sdk.draviza.callback.ValueCallback;
import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.util.LoadingManager;
import com.draviza.sdk.util.Md5Util;
import com.draviza.sdk.util.PrefStore;
import com.draviza.sdk.util.StringUtils;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds no fields of its own; all persistent state lives in PrefStore, and UI and network work go
 * through the LoadingManager and NetworkClient singletons, so the one shared instance can serve
 * every screen.
 */
public class AccountApi {

    /**
     * Private so the holder below is the only place an instance is created.
     */
    private AccountApi() {
    }

    /**
     * Lazy holder idiom: the JVM initialises this nested class on the first getInstance call, and
     * class initialisation guarantees INSTANCE is built exactly once even with concurrent callers.
     */
    private static class SingletonHolder {
        private static final AccountApi INSTANCE = new AccountApi();
    }

    public static AccountApi getInstance() {
        return AccountApi.SingletonHolder.INSTANCE;
    }

    /**
     * Creates an account with a phone number and SMS code, then records analytics and remembers
     * the credentials; only results from the server reach the callback, while local validation
     * failures show a toast instead.
     */
    public void registerByPhone(final Activity activity, String account, String password, String phoneNo, String code, final CompleteCallback callback) {
        // Only the empty string is rejected here; "".equals(null) is false, so a null phone number
        // or code passes and is put into the request map as is.
        if ("".equals(phoneNo)) {
            showToast(activity, activity.getString(R.string.bbg_tips_phone_num_can_not_empty));
            // This method never shows the loading indicator itself, yet it dismisses it on each
            // early return, so an indicator left up by the caller is taken down when no request is
            // sent.
            LoadingManager.getInstance().dismissLoading();
            return;
        }
        if ("".equals(code)) {
            showToast(activity, activity.getString(R.string.bbg_tips_verify_code_can_not_empty));
            LoadingManager.getInstance().dismissLoading();
            return;
        }
        // The server only receives the hashed password, while the raw password is kept in scope
        // for the remembered-user entry written on success.
        String passwordMd5 = Md5Util.md5(password);
        String url = ApiUrls.getInstance().getRegisterUrl();
        Map<String, String> params = new HashMap<>();
        params.put("openType", com.draviza.sdk.api.model.OpenType.DRAVIZA);
        params.put("account", account);
        params.put("password", passwordMd5);
        params.put("mobile", phoneNo);
        params.put("verifyCode", code);

        NetworkClient.getInstance().post(url, params, new JsonCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject rspJson) {

                // A missing or non-numeric "code" falls back to ResultModel.FAIL_CODE, so a
                // malformed response takes the failure branches rather than throwing.
                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                // org.json's optString returns an empty string when "desc" is absent, so error
                // callbacks may receive "" as the message.
                String msg = rspJson.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        // On success the same registration is reported to three analytics SDKs,
                        // each tagged with from=draviza.
                        Map<String, Object> eventValue = new HashMap<>();
                        eventValue.put("from", "draviza");
                        AppsFlyerLib.getInstance().trackEvent(activity, "af_complete_registration", eventValue);

                        // This Bundle shadows the outer request map also named params; the one
                        // Bundle is reused for both the Facebook and the Firebase event.
                        Bundle params = new Bundle();
                        params.putString("from", "draviza");
                        AppEventsLogger.newLogger(activity).logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, params);
                        FirebaseAnalytics.getInstance(activity).logEvent(FirebaseAnalytics.Event.SIGN_UP, params);
                        // The remembered entry stores the password exactly as the user typed it,
                        // not the hash sent to the server.
                        SaveUser saveUser = new SaveUser();
                        saveUser.setAccount(account);
                        saveUser.setPwd(password);
                        PrefStore.addRememberedUser(activity, saveUser);
                        callback.onSuccess();
                        break;
                    // For an existing account the server's desc is replaced by a localized string;
                    // every other non-success code passes desc through unchanged.
                    case ResultModel.ACCOUNT_EXIST:
                        callback.onError(code, activity.getString(R.string.bbg_tips_account_exist));
                        break;
                    default:
                        callback.onError(code, msg);
                        break;
                }
            }
        });
    }

    /**
     * Signs in with account and password and hands the parsed user to the callback; it does not
     * call PrefStore.setCurrentUser, so making that user current is left to whoever receives
     * onSuccess.
     */
    public void loginWithPassword(final Activity activity, final String account, final String password, final LoginCallback callback) {
        final String passwordMd5 = Md5Util.md5(password);
        String url = ApiUrls.getInstance().getLoginUrl();
        Map<String, String> params = new HashMap<>();
        params.put("openType", com.draviza.sdk.api.model.OpenType.DRAVIZA);
        params.put("account", account);
        params.put("password", passwordMd5);

        NetworkClient.getInstance().post(url, params, new JsonCallback() {

            @Override
            public void onSuccess(JSONObject rspJson) {
                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                String msg = rspJson.optString("desc");
                // the response carries the user's session data, so only the status is logged
                LogHelper.logCallSite("code=" + code + ", desc=" + msg);
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        // A success code without a "data" object is still reported as an error,
                        // carrying the success code itself; for example {"code":SUCCESS_CODE}
                        // gives onError(SUCCESS_CODE, "").
                        JSONObject userJson = rspJson.optJSONObject("data");
                        if (userJson != null) {
                            MAPIUser user = UserApi.getInstance().parseUser(userJson);
                            // The parsed user carries the hashed password, while the remembered
                            // entry below gets the raw one.
                            user.setPassword(passwordMd5);

                            SaveUser saveUser = new SaveUser();
                            saveUser.setAccount(account);
                            saveUser.setPwd(password);
                            PrefStore.addRememberedUser(activity, saveUser);

                            callback.onSuccess(user);
                        } else {
                            callback.onError(code, msg);
                        }
                        break;
                    // A wrong account or password is shown with a localized message rather than
                    // the server's desc.
                    case ResultModel.ACCOUNT_OR_PWD_ERROR_CODE:
                        callback.onError(code, activity.getString(R.string.bbg_tips_account_or_pwd_error));
                        break;
                    default:
                        callback.onError(code, msg);
                        break;
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }
        });
    }

    /**
     * Binds a phone number and login credentials to the account currently stored in PrefStore,
     * then replaces that stored user with the server's updated copy.
     */
    public void bindPhone(final Activity activity, final String account, final String password, String phoneNo, String code, final ActionCallback callback) {
        // The current user is needed for its token; without it the request cannot be authorised,
        // so the method stops with a toast and the callback is not called.
        MAPIUser curUser = PrefStore.getCurrentUser(activity);
        if (curUser == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            LoadingManager.getInstance().dismissLoading();
            return;
        }
        if ("".equals(phoneNo)) {
            showToast(activity, activity.getString(R.string.bbg_tips_phone_num_can_not_empty));
            LoadingManager.getInstance().dismissLoading();
            return;
        }
        if ("".equals(code)) {
            showToast(activity, activity.getString(R.string.bbg_tips_verify_code_can_not_empty));
            LoadingManager.getInstance().dismissLoading();
            return;
        }
        final String passwordMd5 = Md5Util.md5(password);
        String url = ApiUrls.getInstance().getAccountsUrl();
        Map<String, String> params = new HashMap<>();
        params.put("openType", com.draviza.sdk.api.model.OpenType.DRAVIZA);
        params.put("account", account);
        params.put("password", passwordMd5);
        params.put("mobile", phoneNo);
        params.put("verifyCode", code);

        // The token from the stored user goes along with the form, unlike the plain post used by
        // registration and login.
        NetworkClient.getInstance().postWithToken(url, params, curUser.getToken(), new JsonCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject rspJson) {

                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                String msg = rspJson.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        JSONObject userJson = rspJson.optJSONObject("data");
                        if (userJson != null) {
                            MAPIUser user = UserApi.getInstance().parseUser(userJson);
                            // The hashed password is copied onto the returned user only when its
                            // open type is DRAVIZA; users of other open types keep whatever
                            // parseUser produced.
                            if (OpenType.DRAVIZA.equals(user.getOpenType())) {
                                user.setPassword(passwordMd5);
                            }
                            // Overwrites the stored current user, so later token-based calls in
                            // this class read this new record and its token.
                            PrefStore.setCurrentUser(activity, user);

                            SaveUser saveUser = new SaveUser();
                            saveUser.setAccount(account);
                            saveUser.setPwd(password);
                            PrefStore.addRememberedUser(activity, saveUser);
                            callback.onSuccess();
                        } else {
                            callback.onError(code, msg);
                        }
                        break;
                    // Token-refresh responses produce a message of the form "<code>:<localized
                    // account exception text>", so the numeric code stays visible in the text.
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(code, code + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;
                    // Status 2 is handled separately, reporting the bbg_hint_account string
                    // instead of the server's desc.
                    case 2:
                        callback.onError(code, activity.getString(R.string.bbg_hint_account));
                        break;
                    default:
                        callback.onError(code, msg);
                        break;
                }
            }
        });
    }

    /**
     * Sets a new email on the signed-in account, sending the email verification code and an
     * old-phone validation token; on success the locally stored user is updated to match.
     */
    public void changeEmail(final Activity activity, String email, String code, String phoneToken, final CancelableCallback callback) {
        final MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        // The open type is taken from the stored user rather than the DRAVIZA constant used by
        // registration and login.
        params.put("openType", user.getOpenType());
        params.put("email", email);
        params.put("code", code);
        params.put("oldPhoneValidatedToken", phoneToken);

        // The indicator is shown only after the null-user check, so that early return has nothing
        // to dismiss; both response paths below dismiss it.
        LoadingManager.getInstance().showLoading(activity);
        NetworkClient.getInstance().postWithToken(ApiUrls.getInstance().getV2EmailsUrl(), params, user.getToken(), new JsonCallback() {
            @Override
            public void onSuccess(JSONObject rspJson) {
                LoadingManager.getInstance().dismissLoading();
                // Inside this callback "code" is the response status and shadows the
                // verification-code parameter, which has already been placed in the request map.
                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                String msg = rspJson.optString("desc");
                // The server's desc is shown as a toast for every status before branching, so the
                // user sees it on success and on failure alike.
                showToast(activity, msg);
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        // Updates the user snapshot read when the method was called and writes it
                        // back as the current user.
                        user.setEmail(email);
                        PrefStore.setCurrentUser(activity, user);
                        callback.onSuccess();
                        break;
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(code, code + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;
                    default:
                        callback.onError(code, msg);
                        break;
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                LoadingManager.getInstance().dismissLoading();
                callback.onError(errorCode, errorMsg);
            }
        });
    }

    /*绑定邮箱接口*/
    public void sendEmailVerification(final Activity activity, String email) {
        // Asks the server to send a verification message to the given email for the signed-in
        // account; the outcome is only shown as a toast, because the method takes no callback.
        final MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }
        String rgx = "^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$";
        Pattern pattern = Pattern.compile(rgx);
        Matcher matcher = pattern.matcher(email);
        if (!matcher.matches()) {
            // Unlike showToast, this calls Toast directly on the calling thread.
            Toast.makeText(activity, activity.getResources().getString(R.string.bbg_tips_email_format_error), Toast.LENGTH_SHORT).show();
            return;
        }

        LoadingManager.getInstance().showLoading(activity);
        // The email is appended to the URL path rather than sent as a form field, so no parameter
        // map is passed.
        NetworkClient.getInstance().postWithToken(ApiUrls.getInstance().getEmailUrl() + email + "/verifications", null, user.getToken(), new JsonCallback() {
            @Override
            public void onSuccess(JSONObject rspJson) {
                LoadingManager.getInstance().dismissLoading();

                // The response code is not examined; whatever desc the server returns is shown,
                // and the full response is written to the log.
                String msg = rspJson.optString("desc");
                showToast(activity, msg);
                LogHelper.logCallSite(rspJson.toString());

            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                showToast(activity, errorMsg);
                LoadingManager.getInstance().dismissLoading();
            }
        });
    }


    /**
     * Replaces the account's mobile number, sending the new number's SMS code and the old-phone
     * validation token; on success the stored user gets the new number.
     */
    public void changeMobile(final Activity activity, String mobileNo, String countryCode, String verifyCode, String phoneToken, final RetryCallback retryCallback) {
        final MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }

        HashMap<String, String> map = new HashMap<>();
        map.put("verifyCode", verifyCode);
        map.put("mobile", mobileNo);
        map.put("countryCode", countryCode);
        map.put("oldPhoneValidatedToken", phoneToken);
        LoadingManager.getInstance().showLoading(activity);
        // The new number appears both in the URL path and in the request body, and this call uses
        // PUT with the user's token.
        NetworkClient.getInstance().putWithToken(ApiUrls.getInstance().getV2MobilesUrl() + mobileNo + "/verifications", map, user.getToken(), new JsonCallback() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                LoadingManager.getInstance().dismissLoading();
                retryCallback.onError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject rspJson) {
                LoadingManager.getInstance().dismissLoading();
                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                String msg = rspJson.optString("desc");
                // As in changeEmail, the server's desc is toasted for every status before the
                // callback is chosen.
                showToast(activity, msg);
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        // The change is mirrored into the captured user and persisted, so later
                        // reads of the current user see the new mobile without another fetch.
                        user.setMobile(mobileNo);
                        PrefStore.setCurrentUser(activity, user);
                        retryCallback.onSuccess();
                        break;
                    case ResultModel.REFRESH_TOKEN:
                        retryCallback.onError(code, code + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;
                    default:
                        retryCallback.onError(code, msg);
                        break;
                }

            }
        });
    }

    /**
     * Requests an SMS code for a phone number without any token, so it can run before sign-in, for
     * example during registration.
     */
    public void sendSmsCode(final Activity activity, String mobile, String countryCode, final KeyCallback keyCallback) {
        // This early return comes before showLoading, so there is nothing to dismiss, and
        // keyCallback is not called.
        if (StringUtils.isEmpty(mobile)) {
            showToast(activity, activity.getResources().getString(R.string.bbg_tips_phone_num_can_not_empty));
            return;
        }

        LoadingManager.getInstance().showLoading(activity);
        HashMap<String, String> params = new HashMap<>();
        params.put("countryCode", countryCode);
        // The phone number is part of the URL path, and only the country code goes in the form
        // body.
        NetworkClient.getInstance().post(ApiUrls.getInstance().getMobileUrl() + mobile, params, new JsonCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                LoadingManager.getInstance().dismissLoading();
                keyCallback.onError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject rspJson) {
                LoadingManager.getInstance().dismissLoading();

                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                String msg = rspJson.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        // On success the callback receives the phone number that was used, not any
                        // value from the response.
                        keyCallback.onSuccess(mobile);
                        break;
                    default:
                        // The failure toast is shown here; on success no toast is shown.
                        showToast(activity, msg);
                        keyCallback.onError(code, msg);
                        break;
                }

            }
        });
    }


    /**
     * Changes the password of the signed-in account, authorised by the old password and an
     * old-phone validation token, then updates both the stored user and the remembered entry.
     */
    public void changePassword(final Activity activity, String oldPwd, final String newPwd, String oldPhoneValidatedToken, final TokenCallback callback) {

        final MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }
        String loadingText = activity.getResources().getString(R.string.bbg_text_loading);
        // Unlike the other methods here, the indicator is shown with an explicit loading text
        // taken from resources.
        LoadingManager.getInstance().showLoading(activity, loadingText);
        String url = ApiUrls.getInstance().getV2CipherCodesUrl();
        Map<String, String> params = new HashMap<>();
        // Both the old and the new password are sent hashed; the new one is hashed again on
        // success instead of reusing this value.
        params.put("password", Md5Util.md5(oldPwd));
        params.put("newPassword", Md5Util.md5(newPwd));
        params.put("oldPhoneValidatedToken", oldPhoneValidatedToken);

        NetworkClient.getInstance().postWithToken(url, params, user.getToken(), new JsonCallback() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                LoadingManager.getInstance().dismissLoading();
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject rspJson) {
                LoadingManager.getInstance().dismissLoading();
                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                String msg = rspJson.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        // The stored user keeps the hash of the new password, while the remembered
                        // entry below keeps the raw new password under the stored user's account
                        // name.
                        user.setPassword(Md5Util.md5(newPwd));
                        PrefStore.setCurrentUser(activity, user);
                        SaveUser saveUser = new SaveUser();
                        saveUser.setAccount(user.getAccount());
                        saveUser.setPwd(newPwd);
                        PrefStore.addRememberedUser(activity, saveUser);
                        // On success the callback receives the server's desc as its text.
                        callback.onSuccess(msg);
                        break;
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(code, code + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;
                    default:
                        callback.onError(code, msg);
                        break;
                }
            }
        });
    }

    /**
     * Starts email-based password recovery for an account; it needs no signed-in user and always
     * sends the DRAVIZA open type.
     */
    public void requestPasswordResetByEmail(final Activity activity, String email, String account, final TextCallback callback) {
        String url = ApiUrls.getInstance().getCipherCodeRetrieveUrl();
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("account", account);
        params.put("openType", OpenType.DRAVIZA);
        LoadingManager.getInstance().showLoading(activity);

        NetworkClient.getInstance().post(url, params, new JsonCallback() {
            @Override
            public void onError(int errorCode, String errorMsg) {
                LoadingManager.getInstance().dismissLoading();
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject rspJson) {
                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                String msg = rspJson.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        // Both branches dismiss the indicator before calling back, and so does
                        // onError, so each outcome hides it exactly once.
                        LoadingManager.getInstance().dismissLoading();
                        callback.onSuccess(msg);
                        break;
                    default:
                        LoadingManager.getInstance().dismissLoading();
                        callback.onError(code, msg);
                        break;
                }
            }
        });

    }

    /*重置密码接口*/
    public void resetPasswordByMobile(final Activity activity, String mobileNo, String loginName, String newPwd, String verifyCode, final DismissCallback callback) {
        // Resets a password with an SMS verification code and no token; on success the new
        // credentials replace the remembered entry for loginName.
        String url = ApiUrls.getInstance().getMobileRetrieveUrl();
        Map<String, String> reqParams = new HashMap<>();
        reqParams.put("account", loginName);
        reqParams.put("mobile", mobileNo);
        reqParams.put("password", Md5Util.md5(newPwd));
        reqParams.put("verifyCode", verifyCode);
        LoadingManager.getInstance().showLoading(activity);
        NetworkClient.getInstance().post(url, reqParams, new JsonCallback() {
            @Override
            public void onError(int errorCode, final String errorMsg) {
                // Here the callback runs before the indicator is dismissed, the reverse of the
                // order used in most other methods.
                callback.onError(errorCode, errorMsg);
                LoadingManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject rspJson) {
                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                String msg = rspJson.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        // Stores the new raw password for loginName, so the remembered credentials
                        // match what the server now accepts.
                        SaveUser user = new SaveUser();
                        user.setAccount(loginName);
                        user.setPwd(newPwd);
                        PrefStore.addRememberedUser(activity, user);
                        showToast(activity, msg);
                        callback.onSuccess();
                        break;
                    default:
                        callback.onError(code, msg);
                        break;
                }
                // Placed after the switch so the indicator is dismissed whichever status came
                // back.
                LoadingManager.getInstance().dismissLoading();
            }
        });
    }

    /**
     * Reads which phone is bound to the signed-in account; the callback receives the number paired
     * with an oldPhoneValidatedToken from the same response.
     */
    public void fetchBoundPhone(final Activity activity, final PairCallback callback) {
        final MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }
        NetworkClient.getInstance().getWithToken(ApiUrls.getInstance().getBindPhoneStatusUrl(), null, user.getToken(), new JsonCallback() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject rspJson) {
                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                String msg = rspJson.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        // Missing keys inside data come back as empty strings from optString, so
                        // the callback may receive "" for either value.
                        JSONObject data = rspJson.optJSONObject("data");
                        String mobile = data.optString("mobile");
                        String oldPhoneToken = data.optString("oldPhoneValidatedToken");
                        callback.onSuccess(mobile, oldPhoneToken);
                        break;
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(code, code + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;
                    default:
                        callback.onError(code, msg);
                        break;
                }
            }
        });
    }

    /**
     * Reads the email bound to the signed-in account and passes it to the callback; no loading
     * indicator is shown for this call.
     */
    public void fetchBoundEmail(final Activity activity, final CodeCallback callback) {
        final MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }
        NetworkClient.getInstance().getWithToken(ApiUrls.getInstance().getBindEmailStatusUrl(), null, user.getToken(), new JsonCallback() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject rspJson) {
                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                String msg = rspJson.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        JSONObject data = rspJson.optJSONObject("data");
                        String email = data.optString("email");
                        callback.onSuccess(email);
                        break;
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(code, code + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;
                    default:
                        callback.onError(code, msg);
                        break;
                }
            }
        });
    }

    /**
     * Sends an SMS code to a number for the signed-in account, with the number in the body and the
     * token attached; success is reported with an empty string rather than any response data.
     */
    public void sendSmsCodeForReset(final Activity activity, String mobileNo, String countryCode, final KeyCallback callback) {
        final MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("countryCode", countryCode);
        params.put("mobile", mobileNo);
        NetworkClient.getInstance().postWithToken(ApiUrls.getInstance().getSendBindMobileCodeUrl(), params, user.getToken(), new JsonCallback() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject rspJson) {
                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                String msg = rspJson.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        callback.onSuccess("");
                        break;
                    default:
                        callback.onError(code, msg);
                        break;
                }
            }

        });


    }

    /**
     * Confirms the SMS code for the currently bound phone and returns the validation token that
     * the change methods send as oldPhoneValidatedToken.
     */
    public void verifyOldPhone(final Activity activity, String mobileNo, String verifyCode, final UrlCallback callback) {
        final MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }
        // The code is checked before the number, so when both are empty only the verification-code
        // toast appears; on these returns the callback is not called.
        if (StringUtils.isEmpty(verifyCode)) {
            showToast(activity, activity.getResources().getString(R.string.bbg_tips_verify_code_can_not_empty));
            return;
        }
        if (StringUtils.isEmpty(mobileNo)) {
            showToast(activity, activity.getResources().getString(R.string.bbg_tips_phone_num_can_not_empty));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("mobile", mobileNo);
        params.put("verifyCode", verifyCode);

        NetworkClient.getInstance().putWithToken(ApiUrls.getInstance().getValidateBindMobileUrl(), params, user.getToken(), new JsonCallback() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject rspJson) {
                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                String msg = rspJson.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        JSONObject data = rspJson.optJSONObject("data");
                        // Empty when the key is absent, because optString supplies "" instead of
                        // throwing.
                        String validToken = data.optString("oldPhoneValidatedToken");
                        callback.onSuccess(validToken);
                        break;
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(code, code + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;
                    default:
                        callback.onError(code, msg);
                        break;
                }
            }
        });
    }


    /**
     * Sends a code to the email already bound to the signed-in account; the server's desc is
     * toasted whatever the status, and no callback is taken.
     */
    public void sendBoundEmailCode(final Activity activity) {
        final MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }
        LoadingManager.getInstance().showLoading(activity);
        NetworkClient.getInstance().postWithToken(ApiUrls.getInstance().getSendBindEmailCodeUrl(), null, user.getToken(), new JsonCallback() {
            @Override
            public void onSuccess(JSONObject rspJson) {
                LoadingManager.getInstance().dismissLoading();


                // The response code is not examined here; the message is shown as it comes.
                String msg = rspJson.optString("desc");
                showToast(activity, msg);

            }


            @Override
            public void onError(int errorCode, String errorMsg) {
                showToast(activity, errorMsg);
                LoadingManager.getInstance().dismissLoading();
            }
        });

    }

    /**
     * Checks the code sent by sendBoundEmailCode; on success it returns the value under
     * oldPhoneValidatedToken, the same key verifyOldPhone uses, so either check can supply the
     * token for the change methods.
     */
    public void verifyBoundEmailCode(final Activity activity, String verifyCode, final ValueCallback callback) {
        final MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null) {
            showToast(activity, activity.getString(R.string.bbg_tips_account_exception));
            return;
        }
        if (StringUtils.isEmpty(verifyCode)) {
            showToast(activity, activity.getResources().getString(R.string.bbg_tips_verify_code_can_not_empty));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("verifyCode", verifyCode);
        NetworkClient.getInstance().putWithToken(ApiUrls.getInstance().getValidateBindEmailUrl(), params, user.getToken(), new JsonCallback() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                callback.onError(errorCode, errorMsg);
            }

            @Override
            public void onSuccess(JSONObject rspJson) {
                int code = rspJson.optInt("code", ResultModel.FAIL_CODE);
                String msg = rspJson.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE:
                        JSONObject data = rspJson.optJSONObject("data");
                        String validToken = data.optString("oldPhoneValidatedToken");
                        callback.onSuccess(validToken);
                        break;
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(code, code + ":" + activity.getString(R.string.bbg_tips_account_exception));
                        break;
                    default:
                        callback.onError(code, msg);
                        break;
                }
            }


        });

    }

    /**
     * Uses runOnUiThread so it can be called from any thread, including the network callbacks
     * above; it always uses the long toast duration.
     */
    public void showToast(final Activity activity, final String msg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

}
