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
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as Android starts it: UnityPlayerActivity launched, its messages to Unity printed.
 * App start command: mvn -B test -Dtest=UnityPlayerActivityTest
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {

    static final String SDK = "PlatformSDKListener.SDKCallbackUnity(";

    @Before
    public void clear() {
        UnityPlayer.messages.clear();
        UnityPlayer.calls.clear();
    }

    /** waits (bounded) until Unity got a message starting with prefix */
    static boolean waitMessage(String prefix) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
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

    // J1: launch → ShowSDK173 info, SDK init result reach Unity; Unity's Init() asks again
    @Test
    public void start() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        assertTrue(waitMessage(SDK + "init:result=0)"));
        assertTrue(activity.mShowSDK173 != null && activity.mDraviZaAgent != null);
        UnityPlayer.messages.clear();
        activity.Init();
        assertEquals(SDK + "init:result=0)", UnityPlayer.messages.get(0));
    }

    /** a package that is not ours */
    public static class OtherPackageActivity extends UnityPlayerActivity {
        @Override
        public Context getApplicationContext() {
            return new ContextWrapper(super.getApplicationContext()) {
                @Override
                public String getPackageName() {
                    return "com.other.game";
                }
            };
        }
    }

    // J1 error path: package not ours → no SDK; SDK calls do nothing
    @Test
    public void otherPackageHasNoSdk() throws Exception {
        UnityPlayerActivity activity = Robolectric.buildActivity(OtherPackageActivity.class).setup().get();
        assertNull(activity.mDraviZaAgent);
        assertEquals("com.other.game", activity.GetPacketName());
        activity.Pay("o1", 30, "gem", "gem_30", "30 gems", "{}", "");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.IsHasLogin());
        assertFalse(waitMessage(SDK + "init"));
    }

    // J20: lifecycle and input reach the Unity player
    @Test
    public void lifecycle() {
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        controller.pause().resume();
        activity.onLowMemory();
        activity.onTrimMemory(UnityPlayerActivity.TRIM_MEMORY_RUNNING_CRITICAL);
        activity.onTrimMemory(UnityPlayerActivity.TRIM_MEMORY_UI_HIDDEN);
        activity.onConfigurationChanged(new Configuration());
        activity.onWindowFocusChanged(true);
        activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        controller.newIntent(new Intent("open"));
        assertEquals("open", activity.getIntent().getAction());
        controller.destroy();
        assertEquals("[resume, pause, resume, lowMemory, lowMemory, configurationChanged, windowFocusChanged true, "
                + "injectEvent KeyEvent, injectEvent MotionEvent, pause, quit]", UnityPlayer.calls.toString());
    }
}
