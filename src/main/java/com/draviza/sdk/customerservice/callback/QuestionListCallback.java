/*
 * Delivers questions as a JSON array, or an error code and message.
 */
package com.draviza.sdk.customerservice.callback;

import org.json.JSONArray;

public interface QuestionListCallback {

    void onSuccess(JSONArray questions);

    void onError(int code, String msg);
}
