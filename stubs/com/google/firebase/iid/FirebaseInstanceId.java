// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId: no Firebase here, so no push token.
package com.google.firebase.iid;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        // Always null; Firebase returns a token once one is generated.
        return null;
    }
}
