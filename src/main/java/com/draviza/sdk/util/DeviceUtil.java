/*
 * Reads device and app facts: build fields, screen size class, app version name, network type and
 * a device identifier. fetchDeviceId chooses the identifier source from the permissions the app
 * declares and hands the result to a MessageCallback, either on the calling thread or on a new
 * background thread. getImei and the advertising-ID path both fall back to the Secure ANDROID_ID.
 */
package com.draviza.sdk.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.draviza.sdk.common.callback.MessageCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 设备相关工具
 */
@SuppressLint("NewApi")
public class DeviceUtil {

    public static String getBrand() {
        return android.os.Build.BRAND;
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    public static String getSerial() {
        return android.os.Build.SERIAL;
    }

    public static String getOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 是否平板（屏幕尺寸 large 及以上）
     */
    public static boolean isTablet(Context context) {
        // screenLayout packs several flags; masking with SCREENLAYOUT_SIZE_MASK isolates the size
        // class, and since the size constants rise from small to xlarge, both large and xlarge
        // screens count as tablets.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getSdkVersion() {
        return android.os.Build.VERSION.SDK_INT + "";
    }

    public static String getVersionName(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // Any failure to read package info leaves the literal "unknow" as the result.
        String versionName = "unknow";
        try {
            versionName = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * Checks the permissions requested in the manifest, not whether they were granted; getImei
     * does the runtime grant check.
     */
    public static void fetchDeviceId(final Activity activity, final MessageCallback callback) {
        List<String> permissionList = new ArrayList<>();
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
            String permissions[] = packageInfo.requestedPermissions;
            permissionList.addAll(Arrays.asList(permissions));
        } catch (PackageManager.NameNotFoundException e) {
        }
        // This branch delivers the callback synchronously on the caller's thread.
        if (permissionList.contains(Manifest.permission.READ_PHONE_STATE)) {
            callback.onMessage(getImei(activity));
        } else {
            // getAdvertisingIdInfo blocks on a service call and must not run on the main thread,
            // so it runs on a new thread, and the callback fires on that thread too.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
                        callback.onMessage(adInfo.getId());
                    } catch (Exception e) {
                        // Any failure in the advertising-ID lookup falls back to ANDROID_ID.
                        String deviceId = Settings.Secure.getString(activity.getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        callback.onMessage(deviceId);
                    }
                }
            }).start();
        }
    }

    /**
     * Reads the telephony device ID only when READ_PHONE_STATE is granted; a null or empty value,
     * or any exception, is replaced by Settings.Secure ANDROID_ID, so the result need not be an
     * IMEI.
     */
    public static String getImei(Activity activity) {
        String imei = "";
        try {
            TelephonyManager tm;
            if ((activity.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE,
                    activity.getPackageName()) == PackageManager.PERMISSION_GRANTED)) {
                tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                imei = tm.getDeviceId();
            }
            if (imei == null || "".equals(imei)) {
                imei = Settings.Secure.getString(activity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        } catch (Exception ex) {
            imei = Settings.Secure.getString(activity.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return imei;
    }


    /**
     * 获取当前的网络状态："no network"、"wifi" 或 "mobile network"
     */
    public static String getNetworkType(Context context) {
        String netType = "no network";
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // isConnectedOrConnecting also counts a link that is still coming up as connected.
        boolean isConnected = networkInfo != null && networkInfo.isConnectedOrConnecting();

        if (isConnected) {
            // Any connected type other than Wi-Fi, such as Ethernet, is reported as "mobile
            // network".
            boolean isWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
            if (isWifi) {
                netType = "wifi";
            } else {
                netType = "mobile network";
            }
        }

        return netType;
    }

}
