/*
 * Callback that delivers one string on success, or an error code and message.
 */
package com.draviza.sdk.draviza.callback;

public interface CodeCallback {

    void onSuccess(String code);

    void onError(int code, String msg);
}
