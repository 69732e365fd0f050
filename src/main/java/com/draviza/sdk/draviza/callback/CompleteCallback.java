/*
 * Completion callback: onSuccess with no data, onError with an int code and text.
 */
package com.draviza.sdk.draviza.callback;

public interface CompleteCallback {

    void onSuccess();

    void onError(int code, String msg);
}
