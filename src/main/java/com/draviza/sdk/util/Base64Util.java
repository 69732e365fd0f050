/*
 * Wraps Android Base64 with DEFAULT flags, so encoded text contains line breaks, and decode
 * accepts such text.
 */
package com.draviza.sdk.util;

import android.util.Base64;

/**
 * Base64 编解码
 */
public class Base64Util {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static byte[] decode(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
