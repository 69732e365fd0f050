// Stand-in for com.crashlytics.android.Crashlytics (the Fabric crash-report kit): reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
