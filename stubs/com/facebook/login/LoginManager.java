// Stand-in for the Facebook SDK's com.facebook.login.LoginManager: there is no Facebook session to end.
package com.facebook.login;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * Empty, whereas the SDK's logOut clears the current access token and profile.
     */
    public void logOut() {
    }
}
