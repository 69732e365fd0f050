// Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsConstants (the constant used, same value).
package com.facebook.appevents;

public class AppEventsConstants {

    public static final String EVENT_NAME_COMPLETED_REGISTRATION = "fb_mobile_complete_registration";
}
