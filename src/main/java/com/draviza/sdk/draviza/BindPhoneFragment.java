/*
 * Runs the phone screen: the user picks a region, asks for an SMS code, then submits the number
 * with that code. The "action" argument decides how the screen behaves. "bindPhone" and
 * "changePhone" send a code to a new number and finish with changeMobile. Any other action first
 * checks the typed number against the account's bound phone, then calls verifyOldPhone and opens a
 * follow-up screen with the returned token. A RegisterVerify saved in PrefStore carries the resend
 * wait time, so a countdown on the code button picks up again when the fragment is rebuilt.
 */
package com.draviza.sdk.draviza;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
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
import com.draviza.sdk.api.model.RegisterVerify;
import com.draviza.sdk.draviza.callback.KeyCallback;
import com.draviza.sdk.draviza.callback.PairCallback;
import com.draviza.sdk.draviza.callback.RetryCallback;
import com.draviza.sdk.draviza.callback.UrlCallback;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.util.DateUtil;
import com.draviza.sdk.util.PrefStore;

public class BindPhoneFragment extends BaseFragment implements View.OnClickListener {

	public static final String TAG = BindPhoneFragment.class.getName();

	/**
	 * Stays empty when no arguments are given, which sends both switches to their default
	 * branches.
	 */
	private String action = "";
	/**
	 * changePhone receives it from the arguments. bindPhone overwrites it with the token returned
	 * by fetchBoundPhone before the code is sent.
	 */
	private String validatedToken = "";
	/**
	 * Set only after a code was sent successfully, so changeMobile uses the region the code went
	 * to, not whatever is selected later. It is empty until then.
	 */
	private String regionCode = "";
	/**
	 * Each entry must contain a "+": the dialing code is the text after it, e.g. "Name +86" splits
	 * to "86".
	 */
	private String[] regionList;
	/**
	 * Stays 0 until the user picks from the region dialog.
	 */
	private int selectedRegionIndex;

	private EditText phoneEditText;
	private EditText verifyCodeEditText;
	private TextView regionCodeSelector;
	private Button bindPhoneButton;
	private Button verifyCodeButton;
	private LinearLayout backLayout;
	private TextView titleView;
	private RegisterVerify registerVerify;
	private CountdownHandler countdownHandler;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its countdown handler and saved fields, across configuration
		// changes; only the views are rebuilt.
		this.setRetainInstance(true);
		if(getArguments() != null){
			action = getArguments().getString("action", "");
			validatedToken = getArguments().getString("validatedToken", "");
		}
		regionList = getResources().getStringArray(R.array.region_list);
		// May be null when no code was requested before; onActivityCreated checks for that.
		registerVerify = PrefStore.getRegisterVerify(getActivity());
		this.countdownHandler = new CountdownHandler();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view =  inflater.inflate(R.layout.bbg_fragment_bind_phone_layout, null, false);
		this.backLayout = (LinearLayout) view.findViewById(R.id.back_layout);
		backLayout.setOnClickListener(this);
		this.verifyCodeButton = (Button) view.findViewById(R.id.get_phone_verify_code_btn);
		verifyCodeButton.setOnClickListener(this);
		this.titleView = (TextView) view.findViewById(R.id.title_view);
		phoneEditText = (EditText) view.findViewById(R.id.phone_edit_text);
		verifyCodeEditText = (EditText) view.findViewById(R.id.verify_code_edit_text);
		bindPhoneButton = (Button) view.findViewById(R.id.bind_phone_button);
		bindPhoneButton.setOnClickListener(this);
		regionCodeSelector = (TextView) view.findViewById(R.id.region_code_selector);
		regionCodeSelector.setOnClickListener(this);
		// Only the "verifyPhone" case shows the switch-to-email link and gives it a click handler.
		switch (action) {
			case "bindPhone":
				titleView.setText(R.string.bbg_text_bind_phone);
				break;
			case "changePhone":
				titleView.setText(R.string.bbg_text_change_bind_phone);
				break;
			case "verifyPhone":
				view.findViewById(R.id.bind_phone_by_email).setVisibility(View.VISIBLE);
				view.findViewById(R.id.bind_phone_by_email).setOnClickListener(this);
				titleView.setText(getString(R.string.bbg_text_verify_phone));
				break;
			default:
				titleView.setText(getString(R.string.bbg_text_verify_phone));
				break;
		}
		// This placeholder also acts as the "no region chosen" marker that the code button checks.
		regionCodeSelector.setText(getString(R.string.bbg_tips_phone_area_code)); //default phone area code
		return view;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		backLayout.setOnClickListener(this);
		verifyCodeButton.setOnClickListener(this);
		bindPhoneButton.setOnClickListener(this);
		regionCodeSelector.setOnClickListener(this);
		// Resumes the countdown of an earlier request, so the button stays locked until that wait
		// runs out.
		if (registerVerify != null && !registerVerify.newVerify()) {
			countdownHandler.start(registerVerify);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_layout) {
			getFragmentManager().popBackStack();
		} else if (id == R.id.region_code_selector) {
			showRegionDialog();
		} else if (id == R.id.bind_phone_by_email) {
			Fragment fragment = new BindEmailFragment();
			Bundle bundle = new Bundle();
			bundle.putString("action", "verifyEmail");
			fragment.setArguments(bundle);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.replace(R.id.bbg_fragment_account_frame, fragment).commit();
		} else if (id == R.id.get_phone_verify_code_btn) {
			// The label still shows the placeholder, so no region was picked and no request is
			// sent.
			if (getString(R.string.bbg_tips_phone_area_code).equals(regionCodeSelector.getText())) {
				showShortToast(getString(R.string.bbg_tips_phone_area_code_select));
			}else {
				// Looks up the currently bound phone first; its number and token decide what
				// happens next.
				AccountApi.getInstance().fetchBoundPhone(getActivity(), new PairCallback() {
					@Override
					public void onSuccess(String phone, String token) {
						// The fragment may have been detached while the request was running, so
						// nothing is touched then.
						if (getActivity() == null) {
							return;
						}
						// Verification flows send a reset code only when the typed number equals
						// the bound phone; otherwise the user is asked to enter it.
						if (!action.equals("bindPhone") && !action.equals("changePhone")) {
							if (phone.equals(phoneEditText.getText().toString())) {
								AccountApi.getInstance().sendSmsCodeForReset(getActivity(), phoneEditText.getText().toString(), regionList[selectedRegionIndex].split("\\+")[1], new KeyCallback() {
									@Override
									public void onSuccess(String key) {
										if (getActivity() == null) {
											return;
										}
										// Persisting the new verify state before starting the
										// countdown lets a rebuilt fragment resume the same wait.
										registerVerify = new RegisterVerify(key);
										PrefStore.saveRegisterVerify(getActivity(), registerVerify);
										countdownHandler.start(registerVerify);
										regionCode = regionList[selectedRegionIndex].split("\\+")[1];
									}

									@Override
									public void onError(int code, String reason) {
										showLongToast(reason);
									}
								});
							} else {
								showShortToast(getString(R.string.bbg_tips_bind_phone_input));
							}
						} else {
							// Only bindPhone takes the token from this lookup; changePhone keeps
							// the one it was given.
							if (action.equals("bindPhone")) {
								validatedToken = token;
							}
							AccountApi.getInstance().sendSmsCode(getActivity(), phoneEditText.getText().toString(), regionList[selectedRegionIndex].split("\\+")[1], new KeyCallback() {
								@Override
								public void onSuccess(String key) {
									if (getActivity() == null) {
										return;
									}
									registerVerify = new RegisterVerify(key);
									PrefStore.saveRegisterVerify(getActivity(), registerVerify);
									countdownHandler.start(registerVerify);
									regionCode = regionList[selectedRegionIndex].split("\\+")[1];
								}

								@Override
								public void onError(int code, String reason) {
									showLongToast(reason);
								}
							});
						}
					}

					@Override
					public void onError(int code, String reason) {
						showShortToast(reason);
					}
				});
			}
			// Runs whether or not a request was sent.
			hideKeyboard(v);
		} else if (id == R.id.bind_phone_button) {
			if (validateInputs()) {
				// Both change branches depend on a code having been sent first, since regionCode
				// is filled only then.
				switch (action) {
					case "bindPhone":
						AccountApi.getInstance().changeMobile(getActivity(),
							phoneEditText.getText().toString(),
								regionCode,
							verifyCodeEditText.getText().toString(),
							validatedToken,
							new RetryCallback() {
								@Override
								public void onSuccess() {
									// Skips popping the back stack when the fragment is no longer
									// resumed, for example after the user has left it.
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
						break;
					case "changePhone":
						AccountApi.getInstance().changeMobile(getActivity(),
							phoneEditText.getText().toString(),
								regionCode,
							verifyCodeEditText.getText().toString(),
							validatedToken,
							new RetryCallback() {
								@Override
								public void onSuccess() {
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
						break;
					default:
						// Covers "verifyPhone", "bindEmail", "changePassWord" and any other
						// action; after verifyOldPhone succeeds, the action picks the next screen.
						AccountApi.getInstance().verifyOldPhone(getActivity(), phoneEditText.getText().toString(),
							verifyCodeEditText.getText().toString(),
							new UrlCallback() {
								@Override
								public void onSuccess(String accessToken) {
									if (!isResumed()) {
										return;
									}
									Fragment fragment;
									Bundle bundle = new Bundle();
									// An action that matches none of these cases does nothing on
									// success.
									switch (action) {
										case "verifyPhone":
											// Reopens this same screen in change mode, passing the
											// fresh token as validatedToken.
											fragment = new BindPhoneFragment();
											bundle.putString("action", "changePhone");
											bundle.putString("validatedToken", accessToken);
											fragment.setArguments(bundle);
											getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
												.replace(R.id.bbg_fragment_account_frame, fragment).commit();
											break;
										case "bindEmail":
											fragment = new BindEmailFragment();
											bundle.putString("validatedToken", accessToken);

											fragment.setArguments(bundle);
											getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
												.replace(R.id.bbg_fragment_account_frame, fragment).commit();
											break;
										case "changePassWord":
											fragment = new ChangePasswordFragment();
											bundle.putString("validatedToken", accessToken);
											fragment.setArguments(bundle);
											getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
												.replace(R.id.bbg_fragment_account_frame, fragment).commit();
											break;
									}
								}

								@Override
								public void onError(int code, String reason) {
									showShortToast(reason);
								}
							});
						break;
				}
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
	 * Picking an entry only changes the label and index; regionCode changes later, once a code is
	 * sent.
	 */
	private void showRegionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(regionList, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				regionCodeSelector.setText(regionList[which]);
				selectedRegionIndex = which;
			}
		});
		builder.show();
	}

	/**
	 * Shows a toast for the first field that is empty after trimming. The untrimmed text is still
	 * what gets sent.
	 */
	private boolean validateInputs() {
		String phoneNumber = phoneEditText.getText().toString();
		String verificationCode = verifyCodeEditText.getText().toString();
		if (phoneNumber.trim().length() <= 0) {
			Resources res = getResources();
			String msg = res.getString(R.string.bbg_tips_phone_num_can_not_empty);
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		} else if (verificationCode.trim().length() <= 0) {
			Resources res = getResources();
			String msg = res.getString(R.string.bbg_tips_verify_code_can_not_empty);
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Between 1 and 60 seconds the button is disabled and shows e.g. "45s". Any other value,
	 * including 0 or more than 60, re-enables it with its normal text.
	 */
	private void updateCountdown(DateUtil.Duration duration) {
		final int totalSeconds = duration.getTotalSeconds();
		if (totalSeconds > 0 && totalSeconds <= 60) {
			setSendCodeEnabled(false);
			verifyCodeButton.setText(totalSeconds + "s");
		} else {
			setSendCodeEnabled(true);
			verifyCodeButton.setText(getActivity().getString(R.string.bbg_text_get_verify_code));
		}
	}

	private void setSendCodeEnabled(boolean isEnabled) {
		if (isEnabled) {
			verifyCodeButton.setEnabled(true);
		} else {
			verifyCodeButton.setEnabled(false);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The pending ticks update this view's button, so they are dropped along with the view.
		countdownHandler.stop();
	}

	/**
	 * Created in onCreate, so it posts its ticks to that thread's looper.
	 */
	private class CountdownHandler extends Handler {
		private static final long TICK_MS = 1000;
		private static final long DELAY_MS = 1000;

		private DateUtil.Duration countdown;

		/**
		 * Any earlier tick chain is removed before the first update, so only one chain runs at a
		 * time.
		 */
		public void start(RegisterVerify registerVerify) {
			this.countdown = DateUtil.toDuration(registerVerify.getWaitTime());
			stop();
			updateCountdown(countdown);
			scheduleTick();
		}

		/**
		 * Each tick lowers the remaining time by one second and schedules the next. With 3000 ms
		 * left the updates show 2000, 1000 and then 0 ms, and the tick after that stops the chain.
		 */
		private void scheduleTick() {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if (countdown.getMillis() < DELAY_MS) {
						stop();
					} else {
						countdown.add(-TICK_MS);
						updateCountdown(countdown);
						scheduleTick();
					}
				};
			}, DELAY_MS);
		}

		/**
		 * A null token removes every pending callback and message on this handler.
		 */
		public void stop() {
			removeCallbacksAndMessages(null);
		}
	}
}
