/*
 * Starts the game the way an app would, before every test. It brings up a mock server and a
 * Robolectric activity, sets a fixed ANDROID_ID and registers an event receiver, then queues the
 * config answer and calls initSdk. Setup blocks until the config request has been taken and event
 * 31 has arrived, so each test starts with the SDK initialised. Subclasses can change the config's
 * windowEnable and the init parameters, and login() stores a current user.
 */
package com.draviza.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.PrefStore;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/**
 * The game's start as the program does it: an activity, a receiver registered, DraviZaSdk.initSdk
 * against a MockWebServer that answers the SDK config. Events reaching the receiver are in `events`.
 */
public abstract class SdkTestBase {

    /**
     * %s takes windowEnable(), and String.format writes a boolean as true or false, so the JSON
     * stays valid.
     */
    protected static final String CONFIG = "{\"code\":0,\"desc\":\"ok\",\"data\":{\"windowEnable\":%s,"
            + "\"bhmtUrl\":\"https://bh.example/\",\"fbAppFansUrl\":\"fb://page/1\","
            + "\"fbWebFansUrl\":\"https://fb.example/fans\",\"gameManualUrl\":\"https://manual.example/\"}}";

    protected MockWebServer server;
    protected Activity activity;
    /**
     * A copy-on-write list lets receiver calls from another thread append while the test thread
     * reads.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    protected SDKConfig config;
    protected RecordedRequest configRequest;
    /**
     * Kept so stopGame can unregister exactly this receiver from the shared default SDK.
     */
    private SDKEventReceiver receiver;

    @Before
    public void startGame() throws Exception {
        server = new MockWebServer();
        server.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fixed ANDROID_ID keeps any value derived from it the same in every run.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        receiver = new SDKEventReceiver() {
            @Subscribe(event = 1)
            void onInit() {
                events.add("1");
            }

            @Subscribe(event = 2)
            void onInitFailed(String reason) {
                events.add("2:" + reason);
            }

            @Subscribe(event = 13)
            void onLogout() {
                events.add("13");
            }

            @Subscribe(event = 14)
            void onLogoutFailed(String reason) {
                events.add("14:" + reason);
            }

            @Subscribe(event = 31)
            void onConfig(Activity a, SDKConfig c) {
                config = c;
                events.add("31");
            }
        };
        // Registering before initSdk ensures events 1 and 31 are not missed.
        DraviZaSdk.defaultSdk().registerSDKEventReceiver(receiver);
        // Queued before initSdk so the config request, sent during init, finds its answer.
        server.enqueue(new MockResponse().setBody(String.format(CONFIG, windowEnable())));
        DraviZaSdk.defaultSdk().initSdk(activity, params());
        // Returns null if no request arrives within five seconds.
        configRequest = server.takeRequest(5, TimeUnit.SECONDS);
        waitFor(() -> events.contains("31"));
    }

    @After
    public void stopGame() throws Exception {
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(receiver);
        server.shutdown();
    }

    /**
     * Overridable so a subclass can run the setup with the float window disabled.
     */
    protected boolean windowEnable() {
        return true;
    }

    protected SDKParams params() {
        // Built anew on each call, so a test can put() over a single key, such as gameId set to
        // "", without affecting later calls. server_address sends the SDK's calls to the mock
        // server.
        return new SDKParams().put("game_region", "tw").put("gameId", "1001").put("packageId", "2001")
                .put("server_address", server.url("/").toString());
    }

    protected MAPIUser login() {
        MAPIUser user = new MAPIUser();
        user.setId("42");
        user.setAccount("player1");
        user.setToken("token-42");
        user.setOpenType(OpenType.DRAVIZA);
        PrefStore.setCurrentUser(activity, user);
        return user;
    }

    /** runs the main looper until the condition holds (okhttp answers on its own threads) */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 20 ms, about four seconds. Unlike ScreenTestBase.waitFor, it fails
        // the test if the condition still does not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
