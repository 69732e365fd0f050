/*
 * One default-configured Gson instance shared by all callers; Gson is thread-safe.
 */
package com.draviza.sdk.lib.network;

import com.google.gson.Gson;

public class GsonHelper {

    private static final Gson GSON = new Gson();

    public static Gson getGson() {
        return GSON;
    }
}
