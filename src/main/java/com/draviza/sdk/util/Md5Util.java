/*
 * Computes the MD5 digest of a string and renders it as 32 uppercase hexadecimal characters.
 */
package com.draviza.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    private static final char[] HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public static String md5(String source) {
        String ret = null;
        // getBytes uses the platform default charset, so non-ASCII input hashes differently where
        // that charset differs.
        byte[] btInput = source.getBytes();

        try {
            // 获得MD5摘要算法的 MessageDigest 对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(btInput);
            // 获得摘要
            byte[] md = mdInst.digest();
            // 把摘要转换成十六进制的字符串形式
            char[] str = new char[md.length * 2];
            int k = 0;
            for (int i = 0; i < md.length; i++) {
                byte byte0 = md[i];
                // The high nibble comes first: byte 0x3C writes '3' then 'C'; masking after the
                // unsigned shift keeps negative bytes in the range 0 to 15.
                str[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
                str[k++] = HEX_DIGITS[byte0 & 0xf];
            }
            ret = new String(str);
            ret = ret.toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is unavailable, the trace is printed and null is returned.
            e.printStackTrace();
        }
        return ret;
    }
}
