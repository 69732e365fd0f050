/*
 * Collects an email address and a verification code, and runs one of two flows chosen by the
 * KEY_ACTION argument. With ACTION_VERIFY_EMAIL, the typed address must equal the bound email
 * fetched from AccountApi before a code is sent; a verified code yields a token that opens
 * BindPhoneFragment for ACTION_CHANGE_PHONE. With any other action, a code is sent to the typed
 * address and the bind button calls changeEmail with the stored validatedToken, popping back on
 * success.
 */
package com.draviza.sdk.draviza;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.AccountApi;
import com.draviza.sdk.draviza.callback.CancelableCallback;
import com.draviza.sdk.draviza.callback.CodeCallback;
import com.draviza.sdk.draviza.callback.ValueCallback;
import com.draviza.sdk.common.BaseFragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BindEmailFragment extends BaseFragment implements View.OnClickListener{

  public static final String CLASS_NAME = BindEmailFragment.class.getName();
  /**
   * Set from the arguments in onCreate, defaulting to empty; onCreateView and onClick call equals
   * on it, so arguments are expected when the fragment is created.
   */
  private String action;
  /**
   * Token from an earlier verification step, forwarded to changeEmail; it stays empty when the
   * caller passed none.
   */
  private String validatedToken = "";

  private EditText emailEdit;
  private EditText codeEdit;
  private Button getCodeButton;
  private LinearLayout backLayout;
  private Button bindButton;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retained across configuration changes, so action and validatedToken survive while the views
    // are rebuilt in onCreateView.
    setRetainInstance(true);
    if (getArguments() != null) {
      action = getArguments().getString(AccountCenterFragment.KEY_ACTION, "");
      validatedToken = getArguments().getString(AccountCenterFragment.KEY_VALIDATED_TOKEN,"");
    }
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.bbg_fragment_bind_email_layout, null, false);
    backLayout = view.findViewById(R.id.back_layout);
    getCodeButton = view.findViewById(R.id.get_email_verify_code_btn);
    emailEdit = view.findViewById(R.id.email_edit_text);
    codeEdit = view.findViewById(R.id.verify_code_edit_text);
    bindButton = view.findViewById(R.id.bind_email_button);
    // In verify mode the title changes and the bind tips are hidden; the same fields and buttons
    // serve both modes.
    if (action.equals(AccountCenterFragment.ACTION_VERIFY_EMAIL)) {
      TextView titleView = view.findViewById(R.id.title_view);
      titleView.setText(getString(R.string.bbg_text_verify_email));
      view.findViewById(R.id.bind_email_tips).setVisibility(View.GONE);
    }
    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    backLayout.setOnClickListener(this);
    getCodeButton.setOnClickListener(this);
    bindButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    if (id == R.id.back_layout) {
      getFragmentManager().popBackStack();
    } else if (id == R.id.get_email_verify_code_btn) {
      // Verify mode sends a code only when the typed address equals the bound one; an empty bound
      // email or a mismatch gives a toast instead.
      if (action.equals(AccountCenterFragment.ACTION_VERIFY_EMAIL)) {
        AccountApi.getInstance().fetchBoundEmail(getActivity(), new CodeCallback() {
          @Override
          public void onSuccess(String s) {
            // The result can arrive after the fragment has left its activity, in which case it is
            // dropped.
            if (getActivity() == null) {
              return;
            }
            if (s.equals(emailEdit.getText().toString())) {
              AccountApi.getInstance().sendBoundEmailCode(getActivity());
            } else if ("".equals(s)) {
              showShortToast(getString(R.string.bbg_tips_no_bind_email));
            } else {
              showShortToast(getString(R.string.bbg_tips_bind_email_input));
            }
          }

          @Override
          public void onError(int code, String message) {
            showShortToast(message);
          }
        });

      } else {
        // Other modes send the code straight to the typed address, without the format check that
        // validateInput applies.
        AccountApi.getInstance().sendEmailVerification(getActivity(), emailEdit.getText().toString());
      }
      hideKeyboard(v);

    } else if (id == R.id.bind_email_button) {
      // Both modes require a well-formed email and a non-blank code, even though verify mode sends
      // only the code.
      if (validateInput()) {
        if (action.equals(AccountCenterFragment.ACTION_VERIFY_EMAIL)) {
          AccountApi.getInstance().verifyBoundEmailCode(getActivity(), codeEdit.getText().toString(), new ValueCallback() {
            @Override
            public void onSuccess(String value) {
              // Navigation is skipped unless the fragment is resumed, because committing a
              // transaction after the state is saved throws.
              if (!isResumed()) {
                return;
              }
              // The verification result becomes KEY_VALIDATED_TOKEN for the phone change; this
              // replace adds no back-stack entry of its own.
              Fragment fragment = new BindPhoneFragment();
              Bundle bundle = new Bundle();
              bundle.putString(AccountCenterFragment.KEY_ACTION, AccountCenterFragment.ACTION_CHANGE_PHONE);
              bundle.putString(AccountCenterFragment.KEY_VALIDATED_TOKEN, value);
              fragment.setArguments(bundle);
              getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .replace(R.id.bbg_fragment_account_frame, fragment).commit();
            }

            @Override
            public void onError(int code, String message) {
              showShortToast(message);
            }
          });
        } else {
          AccountApi.getInstance().changeEmail(getActivity(), emailEdit.getText().toString(), codeEdit.getText().toString(), validatedToken, new CancelableCallback() {
            @Override
            public void onSuccess() {
              if (!isResumed()) {
                return;
              }
              // On success, pops back to the screen that added this one.
              getFragmentManager().popBackStack();
            }

            @Override
            public void onError(int code, String message) {
              showShortToast(message);
            }
          });
        }
      }
      hideKeyboard(v);

    }
  }

  /**
   * Closes the soft keyboard for the tapped view's window; both buttons call it after their
   * request is started.
   */
  public void hideKeyboard(View view) {
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (imm != null) {
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  private boolean validateInput() {
    String email = emailEdit.getText().toString();
    String code = codeEdit.getText().toString();
    Pattern pattern = Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
    Matcher m = pattern.matcher(email);
    // The email is checked before the code, so only the first problem is toasted before false is
    // returned.
    if (!m.matches()) {
      String emailFormatError = getResources().getString(R.string.bbg_tips_email_format_error);
      Toast.makeText(getActivity(), emailFormatError, Toast.LENGTH_SHORT).show();
    } else if (code.trim().length() <= 0) {
      String verificationCodeNoEmpty = getResources().getString(R.string.bbg_tips_verify_code_can_not_empty);
      Toast.makeText(getActivity(), verificationCodeNoEmpty, Toast.LENGTH_SHORT).show();
    } else {
      return true;
    }
    return false;
  }

  /**
   * Posts the toast to the given activity's UI thread, so it can be called from a background
   * thread.
   */
  public void showToast(final Activity activity, final String msg) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
      }
    });
  }
}
