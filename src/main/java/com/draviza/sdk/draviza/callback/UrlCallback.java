package com.draviza.sdk.draviza.callback;

/**
 * Callback that delivers a URL string, or an error code and message.
 */
public interface UrlCallback {

    void onSuccess(String url);

    void onError(int code, String msg);
}
