/*
 * Completion callback: onSuccess carries no data, and onError carries a code and a message.
 */
package com.draviza.sdk.customerservice.callback;

public interface CloseCallback {

    void onSuccess();

    void onError(int code, String msg);
}
