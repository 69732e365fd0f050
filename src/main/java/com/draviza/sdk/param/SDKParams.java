/*
 * Mutable string-keyed bag with a chainable put and typed getters that fall back to a default.
 */
package com.draviza.sdk.param;

import java.io.Serializable;
import java.util.HashMap;

/**
 * sdk 参数：key-value，可放进 Intent 传给 sdk 的界面
 */
public class SDKParams implements Serializable {

    private final HashMap<String, Object> params = new HashMap<>();

    public SDKParams() {
    }

    /**
     * 复制参数，sdkParams 为 null 时为空参数
     */
    public SDKParams(SDKParams sdkParams) {
        if (sdkParams != null) {
            // Only the entries are copied: the value objects are shared with the source.
            params.putAll(sdkParams.params);
        }
    }

    /**
     * A null value is stored, but both getters treat it as absent and return the default.
     */
    public SDKParams put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public String get(String key, String defaultValue) {
        Object value = params.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    public boolean get(String key, boolean defaultValue) {
        Object value = params.get(key);
        if (value == null) {
            return defaultValue;
        }
        // Non-Boolean values go through their string form. "TRUE" gives true, but 1 or "yes" gives
        // false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }
}
