/*
 * OkHttp interceptor that logs through java.util.logging. It stays silent until
 * setPrintLevel(BODY). After that it writes one line before each call (method, URL, headers) and
 * one after it (status, message, URL, elapsed milliseconds), all at logLevel.
 */
package com.draviza.sdk.lib.network.logging;

import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求日志：方法、地址、请求头，响应码和耗时
 */
public class HttpLogInterceptor implements Interceptor {

    public enum LogLevel {
        NONE, BODY
    }

    protected final Logger logger;
    /**
     * NONE by default, so a new interceptor passes requests straight through untouched.
     */
    protected LogLevel printLevel = LogLevel.NONE;
    protected Level logLevel = Level.INFO;

    public HttpLogInterceptor(String tag) {
        logger = Logger.getLogger(tag);
    }

    public void setPrintLevel(LogLevel level) {
        printLevel = level;
    }

    public void setLogLevel(Level level) {
        logLevel = level;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (printLevel == LogLevel.NONE) {
            return chain.proceed(request);
        }
        logger.log(logLevel, "--> " + request.method() + " " + request.url() + "\n" + request.headers());
        // nanoTime is monotonic, so clock changes do not skew the result. For example, 250,000,000
        // ns logs as 250ms.
        long start = System.nanoTime();
        Response response = chain.proceed(request);
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        logger.log(logLevel, "<-- " + response.code() + " " + response.message() + " " + request.url() + " (" + tookMs + "ms)");
        return response;
    }
}
