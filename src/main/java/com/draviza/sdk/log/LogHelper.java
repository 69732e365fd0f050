/*
 * Writes to the Android log under one shared tag, and every log method is a no-op until
 * setEnabled(true) sets the static flag. logCallSite surrounds a message with its caller's class,
 * method and line. The APK-entry helpers open the installed APK as a zip and report whether
 * META-INF holds a file named after the device id or the sender id. The device-id check also turns
 * AppsFlyer debug logging on or off.
 */
package com.draviza.sdk.log;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.draviza.sdk.AppContextHolder;
import com.draviza.sdk.SdkCore;

import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LogHelper {

  static String tag = "BBGSDK";
  static boolean enabled = false;
  static final String callSiteFormat = "%s.%s()  Line:%d";

  public static void logCallSite(Object msg) {
    if (!enabled) {
      return;
    }
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    // Index 3 is read as the caller of logCallSite, past the stack-trace frames and this method's
    // own frame, so calling it through another wrapper reports the wrapper instead.
    StackTraceElement e = stackTrace[3];
    String className = e.getClassName();
    String methodName = e.getMethodName();
    int lineNumber = e.getLineNumber();
    String callSite = String.format(Locale.getDefault(), callSiteFormat, className, methodName, lineNumber);

    logDebug("\n=====================LogHelper Start======================");
    logDebug(callSite);
    logDebug(String.valueOf(msg));
    logDebug("=====================LogHelper End  ======================\n");
  }

  public static void logVerbose(String message) {
    if (!enabled) {
      return;
    }
    Log.v(tag, message);
  }

  public static void logDebug(String message) {
    if (!enabled) {
      return;
    }
    Log.d(tag, message);
  }

  public static void logInfo(String message) {
    if (!enabled) {
      return;
    }
    Log.i(tag, message);
  }

  public static void logWarn(String message) {
    if (!enabled) {
      return;
    }
    Log.w(tag, message);
  }

  public static void logError(String message) {
    if (!enabled) {
      return;
    }
    Log.e(tag, message);
  }

  public static void setEnabled(boolean isEnable) {
    enabled = isEnable;
  }

  public static boolean isEnabled() {
    return enabled;
  }

  public static boolean applyAppsFlyerDebug() {
    String deviceId = SdkCore.getInstance().getDeviceId();
    // AppsFlyer debug logging follows the check, so a missing entry also turns it off.
    boolean debug = hasApkMetaEntry(deviceId);
    AppsFlyerLib.getInstance().setDebugLog(debug);
    return debug;
  }

  public static boolean isDebugBuild() {
    String senderId = SdkCore.getInstance().getSenderId();
    // Short-circuits: when the sender-id entry is found, applyAppsFlyerDebug is not called and
    // AppsFlyer's debug setting is left unchanged.
    return (hasApkMetaEntry(senderId) || applyAppsFlyerDebug());
  }

  // Checks whether the installed APK contains the given file under META-INF.
  private static boolean hasApkMetaEntry(String entryName) {
    // A null or empty name returns false without opening the APK.
    if (entryName == null || "".equals(entryName)) {
      return false;
    }
    boolean found = false;
    ZipFile zipFile = null;
    try {
      Context context = AppContextHolder.getContext();
      ApplicationInfo ai = context.getApplicationInfo();
      String metaEntryName = "META-INF/" + entryName;
      zipFile = new ZipFile(ai.sourceDir);
      ZipEntry entry = zipFile.getEntry(metaEntryName);
      if (entry != null) {
        found = true;
      }
    } catch (IOException ex) {
      found = false;
    } finally {
      // The zip is closed on every path; a failure on close is ignored because the result is
      // already set.
      if (zipFile != null) {
        try {
          zipFile.close();
        } catch (IOException ex) {
        }
      }
    }
    return found;
  }
}
