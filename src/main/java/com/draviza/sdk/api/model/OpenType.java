/*
 * Public static string constants, each holding its own name as its value.
 */
package com.draviza.sdk.api.model;

public class OpenType {
    public static String GOOGLE = "GOOGLE";
    public static String FACEBOOK = "FACEBOOK";
    public static String DRAVIZA = "DRAVIZA";
    public static String DEVICE = "DEVICE";
}
