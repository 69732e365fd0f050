/*
 * Converts objects to and from JSON with Gson, and falls back to fastjson when Gson classes are
 * missing at runtime.
 */
package com.tortatix.show.sdk.utils;

import com.google.gson.Gson;

public class JsonUtil {

    public static String toJson(Object o) {
        String json;
        // 优先使用Gson,不存在时退回fastjson
        try {
            Gson gson = new Gson();
            json = gson.toJson(o);
        } catch (NoClassDefFoundError e) {
            json = com.alibaba.fastjson.JSON.toJSONString(o);
        }
        return json;
    }

    public static <T> T fromJson(String json, Class<T> tClass) {
        T t;
        // 优先使用Gson,不存在时退回fastjson
        try {
            Gson gson = new Gson();
            t = gson.fromJson(json, tClass);
        } catch (NoClassDefFoundError e) {
            t = com.alibaba.fastjson.JSON.parseObject(json, tClass);
        }
        return t;
    }
}
