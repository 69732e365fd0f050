// Stand-in for com.appsflyer.AppsFlyerLib: no AppsFlyer here; a fixed install id, events are dropped.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public String getAppsFlyerUID(Context context) {
        return "1500000000000-0000000000000000000";
    }

    public void setDebugLog(boolean debug) {
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }
}
