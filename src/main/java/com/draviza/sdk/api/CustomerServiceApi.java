/*
 * Client-side calls for the customer-service endpoints: submitting feedback, listing, removing and
 * closing questions, reading and posting replies, rating a reply and fetching credentials from the
 * files-token URL. Each method builds a URL from ApiUrls and a string parameter map, then passes
 * both with the user's token to the NetworkClient singleton. JsonCallback handlers read the
 * reply's "code" and "desc", call the success callback only when the code equals SUCCESS_CODE, and
 * otherwise report through onError. Four methods first load the stored user from PrefStore and
 * return USER_IS_NOT_EXIST without sending anything when there is none.
 */
package com.draviza.sdk.api;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.customerservice.callback.CloseCallback;
import com.draviza.sdk.customerservice.callback.CredentialsCallback;
import com.draviza.sdk.customerservice.callback.FeedbackCallback;
import com.draviza.sdk.customerservice.callback.QuestionCallback;
import com.draviza.sdk.customerservice.callback.QuestionListCallback;
import com.draviza.sdk.customerservice.callback.RemoveCallback;
import com.draviza.sdk.customerservice.callback.ReplyListCallback;
import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.util.DeviceUtil;
import com.draviza.sdk.util.LoadingManager;
import com.draviza.sdk.util.PrefStore;
import com.draviza.sdk.util.ResourceHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields of its own; each call carries its own Activity, user or token, so one shared
 * instance serves every caller.
 */
public class CustomerServiceApi {
    /**
     * Private, so the holder's static field is the only way an instance comes into being.
     */
    private CustomerServiceApi() {
    }

    /**
     * The first call loads SingletonHolder, which creates the instance; later calls return that
     * same object.
     */
    public static CustomerServiceApi getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Posts a feedback entry for the stored user; picUrls goes through as a single string, and
     * success is reported with no payload.
     */
    public void submitFeedback(final Activity activity, String type, String content, String picUrls,String roleId, String roleName,
                               String serverId,String serverName,final FeedbackCallback callback) {
        // Checked before any request: a missing user or empty id gets USER_IS_NOT_EXIST plus the
        // localized account-exception text, and no request is made.
        MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null || TextUtils.isEmpty(user.getId())) {
            callback.onError(ResultModel.USER_IS_NOT_EXIST, activity.getString(
                    ResourceHelper.getStringId(activity,"bbg_tips_account_exception")));
            return;
        }

        String url = ApiUrls.getInstance().getComplaintsUrl();
        Map<String, String> params = new HashMap<>();
        // The four role and server fields are added together, and only when both roleId and
        // serverId are non-null; roleName and serverName go in as given, unchecked.
        if (roleId != null && serverId != null) {
            params.put("roleId", roleId);
            params.put("roleName", roleName);
            params.put("serverId", serverId);
            params.put("serverName", serverName);
        }
        params.put("type", type);
        params.put("content", content);
        // Every feedback request carries the platform, DeviceUtil's SDK version and the device
        // model.
        params.put("os", "android");
        params.put("osVersion", DeviceUtil.getSdkVersion());
        params.put("model", DeviceUtil.getModel());
        params.put("picUrl", picUrls);

        NetworkClient.getInstance().postWithToken(
                url, params, user.getToken(),
                new JsonCallback() {
                    @Override
                    public void onError(int code, String msg) {
                        callback.onError(code, msg);
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        // A reply without "code" falls back to FAIL_CODE, takes the default branch
                        // and reaches onError with "desc", which optString gives as an empty
                        // string when absent.
                        int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                        String message = jsonObject.optString("desc");

                        switch (code) {
                            case ResultModel.SUCCESS_CODE: {
                                callback.onSuccess();

                            }
                            break;

                            default:
                                callback.onError(code, message);
                        }
                    }
                }
        );
    }

    /**
     * Uses the token of the user passed in rather than looking one up, so user must not be null.
     */
    public void loadCredentials(Activity activity,MAPIUser user,final CredentialsCallback callback) {
        String url = ApiUrls.getInstance().getFilesTokenUrl();
        NetworkClient.getInstance().getWithToken(url, null, user.getToken(),
                new JsonCallback() {
                    @Override
                    public void onError(int code, String msg) {
                        callback.onError(code, msg);
                    }

                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                        String message = jsonObject.optString("desc");

                        // data.credentials is read before the code is checked: if either key is
                        // missing, the exception is printed and onError gets the server's code and
                        // desc, even when that code is SUCCESS_CODE.
                        JSONObject credentials = null;
                        try {
                            credentials = jsonObject.getJSONObject("data").getJSONObject("credentials");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (credentials == null) {
                            callback.onError(code, message);
                            return;
                        }
                        switch (code) {
                            case ResultModel.SUCCESS_CODE: {
                                callback.onSuccess(credentials);

                            }
                            break;

                            default:
                                callback.onError(code, message);
                        }
                    }
                });
    }

    /**
     * Deletes one question by id with the loading indicator shown; every path calls back first and
     * dismisses afterwards, so the callback runs while the indicator is still visible.
     */
    public void removeQuestion(final Activity activity, long questionId, MAPIUser user,final RemoveCallback callback) {
        LoadingManager.getInstance().showLoading(activity);
        // The id is appended as text, so question 42 gives the base URL string followed by "42".
        String url = ApiUrls.getInstance().getComplaintUrl()+questionId;
        NetworkClient.getInstance().deleteWithToken(url, null, user.getToken(),new JsonCallback() {
            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
                LoadingManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String message = jsonObject.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE: {
                        callback.onSuccess();
                        LoadingManager.getInstance().dismissLoading();

                    }
                    break;

                    default:
                        callback.onError(code, message);
                        LoadingManager.getInstance().dismissLoading();
                }
            }
        });

    }

    /**
     * Requests page 0 with up to 50 questions for this user, filtered by the game id from the
     * GameInfo that ApiUrls holds, and dismisses the loading indicator before either callback.
     */
    public void loadQuestions(final Activity activity, MAPIUser user, final QuestionListCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("gameId",ApiUrls.getInstance().getGameInfo().getGameId());
        params.put("userId", user.getId());
        params.put("pageNo", "0");
        params.put("pageSize", "50");
        NetworkClient.getInstance().getWithToken(ApiUrls.getInstance().getComplaintListUrl(), params,user.getToken(),new JsonCallback() {
            @Override
            public void onError(int code, String msg) {
                LoadingManager.getInstance().dismissLoading();
                callback.onError(code, msg);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingManager.getInstance().dismissLoading();
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String message = jsonObject.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE: {
                        // The "list" array inside "data" is handed over as raw JSON for the caller
                        // to parse.
                        JSONArray questions = jsonObject.optJSONObject("data").optJSONArray("list");
                        callback.onSuccess(questions);
                    }
                    break;

                    // The expired-token code replaces the server's desc with "110013:" (the
                    // REFRESH_TOKEN value) followed by the localized account-exception text, so
                    // the message begins with the code.
                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(ResultModel.REFRESH_TOKEN, "110013:"+ activity.getString(
                                ResourceHelper.getStringId(activity,"bbg_tips_account_exception")));
                        break;

                    default:
                        callback.onError(code, message);
                }

            }
        });
    }


    /**
     * Sends a star rating for a reply using the given token, through a raw OkHttp Callback rather
     * than JsonCallback, so no result reaches the caller: failures are dropped and responses are
     * only logged.
     */
    public void rateReply(final Activity activity, long replyId,int stars, String token) {
        String url = ApiUrls.getInstance().getReplicationRatingUrl()+replyId;
        Map<String, String> params = new HashMap<>();
        // The reply id goes into both the URL path and the parameter map.
        params.put("replyId",String.valueOf(replyId));
        params.put("star", String.valueOf(stars));
        NetworkClient.getInstance().putWithToken(url,params,token, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("ReplyResponse",response.toString());
                // Closing the response releases its body and connection, since nothing else reads
                // it.
                response.close();
            }
        });
    }

    /**
     * Loads page 0 with up to 100 replies to one question for the stored user.
     */
    public void loadReplies(final Activity activity, long questionId, final ReplyListCallback callback) {
        MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null || TextUtils.isEmpty(user.getId())) {
            callback.onError(ResultModel.USER_IS_NOT_EXIST, activity.getString(
                    ResourceHelper.getStringId(activity,"bbg_tips_account_exception")));
            return;
        }
        // Shown only after the user check passes, so an early return leaves no indicator to
        // dismiss.
        LoadingManager.getInstance().showLoading(activity);
        String url = ApiUrls.getInstance().getReplicationUrl()+questionId;
        Map<String, String> params = new HashMap<>();
        params.put("pageNo","0");
        params.put("pageSize", "100");
        NetworkClient.getInstance().getWithToken(url,params,user.getToken(), new JsonCallback() {
            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
                LoadingManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                Log.d("ReplyResponse",jsonObject.toString());
                LoadingManager.getInstance().dismissLoading();
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String message = jsonObject.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE: {
                        // On success the "data"."list" array is passed on as raw JSON; expired
                        // tokens get the same "110013:" message as in loadQuestions.
                        JSONArray replies = jsonObject.optJSONObject("data").optJSONArray("list");
                        callback.onSuccess(replies);
                    }
                    break;

                    case ResultModel.REFRESH_TOKEN:
                        callback.onError(ResultModel.REFRESH_TOKEN, "110013:"+ activity.getString(
                                ResourceHelper.getStringId(activity,"bbg_tips_account_exception")));
                        break;

                    default:
                        callback.onError(code, message);
                }

            }
        });

    }

    /**
     * Marks a question closed by posting to the closed-question URL with the id appended and no
     * parameters; success carries no payload.
     */
    public void closeQuestion(final Activity activity, long questionId,final CloseCallback callback) {
        MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null || TextUtils.isEmpty(user.getId())) {
            callback.onError(ResultModel.USER_IS_NOT_EXIST, activity.getString(
                    ResourceHelper.getStringId(activity,"bbg_tips_account_exception")));
            return;
        }
        LoadingManager.getInstance().showLoading(activity);
        String url = ApiUrls.getInstance().getClosedComplaintUrl()+questionId;
        NetworkClient.getInstance().postWithToken(url, null, user.getToken(),new JsonCallback() {
            @Override
            public void onError(int code, String msg) {
                // On this error path the callback runs before dismissLoading, while the success
                // path dismisses first.
                callback.onError(code, msg);
                LoadingManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingManager.getInstance().dismissLoading();
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String message = jsonObject.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE: {
                        callback.onSuccess();

                    }
                    break;

                    default:
                        callback.onError(code, message);
                }
            }
        });
    }

    /**
     * Posts a reply to a question as the stored user; fromUser is sent as "0" and the id is turned
     * into text by concatenation.
     */
    public void submitReply(final Activity activity, long questionId, String content, final QuestionCallback callback) {
        MAPIUser user = PrefStore.getCurrentUser(activity);
        if (user == null || TextUtils.isEmpty(user.getId())) {
            callback.onError(ResultModel.USER_IS_NOT_EXIST, activity.getString(
                    ResourceHelper.getStringId(activity,"bbg_tips_account_exception")));
            return;
        }
        String url = ApiUrls.getInstance().getReplicationsUrl();
        Map<String, String> params = new HashMap<>();
        params.put("questionId",""+questionId);
        params.put("content", content);
        params.put("fromUser", "0");
        NetworkClient.getInstance().postWithToken(url, params, user.getToken(),new JsonCallback() {
            @Override
            public void onError(int code, String msg) {
                callback.onError(code, msg);
                LoadingManager.getInstance().dismissLoading();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                LoadingManager.getInstance().dismissLoading();
                int code = jsonObject.optInt("code", ResultModel.FAIL_CODE);
                String message = jsonObject.optString("desc");
                switch (code) {
                    case ResultModel.SUCCESS_CODE: {
                        callback.onSuccess();

                    }
                    break;

                    default:
                        callback.onError(code, message);
                }
            }
        });

    }

    // The caller (SingletonHolder) is not instantiated until it's needed, and therefore the
    // CustomerServiceApi is not instantiated until it's needed.
    private static class SingletonHolder {
        /**
         * The JVM initializes SingletonHolder once and under a lock, so concurrent first calls to
         * getInstance still get a single instance.
         */
        private static final CustomerServiceApi instance = new CustomerServiceApi();
    }
}
