/*
 * Base for server replies. It holds a single status code, and isSuccessful accepts only 0, so any
 * nonzero code, negative ones included, means failure.
 */
package com.tortatix.show.sdk.model;

/**
 * http请求服务器返回的结果
 *
 */
public class Result {
    /**
     * 服务器返回结果状态，0为成功，非0失败
     */
    int Result;

    public int getResult() {
        return Result;
    }

    public void setResult(int result) {
        Result = result;
    }

    public boolean isSuccessful() {
        return getResult() == 0;
    }

    @Override
    public String toString() {
        return "Result{" +
                "Result=" + Result +
                '}';
    }
}
