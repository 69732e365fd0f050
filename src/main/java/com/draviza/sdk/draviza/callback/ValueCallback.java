package com.draviza.sdk.draviza.callback;

/**
 * Callback that delivers a single value string, or an error code and message.
 */
public interface ValueCallback {

    void onSuccess(String value);

    void onError(int code, String msg);
}
