/*
 * Callback with an empty onSuccess and an onError taking code and message.
 */
package com.draviza.sdk.draviza.callback;

public interface DismissCallback {

    void onSuccess();

    void onError(int code, String msg);
}
