package com.tortatix.show.sdk.http;

/**
 * http 请求回调, 在主线程调用
 */
public interface HttpCallBackListener<T> {
    void success(T result);

    /**
     * @param statusCode http 状态码, 网络错误为 -1
     */
    void fail(int statusCode, Throwable ex);
}
