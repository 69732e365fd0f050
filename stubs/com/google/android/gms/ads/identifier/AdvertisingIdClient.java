// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient:
// there are no Play services here, so it answers "not available" (the caller then uses ANDROID_ID).
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        // Always throws here, whereas Play services would return an ID where available.
        throw new IOException("Google Play services not available");
    }

    public static class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
