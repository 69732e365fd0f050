package com.draviza.sdk.lib.network.callback;

import okhttp3.Callback;

/**
 * okhttp 回调的基类
 */
public abstract class BaseCallback implements Callback {
}
