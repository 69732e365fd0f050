/*
 * Runs the SDK screens against a MockWebServer started fresh for each test, with ApiUrls pointed
 * at it through a fixed GameInfo. A BaseReceiver built in setup appends the chosen SDK events to
 * `events` as short strings, and teardown detaches it before the server stops. The helpers drive
 * Robolectric views and dialogs and idle the main looper after each action. The request and
 * waitFor loops alternate between the server and the main looper, because a request may only leave
 * once an earlier answer has been handled on the main thread.
 */
package com.draviza.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.draviza.sdk.api.ApiUrls;
import com.draviza.sdk.api.model.GameInfo;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.event.BaseReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.util.PrefStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The SDK screens against a MockWebServer standing for the DraviZa server; SDK events are recorded. */
public abstract class ScreenTestBase {

    /**
     * Started in startServer and shut down in stopServer, so no answer or request carries over
     * between tests.
     */
    protected MockWebServer server;
    protected Context context;
    /**
     * Each entry is the event number, plus ":" and an argument for events 4 and 50; for example
     * "4:tok-1" after a login that reports token tok-1.
     */
    protected final List<String> events = new ArrayList<>();
    private BaseReceiver receiver;

    @Before
    public void startServer() throws Exception {
        server = new MockWebServer();
        server.start();
        GameInfo gameInfo = new GameInfo();
        gameInfo.setGameId("1001");
        gameInfo.setGameRegion("tw");
        gameInfo.setPackageId("2001");
        gameInfo.setGameChannel("1");
        gameInfo.setAppsflyerId("af-1");
        gameInfo.setDeviceId("dev-1");
        gameInfo.setVersionId("1");
        // The base URL is the mock server's root, so every API call made through ApiUrls reaches
        // this server and takes its queued answers.
        ApiUrls.getInstance().init(gameInfo, server.url("/").toString());
        context = RuntimeEnvironment.getApplication();
        // Each @Subscribe method records one event id; event 60 drops its postId and event 50
        // keeps only the user id.
        receiver = new BaseReceiver() {
            @Subscribe(event = 4)
            void loggedIn(String token) {
                events.add("4:" + token);
            }

            @Subscribe(event = 13)
            void switched() {
                events.add("13");
            }

            @Subscribe(event = 50)
            void pushToken(Context context, String userId) {
                events.add("50:" + userId);
            }

            @Subscribe(event = 60)
            void shared(String postId) {
                events.add("60");
            }

            @Subscribe(event = 101)
            void questionSubmitted() {
                events.add("101");
            }

            @Subscribe(event = 110)
            void questionClosed() {
                events.add("110");
            }
        };
    }

    @After
    public void stopServer() throws Exception {
        // The receiver is detached before the server goes down, so no event from this test lands
        // in the next test's list.
        receiver.detach();
        server.shutdown();
    }

    /** Saves a logged-in DraviZa user, as LoginFragment does. */
    protected MAPIUser loginUser(String mobile, String email) {
        return loginUser(OpenType.DRAVIZA, mobile, email);
    }

    /**
     * Stores a user with fixed id u1, account player01 and token tok-1 as the current user in
     * PrefStore. The nickname is empty, and the open type, mobile and email come from the caller.
     */
    protected MAPIUser loginUser(String openType, String mobile, String email) {
        MAPIUser user = new MAPIUser();
        user.setId("u1");
        user.setAccount("player01");
        user.setToken("tok-1");
        user.setOpenType(openType);
        user.setNickName("");
        user.setMobile(mobile);
        user.setEmail(email);
        PrefStore.setCurrentUser(context, user);
        return user;
    }

    /**
     * Answers are served in the order they are enqueued, one per request, with HTTP 200 unless set
     * otherwise.
     */
    protected void reply(String json) {
        server.enqueue(new MockResponse().setBody(json));
    }

    /** The next request, running the main looper meanwhile (a request may follow an answer). */
    protected RecordedRequest request() throws InterruptedException {
        // Up to 250 polls of 20 ms each, so roughly five seconds plus the looper work between
        // polls, before the test fails.
        for (int i = 0; i < 250; i++) {
            RecordedRequest request = server.takeRequest(20, TimeUnit.MILLISECONDS);
            if (request != null) {
                return request;
            }
            idle();
        }
        throw new AssertionError("no request reached the server");
    }

    protected static JSONObject body(RecordedRequest request) throws Exception {
        // Reading drains the recorded body buffer, so call this once per request.
        return new JSONObject(request.getBody().readUtf8());
    }

    /** Runs the main looper until the answer of the last request has been handled. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        // Stops as soon as done returns true, or after 250 rounds of about 20 ms. It does not fail
        // on timeout; callers assert the outcome themselves.
        for (int i = 0; i < 250 && !done.call(); i++) {
            idle();
            Thread.sleep(20);
        }
        // A last idle runs any callback posted by the answer that made done true.
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click runs work the click posted to the main looper, such as a request
        // or a dialog.
        idle();
    }

    /** Picks an item of the list dialog shown last (region, question type). */
    protected static void pickItem(int index) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /**
     * Pops the next intent the activity started, or returns null if none is queued. Robolectric
     * only records started activities; it does not launch them.
     */
    protected static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
