/*
 * Checks that addLogEvent renames two known event names to each analytics library's own event name
 * and forwards an unknown name unchanged. Both recorded lists are static, so they are cleared
 * first to make the assertions independent of anything logged earlier. Three events are then
 * logged in order, and each list is compared as a whole, so both order and count matter.
 */
package com.draviza.sdk;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** addLogEvent maps known names to the Facebook and Firebase events, passes others through. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends SdkTestBase {

    @Test
    public void knownNamesAreMappedOthersPassThrough() {
        AppEventsLogger.LOGGED_EVENTS.clear();
        FirebaseAnalytics.LOGGED_EVENTS.clear();
        DraviZaSdk.defaultSdk().addLogEvent(activity, "event_level_achieved", new Bundle());
        DraviZaSdk.defaultSdk().addLogEvent(activity, "event_rated", new Bundle());
        DraviZaSdk.defaultSdk().addLogEvent(activity, "open_shop", new Bundle());
        // open_shop has no mapping, so it arrives under its own name in both lists, in third
        // place.
        assertEquals(Arrays.asList("fb_mobile_level_achieved", "fb_mobile_rate", "open_shop"), AppEventsLogger.LOGGED_EVENTS);
        assertEquals(Arrays.asList("level_up", "post_score", "open_shop"), FirebaseAnalytics.LOGGED_EVENTS);
    }
}
