/*
 * Writes error-level log lines through android.util.Log only while the public DEBUG flag is true.
 * Setting the flag to false silences every call.
 */
package com.tortatix.show.sdk.utils;

import android.util.Log;

/**
 * 日志
 *
 */
public class LogUtil {
    public static boolean DEBUG = true;

    public static void e(String tag, String content) {
        if (DEBUG) {
            Log.e(tag, content);
        }
    }
}
