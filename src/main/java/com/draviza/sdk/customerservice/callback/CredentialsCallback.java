/*
 * Result callback: a JSON object of credentials, or an error code and message.
 */
package com.draviza.sdk.customerservice.callback;

import org.json.JSONObject;

public interface CredentialsCallback {

    void onSuccess(JSONObject credentials);

    void onError(int code, String msg);
}
