/*
 * Callback handing over an MAPIUser on success, or an error code and message.
 */
package com.draviza.sdk.draviza.callback;

import com.draviza.sdk.api.model.MAPIUser;

public interface LoginCallback {

    void onSuccess(MAPIUser user);

    void onError(int code, String msg);
}
