/*
 * Callback that returns two strings on success, or an error code and message.
 */
package com.draviza.sdk.draviza.callback;

public interface PairCallback {

    void onSuccess(String first, String second);

    void onError(int code, String msg);
}
