package com.draviza.sdk.draviza.callback;

/**
 * Callback that delivers one text string, or an error code and message.
 */
public interface TextCallback {

    void onSuccess(String text);

    void onError(int code, String msg);
}
