/*
 * Outcome callback: a bare onSuccess, or onError with a code and message.
 */
package com.draviza.sdk.draviza.callback;

public interface CancelableCallback {

    void onSuccess();

    void onError(int code, String msg);
}
