/*
 * Derives two heuristic flags and writes them with the package name on one LogHelper info line.
 * Rooted comes from build tags and known su paths; emulator comes from fingerprint, model and
 * hardware strings. The method returns nothing, so callers cannot act on the outcome.
 */
package com.draviza.sdk.util;

import android.app.Activity;
import android.os.Build;

import com.draviza.sdk.log.LogHelper;

import java.io.File;

/**
 * 设备检查：root 与模拟器的迹象，只记录日志
 */
public class DeviceChecker {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};

    public static void checkDeviceIntegrity(Activity activity) {
        boolean rooted = Build.TAGS != null && Build.TAGS.contains("test-keys");
        for (String path : SU_PATHS) {
            // |= keeps any earlier true, so a single existing path is enough.
            rooted |= new File(path).exists();
        }
        boolean emulator = Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
        // activity is used only for its package name; a null one throws NullPointerException here.
        LogHelper.logInfo("device check: rooted=" + rooted + ", emulator=" + emulator + ", package=" + activity.getPackageName());
    }
}
