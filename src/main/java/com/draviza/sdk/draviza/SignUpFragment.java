/*
 * Collects an account name, password, phone number with region code and SMS code, checks them
 * locally, then either binds them to the signed-in user or registers a new account. The "action"
 * argument picks the mode: "newAccount" goes through bindAccount, anything else through
 * submitRegistration. Requesting a code stores a RegisterVerify in PrefStore and starts
 * CountdownHandler, which disables the code button and shows the remaining seconds. A stored
 * verify whose newVerify() is false restarts the countdown when the views come up again. The
 * instance is retained, so fields such as the chosen region survive activity recreation.
 */
package com.draviza.sdk.draviza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.AccountApi;
import com.draviza.sdk.api.model.RegisterVerify;
import com.draviza.sdk.draviza.callback.ActionCallback;
import com.draviza.sdk.draviza.callback.CompleteCallback;
import com.draviza.sdk.draviza.callback.KeyCallback;
import com.draviza.sdk.util.DateUtil;
import com.draviza.sdk.util.LoadingManager;
import com.draviza.sdk.util.PrefStore;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.common.MAPIAccountActivity;
import com.draviza.sdk.event.EventPublisher;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignUpFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = SignUpFragment.class.getName();

    private LinearLayout backLayout;
    private Button registerButton;
    private EditText accountEditText;
    private EditText passwordEditText;
    private TextView agreementTextBtn;
    private CheckBox agreementCheckBox;
    private String action;
    private TextView regionCodeSelector;
    private EditText phoneEditText;
    private EditText captchaEditText;
    private Button verificationCodeBtn;
    /**
     * Entries shown in the region picker; the text after the first "+" of the chosen entry is sent
     * as the area code.
     */
    private String[] regionList;
    /**
     * Index into regionList; it starts at 0 but is only used after the user picks an entry,
     * because validatePhone rejects the placeholder text.
     */
    private int selectedRegionIndex;
    private RegisterVerify registerVerify;
    private CountdownHandler countdownHandler;
    /**
     * Mirrors the agreement check box; validateForm refuses to submit while it is false.
     */
    private boolean agreed = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes, so onCreate does not run again and these fields
        // keep their values while the views are rebuilt.
        setRetainInstance(true);
        if (getArguments() != null) {
            action = getArguments().getString("action");
        }
        regionList = getResources().getStringArray(R.array.region_list);
        // Null when no code has been requested and saved before.
        registerVerify = PrefStore.getRegisterVerify(getActivity());
        // Created here on the main thread, so its ticks run on the main looper and may touch
        // views.
        countdownHandler = new CountdownHandler();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View contentView = inflater.inflate(R.layout.bbg_fragment_sign_up_layout, null, false);
        backLayout = contentView.findViewById(R.id.back_layout);
        registerButton = contentView.findViewById(R.id.register_button);
        accountEditText = contentView.findViewById(R.id.account_edit_text);
        passwordEditText = contentView.findViewById(R.id.password_edit_text);
        agreementTextBtn = contentView.findViewById(R.id.agreement_text_btn);
        agreementCheckBox = contentView.findViewById(R.id.agreement_check_box);
        regionCodeSelector = contentView.findViewById(R.id.region_code_selector);
        phoneEditText = contentView.findViewById(R.id.phone_edit_text);
        verificationCodeBtn = contentView.findViewById(R.id.get_verification_code_btn);
        captchaEditText = contentView.findViewById(R.id.captcha_edit_text);
        // Each new view starts unchecked with the placeholder region text; validatePhone compares
        // against that same string to detect that no region was chosen.
        agreementCheckBox.setChecked(false);
        regionCodeSelector.setText(getString(R.string.bbg_tips_phone_area_code));
        return contentView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        backLayout.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        agreementTextBtn.setOnClickListener(this);
        verificationCodeBtn.setOnClickListener(this);
        regionCodeSelector.setOnClickListener(this);
        agreementCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    agreed = true;
                } else {
                    agreed = false;
                }
            }
        });
        // Resumes a countdown for a code requested earlier, using the wait time held by the stored
        // RegisterVerify.
        if (registerVerify != null && !registerVerify.newVerify()) {
            countdownHandler.startCountdown(registerVerify);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_layout) {
            getFragmentManager().popBackStack();
        } else if (id == R.id.register_button) {
            // A failed check shows a toast and nothing is sent; the keyboard is hidden either way.
            if (validateForm()) {
                if ("newAccount".equals(action)) {
                    bindAccount(true);
                } else {
                    submitRegistration();
                }
            }
            hideKeyboard(v);
        } else if (id == R.id.agreement_text_btn) {
            new ProtocolDialog().showUserProtocol(getActivity());
        } else if (id == R.id.agreement_check_box) {
            if (agreementCheckBox.isChecked()) {
                agreementCheckBox.setChecked(false);
            } else {
                agreementCheckBox.setChecked(true);
            }
        } else if (id == R.id.get_verification_code_btn) {
            if(validatePhone()) {
                // Sends the phone text and the area-code part of the chosen entry; split("\\+")[1]
                // needs the entry to contain a "+", otherwise the index is out of range.
                AccountApi.getInstance().sendSmsCode(getActivity(), phoneEditText.getText().toString(),regionList[selectedRegionIndex].split("\\+")[1], new KeyCallback() {
                    @Override
                    public void onSuccess(String key) {
                        // The reply may arrive after the fragment detached; without an activity
                        // nothing is saved or started.
                        if (getActivity() == null) {
                            return;
                        }
                        // Saved so a recreated fragment can restart the countdown from it.
                        registerVerify = new RegisterVerify(key);
                        PrefStore.saveRegisterVerify(getActivity(), registerVerify);
                        countdownHandler.startCountdown(registerVerify);
                    }

                    @Override
                    public void onError(int errno, String errmsg) {
                        showLongToast(errmsg);
                    }
                });
            }
            hideKeyboard(v);
        } else if(id == R.id.region_code_selector) {
            showRegionDialog();
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Checks in order, an empty phone after trimming and then an unpicked region, showing one
     * toast for the first failure.
     */
    private boolean validatePhone() {
        boolean validated = false;
        if (phoneEditText.getText().toString().trim().length() == 0) {
            Toast.makeText(getActivity(), getString(R.string.bbg_tips_phone_num_can_not_empty), Toast.LENGTH_SHORT).show();
        } else if (getString(R.string.bbg_tips_phone_area_code).equals(regionCodeSelector.getText())) {
            Toast.makeText(getActivity(), getString(R.string.bbg_tips_phone_area_code_select), Toast.LENGTH_SHORT).show();
        } else {
            validated = true;
        }
        return validated;
    }

    /**
     * Choosing an item shows its text and records its index for sendSmsCode; dismissing the dialog
     * leaves both unchanged.
     */
    private void showRegionDialog() {
        new AlertDialog.Builder(getActivity())
                .setItems(regionList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        regionCodeSelector.setText(regionList[i]);
                        selectedRegionIndex = i;
                    }
                }).show();
    }

    /**
     * Checks run in order and stop at the first failure with one toast: account format, password
     * length, password character rules, then agreement.
     */
    private boolean validateForm() {
        boolean validated = false;
        String account = accountEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        Pattern p = Pattern.compile("^[a-zA-Z]\\w{5,17}$"); //6~18 characters, starting with a letter
        Matcher m = p.matcher(account);
        // Example: "a12345" matches, while "1abcde" starts with a digit and "a-1234" contains a
        // hyphen, which is not a word character, so both fail.
        if (!m.matches()) {
            String errmsg = getResources().getString(R.string.bbg_tips_account_format_error);
            Toast.makeText(getActivity(), errmsg, Toast.LENGTH_SHORT).show();
        } else {
            // Trimmed length below 6 fails here; the pattern below also needs 8 to 20 characters,
            // so a 6 or 7 character password passes this step but fails the next.
            if (password.trim().length() < 6) {
                String errmsg = getResources().getString(R.string.bbg_tips_password_format_error);
                Toast.makeText(getActivity(), errmsg, Toast.LENGTH_SHORT).show();
            } else {
                // Allowed characters are letters, digits and , . # % ' + * - : ; ^ _ ` and the
                // lookaheads reject passwords made only of digits, only lowercase, only uppercase
                // or only those symbols. Example: "abc12345" passes, "abcdefgh" fails as all
                // lowercase, and "abc 12345" fails on the space.
                boolean pwdFormat = password.matches("^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![,\\.#%'\\+\\*\\-:;^_`]+$)[,\\.#%'\\+\\*\\-:;^_`0-9A-Za-z]{8,20}$");
                if (!pwdFormat) {
                    String errmsg = getResources().getString(R.string.bbg_tips_password_format_wrong);
                    Toast.makeText(getActivity(), errmsg, Toast.LENGTH_SHORT).show();
                } else {
                    if(!agreed) {
                        Toast.makeText(getActivity(), "請閱讀並同意《用戶協議》", Toast.LENGTH_SHORT).show();
                    }else {
                        validated = true;
                    }

                }
            }
        }
        return validated;
    }

    private void bindAccount(boolean newAccount) {
        String account = accountEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String phone = phoneEditText.getText().toString();
        String captcha = captchaEditText.getText().toString();
        // Runs only when PrefStore holds a current user; otherwise the click does nothing visible.
        if(PrefStore.getCurrentUser(getActivity()) != null) {
            LoadingManager.getInstance().showLoading(getActivity());
            AccountApi.getInstance().bindPhone(getActivity(), account, password, phone, captcha, new ActionCallback() {
                @Override
                public void onSuccess() {
                    // After binding, the stored user and role info are cleared and the account
                    // screen is opened so the user signs in again; the host is cast to
                    // AccountCenterActivity, so this path requires that activity.
                    showLongToast(getString(R.string.bbg_text_bind_account_success));
                    LoadingManager.getInstance().dismissLoading();
                    PrefStore.setCurrentUser(getContext(), null);
                    PrefStore.clearRoleInfo(getActivity());
                    startActivity(new Intent(getActivity(), MAPIAccountActivity.class));
                    EventPublisher.instance().publish(13);
                    ((AccountCenterActivity)getActivity()).switchingAccount = true;
                    getActivity().finish();
                }
                @Override
                public void onError(int errorCode, String errMsg) {
                    showLongToast(errMsg);
                    LoadingManager.getInstance().dismissLoading();
                }
            });
        }
    }

    /**
     * Form values are read once here; edits made while the request runs are not sent.
     */
    private void submitRegistration() {
        String account = accountEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String phone = phoneEditText.getText().toString();
        String captcha = captchaEditText.getText().toString();
        LoadingManager.getInstance().showLoading(getActivity());
        AccountApi.getInstance().registerByPhone(getActivity(), account, password, phone, captcha, new CompleteCallback() {
            @Override
            public void onSuccess() {
                LoadingManager.getInstance().dismissLoading();
                // Navigation is skipped when the fragment is no longer resumed, since committing a
                // transaction after state is saved throws IllegalStateException.
                if (!isResumed()) {
                    return;
                }
                LoginFragment loginFragment = new LoginFragment();
                // Replaces the form in main_content with LoginFragment and adds it to the back
                // stack, so Back returns to this form.
                getFragmentManager().beginTransaction().replace(R.id.main_content, loginFragment).addToBackStack(LoginFragment.TAG).commit();
            }

            // Errors go to the host's onLoginFailed, so the host must be a MAPIAccountActivity.
            @Override
            public void onError(int errorCode, String errMsg) {
                ((MAPIAccountActivity) getActivity()).onLoginFailed(errMsg);
            }
        });
    }

    /**
     * Example: 45 seconds left shows "45s" with the button disabled; 0 or any value above 60
     * re-enables it with the normal label.
     */
    private void updateCountdown(DateUtil.Duration countdown) {
        int count = countdown.getTotalSeconds();
        if(count > 0 && count <= 60) {
            setVerifyButtonEnabled(false);
            verificationCodeBtn.setText(count + "s");
        }else {
            setVerifyButtonEnabled(true);
            verificationCodeBtn.setText(getActivity().getString(R.string.bbg_text_get_verify_code));
        }
    }

    private void setVerifyButtonEnabled(boolean enabled) {
        if(enabled) {
            verificationCodeBtn.setEnabled(true);
        }else {
            verificationCodeBtn.setEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the ticks so no update reaches the button of the destroyed view.
        countdownHandler.stopCountdown();
    }

    /**
     * Counts down the code wait by posting one delayed Runnable per second on itself; only one
     * chain runs because startCountdown first removes pending ones.
     */
    private class CountdownHandler extends Handler {
        private static final long INTERVAL_MS = 1000;
        private static final long DELAY_MS = 1000;
        private DateUtil.Duration countdown;

        /**
         * Example: a 3000 ms wait is shown at once, then successive one-second ticks leave 2000,
         * 1000 and 0, each updating the button; the next tick finds less than 1000 ms and stops
         * without another update.
         */
        public void startCountdown(RegisterVerify registerVerify) {
            countdown = DateUtil.toDuration(registerVerify.getWaitTime());
            stopCountdown();
            updateCountdown(countdown);
            scheduleTick();
        }

        private void scheduleTick() {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checking before subtracting keeps the remaining time from going below zero.
                    if (countdown.getMillis() < DELAY_MS) {
                        stopCountdown();
                    } else {
                        countdown.add(-INTERVAL_MS);
                        updateCountdown(countdown);
                        scheduleTick();
                    }
                }
            }, DELAY_MS);
        }

        public void stopCountdown() {
            // Passing null removes every pending Runnable and message on this handler.
            removeCallbacksAndMessages(null);
        }
    }
}
