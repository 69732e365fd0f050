// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger: no Facebook here;
// logged event names are kept in LOGGED_EVENTS instead of being sent.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {

    public static final List<String> LOGGED_EVENTS = new CopyOnWriteArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        LOGGED_EVENTS.add(eventName);
    }
}
