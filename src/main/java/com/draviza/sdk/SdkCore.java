/*
 * Implements the SDK's calls as one process-wide singleton: it validates the calling activity,
 * stores game configuration, launches SDK screens and publishes integer event codes through
 * EventPublisher. initSdk keeps all of its setup inside the callback that receives the device id,
 * and only that callback fills senderId and deviceId and initialises ApiUrls. Listeners are kept
 * in a synchronized list; the first registration also loads the internal Draviza receiver by
 * reflection, and any unregistration removes it again and cancels all network requests.
 */
package com.draviza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.UserApi;
import com.draviza.sdk.api.model.GameInfo;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.util.DeviceChecker;
import com.draviza.sdk.util.DeviceUtil;
import com.draviza.sdk.util.PrefStore;
import com.draviza.sdk.util.ResourceHelper;
import com.draviza.sdk.common.BbgSocialActivity;
import com.draviza.sdk.common.MAPIAccountActivity;
import com.draviza.sdk.common.callback.MessageCallback;
import com.draviza.sdk.customerservice.MAPICustomerServiceActivity;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.param.SDKParams;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * sdk内部实现类，此类是对外功能的具体实现
 */
public class SdkCore {
    /**
     * Push sender id read from the gcm_defaultSenderId string resource during initSdk; stays null
     * until then.
     */
    private String senderId;
    /**
     * Internal receiver created by reflection on the first registration and cleared on any
     * unregistration; null means it is not in the list.
     */
    private SDKEventReceiver dravizaEventReceiver = null;
    /**
     * Synchronized so single add and remove calls are thread-safe; it is a list, so registering
     * the same receiver twice adds it twice. deviceId is set only when initSdk's required keys are
     * all present.
     */
    private List<SDKEventReceiver> receivers = Collections.synchronizedList(new ArrayList<SDKEventReceiver>());    private String deviceId;

    private SdkCore() {
    }

    /**
     * sdk初始化
     * 
     * @param activity context in activity
     * @param sdkParams sdk parameter
     * @throws ActivityNullPointerException don't pass null activity parameter
     */
    void initSdk(final Activity activity,
                 final SDKParams sdkParams) throws ActivityNullPointerException {
        // Runs before the device id is fetched, so a null activity fails at once with the checked
        // exception.
        checkActivity(activity);
        //get device information
        DeviceUtil.fetchDeviceId(activity, new MessageCallback() {
            @Override
            public void onMessage(String deviceId) {
                // The null check sits inside the callback, so it runs only after the device id has
                // been delivered.
                if (sdkParams == null) {
                    throw new IllegalArgumentException("sdkParams can't be null");

                }
                // game_region, gameId and packageId are required; an empty or missing value
                // publishes code 2 with a hint and returns before any state is saved. For example,
                // a region of "kr" with no gameId publishes "please set SDKParamKey.GAME_ID param"
                // and leaves deviceId unset.
                String gameRegion = sdkParams.get("game_region", "");
                if ("".equals(gameRegion)) {
                    EventPublisher.instance().publish(2, "please set SDKParamKey.GAME_REGION param");
                    return;
                }
                // The channel is optional and defaults to "1".
                String gameChannel = sdkParams.get("game_channel", "1");
                String gameId = sdkParams.get("gameId", "");
                if ("".equals(gameId)) {
                    EventPublisher.instance().publish(2, "please set SDKParamKey.GAME_ID param");
                    return;
                }
                String packageId = sdkParams.get("packageId", "");
                if ("".equals(packageId)) {
                    EventPublisher.instance().publish(2, "please set SDKParamKey.PACKAGE_ID param");
                    return;
                }
                //get gcm sender id
                senderId = activity.getString(ResourceHelper.getStringId(activity, "gcm_defaultSenderId"));
                // The two agreement URLs are read and stored only when agreement_enable is true.
                boolean agreementEnable = sdkParams.get("agreement_enable", false);
                PrefStore.setAgreementEnabled(activity, agreementEnable);
                if (agreementEnable) {
                    String serverAgreement = sdkParams.get("server_agreement_url", "");
                    String privacyAgreement = sdkParams.get("privacy_agreement_url", "");
                    PrefStore.setServiceAgreementUrl(activity, serverAgreement);
                    PrefStore.setPrivacyAgreementUrl(activity, privacyAgreement);
                }

                // Guest login defaults to enabled when the key is absent.
                boolean isGuestEnable = sdkParams.get("guest_login_enable", true);
                PrefStore.setGuestLoginEnabled(activity, isGuestEnable);
                //init logging and crashlytics
                boolean isTestServer = sdkParams.get("test_server_enable", false);
                // Logging turns on for the test server or for a debug build, whichever applies.
                LogHelper.setEnabled(isTestServer || LogHelper.isDebugBuild());
                if (isTestServer) {
                    // The test server gets a debuggable Crashlytics setup; otherwise the default
                    // one is used.
                    Fabric.with(new Fabric.Builder(activity).kits(new Crashlytics()).debuggable(true).build());
                } else {
                    Fabric.with(activity, new Crashlytics());
                }
                //save device information
                SdkCore.this.deviceId = deviceId;
                //set game info and then make url addresses
                GameInfo gameInfo = new GameInfo();
                gameInfo.setGameId(gameId);
                gameInfo.setGameRegion(gameRegion);
                gameInfo.setAppsflyerId(AppsFlyerLib.getInstance().getAppsFlyerUID(activity));
                gameInfo.setGameChannel(gameChannel);
                gameInfo.setGameRegion(gameRegion);
                gameInfo.setPackageId(packageId);
                gameInfo.setDeviceId(deviceId);
                gameInfo.setVersionId(sdkParams.get("sdk_version", "1"));

                // The URLs are built from gameInfo and server_address, which defaults to an empty
                // string.
                ApiUrls.getInstance().init(gameInfo, sdkParams.get("server_address", ""));
                //init success callback
                EventPublisher.instance().publish(1);
                // Code 1 is published before the integrity check and the config load, so receivers
                // see it before either finishes.
                DeviceChecker.checkDeviceIntegrity(activity);

                UserApi.getInstance().loadSdkConfig(activity);
            }
        });

    }

    /**
     * 登录
     * @param activity context in activity
     * @param sdkParams parameters
     * @throws ActivityNullPointerException don't pass null activity parameter
     */
    public void login(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        // sdkParams is not used here; login only opens the account screen.
        checkActivity(activity);
        activity.startActivity(new Intent(activity, MAPIAccountActivity.class));
    }

    /**
     * 角色信息提交
     * @param activity context in activity
     * @param sdkParams parameters
     * @throws ActivityNullPointerException don't pass null activity parameter
     */
    void submitRoleData(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        checkActivity(activity);
        if (sdkParams == null) {
            throw new IllegalArgumentException("sdkParams can't be null");
        }
        // Each role field defaults to an empty string when absent. Note the argument order below:
        // the zone id and name come before the level.
        String roleId = sdkParams.get("role_id", "");
        String roleName = sdkParams.get("role_name", "");
        String roleLevel = sdkParams.get("role_level", "");
        String serverId = sdkParams.get("zone_id", "");
        String serverName = sdkParams.get("zone_name", "");
        UserApi.getInstance().submitRoleInfo(activity, roleId, roleName, serverId, serverName, roleLevel);
    }

    /**
     * 客服
     * @param activity context in activity
     * @param sdkParams parameters
     * @throws ActivityNullPointerException don't pass null activity parameter
     */
    public void openCustomerService(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        checkActivity(activity);
        // With no stored user, a toast is shown and no screen opens.
        MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null) {
            Toast.makeText(activity, activity.getString(R.string.bbg_tips_account_exception), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, MAPICustomerServiceActivity.class);
        // The activity gets a new SDKParams built from the one passed in, under the same
        // "sdk_params" extra that pay uses.
        intent.putExtra("sdk_params", new SDKParams(sdkParams));
        activity.startActivity(intent);
    }

    /**
     * 帐号中心
     * @param activity context in activity
     * @param sdkParams parameters
     * @throws ActivityNullPointerException don't pass null activity parameter
     */
    public void openAccountCenter(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        checkActivity(activity);
        MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null) {
            Toast.makeText(activity, activity.getString(R.string.bbg_tips_account_exception), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        // The target is named by a string, so the class is resolved only when the intent starts.
        intent.setClassName(activity, "com.draviza.sdk.draviza.AccountCenterActivity");
        intent.putExtra("sdk_params", new SDKParams(sdkParams));
        activity.startActivity(intent);
    }
    public void startSocialActivity(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException{
        checkActivity(activity);
        // Unlike customer service and the account center, no stored user is required.
        Intent socialIntent = new Intent(activity, BbgSocialActivity.class);
        socialIntent.putExtra("sdk_params",  new SDKParams(sdkParams));
        activity.startActivity(socialIntent);
    }

    /**
     * 退出登录
     * @param activity context in activity
     * @param sdkParams parameters
     * @throws ActivityNullPointerException don't pass null activity parameter
     */
    public void logout(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        checkActivity(activity);
        try {
            MAPIUser user = PrefStore.getCurrentUser(activity);
            if (user == null) {
                // With no stored user, code 14 is published with an "already logged out" message
                // and nothing is cleared.
                EventPublisher.instance().publish(14, "帐号已登出");
            } else {
                String openType = user.getOpenType();
                // DEVICE, DRAVIZA and GOOGLE users only lose their stored user; FACEBOOK also
                // signs out of the Facebook session. For any other type the stored user stays, but
                // the role info is still cleared and code 13 is still published.
                if (OpenType.DEVICE.equals(openType)
                        || OpenType.DRAVIZA.equals(openType)
                        || OpenType.GOOGLE.equals(openType)) {
                    PrefStore.setCurrentUser(activity,  null);
                } else if (OpenType.FACEBOOK.equals(openType)) {
                    LoginManager.getInstance().logOut();
                    PrefStore.setCurrentUser(activity,  null);
                }
                PrefStore.clearRoleInfo(activity);
                EventPublisher.instance().publish(13);
            }
        } catch (Exception e) {
            // Any exception while logging out is published as code 14 with its message, so the
            // caller receives no exception.
            EventPublisher.instance().publish(14, e.getMessage());
        }
    }

    /**
     * 获取推送 sender id
     */
    public String getSenderId() {
        // Returns an empty string, never null, before initSdk has reached the resource read.
        return senderId == null ? "" : senderId;
    }

    /**
     * 获取设备id
     */
    public String getDeviceId() {
        // Empty until initSdk has validated its parameters and saved the id.
        return deviceId == null ? "" : deviceId;
    }

    /**
     * 设置显示浮窗
     */
    public void showFloatWindow() {
        // Only publishes code 32; the window itself is handled by whoever receives it.
        EventPublisher.instance().publish(32);
    }

    /**
     * 设置隐藏浮窗
     */
    public void hideFloatWindow() {
        EventPublisher.instance().publish(33);
    }

    /**
     * 注册事件接收器，允许其他模块监听SDK事件
     */
    void registerEventReceiver( SDKEventReceiver sdkEventReceiver) {
        // A null argument is skipped, but the call still goes on to make sure the internal
        // receiver exists.
        if (sdkEventReceiver != null) {
            receivers.add(sdkEventReceiver);
        }
        if (dravizaEventReceiver != null) {
            return;
        }
        try {
            // Reflection leaves the internal receiver optional: if the class is missing or cannot
            // be created, the trace is printed, the field stays null, and the next registration
            // tries again.
            dravizaEventReceiver = (SDKEventReceiver) Class.forName("com.draviza.sdk.draviza.DravizaEventReceiver").newInstance();
            if (dravizaEventReceiver != null) {
                receivers.add(dravizaEventReceiver);
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * 注销事件接收器
     */
    void unregisterEventReceiver( SDKEventReceiver sdkEventReceiver) {
        // Removes one matching entry and detaches the receiver.
        if (sdkEventReceiver != null) {
            receivers.remove(sdkEventReceiver);
            sdkEventReceiver.detach();
        }
        // Any unregistration also tears down the internal receiver. Code 34 is published while it
        // is still in the list, and it is then removed, detached and cleared so that a later
        // registration recreates it.
        if (dravizaEventReceiver != null) {
            EventPublisher.instance().publish(34);
            receivers.remove(dravizaEventReceiver);
            dravizaEventReceiver.detach();
            dravizaEventReceiver = null;
        }
        // Every pending network request is cancelled, not only those of the receiver being
        // removed.
        if ( NetworkClient.getInstance() != null) {
            NetworkClient.getInstance().cancelAll();
        }

    }
    /**
     * Sends one event to both Facebook App Events and Firebase Analytics with the same bundle;
     * eventId must not be null because a switch on a null String throws NullPointerException.
     */
    public void logEvent(Activity activity, String eventId, Bundle params) {
        String eventAppEvents = eventId, eventFirebase = eventId;

        // The five known names are mapped to a Facebook and a Firebase event; any other name is
        // sent unchanged to both. For example, "event_rated" becomes "fb_mobile_rate" and
        // FirebaseAnalytics.Event.POST_SCORE.
        switch (eventId) {
            case "event_complete_registration":
                eventAppEvents = "fb_mobile_complete_registration";
                eventFirebase = FirebaseAnalytics.Event.SIGN_UP;
                break;
            case "event_tutorial_completion":
                eventAppEvents = "fb_mobile_tutorial_completion";
                eventFirebase = FirebaseAnalytics.Event.TUTORIAL_COMPLETE;
                break;
            case "event_level_achieved":
                eventAppEvents = "fb_mobile_level_achieved";
                eventFirebase = FirebaseAnalytics.Event.LEVEL_UP;
                break;
            case "event_achievement_unlocked":
                eventAppEvents = "fb_mobile_achievement_unlocked";
                eventFirebase = FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT;
                break;
            case "event_rated":
                eventAppEvents = "fb_mobile_rate";
                eventFirebase = FirebaseAnalytics.Event.POST_SCORE;
                break;


        }
        // app events
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        logger.logEvent(eventAppEvents, params);
        // add event firebase


        FirebaseAnalytics firebaseAnalytics=FirebaseAnalytics.getInstance(activity);


        firebaseAnalytics.logEvent(eventFirebase,params);
        LogHelper.logDebug(","+"eventAppEvents;"+eventAppEvents+",eventFirebase:"+eventFirebase+",bundle:"+params);


    }
    /**
     * sdk使用线程安全单例模式
     */
    private static class InstanceHolder {
        /**
         * Created by the JVM the first time the holder class is used, on the first getInstance
         * call; that lazy creation is thread-safe with no locking.
         */
        static final SdkCore instance = new SdkCore();
    }

    /**
     * Singleton.
     * @return sdk core
     */
    public static SdkCore getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * check that the activity is not null
     * @param activity activity
     * @return true if activity is available.
     * @throws ActivityNullPointerException don't pass null activity parameter
     */
    boolean checkActivity(Activity activity) throws ActivityNullPointerException {
        // Either throws or returns true; it never returns false, so callers ignore the result.
        if (activity == null) {
            throw new ActivityNullPointerException("activity can't be null");
        }
        return true;
    }


}
