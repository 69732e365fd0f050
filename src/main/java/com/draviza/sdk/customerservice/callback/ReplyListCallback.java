package com.draviza.sdk.customerservice.callback;

import org.json.JSONArray;

/**
 * Delivers replies as a JSON array, or an error code and message.
 */
public interface ReplyListCallback {

    void onSuccess(JSONArray replies);

    void onError(int code, String msg);
}
