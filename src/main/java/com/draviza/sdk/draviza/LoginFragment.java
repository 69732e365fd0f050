/*
 * Password login screen inside MAPIAccountActivity. The login button sends the typed account and
 * password to AccountApi while a loading indicator shows; the other two buttons swap in
 * SignUpFragment or ForgetPasswordFragment. On success the user is saved, events 4 and 50 are
 * published, and the host closes. On error the host hides the indicator and shows the reason.
 */
package com.draviza.sdk.draviza;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.draviza.sdk.R;
import com.draviza.sdk.api.AccountApi;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.common.MAPIAccountActivity;
import com.draviza.sdk.draviza.callback.LoginCallback;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.util.LoadingManager;
import com.draviza.sdk.util.PrefStore;

/**
 * 帐号密码登录；可转到注册与忘记密码
 */
public class LoginFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The fully qualified class name, usable as a fragment tag.
     */
    public static final String TAG = LoginFragment.class.getName();

    private EditText accountEditText;
    private EditText passwordEditText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The three buttons found below all route to onClick.
        View view = inflater.inflate(R.layout.bbg_fragment_login_layout, container, false);
        accountEditText = (EditText) view.findViewById(R.id.account_edit_text);
        passwordEditText = (EditText) view.findViewById(R.id.password_edit_text);
        view.findViewById(R.id.login_button).setOnClickListener(this);
        view.findViewById(R.id.sign_up_btn).setOnClickListener(this);
        view.findViewById(R.id.forget_password_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.login_button) {
            login();
        } else if (id == R.id.sign_up_btn) {
            open(new SignUpFragment(), SignUpFragment.TAG);
        } else if (id == R.id.forget_password_btn) {
            open(new ForgetPasswordFragment(), ForgetPasswordFragment.TAG);
        }
    }

    private void open(Fragment fragment, String tag) {
        // Replaces the login form in main_content and adds the change to the back stack, so Back
        // returns to login.
        getFragmentManager().beginTransaction().replace(R.id.main_content, fragment).addToBackStack(tag).commit();
    }

    private void login() {
        // Shown before the request goes out; both outcomes dismiss it, directly on success and
        // through onLoginFailed on error.
        LoadingManager.getInstance().showLoading(getActivity());
        // Both fields are sent exactly as typed, with no trimming or empty check here.
        AccountApi.getInstance().loginWithPassword(getActivity(), accountEditText.getText().toString(),
                passwordEditText.getText().toString(), new LoginCallback() {
                    @Override
                    public void onSuccess(MAPIUser user) {
                        LoadingManager.getInstance().dismissLoading();
                        // Saved before the events go out, so a handler that calls IsHasLogin
                        // already sees the user.
                        PrefStore.setCurrentUser(getActivity(), user);
                        // 登录成功，通知游戏
                        EventPublisher.instance().publish(4, user.getToken());
                        // 上传推送 token
                        EventPublisher.instance().publish(50, getActivity().getApplicationContext(), user.getId());
                        // Closes the login activity only after both events have been published.
                        getActivity().finish();
                    }

                    @Override
                    public void onError(int code, String reason) {
                        ((MAPIAccountActivity) getActivity()).onLoginFailed(reason);
                    }
                });
    }
}
