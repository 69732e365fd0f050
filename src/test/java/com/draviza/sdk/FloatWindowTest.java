/*
 * Finds the float window the SDK added to the activity's window manager and drives it: showing it
 * with showFloatWindow, opening its menu by click and by a real touch, following the menu buttons,
 * then tracking login, logout and unregistering. Visibility changes go through the main looper, so
 * each check first idles it, for 400 ms where a delayed change is involved.
 */
package com.draviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.draviza.sdk.customerservice.MAPICustomerServiceActivity;
import com.draviza.sdk.draviza.FloatWindowView;
import com.draviza.sdk.event.EventPublisher;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** the float window made from the config (event 31), shown by event 32, its menu buttons. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest extends SdkTestBase {

    @Test
    public void menuOpensCustomerServiceAndConfigUrls() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        // The float window is the last view added to the window manager.
        FloatWindowView window = (FloatWindowView) views.get(views.size() - 1);
        DraviZaSdk.defaultSdk().showFloatWindow();
        // Advancing the main looper 400 ms lets the delayed show run before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, window.getVisibility());

        View floatButton = window.findViewById(R.id.float_button);
        assertEquals(View.VISIBLE, floatButton.getVisibility());
        floatButton.performClick();
        // Clicking the ball opens the menu layout.
        assertEquals(View.VISIBLE, window.findViewById(R.id.bbg_sdk_menu_layout).getVisibility());

        window.findViewById(R.id.fb_fans_btn).performClick();
        // Each link button starts an activity whose data is the URL from the config.
        assertEquals("https://fb.example/fans", shadowOf(activity).getNextStartedActivity().getDataString());
        window.findViewById(R.id.bh_url_btn).performClick();
        assertEquals("https://bh.example/", shadowOf(activity).getNextStartedActivity().getDataString());
        window.findViewById(R.id.game_strategy_btn).performClick();
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("https://manual.example/", manual.getDataString());

        window.findViewById(R.id.cancel_button).performClick();
        // Cancel hides the menu again while the window stays.
        assertEquals(View.GONE, window.findViewById(R.id.bbg_sdk_menu_layout).getVisibility());
        // tap the ball again as a finger does: at its centre, through the window
        window.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Measure and layout give the views real bounds so the touch coordinates land on the
        // button; unlaid views have zero size.
        window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
        // Centre of the float button in window coordinates, for example a button at left 0 and 100
        // wide gives x 50.
        float x = floatButton.getLeft() + floatButton.getWidth() / 2f, y = floatButton.getTop() + floatButton.getHeight() / 2f;
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and UP at the same point 10 ms apart count as a tap, which reopens the menu once
        // the looper runs.
        window.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, window.findViewById(R.id.bbg_sdk_menu_layout).getVisibility());

        window.findViewById(R.id.custome_service_btn).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // The customer-service button starts the customer-service activity and hides the whole
        // window.
        assertEquals(MAPICustomerServiceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(View.GONE, window.getVisibility());
    }

    /** login (event 4, as LoginFragment publishes it) shows the float button, logout (13) hides it, unregistering removes it */
    @Test
    public void followsLoginLogoutAndUnregister() throws Exception {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        FloatWindowView window = (FloatWindowView) views.get(views.size() - 1);
        // Before any login event the window stays GONE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, window.getVisibility());

        // Publishing event 4 with a token, as a login does, is enough to show the window.
        EventPublisher.instance().publish(4, "token-42");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, window.getVisibility());

        // Logout after a login hides the window again.
        login();
        DraviZaSdk.defaultSdk().logout(activity, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, window.getVisibility());

        // Unregistering removes the window from the window manager altogether rather than only
        // hiding it.
        DraviZaSdk.defaultSdk().unregisterSDKEventReceiver(null);
        assertFalse(((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews().contains(window));
    }
}
