/*
 * Lets the user change their password: old, new and confirmation are checked locally, then sent to
 * changePassword together with the validatedToken from the arguments. On success the server's
 * message is shown and the screen is popped.
 */
package com.draviza.sdk.draviza;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.draviza.sdk.R;
import com.draviza.sdk.api.AccountApi;
import com.draviza.sdk.draviza.callback.TokenCallback;
import com.draviza.sdk.common.BaseFragment;

public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = ChangePasswordFragment.class.getName();

	/**
	 * Filled from the arguments, e.g. the token that BindPhoneFragment gets from verifyOldPhone.
	 * It stays empty when none was passed.
	 */
	private String validatedToken = "";

	private EditText oldPasswordEditText;
	private EditText newPasswordEditText;
	private EditText confirmPasswordEditText;
	private Button changePasswordButton;
	private LinearLayout backLayout;
	private String action;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the instance, and so the token, across configuration changes.
		this.setRetainInstance(true);
		if(getArguments() != null){
			action = getArguments().getString("action", "");
			validatedToken = getArguments().getString("validatedToken", "");
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.bbg_fragment_change_password_layout, null, false);
		this.backLayout = (LinearLayout) view.findViewById(R.id.back_layout);
		this.changePasswordButton = (Button) view.findViewById(R.id.change_password_button);
		oldPasswordEditText = (EditText) view.findViewById(R.id.old_password_edit_text);
		newPasswordEditText = (EditText) view.findViewById(R.id.new_password_edit_text);
		confirmPasswordEditText = (EditText) view.findViewById(R.id.confirm_password_edit_text);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Listeners are attached here, once the view exists.
		backLayout.setOnClickListener(this);
		changePasswordButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_layout) {
			getFragmentManager().popBackStack();
		} else if (id == R.id.change_password_button) {
			if (validateInputs()){
				AccountApi.getInstance().changePassword(
					getActivity(), oldPasswordEditText.getText().toString(),
					newPasswordEditText.getText().toString(),
					validatedToken,
					new TokenCallback() {
						@Override
						public void onSuccess(String msg) {
							// The toast comes before the resumed check, so the message still shows
							// if the user has left the screen.
							showShortToast(msg);
							if (!isResumed()) {
								return;
							}
							getFragmentManager().popBackStack();
						}

						@Override
						public void onError(int code, String reason) {
							showShortToast(reason);
						}
					});
			}
			hideKeyboard(v);
		}
	}

	public void hideKeyboard(View view){
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if(imm!=null){
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * Checks run in order, and only the first failure is reported. Each field needs at least 6
	 * characters after trimming, the new and confirm values must match, and the new one must match
	 * the pattern. The pattern allows 8 to 20 characters from digits, letters and the listed
	 * punctuation, and rejects values made only of digits, only lowercase, only uppercase or only
	 * punctuation. For example, "abcdefgh" fails and "abcd1234" passes.
	 */
	private boolean validateInputs() {
		String oldPassword = oldPasswordEditText.getText().toString();
		String newPassword = newPasswordEditText.getText().toString();
		String confirmPassword = confirmPasswordEditText.getText().toString();
		if (oldPassword.trim().length() < 6
				|| newPassword.trim().length() < 6
				|| confirmPassword.trim().length() < 6) {
			String alertStr = getResources().getString(R.string.bbg_tips_password_format_error);
			Toast.makeText(getActivity(), alertStr, Toast.LENGTH_SHORT).show();
		} else if (!newPassword.equals(confirmPassword)) {
			String alertStr = getResources().getString(R.string.bbg_tips_confirm_password_different);
			Toast.makeText(getActivity(), alertStr, Toast.LENGTH_SHORT).show();
		} else if(!newPassword.matches("^(?![0-9]+$)(?![a-z]+$)(?![A-Z]+$)(?![,\\.#%'\\+\\*\\-:;^_`]+$)[,\\.#%'\\+\\*\\-:;^_`0-9A-Za-z]{8,20}$")) {
			String alertStr = getString(R.string.bbg_tips_password_format_wrong);
			Toast.makeText(getActivity(), alertStr, Toast.LENGTH_SHORT).show();
		}else {
			return true;
		}
		return false;
	}
}
