/*
 * Asks the server to start an email password reset for an account. The email and account name are
 * checked against format patterns first. On success the server's message is shown and two
 * back-stack entries are popped.
 */
package com.draviza.sdk.draviza;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.draviza.sdk.R;
import com.draviza.sdk.api.AccountApi;
import com.draviza.sdk.draviza.callback.TextCallback;
import com.draviza.sdk.common.BaseFragment;

import java.util.regex.Pattern;

public class ForgetPasswordFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = ForgetPasswordFragment.class.getName();

	private EditText emailEditText;
	private EditText accountEditText;
	private Button submitButton;
	private LinearLayout backLayout;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the instance across configuration changes.
		this.setRetainInstance(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.bbg_fragment_forget_password_layout, null, false);
		this.backLayout = (LinearLayout) view.findViewById(R.id.back_layout);
		this.submitButton = (Button) view.findViewById(R.id.button);
		emailEditText = (EditText) view.findViewById(R.id.email_edit_text);
		accountEditText = (EditText) view.findViewById(R.id.account_edit_text);
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		backLayout.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_layout) {
			getFragmentManager().popBackStack();
		} else if (id == R.id.button) {
			// An invalid field shows its own toast inside validateInputs, and nothing is sent.
			if (validateInputs()){
				AccountApi.getInstance().requestPasswordResetByEmail(
					getActivity(),
					emailEditText.getText().toString(),
					accountEditText.getText().toString(),
					new TextCallback() {
						@Override
						public void onSuccess(String msg) {
							// The toast is shown before the resumed check, so it appears even if
							// the user has already left.
							showShortToast(msg);
							if (!isResumed()) {
								return;
							}
							// Each call queues one pop, so this screen and the entry beneath it
							// are both removed.
							getFragmentManager().popBackStack();
							getFragmentManager().popBackStack();
						}

						@Override
						public void onError(int code, String reason) {
							showShortToast(reason);
						}
					}
				);
			}
		}
	}

	private boolean validateInputs() {
		String email = emailEditText.getText().toString();
		String account = accountEditText.getText().toString();
		Pattern emailPattern = Pattern.compile("^\\s*\\w+(?:\\.{0,1}[\\w-]+)*@[a-zA-Z0-9]+(?:[-.][a-zA-Z0-9]+)*\\.[a-zA-Z]+\\s*$");
		Pattern accountPattern = Pattern.compile("^[a-zA-Z]\\w{5,17}$");
		if (!emailPattern.matcher(email).matches()) {
			String msg = getResources().getString(R.string.bbg_tips_email_format_error);
			showShortToast(msg);
		} else if (!accountPattern.matcher(account).matches()) {
			String msg = getResources().getString(R.string.bbg_tips_account_format_error);
			showShortToast(msg);
		} else {
			return true;
		}
		return false;
	}
}
