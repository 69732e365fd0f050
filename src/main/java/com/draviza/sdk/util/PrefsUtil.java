/*
 * Reads and writes values in the app's default SharedPreferences, one key per call. The typed put
 * methods commit synchronously and return whether the write succeeded. putObject stores a
 * Java-serialised object as a Base64 string written asynchronously, and getObject reverses that
 * encoding. Typed getters return the supplied default when the key is missing, and getObject
 * returns null.
 */
package com.draviza.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.draviza.sdk.log.LogHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class PrefsUtil {

    public static final String LOGIN_USER_KEY = "__mapi_login_user";

    /**
     * 获取配置的字符串魔术值
     */
    public static String getString(Context context, String key, String def) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        // A key stored with a different type makes SharedPreferences throw ClassCastException
        // instead of returning def.
        return preference.getString(key, def);
    }

    /**
     * 保存配置的字符串魔术值
     */
    public static boolean putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(key, value);
        // commit writes synchronously on the calling thread and returns false if the write failed;
        // the other typed putters behave the same way.
        return editor.commit();
    }

    /**
     * 保存配置的长整型魔术值
     */
    public static boolean putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putLong(key, value);
        return editor.commit();
    }


    /**
     * 获得配置的长整型魔术值
     */
    public static long getLong(Context context, String key, long def) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getLong(key, def);
    }

    /**
     * 获得配置的布尔型魔术值
     */
    public static boolean getBoolean(Context context, String key, boolean def) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getBoolean(key, def);
    }

    /**
     * 保存配置的布尔型魔术值
     */
    public static boolean putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }


    /**
     * 获得配置的整形魔术值
     */
    public static int getInt(Context context, String key, int def) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getInt(key, def);
    }

    /**
     * 保存配置的整型魔术值
     */
    public static boolean putInt(Context context, String key, int value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    /**
     * 获得配置的浮点型魔术值
     */
    public static double getFloat(Context context, String key, float def) {
        // The stored value is a float, widened to double on return.
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        return preference.getFloat(key, def);
    }

    /**
     * 保存配置的浮点型魔术值
     */
    public static boolean putFloat(Context context, String key, float value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    /**
     * obj and everything it references must be Serializable; otherwise writeObject throws
     * NotSerializableException, an IOException, which is logged, and the key is left unchanged.
     */
    public static void putObject(Context context,  String key, Object obj) {
        try {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(obj);
            String objectStr = Base64Util.encode(byteArrayOutputStream.toByteArray());
            editor.putString(key, objectStr);
            // apply writes in the background and reports no result, unlike the commit used by the
            // typed putters.
            editor.apply();
        } catch (IOException io) {
            io.printStackTrace();
            LogHelper.logCallSite("保存obj失败");
        }
    }


    /**
     * Returns null when context is null, the key is absent or holds an empty string, or decoding
     * fails; the caller casts the result back to the type given to putObject.
     */
    public static Object getObject(Context context,  String key) {
        Object obj = null;
        try {
            if (context != null) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                if (sharedPreferences != null && sharedPreferences.contains(key)) {
                    String objectStr = sharedPreferences.getString(key, "");
                    if (!TextUtils.isEmpty(objectStr)) {
                        byte b[] = Base64Util.decode(objectStr);
                        ByteArrayInputStream stream = new ByteArrayInputStream(b);
                        ObjectInputStream reader = new ObjectInputStream(stream);
                        // The stored class must be loadable; otherwise ClassNotFoundException is
                        // caught and null is returned.
                        obj = reader.readObject();
                    }
                }
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return obj;
    }

}
