/*
 * Result callback: onSuccess carries nothing, onError carries a numeric code and message.
 */
package com.draviza.sdk.draviza.callback;

public interface ActionCallback {

    void onSuccess();

    void onError(int code, String msg);
}
