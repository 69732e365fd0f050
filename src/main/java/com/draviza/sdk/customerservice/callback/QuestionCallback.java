/*
 * Reports that a question operation succeeded, or gives its error code and message.
 */
package com.draviza.sdk.customerservice.callback;

public interface QuestionCallback {

    void onSuccess();

    void onError(int code, String msg);
}
