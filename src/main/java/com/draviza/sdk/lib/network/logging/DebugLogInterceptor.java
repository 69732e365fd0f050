/*
 * Logs request and response bodies in place of the parent's method, URL and timing lines, and does
 * so only when printLevel is not NONE.
 */
package com.draviza.sdk.lib.network.logging;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * 请求体和响应体日志
 */
public class DebugLogInterceptor extends HttpLogInterceptor {

    public DebugLogInterceptor(String tag) {
        super(tag);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (printLevel == LogLevel.NONE) {
            return chain.proceed(request);
        }
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            logger.log(logLevel, "request body: " + buffer.readUtf8());
        }
        Response response = chain.proceed(request);
        // peekBody copies at most 1048576 bytes and leaves the response body unread, so the caller
        // still gets all of it.
        logger.log(logLevel, "response body: " + response.peekBody(1024 * 1024).string());
        return response;
    }
}
