/*
 * Runs one Google Play in-app purchase for the order passed in the "sdk_params" extra, then
 * reports the outcome and closes itself. onCreate reads the order and the current user, connects
 * the BillingClient and launches the purchase flow. Every billing result, including setup and
 * launch failures, funnels into onPurchasesUpdated. A purchase is written to PrefStore and then
 * posted with the user's token; only an accepted reply removes it and publishes event 7, and every
 * failure publishes event 8 via payFailed.
 */
package com.draviza.sdk.pay.google;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.ResultModel;
import com.draviza.sdk.common.BaseActivity;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.lib.network.NetworkClient;
import com.draviza.sdk.lib.network.callback.JsonCallback;
import com.draviza.sdk.log.LogHelper;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.pay.PaymentResult;
import com.draviza.sdk.util.DateUtil;
import com.draviza.sdk.util.LoadingManager;
import com.draviza.sdk.util.PrefStore;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Google Play 支付：按 sdk_params 中的订单购买商品，支付结果先存入本地，再提交服务器；
 * 提交成功则删除本地结果，否则留在客服“待处理订单”中重新提交。
 * 结果事件：7 支付成功 (订单号)，8 支付失败 (错误码, 信息)
 */
public class GooglePayActivity extends BaseActivity implements PurchasesUpdatedListener {

    // Google Play In-app Billing 第3版
    private static final String PROTOCOL_VERSION = "3";

    /**
     * Stays null when onCreate returns before connecting, which onDestroy checks.
     */
    private BillingClient billingClient;
    private MAPIUser user;
    /**
     * Order fields from sdk_params, empty when a key is absent. They are copied into the
     * PaymentResult; they are not taken from the Purchase.
     */
    private String orderNum;
    private String productId;
    private String productName;
    private String amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKParams sdkParams = (SDKParams) getIntent().getSerializableExtra("sdk_params");
        user = PrefStore.getCurrentUser(this);
        // Without params or a logged-in user nothing can be bought or submitted, so the screen
        // fails and finishes before any billing connection exists.
        if (sdkParams == null || user == null) {
            payFailed(ResultModel.FAIL_CODE, getString(R.string.bbg_tips_account_exception));
            return;
        }
        orderNum = sdkParams.get("order_num", "");
        productId = sdkParams.get("product_id", "");
        productName = sdkParams.get("product_name", "");
        amount = sdkParams.get("amount", "");
        LogHelper.logCallSite("google pay order=" + orderNum + " product=" + productId
                + " desc=" + sdkParams.get("product_desc", "") + " ext=" + sdkParams.get("ext_info", "")
                + " callback=" + sdkParams.get("callback_url", ""));

        billingClient = BillingClient.newBuilder(this).setListener(this).build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                if (responseCode != BillingClient.BillingResponse.OK) {
                    // A setup failure reuses the purchase-result mapping with no purchases, so an
                    // unavailable service ends in the BILLING_UNAVAILABLE branch.
                    onPurchasesUpdated(responseCode, null);
                    return;
                }
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSku(productId)
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                // Requests a one-off INAPP item by SKU. The purchase result arrives later in
                // onPurchasesUpdated, and a non-OK launch code is mapped the same way at once.
                int code = billingClient.launchBillingFlow(GooglePayActivity.this, flowParams);
                if (code != BillingClient.BillingResponse.OK) {
                    onPurchasesUpdated(code, null);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // OK with a null or empty list is not a purchase and falls to the generic failure branch.
        // Only the first purchase is used.
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null && !purchases.isEmpty()) {
            Purchase purchase = purchases.get(0);
            PaymentResult payment = new PaymentResult();
            payment.setOrderNum(orderNum);
            payment.setProductName(productName);
            payment.setPriceText(amount);
            payment.setPurchaseDate(DateUtil.formatDate(new Date(purchase.getPurchaseTime()), "yyyy-MM-dd HH:mm:ss"));
            payment.setPayResult(purchase.getOriginalJson());
            payment.setPayToken(purchase.getPurchaseToken());
            payment.setSignature(purchase.getSignature());
            payment.setChannelOrderNum(purchase.getOrderId());
            payment.setProtocolVersion(PROTOCOL_VERSION);
            // Saved before the network call, so a failed submission leaves the purchase stored for
            // a later resubmit from the pending-orders list.
            PrefStore.addPaymentResult(this, payment);
            submitPayment(payment);
        } else if (responseCode == BillingClient.BillingResponse.BILLING_UNAVAILABLE) {
            // Only this branch swaps in an SDK code; cancel and other billing codes are passed on
            // as they are.
            payFailed(ResultModel.GOOGLE_BILLING_UNAVAILABLE, "Google Play 支付不可用");
        } else if (responseCode == BillingClient.BillingResponse.USER_CANCELED) {
            payFailed(responseCode, "支付已取消");
        } else {
            payFailed(responseCode, "支付失败");
        }
    }

    /**
     * 提交支付结果，与 PendingOrderFragment 重新提交的请求相同
     */
    private void submitPayment(final PaymentResult payment) {
        LoadingManager.getInstance().showLoading(this);
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("orderNum", payment.getOrderNum());
        params.put("payResult", payment.getPayResult());
        params.put("payToken", payment.getPayToken());
        params.put("signature", payment.getSignature());
        params.put("channelOrderNum", payment.getChannelOrderNum());
        params.put("purchaseDate", payment.getPurchaseDate());
        params.put("protocolVersion", payment.getProtocolVersion());

        // The prefix ends in a slash, so order "o-1" gives ".../v1/orders/o-1/payments".
        String url = ApiUrls.getInstance().getOrderDetailUrl() + payment.getOrderNum() + "/payments";
        NetworkClient.getInstance().postWithToken(url, params, user.getToken(), new JsonCallback() {

            @Override
            public void onSuccess(JSONObject data) {
                LoadingManager.getInstance().dismissLoading();
                LogHelper.logCallSite("handlePaymentResult=" + data.toString());
                JSONObject orderData = data.optJSONObject("data");
                // optString gives "" when orderNum is missing, so num is null only when there is
                // no data object; both cases fail the check below.
                String num = orderData == null ? null : orderData.optString("orderNum");
                if (data.optInt("code", ResultModel.FAIL_CODE) == ResultModel.SUCCESS_CODE && num != null && !"".equals(num)) {
                    // Removed only after the server confirms it. On any other reply the stored
                    // result stays, and payFailed reports the server's code and desc.
                    PrefStore.removePaymentResult(GooglePayActivity.this, payment);
                    EventPublisher.instance().publish(7, payment.getOrderNum());
                    finish();
                } else {
                    payFailed(data.optInt("code", ResultModel.FAIL_CODE), data.optString("desc"));
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                LoadingManager.getInstance().dismissLoading();
                payFailed(errorCode, errorMessage);
            }
        });
    }

    /**
     * Every failure ends here: event 8 with the code and message, then the activity closes.
     */
    private void payFailed(int code, String message) {
        EventPublisher.instance().publish(8, code, message);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The connection is ended only if onCreate got far enough to create the client.
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }
}
