package com.draviza.sdk.lib.network.logging;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;

/**
 * 请求体和响应体日志
 */
public class DebugLogInterceptor implements Interceptor {

    public enum LogLevel {
        NONE, BODY
    }

    private final Logger logger;
    private LogLevel printLevel = LogLevel.NONE;
    private Level logLevel = Level.INFO;

    public DebugLogInterceptor(String tag) {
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
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            logger.log(logLevel, "request body: " + buffer.readUtf8());
        }
        Response response = chain.proceed(request);
        logger.log(logLevel, "response body: " + response.peekBody(1024 * 1024).string());
        return response;
    }
}
