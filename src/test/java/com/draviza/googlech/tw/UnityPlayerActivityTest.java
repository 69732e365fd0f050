/*
 * Launches UnityPlayerActivity under Robolectric and provides the helpers UnityCallsTest shares.
 * launch seeds an ANDROID_ID, clears UnityPlayer's message and call lists, runs setup and keeps
 * the controller in a static field. The @After close() uses that field to destroy whichever
 * activity was launched last. waitMessage polls the main looper and the message list for results
 * from background work. The tests cover start-up init, a foreign package that gets no SDK, and
 * lifecycle and input forwarding to the Unity player.
 */
package com.draviza.googlech.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as Android starts it: UnityPlayerActivity launched, its messages to Unity printed.
 * App start command: mvn -B test -Dtest=UnityPlayerActivityTest
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    /**
     * Every SDK callback reaches Unity as this prefix followed by "name:fields)", e.g. SDK +
     * "init:result=0)".
     */
    static final String SDK = "PlatformSDKListener.SDKCallbackUnity(";

    /**
     * The field is static so that close() works from any instance, including the one
     * UnityCallsTest creates. It holds only the latest launch.
     */
    private static ActivityController<? extends UnityPlayerActivity> launched;

    /** launches the activity as Android does (the device has an ANDROID_ID; Robolectric's is empty) */
    static <T extends UnityPlayerActivity> ActivityController<T> launch(Class<T> c) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        UnityPlayer.messages.clear();
        UnityPlayer.calls.clear();
        // setup runs the full start-up through resume. The ANDROID_ID is set beforehand so that
        // start-up can read it.
        ActivityController<T> controller = Robolectric.buildActivity(c).setup();
        launched = controller;
        return controller;
    }

    /** destroys the launched activity: its SDK event receiver goes too */
    @After
    public void close() {
        // A test that already destroyed the activity itself, such as lifecycle, is not destroyed a
        // second time.
        if (!launched.get().isDestroyed()) {
            launched.destroy();
        }
    }

    /** waits (bounded) until Unity got a message starting with prefix */
    static boolean waitMessage(String prefix) throws InterruptedException {
        // At most 250 rounds of 20 ms sleep, about 5 seconds plus idle time. Returns false on
        // timeout so the caller's assert fails.
        for (int i = 0; i < 250; i++) {
            // Idling first lets results posted back to the main thread reach the message list
            // before it is scanned.
            shadowOf(Looper.getMainLooper()).idle();
            for (String m : UnityPlayer.messages) {
                if (m.startsWith(prefix)) {
                    return true;
                }
            }
            Thread.sleep(20);
        }
        return false;
    }

    // launch → ShowSDK173 info, SDK init result reach Unity; Unity's Init() asks again
    @Test
    public void start() throws Exception {
        UnityPlayerActivity activity = launch(UnityPlayerActivity.class).get();
        // The init result comes from the launch and may arrive later, so it is polled for.
        assertTrue(waitMessage(SDK + "init:result=0)"));
        assertTrue(activity.mShowSDK173 != null && activity.mDraviZaAgent != null);
        UnityPlayer.messages.clear();
        // A second Init() answers at once, so the message can be read without waiting.
        activity.Init();
        assertEquals(SDK + "init:result=0)", UnityPlayer.messages.get(0));
    }

    /** a package that is not ours */
    public static class OtherPackageActivity extends UnityPlayerActivity {
        @Override
        public Context getApplicationContext() {
            // Only getPackageName is changed; every other call goes on to the real application
            // context.
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public String getPackageName() {
                    return "com.other.game";
                }
            };
        }
    }

    // error path: package not ours → no SDK; SDK calls do nothing
    @Test
    public void otherPackageHasNoSdk() throws Exception {
        UnityPlayerActivity activity = launch(OtherPackageActivity.class).get();
        assertNull(activity.mDraviZaAgent);
        assertEquals("com.other.game", activity.GetPacketName());
        // With no SDK, Pay starts no screen, IsHasLogin is false, and even after idling nothing is
        // sent to Unity.
        activity.Pay("o1", 30, "gem", "gem_30", "30 gems", "{}", "");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.IsHasLogin());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UnityPlayer.messages.toString(), UnityPlayer.messages.isEmpty());
    }

    // lifecycle and input reach the Unity player
    @Test
    public void lifecycle() {
        ActivityController<UnityPlayerActivity> controller = launch(UnityPlayerActivity.class);
        UnityPlayerActivity activity = controller.get();
        // pause().resume() adds a pause and a second resume after setup's resume.
        controller.pause().resume();
        activity.onLowMemory();
        activity.onTrimMemory(UnityPlayerActivity.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onTrimMemory(UnityPlayerActivity.TRIM_MEMORY_UI_HIDDEN);
        activity.onConfigurationChanged(new Configuration());
        activity.onWindowFocusChanged(true);
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // newIntent replaces the activity's intent, so getIntent reflects the new action.
        controller.newIntent(new Intent("open"));
        assertEquals("open", activity.getIntent().getAction());
        controller.destroy();
        // Both onLowMemory and TRIM_MEMORY_RUNNING_CRITICAL forward lowMemory, while
        // TRIM_MEMORY_UI_HIDDEN forwards nothing. destroy ends with quit.
        assertEquals("[resume, pause, resume, lowMemory, lowMemory, configurationChanged, windowFocusChanged true, "
                + "injectEvent KeyEvent, injectEvent MotionEvent, quit]", UnityPlayer.calls.toString());
    }
}
