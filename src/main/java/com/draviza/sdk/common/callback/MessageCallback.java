/*
 * Single-method callback that delivers one text message to the listener.
 */
package com.draviza.sdk.common.callback;

public interface MessageCallback {

    void onMessage(String message);
}
