/*
 * Persists SDK state on the device through SharedPreferences, using three storage styles side by
 * side. Simple flags and URLs each sit in a preferences file named after their own key, except the
 * agreement flags and URLs, which share the AGREEMENT_FILE file. Lists and records are stored as
 * Gson JSON strings. The SDK config, the current user and the FCM token map are Java-serialized,
 * Base64-encoded and kept in the default shared preferences by saveObject and loadObject, which
 * also hold the saved version code. Every write uses apply(), so reads in the same process see the
 * new value at once while the disk write happens in the background. A value must be read back in
 * the same style that wrote it, because JSON text and Base64 serialized bytes cannot be read as
 * each other.
 */
package com.draviza.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.RegisterVerify;
import com.draviza.sdk.api.model.RoleInfo;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.api.model.SaveUser;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.pay.PaymentResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于SharedPreference的本地存储
 */
@SuppressWarnings("unchecked")
public class PrefStore {
    // 访客登录开关
    public static final String GUEST_LOGIN_ENABLE = "sp_guest_login_enable";
    // 协议
    public static final String AGREEMENT_FILE = "sp_agreement_key";
    // 当前登录用户
    public static final String CURRENT_LOGIN_USER = "sp_current_login_user";
    // 记住用户开关
    public static final String REMEMBER_USER_ENABLE = "sp_remember_user_enable";
    // 支付结果
    public static final String PAYMENT_RESULT_LIST = "sp_payment_result_list";
    // 是否开启了协议同意功能
    public static final String AGREEMENT_ENABLE = "sp_agreement_enable";
    // 用户服务协议
    public static final String SERVICE_AGREEMENT_URL = "sp_service_agreement_url";
    // 用户隐私协议
    public static final String PRIVACY_AGREEMENT_URL = "sp_privacy_agreement_url";
    // 用户是否同意过了协议
    public static final String AGREEMENT_AGREE = "sp_agreement_agree";
    // SDK相关配置
    public static final String SDK_CONFIG = "sp_sdk_config";
    // 常见问题地址
    public static final String FAQ_URL = "sp_faq_url";
    // 登录注册二次验证开关
    public static final String CAPTCHA_ENABLE = "sp_captcha_enable";
    // 角色信息
    public static final String ROLE_INFO = "sp_role_info";
    // 注册成功验证信息
    private static final String REGISTER_VERIFY = "register_verify";
    // uuid
    private static final String ACCOUNT_UUID = "sp_account_uuid";
    // 验证次数
    private static final String VERIFY_CONSUME = "sp_verify_consume";

    // FCM token
    private static final String FCM_TOKEN = "sp_fcm_token";

    // 记住用户列表 版本号
    public static final String REMEMBER_USER_LIST = "sp_remember_user_list_1.0.1";

    // 版本号
    public static final String VERSION_KEY = "sp_version_key";
    /**
     * One shared Gson instance for every JSON-stored value here: register verify, remembered
     * users, role info and payment results. The serialized objects go through saveObject and
     * loadObject instead.
     */
    private static final Gson GSON = new GsonBuilder().create();

    /**
     * Keeps a countdown per uuid in one JSON object stored under VERIFY_CONSUME, starting from 3
     * when the uuid is unknown. A call that finds a nonzero count stores one less and returns
     * false. A call that finds 0 deletes the entry and returns true, so the next call starts over
     * at 3. Trace: calls one to three store 2, 1 and 0 and return false, and the fourth returns
     * true. If the stored text is not valid JSON, the method returns true without writing.
     */
    public static boolean consumeVerifyCount(Context context, String uuid) {
        boolean expire = true;
        SharedPreferences sp = context.getSharedPreferences(VERIFY_CONSUME, Context.MODE_PRIVATE);
        try {
            JSONObject jsonObject = new JSONObject(sp.getString(VERIFY_CONSUME, "{}"));
            int count = jsonObject.optInt(uuid, 3);
            if (count == 0) {
                jsonObject.remove(uuid);
                sp.edit().putString(VERIFY_CONSUME, jsonObject.toString()).apply();
            } else {
                jsonObject.put(uuid, --count);
                expire = false;
                sp.edit().putString(VERIFY_CONSUME, jsonObject.toString()).apply();
            }
        } catch (JSONException ignored) {
        }
        return expire;
    }

    /**
     * Returns null until saveRegisterVerify has stored something; otherwise Gson builds a new
     * object from the stored JSON.
     */
    public static RegisterVerify getRegisterVerify(Context context) {
        SharedPreferences sp = context.getSharedPreferences(REGISTER_VERIFY, Context.MODE_PRIVATE);
        String verify = sp.getString(REGISTER_VERIFY, null);
        if (verify != null) {
            return GSON.fromJson(verify, RegisterVerify.class);
        }
        return null;
    }

    /**
     * Overwrites any earlier value. A later getRegisterVerify returns a new object rebuilt from
     * this JSON, not the instance passed in.
     */
    public static void saveRegisterVerify(Context context, RegisterVerify verify) {
        SharedPreferences sp = context.getSharedPreferences(REGISTER_VERIFY, Context.MODE_PRIVATE);
        sp.edit()
                .putString(REGISTER_VERIFY, GSON.toJson(verify))
                .apply();
    }

    /**
     * Returns an empty string, not null, when no FAQ URL was stored.
     */
    public static String getFaqUrl(Context context) {
        SharedPreferences sp = context.getSharedPreferences(FAQ_URL, Context.MODE_PRIVATE);
        return sp.getString(FAQ_URL, "");
    }

    public static void setFaqUrl(Context context, String url) {
        SharedPreferences sp = context.getSharedPreferences(FAQ_URL, Context.MODE_PRIVATE);
        sp.edit().putString(FAQ_URL, url).apply();
    }

    /**
     * Reads back the Java-serialized config written by setSdkConfig. Returns null if nothing was
     * saved or the bytes could not be deserialized.
     */
    public static SDKConfig getSdkConfig(Context context) {
        return (SDKConfig) loadObject(context, SDK_CONFIG);
    }

    /**
     * Nothing is stored unless SDKConfig and its fields are Serializable, because saveObject
     * writes through ObjectOutputStream.
     */
    public static void setSdkConfig(Context context, SDKConfig config) {
        saveObject(context, SDK_CONFIG, config);
    }

    /**
     * Reports whether the given token is already the one recorded for this uid. If there is no
     * map, no entry or a different token, it records the token and returns false, so a second call
     * with the same pair returns true. The uid-to-token map is kept as one serialized HashMap
     * under FCM_TOKEN.
     */
    public static boolean checkFcmToken(Context context, String fcmToken, String uid) {
        boolean result = false;
        HashMap<String, String> fcmTokenMap = (HashMap<String, String>) loadObject(context, FCM_TOKEN);
        if (fcmTokenMap == null
                || !fcmTokenMap.containsKey(uid)
                || !fcmTokenMap.get(uid).equals(fcmToken)) {
            // The map is created only when none was loaded, so entries for other uids survive when
            // a new uid is added.
            if (fcmTokenMap == null) fcmTokenMap = new HashMap<>();
            fcmTokenMap.put(uid, fcmToken);
            saveObject(context, FCM_TOKEN, fcmTokenMap);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Defaults to true when nothing was stored.
     */
    public static boolean isCaptchaEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences(CAPTCHA_ENABLE,
                Context.MODE_PRIVATE);
        return sp.getBoolean(CAPTCHA_ENABLE, true);
    }

    public static void setCaptchaEnabled(Context context, boolean enabled) {
        SharedPreferences sp = context.getSharedPreferences(CAPTCHA_ENABLE,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(CAPTCHA_ENABLE, enabled).apply();
    }

    /**
     * 获取曾经登录过的用户
     *
     * @param context 上下文
     * @return 记住的用户
     */
    public static ArrayList<SaveUser> getRememberedUsers(Context context) {
        // Returns null, not an empty list, when no list was ever written. Once a list has been
        // written, even an emptied one comes back as an empty ArrayList.
        ArrayList<SaveUser> saveUsers;
        SharedPreferences sp = context.getSharedPreferences(REMEMBER_USER_LIST,
                Context.MODE_PRIVATE);
        String jsonString = sp.getString(REMEMBER_USER_LIST, "");
        if ("".equals(jsonString)) {
            saveUsers = null;
        } else {
            saveUsers = GSON.fromJson(jsonString, new TypeToken<ArrayList<SaveUser>>() {
            }.getType());
        }
        return saveUsers;
    }

    /**
     * Loads the JSON list, scans it removing entries whose account equals the given one exactly,
     * and writes the list back. Null or empty input, or no stored list, leaves storage untouched.
     */
    public static void removeRememberedUser(Context context, String account) {
        if (account == null || "".equals(account)) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(REMEMBER_USER_LIST,
                Context.MODE_PRIVATE);
        String jsonRememberList = sp.getString(REMEMBER_USER_LIST, "");
        if ("".equals(jsonRememberList)) {
            return;
        }
        ArrayList<SaveUser> userList = GSON.fromJson(jsonRememberList, new TypeToken<ArrayList<SaveUser>>() {
        }.getType());
        if (userList == null || userList.size() <= 0) {
            return;
        }
        for (int i = 0; i < userList.size(); i++) {
            if (account.equals(userList.get(i).getAccount())) {
                userList.remove(i);
            }
        }
        sp.edit().putString(REMEMBER_USER_LIST, GSON.toJson(userList)).apply();
    }

    /**
     * 保存用户
     *
     * @param context  上下文
     * @param saveUser 要保存用户信息
     */
    public static void addRememberedUser(Context context, SaveUser saveUser) {
        // Keeps the list in order with the most recent user last, and the new user is always
        // appended at the end. When five or more users are stored, the entry at index 0 is dropped
        // first. After that, a stored entry whose trimmed account equals the new account is
        // removed. Example: with stored [a,b,c,d,e] and new user c, a is dropped, then c is
        // removed, giving [b,d,e,c].
        ArrayList<SaveUser> userList = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences(REMEMBER_USER_LIST,
                Context.MODE_PRIVATE);
        String jsonRememberList = sp.getString(REMEMBER_USER_LIST, "");
        if ("".equals(jsonRememberList)) {
            userList.add(saveUser);
            sp.edit().putString(REMEMBER_USER_LIST, GSON.toJson(userList)).apply();
        } else {
            userList.addAll(GSON.fromJson(jsonRememberList, new TypeToken<ArrayList<SaveUser>>() {
            }.getType()));
            if (userList.size() >= 5) {
                userList.remove(0);
            }
            if (userList.size() > 0) {
                for (int i = 0; i < userList.size(); i++) {
                    // Only the stored account is trimmed; the new account is compared exactly as
                    // given.
                    if (saveUser.getAccount().equals(userList.get(i).getAccount().trim())) {
                        userList.remove(i);
                    }
                }
            }
            userList.add(saveUser);
            sp.edit().putString(REMEMBER_USER_LIST, GSON.toJson(userList)).apply();
        }
    }

    /**
     * 当前版本号是否大于已保存的版本号
     *
     * @return true - 版本已更新，false - 版本未更新
     */
    public static boolean isVersionUpdated(Context context) {
        // Compares the installed versionCode with the one saved by saveVersionCode in the default
        // preferences. With nothing saved the stored value defaults to 0, so the first check
        // returns true for any positive versionCode. Returns false if the package info cannot be
        // read. Nothing is written here, so it keeps returning true until saveVersionCode runs.
        PackageInfo packageInfo;
        try {
            PackageManager manager = context.getPackageManager();
            packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        int lastVersion = PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(VERSION_KEY, 0);
        int currentVersion = packageInfo.versionCode;
        return currentVersion > lastVersion;
    }

    /**
     * 保存当前版本号
     */
    public static void saveVersionCode(Context context) {
        // Records the installed versionCode, so isVersionUpdated returns false afterwards until
        // the versionCode rises. If the package lookup fails, nothing is stored.
        SharedPreferences sp =
                PreferenceManager.getDefaultSharedPreferences(context);
        PackageInfo packageInfo;
        try {
            PackageManager manager = context.getPackageManager();
            packageInfo = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        int currentVersion = packageInfo.versionCode;
        sp.edit().putInt(VERSION_KEY, currentVersion).apply();
    }

    public static void setAgreementAgreed(Context context, boolean agreed) {
        SharedPreferences sp = context.getSharedPreferences(AGREEMENT_FILE,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(AGREEMENT_AGREE, agreed).apply();
    }

    /**
     * Defaults to false, so the user counts as not having agreed until setAgreementAgreed(true) is
     * called.
     */
    public static boolean isAgreementAgreed(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AGREEMENT_FILE,
                Context.MODE_PRIVATE);
        return sp.getBoolean(AGREEMENT_AGREE, false);
    }

    public static void setServiceAgreementUrl(Context context, String url) {
        SharedPreferences sp = context.getSharedPreferences(AGREEMENT_FILE,
                Context.MODE_PRIVATE);
        sp.edit().putString(SERVICE_AGREEMENT_URL, url).apply();
    }

    public static void setPrivacyAgreementUrl(Context context, String url) {
        SharedPreferences sp = context.getSharedPreferences(AGREEMENT_FILE,
                Context.MODE_PRIVATE);
        sp.edit().putString(PRIVACY_AGREEMENT_URL, url).apply();
    }

    /**
     * Returns an empty string when no URL has been set, and getPrivacyAgreementUrl does the same.
     */
    public static String getServiceAgreementUrl(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AGREEMENT_FILE,
                Context.MODE_PRIVATE);
        return sp.getString(SERVICE_AGREEMENT_URL, "");
    }

    public static String getPrivacyAgreementUrl(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AGREEMENT_FILE,
                Context.MODE_PRIVATE);
        return sp.getString(PRIVACY_AGREEMENT_URL, "");
    }

    public static void setGuestLoginEnabled(Context context, boolean guestLoginEnable) {
        SharedPreferences sp = context.getSharedPreferences(GUEST_LOGIN_ENABLE,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(GUEST_LOGIN_ENABLE, guestLoginEnable).apply();
    }

    /**
     * Reads through PrefsUtil.getObject rather than this class's loadObject. setCurrentUser writes
     * with saveObject into the default preferences, and both use the CURRENT_LOGIN_USER key.
     */
    public static MAPIUser getCurrentUser(Context context) {
        return (MAPIUser) PrefsUtil.getObject(context, CURRENT_LOGIN_USER);
    }

    public static void setCurrentUser(Context context, MAPIUser user) {
        saveObject(context, CURRENT_LOGIN_USER, user);
    }

    /**
     * An empty stored string, which is what clearRoleInfo writes, counts as no role and yields
     * null.
     */
    public static RoleInfo getRoleInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ROLE_INFO, Context.MODE_PRIVATE);
        String roleInfoJson = sp.getString(ROLE_INFO, "");
        if ("".equals(roleInfoJson)) {
            return null;
        } else {
            return GSON.fromJson(roleInfoJson, RoleInfo.class);
        }
    }

    public static void setRoleInfo(Context context, RoleInfo roleInfo) {
        SharedPreferences sp = context.getSharedPreferences(ROLE_INFO, Context.MODE_PRIVATE);
        sp.edit().putString(ROLE_INFO, GSON.toJson(roleInfo)).apply();
    }

    public static void clearRoleInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(ROLE_INFO, Context.MODE_PRIVATE);
        // Writes an empty string instead of removing the key, and getRoleInfo reads that as
        // absent.
        sp.edit().putString(ROLE_INFO, "").apply();
    }

    public static void setRememberUserEnabled(Context context, boolean enabled) {
        SharedPreferences sp = context.getSharedPreferences(REMEMBER_USER_ENABLE,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(REMEMBER_USER_ENABLE, enabled).apply();
    }

    /**
     * Defaults to true when nothing was stored.
     */
    public static boolean isRememberUserEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences(REMEMBER_USER_ENABLE,
                Context.MODE_PRIVATE);
        return sp.getBoolean(REMEMBER_USER_ENABLE, true);
    }

    /**
     * Java-serializes the object, Base64-encodes the bytes and stores the text in the default
     * preferences under key. If serialization fails, for example because a field is not
     * Serializable, the IOException is logged and nothing is written, so any earlier value stays.
     */
    private static void saveObject(Context context, String key, Object object) {
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
            // 将对象放到OutputStream中
            // 将对象转换成byte数组，并将其进行base64编码
            String objectStr = Base64Util.encode(baos.toByteArray());
            editor.putString(key, objectStr);
            editor.apply();

        } catch (IOException e) {
            e.printStackTrace();
            LogHelper.logCallSite("保存obj失败");
        }
    }

    /**
     * Reverses saveObject and returns null when the key is missing or holds an empty string. It
     * also returns null when decoding fails or the stored class cannot be found, because every
     * caught exception falls through to the null result.
     */
    private static Object loadObject(Context context, String key) {
        Object result = null;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            if (sp.contains(key)) {
                String objectStr = sp.getString(key, "");
                if (TextUtils.isEmpty(objectStr)) {
                    return null;
                }
                byte[] buffer = Base64Util.decode(objectStr);
                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
                ObjectInputStream ois = new ObjectInputStream(bais);
                result = ois.readObject();
            }
        } catch (StreamCorruptedException e) {
            // This catch sits ahead of IOException because StreamCorruptedException is its
            // subclass, and Java rejects a subclass catch placed after its superclass.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 保存支付结果
     *
     * @param context       上下文
     * @param paymentResult 要保存的结果
     */
    public static void addPaymentResult(Context context, PaymentResult paymentResult) {
        // Appends to the JSON list under PAYMENT_RESULT_LIST without removing duplicates or
        // capping its size, so each call adds one entry. Entries stay until removePaymentResult
        // removes them by order number.
        ArrayList<PaymentResult> results = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences(PAYMENT_RESULT_LIST,
                Context.MODE_PRIVATE);
        String json = sp.getString(PAYMENT_RESULT_LIST, "");
        if ("".equals(json)) {
            results.add(paymentResult);
            sp.edit().putString(PAYMENT_RESULT_LIST, GSON.toJson(results)).apply();
        } else {
            results.addAll(GSON.fromJson(json, new TypeToken<ArrayList<PaymentResult>>() {
            }.getType()));
            results.add(paymentResult);
            sp.edit().putString(PAYMENT_RESULT_LIST, GSON.toJson(results)).apply();
        }
    }

    /**
     * 删除支付结果
     *
     * @param context       上下文
     * @param paymentResult 要删除的结果
     */
    public static void removePaymentResult(Context context, PaymentResult paymentResult) {
        // Removes stored entries that have the same order number as the given result, then writes
        // the remaining list back even if it ends up empty.
        if (paymentResult == null) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences(PAYMENT_RESULT_LIST,
                Context.MODE_PRIVATE);
        String json = sp.getString(PAYMENT_RESULT_LIST, "");
        if ("".equals(json)) {
            return;
        }
        ArrayList<PaymentResult> payRecord = GSON.fromJson(json, new TypeToken<ArrayList<PaymentResult>>() {
        }.getType());
        if (payRecord == null || payRecord.size() <= 0) {
            return;
        }
        for (int i = 0; i < payRecord.size(); i++) {
            if (paymentResult.getOrderNum().equals(payRecord.get(i).getOrderNum())) {
                payRecord.remove(i);
                // Stepping i back keeps the scan on the element that shifted into the removed
                // slot. Trace: for [A, A, B] and order A, index 0 is removed twice, leaving [B].
                i--;
            }
        }
        sp.edit().putString(PAYMENT_RESULT_LIST, GSON.toJson(payRecord)).apply();
    }

    /**
     * 获取保存的支付结果
     *
     * @param context 上下文
     * @return 支付结果列表
     */
    public static ArrayList<PaymentResult> getPaymentResults(Context context) {
        // Null means nothing was ever stored. Once removals have emptied the list, the stored "[]"
        // comes back as an empty list instead.
        ArrayList<PaymentResult> results;
        SharedPreferences sp = context.getSharedPreferences(PAYMENT_RESULT_LIST,
                Context.MODE_PRIVATE);
        String json = sp.getString(PAYMENT_RESULT_LIST, "");
        if ("".equals(json)) {
            results = null;
        } else {
            results = GSON.fromJson(json, new TypeToken<ArrayList<PaymentResult>>() {
            }.getType());
        }
        return results;
    }

    /**
     * Defaults to true, while isAgreementAgreed defaults to false.
     */
    public static boolean isAgreementEnabled(Context context) {
        SharedPreferences sp = context.getSharedPreferences(AGREEMENT_FILE,
                Context.MODE_PRIVATE);
        return sp.getBoolean(AGREEMENT_ENABLE, true);
    }

    public static void setAgreementEnabled(Context context, boolean enabled) {
        SharedPreferences sp = context.getSharedPreferences(AGREEMENT_FILE,
                Context.MODE_PRIVATE);
        sp.edit().putBoolean(AGREEMENT_ENABLE, enabled).apply();
    }
}
