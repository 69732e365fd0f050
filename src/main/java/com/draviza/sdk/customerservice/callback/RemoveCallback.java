/*
 * Reports that a removal succeeded, or gives its error code and message.
 */
package com.draviza.sdk.customerservice.callback;

public interface RemoveCallback {

    void onSuccess();

    void onError(int code, String msg);
}
