/*
 * Keeps at most one FloatWindowView and drives it from numbered SDK events through its @Subscribe
 * methods. Event 31 builds the window and replaces any earlier one; login success and event 32
 * show it. Account switch and event 33 hide it, and event 34 removes it. Event 50 uploads the
 * Firebase token.
 */
package com.draviza.sdk.draviza;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.draviza.sdk.api.UserApi;
import com.draviza.sdk.api.model.SDKConfig;
import com.draviza.sdk.event.SDKEventReceiver;
import com.draviza.sdk.event.Subscribe;
import com.draviza.sdk.util.PrefStore;
import com.google.firebase.iid.FirebaseInstanceId;

public class DravizaEventReceiver extends SDKEventReceiver {

  private FloatWindowView floatWindow;

  @Subscribe(event = 31)
  void createFloatWindow(Activity activity, SDKConfig sdkConfig) {
    // No window is built when an argument is missing or the config has the window disabled; any
    // existing window is then kept.
    if (activity == null || sdkConfig == null || !sdkConfig.isWindowEnable()) {
      return;
    }

    // The old window is detached before it is replaced, so two are never attached at once.
    if (floatWindow != null) {
      floatWindow.removeFromWindow();
      floatWindow = null;
    }
    floatWindow = new FloatWindowView(activity, sdkConfig);
  }

  @Subscribe(event = 4)
  void onLoginSuccess(String token) {
    showFloatWindow();
  }

  @Subscribe(event = 13)
  void onSwitchAccount() {
    hideFloatWindow();
  }

  @Subscribe(event = 32)
  void showFloatWindow() {
    if (floatWindow != null) {
      floatWindow.showFloatButtonDelayed();
    }
  }

  @Subscribe(event = 33)
  void hideFloatWindow() {
    if (floatWindow != null) {
      floatWindow.hideAllDelayed();
    }
  }

  @Subscribe(event = 34)
  void destroyFloatWindow() {
    if (floatWindow != null) {
      floatWindow.removeFromWindow();
      floatWindow = null;
    }
  }


  @Subscribe(event = 50)
  void uploadPushToken(Context context, String subjectId) {
    try {
      // The upload runs only when the app declares the FCM ID service; otherwise
      // NameNotFoundException is thrown and the upload is skipped.
      context.getPackageManager()
        .getServiceInfo(new ComponentName(context.getPackageName(),
          "com.draviza.sdk.common.fcm.FcmFirebaseIDService"), PackageManager.MATCH_DEFAULT_ONLY);
      // Uploads only when PrefStore.checkFcmToken returns false for the current token and subject
      // id.
      if (!PrefStore.checkFcmToken(context, FirebaseInstanceId.getInstance().getToken(), subjectId)) {
        UserApi.getInstance().uploadFcmToken(FirebaseInstanceId.getInstance().getToken(), subjectId);
      }

    } catch (PackageManager.NameNotFoundException e) {
    }
  }
}
