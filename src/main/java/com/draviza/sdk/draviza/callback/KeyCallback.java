/*
 * Callback returning a single key string, or an error code and message.
 */
package com.draviza.sdk.draviza.callback;

public interface KeyCallback {

    void onSuccess(String key);

    void onError(int code, String msg);
}
