/*
 * Turns OkHttp's background-thread callbacks into two main-thread hooks: a 200 response parsed as
 * a JSONObject goes to onSuccess, and transport errors, other status codes and unparseable bodies
 * go to onError.
 */
package com.draviza.sdk.lib.network.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonCallback extends BaseCallback {

    /**
     * Bound to the main looper, so onSuccess and onError always run on the UI thread.
     */
    private Handler mainHandler;

    public JsonCallback() {
        mainHandler = new Handler(Looper.getMainLooper());
    }


    @Override
    public void onFailure(Call call, final IOException exception) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Transport failures, including canceled calls, report code -1.
                onError(-1, exception.getMessage());
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) throws IOException {

        try {

            // Only exactly 200 succeeds; for example, a 404 with message "Not Found" becomes
            // onError(404, "404:Not Found").
            if (response.code() != 200) {
                //请求错误
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onError(response.code(), response.code() + ":" + response.message());
                    }
                });
                return;
            } else {
                // The body is read here, off the main thread, because the finally block may close
                // the response before the posted runnable runs.
                final JSONObject object = new JSONObject(response.body().string());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess(object);
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
            //服务器内部错误
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onError(response.code(), "Server exception");
                }
            });

        } catch (IOException e) {
            onFailure(call, e);
        } finally {
            if (response.body() != null) {
                response.close();
            }
        }
    }

    public abstract void onSuccess(JSONObject object);

    public abstract void onError(int errorCode, String errorMessage);
}
