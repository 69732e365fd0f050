package com.draviza.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.param.SDKParams;

/**
 * 接入入口类，所有接入api都通过此类
 */
public class DraviZaSdk {

    /**
     * default constructor
     */
    private DraviZaSdk() {
    }

    /**
     * 统一获取BBGameSdk的方法
     *
     * @return sdk
     */
    public static DraviZaSdk defaultSdk() {
        // Every call returns the same instance; all state lives in the SdkCore singleton.
        return DefaultHolder.instance;
    }

    /**
     * sdk中的一些初始化操作
     * @param activity context in activity
     * @param sdkParams sdk parameters
     * @throws ActivityNullPointerException don't pass null activity parameter
     */
    public void initSdk(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkCore.getInstance().initSdk(activity, sdkParams);
    }

    /**
     * @param activity context in activity
     * @param sdkParams sdk parameters
     * @throws ActivityNullPointerException don't pass null activity parameter
     */
    public void login(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkCore.getInstance().login(activity, sdkParams);
    }

    /**
     * 角色信息提交
     * @param activity context in activity
     * @param sdkParams sdk parameters
     * @throws ActivityNullPointerException don't pass null activity parameter
     */
    public void submitRoleData(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkCore.getInstance().submitRoleData(activity, sdkParams);
    }

    /**
     * 触发支付流程
     * @param activity context in activity
     * @param sdkParams sdk parameters
     * @throws ActivityNullPointerException don't pass null activity parameter
     */
    public void pay(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        // Runs before the sdkParams checks, so a null activity raises ActivityNullPointerException
        // even when sdkParams is also null.
        SdkCore.getInstance().checkActivity(activity);
        String payWay;
        Intent payIntent = new Intent();
        if (sdkParams == null) {
            throw new IllegalArgumentException("sdkParams can't be null");
        }
        payWay = sdkParams.get("pay_way", null);
        // Checked here because a switch on a null String throws NullPointerException.
        if (payWay == null) {
            throw new IllegalArgumentException("PAY_WAY can't be null");
        }
        // The target activity is named by string, so it is resolved only at launch. If it is not
        // declared in the merged manifest, startActivity throws ActivityNotFoundException. Any
        // value other than these four, including a different case, throws IllegalArgumentException
        // before anything starts.
        switch (payWay) {
            case "google":
                payIntent.setClassName(activity, "com.draviza.sdk.pay.google.GooglePayActivity");
                break;
            case "samsung":
                payIntent.setClassName(activity, "com.draviza.sdk.pay.samsung.SamsungPayActivity");
                break;
            case "onestore":
                payIntent.setClassName(activity, "com.draviza.sdk.pay.onestore.OneStorePayActivity");
                break;
            case "onestore_v5":
                payIntent.setClassName(activity, "com.draviza.sdk.pay.onestore.IapOneStorePayActivity");
                break;
            default:
                throw new IllegalArgumentException("PAY_WAY must be choose");
        }
        // The same "sdk_params" extra key is used for every screen SdkCore launches.
        payIntent.putExtra("sdk_params", new SDKParams(sdkParams));
        activity.startActivity(payIntent);
    }

    /**
     * 触发退出流程
     * @param activity context in activity
     * @param sdkParams sdk parameters
     * @throws ActivityNullPointerException don't pass null activity parameter
     */
    public void logout(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkCore.getInstance().logout(activity, sdkParams);
    }

    /**
     * 打开社区，目前为空实现
     * @param activity context in activity
     */
    public void openCafe(Activity activity) {
    }

    /**
     * 打开客服界面
     * @param activity context in activity
     * @param sdkParams sdk parameters
     * @throws ActivityNullPointerException don't pass null activity parameter
     */
    public void openCustomerService(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkCore.getInstance().openCustomerService(activity, sdkParams);
    }

    /**
     * 打开用户中心
     * @param activity context in activity
     * @param sdkParams parameters
     * @throws ActivityNullPointerException don't pass null activity parameter
     */
    public void openAccountCenter(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkCore.getInstance().openAccountCenter(activity, sdkParams);
    }
    public void startSocialActivity(Activity activity, SDKParams sdkParams) throws ActivityNullPointerException {
        SdkCore.getInstance().startSocialActivity(activity, sdkParams);
    }

    /**
     * 注册事件接收器，允许其他模块监听SDK事件
     * @param sdkEventReceiver custom event receiver
     */
    public void registerSDKEventReceiver(SDKEventReceiver sdkEventReceiver) {
        // Passing null still triggers the one-time load of the built-in receiver in SdkCore.
        SdkCore.getInstance().registerEventReceiver(sdkEventReceiver);
    }

    /**
     * 注销事件接收器
     * @param sdkEventReceiver custom event receiver
     */
    public void unregisterSDKEventReceiver(SDKEventReceiver sdkEventReceiver) {
        // This also removes the built-in receiver and cancels all network requests, not only the
        // receiver passed in.
        SdkCore.getInstance().unregisterEventReceiver(sdkEventReceiver);
    }

    /**
     * 隐藏浮窗
     */
    public void hiddenFloatWindow() {
        SdkCore.getInstance().hideFloatWindow();
    }

    /**
     * 显示浮窗
     */
    public void showFloatWindow() {
        SdkCore.getInstance().showFloatWindow();
    }

    /**
     * add event to facebook app events and firebase analytics; known event names
     * are mapped to the matching facebook and firebase events, others are passed through unchanged
     * @param activity context in activity
     * @param eventName Formal fb event
     * @param params bundle that may contain key value pairs
     */
    public void addLogEvent(Activity activity, String eventName, Bundle params) {
        // eventName must not be null, because SdkCore switches on it.
        SdkCore.getInstance().logEvent(activity, eventName, params);
    }

    /**
     * 单例持有类
     */
    private static class DefaultHolder {
        /**
         * Holder idiom: the JVM creates the instance once, on the first defaultSdk() call, and
         * class initialization makes that thread safe.
         */
        static final DraviZaSdk instance = new DraviZaSdk();
    }
}
