/*
 * Drives a payment end to end, from Unity's Pay call through GooglePayActivity to the server and
 * back to Unity's messages, with MockWebServer as the backend. Each test sets the next billing
 * outcome and queues server replies. It then checks the posted request, the message sent to Unity,
 * and what PrefStore keeps. The last test also resubmits a stored purchase from the
 * customer-service pending-orders tab and checks that the request is identical to the first.
 */
package com.draviza.googlech.tw;

import static com.draviza.googlech.tw.UnityPlayerActivityTest.SDK;
import static com.draviza.googlech.tw.UnityPlayerActivityTest.waitMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.draviza.sdk.R;
import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.customerservice.MAPICustomerServiceActivity;
import com.draviza.sdk.pay.google.GooglePayActivity;
import com.draviza.sdk.util.PrefStore;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Unity's Pay(...) → DraviZaAgent → DraviZaSdk.pay → GooglePayActivity → billing stand-in → Unity.
 */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    /**
     * The tests assert how these fields are posted: orderId as channelOrderNum, purchaseToken as
     * payToken, and the whole text as payResult.
     */
    private static final String PURCHASE = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_30\","
            + "\"purchaseTime\":1765350000000,\"purchaseToken\":\"ptok\"}";

    private final MockWebServer server = new MockWebServer();
    private UnityPlayerActivity game;

    @Before
    public void start() throws Exception {
        server.start();
        game = UnityPlayerActivityTest.launch(UnityPlayerActivity.class).get();
        assertTrue(waitMessage(SDK + "init:result=0)"));
        // Points every API URL at the mock server while keeping the game info that init already
        // stored.
        ApiUrls.getInstance().init(ApiUrls.getInstance().getGameInfo(), server.url("/").toString());
        MAPIUser user = new MAPIUser();
        user.setToken("tok-1");
        // This token must come back as the accessToken header of the payment request.
        PrefStore.setCurrentUser(game, user);
        // Cleared so that waitMessage sees only messages the test itself causes.
        UnityPlayer.messages.clear();
    }

    @After
    public void stop() throws Exception {
        new UnityPlayerActivityTest().close();
        server.shutdown();
    }

    /** Unity pays; the pay screen Android would open runs */
    private Activity pay() {
        game.Pay("o-1", 30, "gem", "gem_30", "30 gems", "{\"a\":1}", "http://cb");
        // Pay only starts an intent. The test builds the activity from that intent, and setup runs
        // onCreate and with it the billing flow.
        return Robolectric.buildActivity(GooglePayActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    private RecordedRequest payment() throws Exception {
        // Takes the next request the server received, waiting up to five seconds, then checks the
        // path built from "o-1" and the header carrying the user's token.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/v1/orders/o-1/payments", request.getPath());
        assertEquals("tok-1", request.getHeader("accessToken"));
        return request;
    }

    // no Google Play here: the order ends unpaid (billing unavailable) and Unity hears it
    @Test
    public void payEndsUnpaid() throws Exception {
        // With no purchase queued, billing reports unavailable. That reaches Unity as result 1
        // with code 10001, nothing is stored, and the server is never called.
        Activity pay = pay();
        assertTrue(waitMessage(SDK + "pay:result=1,code=10001,"));
        assertTrue(pay.isFinishing());
        // Expects null here, while after a stored result is removed the next test expects an empty
        // list.
        assertEquals(null, PrefStore.getPaymentResults(game));
        assertEquals(0, server.getRequestCount());
    }

    // a purchase: posted with the order, removed on the server's success, success to Unity
    @Test
    public void purchaseIsPostedRemovedAndReported() throws Exception {
        BillingClient.setNextPurchase(new Purchase(PURCHASE, "sig"));
        // The reply carries code 0 and a non-empty data.orderNum, both of which the activity needs
        // to accept the payment.
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"orderNum\":\"o-1\"}}"));
        Activity pay = pay();
        // The posted body is read as JSON to check that each purchase field was copied.
        JSONObject body = new JSONObject(payment().getBody().readUtf8());
        assertEquals("ptok", body.getString("payToken"));
        assertEquals("GPA.1", body.getString("channelOrderNum"));
        assertEquals(PURCHASE, body.getString("payResult"));
        assertEquals("sig", body.getString("signature"));
        assertTrue(waitMessage(SDK + "pay:result=0,order_num=o-1)"));
        assertTrue(pay.isFinishing());
        assertTrue(PrefStore.getPaymentResults(game).isEmpty());
    }

    // server error: the purchase stays pending; the customer-service tab resubmits the same request
    @Test
    public void serverErrorKeepsPurchaseForPendingOrders() throws Exception {
        BillingClient.setNextPurchase(new Purchase(PURCHASE, "sig"));
        // A 500 reaches Unity as failure code 500 and leaves the saved purchase in PrefStore.
        server.enqueue(new MockResponse().setResponseCode(500));
        pay();
        String first = payment().getBody().readUtf8();
        assertTrue(waitMessage(SDK + "pay:result=1,code=500,"));
        assertEquals("o-1", PrefStore.getPaymentResults(game).get(0).getOrderNum());

        // OpenBBS starts the customer-service screen, which the test builds from the started
        // intent.
        game.OpenBBS();
        Activity service = Robolectric.buildActivity(MAPICustomerServiceActivity.class,
                shadowOf(game).getNextStartedActivity()).setup().get();
        service.findViewById(R.id.tab_pending_orders).performClick();
        // Runs pending main-thread work so the tab's list is filled before row 0 is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = service.findViewById(R.id.fragment_pending_list);
        View row = list.getAdapter().getView(0, null, list);
        MAPIUser user = PrefStore.getCurrentUser(game);
        PrefStore.setCurrentUser(game, null); // no current user: the loading ends with a message
        row.findViewById(R.id.fragment_pending_btn).performClick();
        // Without a user, the resubmit must close its loading dialog and show the
        // account-exception toast.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(service.getString(R.string.bbg_tips_account_exception), ShadowToast.getTextOfLatestToast());
        PrefStore.setCurrentUser(game, user);
        server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"orderNum\":\"o-1\"}}"));
        row.findViewById(R.id.fragment_pending_btn).performClick();
        // The resubmitted body must match the first submission exactly.
        assertEquals(first, payment().getBody().readUtf8());
        // Removal happens when the async reply arrives, so the test polls the main looper for up
        // to 250 rounds of 20 ms, about five seconds.
        for (int i = 0; i < 250 && !PrefStore.getPaymentResults(game).isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(PrefStore.getPaymentResults(game).isEmpty());
    }
}
