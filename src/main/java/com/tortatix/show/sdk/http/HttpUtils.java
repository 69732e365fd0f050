/*
 * Client for the show server. Each public method names its endpoint, its model type and its form
 * fields in order, and hands them to one generic post. post builds a form body from name/value
 * pairs, sends it asynchronously on a shared OkHttpClient, and switches back to the main thread.
 * There a 200 reply is parsed into the model, or passed through as raw text for String listeners.
 * Network, status and parse failures all go to the listener's fail, so each request ends in one
 * success or one fail call.
 */
package com.tortatix.show.sdk.http;

import android.os.Handler;
import android.os.Looper;

import com.tortatix.show.sdk.model.Artist;
import com.tortatix.show.sdk.model.LoginInfo;
import com.tortatix.show.sdk.model.Result;
import com.tortatix.show.sdk.model.Rooms;
import com.tortatix.show.sdk.utils.Constants;
import com.tortatix.show.sdk.utils.JsonUtil;
import com.tortatix.show.sdk.utils.LogUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 173 服务器接口
 * <p>
 * 协议: 每个方法 POST 到它的 Constants URL, body 为 application/x-www-form-urlencoded,
 * 参数名就是方法的参数名 (null 发送空串, boolean/long 发送 true/false 和十进制数).
 * 应答为 JSON, 字段名即 model 的字段名 (Result, Sid, Uuid, Data, Rooms, EndIdx...),
 * 用 JsonUtil 解析成 model; String 回调直接得到应答原文.
 * 回调在主线程: 200 → success, 其它状态码 → fail(状态码, 异常), 网络错误 → fail(-1, 异常).
 */
public class HttpUtils {

    /**
     * A single client serves all requests, so connections and its dispatcher threads are shared;
     * it uses OkHttp's default timeouts.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public static void login(String gameId, String account, String nick, HttpCallBackListener<LoginInfo> listener) {
        post(Constants.LOGIN_URL, LoginInfo.class, listener,
                "gameId", gameId, "account", account, "nick", nick);
    }

    /**
     * Argument order differs between methods here (sid, uuid, gameId versus gameId, sid, uuid).
     * They are all Strings, so a swapped call still compiles and sends the wrong values.
     */
    public static void getRoomList(String sid, String uuid, String gameId, HttpCallBackListener<Rooms> listener) {
        post(Constants.ROOM_LIST_URL, Rooms.class, listener,
                "sid", sid, "uuid", uuid, "gameId", gameId);
    }

    /**
     * @param enter true 进入房间(roomId 为空时随机房间), false 只检查主播
     */
    public static void getInfo(String sid, String uuid, String gameId, String roomId, String nick, boolean enter, HttpCallBackListener<Artist> listener) {
        // enter is sent as the text "true" or "false".
        post(Constants.GETINFO_URL, Artist.class, listener,
                "sid", sid, "uuid", uuid, "gameId", gameId, "roomId", roomId, "nick", nick, "enter", String.valueOf(enter));
    }

    public static void sendChat(String gameId, String sid, String uuid, String roomId, String subRoomId, String word, String nick, String artistNick, String artistId, HttpCallBackListener<Result> listener) {
        post(Constants.SENDCHAT_URL, Result.class, listener,
                "gameId", gameId, "sid", sid, "uuid", uuid, "roomId", roomId, "subRoomId", subRoomId,
                "word", word, "nick", nick, "artistNick", artistNick, "artistId", artistId);
    }

    public static void sendGift(String gameId, String sid, String uuid, String roomId, String subRoomId, String playerName, String giftName, String giftCount, String plat, String serviceName, String playerMessage, String giftId, String sign, HttpCallBackListener<Result> listener) {
        post(Constants.SEND_GIFT_URL, Result.class, listener,
                "gameId", gameId, "sid", sid, "uuid", uuid, "roomId", roomId, "subRoomId", subRoomId,
                "playerName", playerName, "giftName", giftName, "giftCount", giftCount, "plat", plat,
                "serviceName", serviceName, "playerMessage", playerMessage, "giftId", giftId, "sign", sign);
    }

    public static void keepalive(String gameId, String sid, String uuid, String roomId, String subRoomId, HttpCallBackListener<Result> listener) {
        post(Constants.KEEPALIVE_URL, Result.class, listener,
                "gameId", gameId, "sid", sid, "uuid", uuid, "roomId", roomId, "subRoomId", subRoomId);
    }

    public static void getRoomInfo(String gameId, String sid, String uuid, String roomId, HttpCallBackListener<Artist> listener) {
        post(Constants.GETROOMINFO_URL, Artist.class, listener,
                "gameId", gameId, "sid", sid, "uuid", uuid, "roomId", roomId);
    }

    /**
     * idx is sent as a decimal string, so 42L becomes "42". The listener gets the reply text
     * unparsed.
     */
    public static void getBarrage(String gameId, String roomId, String subRoomId, long idx, String uuid, String sid, HttpCallBackListener<String> listener) {
        post(Constants.GETBARRAGE_URL, String.class, listener,
                "gameId", gameId, "roomId", roomId, "subRoomId", subRoomId, "idx", String.valueOf(idx), "uuid", uuid, "sid", sid);
    }

    public static void getSchedule(String sid, String uuid, String gameId, HttpCallBackListener<String> listener) {
        post(Constants.SCHEDULE_URL, String.class, listener,
                "sid", sid, "uuid", uuid, "gameId", gameId);
    }

    /**
     * @param params 参数名, 参数值, 参数名, 参数值...
     */
    private static <T> void post(String url, final Class<T> tClass, final HttpCallBackListener<T> listener, String... params) {
        // params must have an even length, with names at even indexes and values at odd ones; an
        // odd count throws ArrayIndexOutOfBoundsException before any request is made.
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < params.length; i += 2) {
            // A null value is sent as an empty field rather than left out, so the server always
            // receives every named parameter.
            body.add(params[i], params[i + 1] == null ? "" : params[i + 1]);
        }
        // Bound to the main looper whatever thread calls post, so every listener call runs on the
        // UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // enqueue returns at once; onFailure and onResponse run on OkHttp's background threads.
        CLIENT.newCall(new Request.Builder().url(url).post(body.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                LogUtil.e(Constants.TAG, call.request().url() + " " + e);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.fail(-1, e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final int code = response.code();
                final String text;
                try {
                    // string() reads the whole body into memory. A read error is routed to
                    // onFailure, so the listener sees -1 as for any other network error.
                    text = response.body().string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                LogUtil.e(Constants.TAG, call.request().url() + " " + code + " " + text);
                handler.post(new Runnable() {
                    @Override
                    @SuppressWarnings("unchecked")
                    public void run() {
                        // Any status other than exactly 200, including other 2xx codes, is a
                        // failure carrying the status and the body text.
                        if (code != 200) {
                            listener.fail(code, new IOException("HTTP " + code + " " + text));
                            return;
                        }
                        T t;
                        try {
                            // String listeners get the body unchanged, and other types go through
                            // JsonUtil. The cast is unchecked because T is known only through
                            // tClass.
                            t = tClass == String.class ? (T) text : JsonUtil.fromJson(text, tClass);
                        } catch (Exception e) {
                            // A parse error is reported with status 200, so a listener cannot
                            // judge success from the status alone.
                            listener.fail(code, e);
                            return;
                        }
                        listener.success(t);
                    }
                });
            }
        });
    }
}
