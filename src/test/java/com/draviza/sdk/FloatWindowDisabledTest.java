/*
 * With windowEnable turned off in the config, the SDK still publishes event 31, yet no view added
 * to the activity's window manager is a FloatWindowView.
 */
package com.draviza.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.draviza.sdk.draviza.FloatWindowView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** a config without windowEnable makes no float window. */
@RunWith(RobolectricTestRunner.class)
public class FloatWindowDisabledTest extends SdkTestBase {

    @Override
    protected boolean windowEnable() {
        // Overrides the base class's windowEnable so the config has the float window turned off.
        return false;
    }

    @Test
    public void noFloatWindow() {
        assertTrue(events.contains("31"));
        // Every view attached through the shadow window manager is checked, so even a hidden float
        // window would fail the test.
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            assertFalse(view instanceof FloatWindowView);
        }
    }
}
