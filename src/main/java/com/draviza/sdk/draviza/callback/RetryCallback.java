package com.draviza.sdk.draviza.callback;

/**
 * Callback with a no-argument onSuccess and an onError taking code and message.
 */
public interface RetryCallback {

    void onSuccess();

    void onError(int code, String msg);
}
