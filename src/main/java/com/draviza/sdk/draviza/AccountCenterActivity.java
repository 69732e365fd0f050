/*
 * Hosts the account-center screens in one frame. On first creation it places an
 * AccountCenterFragment and forwards any "sdk_params" extra as that fragment's arguments; later
 * screens are swapped in by the fragments themselves. The SDK float window is hidden while this
 * activity is resumed. It is shown again on destroy unless a fragment set switchingAccount first.
 */
package com.draviza.sdk.draviza;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.common.BaseActivity;
import com.draviza.sdk.param.SDKParams;

public class AccountCenterActivity extends BaseActivity {

  /**
   * Set by AccountCenterFragment just before it finishes the activity on an account switch, so
   * onDestroy leaves the float window hidden.
   */
  public boolean switchingAccount = false;
  FragmentManager fragmentManager = getSupportFragmentManager();

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setFinishOnTouchOutside(false);
    setContentView(R.layout.bbg_activity_account_center);
    // Skipped on recreation because the fragment manager restores the existing fragment; adding
    // another here would stack a second copy in the frame.
    if (savedInstanceState == null) {
      Fragment fragment = new AccountCenterFragment();
      Intent intent = getIntent();
      SDKParams sdkParams = (SDKParams) intent.getSerializableExtra("sdk_params");
      if (sdkParams != null) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("sdk_params", sdkParams);
        fragment.setArguments(bundle);
      }
      fragmentManager.beginTransaction()
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        .replace(R.id.bbg_fragment_account_frame, fragment)
        .commit();
    }
  }

  @Override
  public void onBackPressed() {
    // Pops the screens that the account fragments added with addToBackStack before the activity
    // itself is allowed to close.
    if (fragmentManager.getBackStackEntryCount() != 0) {
      fragmentManager.popBackStack();
    } else {
      super.onBackPressed();
    }
  }


  @Override
  protected void onResume() {
    super.onResume();
    DraviZaSdk.defaultSdk().hiddenFloatWindow();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (!switchingAccount) {
      DraviZaSdk.defaultSdk().showFloatWindow();
    }
  }
}
