/*
 * Completion callback with no payload on success; onError carries a code and a message.
 */
package com.draviza.sdk.customerservice.callback;

public interface FeedbackCallback {

    void onSuccess();

    void onError(int code, String msg);
}
