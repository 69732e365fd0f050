/*
 * Holds the log tag and the server endpoint URLs. Each endpoint appends a fixed path to one base
 * URL, which comes from a system property or a built-in default when the property is unset.
 */
package com.tortatix.show.sdk.utils;

public class Constants {
    public static final String TAG = "173";
    /**
     * Read once when the class is initialized, so the property has to be set before Constants is
     * first used; later changes are ignored.
     */
    private static final String BASE_URL = System.getProperty("show173.base_url", "https://api.sample.example/gamev/");
    public static final String SENDCHAT_URL = BASE_URL + "sendchat";
    public static final String GETBARRAGE_URL = BASE_URL + "getbarrage";
    public static final String SCHEDULE_URL = BASE_URL + "getschedule";
    public static final String ROOM_LIST_URL = BASE_URL + "getgamerooms";
    public static final String GETROOMINFO_URL = BASE_URL + "getroominfo";
    public static final String KEEPALIVE_URL = BASE_URL + "roomkeepalive";
    public static final String GETINFO_URL = BASE_URL + "getinfo";
    public static final String LOGIN_URL = BASE_URL + "login";
    public static final String SEND_GIFT_URL = BASE_URL + "sendgiftmsg";
}
