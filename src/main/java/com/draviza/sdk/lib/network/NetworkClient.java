/*
 * Builds and sends the SDK's HTTP requests through one lazily created OkHttp client, with query
 * strings for GETs and JSON bodies for writes. Every request snapshots one shared header builder
 * that the constructor fills with game and device identifiers. Each send method first recomputes a
 * "sign" header from the current hour and those identifiers, and the token variants store an
 * access token on the same builder. Because the builder is shared, a header set by one call, such
 * as accessToken or refreshToken, goes out with all later requests until it is replaced. Every
 * request carries one tag, which cancelAll uses to find them in the dispatcher.
 */
package com.draviza.sdk.lib.network;

import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.lib.network.logging.DebugLogInterceptor;
import com.draviza.sdk.lib.network.logging.HttpLogInterceptor;
import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.util.DateUtil;
import com.draviza.sdk.util.DeviceUtil;
import com.draviza.sdk.util.Md5Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionSpec;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.TlsVersion;

public class NetworkClient {

    /**
     * Put on every request built here; cancelAll compares against it to pick out this client's
     * calls.
     */
    private final static String REQUEST_TAG = "bbg-req";
    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private OkHttpClient client;
    /**
     * Shared mutable state: each request takes a snapshot with build(), so a later set affects
     * only requests built after it.
     */
    private Headers.Builder headers;

    /**
     * Kept as fields so enableBodyLogging can change their print level after the client is built.
     */
    private HttpLogInterceptor infoLogger;
    private DebugLogInterceptor bodyLogger;

    /**
     * Private, so it runs once, when SingletonHolder is first initialised.
     */
    private NetworkClient() {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        infoLogger = new HttpLogInterceptor("BBGSDK");
        bodyLogger = new DebugLogInterceptor("BBGSDK");

        // The print level follows LogHelper only at construction time; enableBodyLogging can later
        // switch both to BODY.
        if (LogHelper.isEnabled()) {
            infoLogger.setPrintLevel(HttpLogInterceptor.LogLevel.BODY);
            bodyLogger.setPrintLevel(DebugLogInterceptor.LogLevel.BODY);
        } else {
            infoLogger.setPrintLevel(HttpLogInterceptor.LogLevel.NONE);
            bodyLogger.setPrintLevel(DebugLogInterceptor.LogLevel.NONE);
        }

        infoLogger.setLogLevel(Level.INFO);
        // Application interceptors run in the order added, so infoLogger sees each call before
        // bodyLogger.
        builder.addInterceptor(infoLogger);

        bodyLogger.setLogLevel(Level.INFO);
        builder.addInterceptor(bodyLogger);

        // Each limit is 8 seconds; an expired limit reaches getSync callers as an IOException and
        // async callers through Callback.onFailure.
        builder.readTimeout(8, TimeUnit.SECONDS);
        builder.writeTimeout(8, TimeUnit.SECONDS);
        builder.connectTimeout(8, TimeUnit.SECONDS);

        // The TLS settings must go on the builder before build(), since the client is created from
        // the builder's state at that point.
        client = enableTls12(builder).build();

        this.headers = new Headers.Builder();

        // Game info is read only once, here; if it is null, no identifying headers are added, and
        // every sign string then holds "null" for each field, because Headers.Builder.get returns
        // null and StringBuilder appends it as "null".
        if (ApiUrls.getInstance().getGameInfo() != null) {

            String adId = ApiUrls.getInstance().getGameInfo().getAppsflyerId();
            String packageId = ApiUrls.getInstance().getGameInfo().getPackageId();
            String channelId = ApiUrls.getInstance().getGameInfo().getGameChannel();
            String gameId = ApiUrls.getInstance().getGameInfo().getGameId();
            String versionId = ApiUrls.getInstance().getGameInfo().getVersionId();
            String deviceId = ApiUrls.getInstance().getGameInfo().getDeviceId();
            String areaId = ApiUrls.getInstance().getGameInfo().getGameRegion();

            this.headers
                    .add("adId", adId)
                    .add("packageId", packageId)
                    .add("channelId", channelId)
                    .add("gameId", gameId)
                    .add("versionId", versionId)
                    .add("devUniqueId", deviceId)
                    .add("areaId", areaId)
                    .add("os", "android")
                    .add("osVersion", DeviceUtil.getOsVersion())
                    .add("model", DeviceUtil.getModel())
                    .add("v", "1.3.0@android");
        }
    }

    /**
     * set replaces every existing value for the name, and the change applies to all later
     * requests, including the sign input if the name is one of the six fields read there.
     */
    public void setHeader(String name, String value) {
        this.headers.set(name, value);
        this.headers.build();
    }

    public static OkHttpClient.Builder enableTls12(OkHttpClient.Builder client) {
        // Applies only to API 16 through 21, since LOLLIPOP_MR1 is 22 and the check is strict;
        // other versions get the builder back unchanged.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                SSLContext sc = SSLContext.getInstance("TLSv1.2");
                // Null arguments select the platform's default key managers, trust managers and
                // random source.
                sc.init(null, null, null);
                client.sslSocketFactory(new Tls12SocketFactory(sc.getSocketFactory()));

                // OkHttp tries the specs in list order: TLS 1.2 only, then the compatible
                // fallback, then cleartext, which is what lets plain http URLs connect.
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();

                List<ConnectionSpec> specs = new ArrayList<>();
                specs.add(cs);
                specs.add(ConnectionSpec.COMPATIBLE_TLS);
                specs.add(ConnectionSpec.CLEARTEXT);

                client.connectionSpecs(specs);
            } catch (Exception exc) {
                // On any failure the error is only logged and the builder is still returned,
                // keeping whatever was set before the exception.
                LogHelper.logError("Error while setting TLS 1.2 : " + exc.toString());
            }
        }

        return client;
    }

    /**
     * Takes effect on the existing client without a rebuild, because the built client holds these
     * same interceptor objects.
     */
    public void enableBodyLogging() {
        infoLogger.setPrintLevel(HttpLogInterceptor.LogLevel.BODY);
        bodyLogger.setPrintLevel(DebugLogInterceptor.LogLevel.BODY);
    }

    /**
     * Blocks the calling thread until the response arrives; the caller owns the returned Response
     * and must close it, and network errors or timeouts throw IOException.
     */
    public Response getSync(String url, Map<String, String> params, String refreshToken) throws IOException {

        // The "sign" header is the hash of the current hour and the identifying headers
        StringBuilder finalStringBuilder = new StringBuilder();
        // The input is ten hour digits and the five header values joined by "@", as in
        // hour@gameId@packageId@versionId@areaId@adId, so the sign stays the same for every
        // request within one clock hour.
        finalStringBuilder.append(DateUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHH")).append("@")
                .append(headers.get("gameId")).append("@")
                .append(headers.get("packageId")).append("@")
                .append(headers.get("versionId")).append("@")
                .append(headers.get("areaId")).append("@")
                .append(headers.get("adId"));

        // The MD5 text is lowercased, and set overwrites the sign left by the previous request.
        headers.set("sign", Md5Util.md5(finalStringBuilder.toString()).toLowerCase());
        // Stays on the shared builder, so GET, POST and the other async methods also send this
        // refresh token afterwards.
        headers.set("refreshToken", refreshToken);

        // HttpUrl.parse returns null for a URL it cannot parse, and the chained newBuilder call
        // then throws NullPointerException.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();

        if (null != params) {
            // addQueryParameter percent-encodes each key and value, and their order follows the
            // map's iteration; a null map adds no query.
            for (String key : params.keySet()) {
                urlBuilder.addQueryParameter(key, params.get(key));
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .tag(REQUEST_TAG)
                .get()
                .headers(headers.build()).build();

        // Runs synchronously, unlike the other send methods, which enqueue.
        return client.newCall(request).execute();
    }

    /**
     * The token is left on the shared builder, so later untokened calls still send it.
     */
    public void getWithToken(String url, Map<String, String> params, String accessToken, Callback callback) {
        headers.set("accessToken", accessToken);
        get(url, params, callback);
    }


    /**
     * Asynchronous form of getSync that does not touch refreshToken; the callback runs on an
     * OkHttp dispatcher thread.
     */
    public void get(String url, Map<String, String> params, Callback callback) {

        StringBuilder finalStringBuilder = new StringBuilder();
        finalStringBuilder.append(DateUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHH")).append("@")
                .append(headers.get("gameId")).append("@")
                .append(headers.get("packageId")).append("@")
                .append(headers.get("versionId")).append("@")
                .append(headers.get("areaId")).append("@")
                .append(headers.get("adId"));

        headers.set("sign", Md5Util.md5(finalStringBuilder.toString()).toLowerCase());

        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();

        if (null != params) {
            for (String key : params.keySet()) {
                urlBuilder.addQueryParameter(key, params.get(key));
            }
        }

        Request request = new Request.Builder()
                .url(urlBuilder.build())
                .tag(REQUEST_TAG)
                .get()
                .headers(headers.build()).build();

        client.newCall(request).enqueue(callback);
    }

    public void post(String url, Map<String, String> params, Callback callback) {

        StringBuilder finalStringBuilder = new StringBuilder();
        finalStringBuilder.append(DateUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHH")).append("@")
                .append(headers.get("gameId")).append("@")
                .append(headers.get("packageId")).append("@")
                .append(headers.get("versionId")).append("@")
                .append(headers.get("areaId")).append("@")
                .append(headers.get("adId"));

        headers.set("sign", Md5Util.md5(finalStringBuilder.toString()).toLowerCase());

        // Gson writes the map as a JSON object of string values; a null map becomes the body text
        // "null".
        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, GsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(REQUEST_TAG)
                .headers(headers.build())
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(callback);
    }

    /**
     * Same flow as post, but map values may be nested objects that Gson serialises into the JSON
     * body.
     */
    public void postObject(String url, boolean t, Map<String, Object> params, Callback callback) {

        StringBuilder finalStringBuilder = new StringBuilder();
        finalStringBuilder.append(DateUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHH")).append("@")
                .append(headers.get("gameId")).append("@")
                .append(headers.get("packageId")).append("@")
                .append(headers.get("versionId")).append("@")
                .append(headers.get("areaId")).append("@")
                .append(headers.get("adId"));

        headers.set("sign", Md5Util.md5(finalStringBuilder.toString()).toLowerCase());

        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, GsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(REQUEST_TAG)
                .headers(headers.build())
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(callback);
    }

    /**
     * Sets the token, then delegates, so the sign is computed after the token is stored.
     */
    public void postWithToken(String url, Map<String, String> params, String accessToken, Callback callback) {
        headers.set("accessToken", accessToken);
        post(url, params, callback);
    }

    public void putWithToken(String url, Map<String, String> params, String accessToken,Callback callback) {
        headers.set("accessToken", accessToken);
        put(url, params, callback);
    }

    /**
     * Same flow as post, with the JSON body sent as PUT.
     */
    public void put(String url, Map<String, String> params, Callback callback) {

        StringBuilder finalStringBuilder = new StringBuilder();
        finalStringBuilder.append(DateUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHH")).append("@")
                .append(headers.get("gameId")).append("@")
                .append(headers.get("packageId")).append("@")
                .append(headers.get("versionId")).append("@")
                .append(headers.get("areaId")).append("@")
                .append(headers.get("adId"));

        headers.set("sign", Md5Util.md5(finalStringBuilder.toString()).toLowerCase());

        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, GsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(REQUEST_TAG)
                .headers(headers.build())
                .put(requestBody)
                .build();

        client.newCall(request).enqueue(callback);
    }

    /**
     * Builds the request inline instead of delegating, and sends the JSON body with the DELETE
     * method.
     */
    public void deleteWithToken(String url, Map<String, String> params, String accessToken,Callback callback){
        headers.set("accessToken", accessToken);

        StringBuilder finalStringBuilder = new StringBuilder();
        finalStringBuilder.append(DateUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHH")).append("@")
                .append(headers.get("gameId")).append("@")
                .append(headers.get("packageId")).append("@")
                .append(headers.get("versionId")).append("@")
                .append(headers.get("areaId")).append("@")
                .append(headers.get("adId"));

        headers.set("sign", Md5Util.md5(finalStringBuilder.toString()).toLowerCase());

        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, GsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(REQUEST_TAG)
                .headers(headers.build())
                .delete(requestBody)
                .build();

        client.newCall(request).enqueue(callback);
    }


    /**
     * Same as patch except that it first stores the access token on the shared builder.
     */
    public void patchWithToken(String url, Map<String, String> params, String accessToken,Callback callback){
        headers.set("accessToken", accessToken);

        StringBuilder finalStringBuilder = new StringBuilder();
        finalStringBuilder.append(DateUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHH")).append("@")
                .append(headers.get("gameId")).append("@")
                .append(headers.get("packageId")).append("@")
                .append(headers.get("versionId")).append("@")
                .append(headers.get("areaId")).append("@")
                .append(headers.get("adId"));

        headers.set("sign", Md5Util.md5(finalStringBuilder.toString()).toLowerCase());

        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, GsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(REQUEST_TAG)
                .headers(headers.build())
                .patch(requestBody)
                .build();

        client.newCall(request).enqueue(callback);
    }

    public void patch(String url, Map<String, String> params, Callback callback) {

        StringBuilder finalStringBuilder = new StringBuilder();
        finalStringBuilder.append(DateUtil.formatTime(System.currentTimeMillis(), "yyyyMMddHH")).append("@")
                .append(headers.get("gameId")).append("@")
                .append(headers.get("packageId")).append("@")
                .append(headers.get("versionId")).append("@")
                .append(headers.get("areaId")).append("@")
                .append(headers.get("adId"));

        headers.set("sign", Md5Util.md5(finalStringBuilder.toString()).toLowerCase());

        RequestBody requestBody = RequestBody.create(JSON_MEDIA_TYPE, GsonHelper.getGson().toJson(params, Map.class));

        Request request = new Request.Builder()
                .url(url)
                .tag(REQUEST_TAG)
                .headers(headers.build())
                .patch(requestBody)
                .build();

        client.newCall(request).enqueue(callback);
    }


    /**
     * The JVM initialises this holder only on the first getInstance call, and does so once even
     * under concurrent calls.
     */
    private static class SingletonHolder {
        final static NetworkClient instance = new NetworkClient();
    }

    public static NetworkClient getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Canceled async calls report to their callbacks through onFailure with an IOException, so
     * JsonCallback turns them into onError(-1, ...).
     */
    public void cancelAll() {
        for (Call call : client.dispatcher().queuedCalls()) {
            // Every request built in this class carries REQUEST_TAG, so both loops match all of
            // this client's calls.
            if (call.request().tag().equals(REQUEST_TAG)) {
                call.cancel();
            }
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (call.request().tag().equals(REQUEST_TAG)) {
                call.cancel();
            }
        }
    }

}
