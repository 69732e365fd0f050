package com.draviza.sdk.draviza.callback;

/**
 * Callback that delivers a token string, or an error code and message.
 */
public interface TokenCallback {

    void onSuccess(String token);

    void onError(int code, String msg);
}
