/*
 * Hosts the login flow: on first creation LoginFragment goes into main_content, and fragments call
 * onLoginFailed to stop the loading indicator and show the error.
 */
package com.draviza.sdk.common;

import android.os.Bundle;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.draviza.LoginFragment;
import com.draviza.sdk.util.LoadingManager;

/**
 * 登录界面：main_content 中放 LoginFragment，注册、忘记密码也在其中切换
 */
public class MAPIAccountActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapi_activity_account);
        // Skipped when the activity is recreated, because the fragment manager restores the
        // fragment that is already there; adding one here would stack a second LoginFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content, new LoginFragment())
                    .commit();
        }
    }

    /**
     * 登录或注册失败
     * @param message 错误信息
     */
    public void onLoginFailed(String message) {
        LoadingManager.getInstance().dismissLoading();
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
