/*
 * Shows the signed-in user's account summary and routes each tap to the next step. onCreateView
 * reads the current user from PrefStore, finishes the activity if none is stored, and picks which
 * layout sections to show by open type. refreshAccountInfo fills the name, logo, masked phone and
 * masked email, and runs again on every resume so that changes made in later screens appear on
 * return. Taps on phone, email, password and register replace this fragment in the activity's
 * frame with a back-stack entry, carrying a KEY_ACTION string that tells the next fragment what to
 * do.
 */
package com.draviza.sdk.draviza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.draviza.sdk.DraviZaSdk;
import com.draviza.sdk.R;
import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.BaseFragment;
import com.draviza.sdk.common.MAPIAccountActivity;
import com.draviza.sdk.event.EventPublisher;
import com.draviza.sdk.exception.ActivityNullPointerException;
import com.draviza.sdk.param.SDKParams;
import com.draviza.sdk.util.PrefStore;

public class AccountCenterFragment extends BaseFragment implements View.OnClickListener{
  /**
   * Values stored under KEY_ACTION in the next fragment's arguments; BindEmailFragment compares
   * them with equals, so a receiver only reacts to the exact string.
   */
  public static final String ACTION_BIND_EMAIL = "bindEmail";
  public static final String ACTION_BIND_PHONE = "bindPhone";
  public static final String ACTION_VERIFY_PHONE = "verifyPhone";
  public static final String ACTION_VERIFY_EMAIL = "verifyEmail";
  public static final String ACTION_CHANGE_PHONE = "changePhone";
  public static final String ACTION_CHANGE_PASSWORD = "changePassWord";
  public static final String KEY_ACTION = "action";
  /**
   * Key for a token produced by a verification step, passed forward so a later change request can
   * send it; BindEmailFragment reads it with an empty-string default.
   */
  public static final String KEY_VALIDATED_TOKEN = "validatedToken";
  public static final String CLASS_NAME = AccountCenterFragment.class.getName();

  TextView phoneView;
  TextView emailView;
  TextView nameView;
  ImageView logoView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.bbg_fragment_account_center, container, false);
    view.findViewById(R.id.bbg_account_center_back).setOnClickListener(this);
    phoneView = view.findViewById(R.id.bbg_account_center_phone);
    phoneView.setOnClickListener(this);
    emailView = view.findViewById(R.id.bbg_account_center_email);
    emailView.setOnClickListener(this);
    nameView = view.findViewById(R.id.bbg_account_center_name);
    logoView = view.findViewById(R.id.bbg_account_center_logo);
    view.findViewById(R.id.bbg_account_center_pwd).setOnClickListener(this);
    view.findViewById(R.id.bbg_account_center_register_bbg).setOnClickListener(this);
    view.findViewById(R.id.bbg_account_center_service1).setOnClickListener(this);
    view.findViewById(R.id.bbg_account_center_service2).setOnClickListener(this);
    view.findViewById(R.id.bbg_account_center_switch).setOnClickListener(this);

    MAPIUser user = PrefStore.getCurrentUser(getActivity());
    // With no stored user the screen shows a toast and closes; the inflated view is still returned
    // to the fragment manager.
    if (user == null) {
      showLongToast(getResources().getString(R.string.bbg_tips_account_exception));
      getActivity().finish();
    } else {
      // DRAVIZA accounts show the bbg1 and bbg2 sections and hide the common one; any other open
      // type gets the reverse.
      if (OpenType.DRAVIZA.equals(user.getOpenType())) {
        view.findViewById(R.id.bbg_account_center_bbg1).setVisibility(View.VISIBLE);
        view.findViewById(R.id.bbg_account_center_bbg2).setVisibility(View.VISIBLE);
        view.findViewById(R.id.bbg_account_center_common).setVisibility(View.GONE);
      } else {
        view.findViewById(R.id.bbg_account_center_bbg1).setVisibility(View.GONE);
        view.findViewById(R.id.bbg_account_center_bbg2).setVisibility(View.GONE);
        view.findViewById(R.id.bbg_account_center_common).setVisibility(View.VISIBLE);
      }
      refreshAccountInfo();
    }

    return view;
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    // Publishes event 13, which DravizaEventReceiver.onSwitchAccount handles by hiding the float
    // window. switchingAccount is set before finish so that the activity's onDestroy does not show
    // the window again.
    if (id == R.id.bbg_account_center_switch) {
      //刷新登录层状态
      PrefStore.setCurrentUser(getContext(), null);
      PrefStore.clearRoleInfo(getActivity());
      Intent intent = new Intent(getActivity(), MAPIAccountActivity.class);
      startActivity(intent);
      // account switch event
      EventPublisher.instance().publish(13);
      ((AccountCenterActivity) getActivity()).switchingAccount = true;
      getActivity().finish();
    } else if (id == R.id.bbg_account_center_service1) {
      try {
        DraviZaSdk.defaultSdk().openCustomerService(getActivity(), null);
      } catch (ActivityNullPointerException e) {
        e.printStackTrace();
      }
    } else if (id == R.id.bbg_account_center_service2) {
      try {
        if (getArguments() != null && getArguments().getSerializable("sdk_params") != null) {
          DraviZaSdk.defaultSdk().openCustomerService(getActivity(), (SDKParams) getArguments().getSerializable("sdk_params"));
        } else {
          DraviZaSdk.defaultSdk().openCustomerService(getActivity(), null);
        }
      } catch (ActivityNullPointerException e) {
        e.printStackTrace();
      }
    } else if (id == R.id.bbg_account_center_back) {
      getActivity().onBackPressed();
    } else {
      // The remaining ids need the stored user; a mobile or email counts as present only when it
      // is neither null nor empty.
      MAPIUser user = PrefStore.getCurrentUser(getActivity());
      boolean hasMobile = user.getMobile() != null && !"".equals(user.getMobile());
      boolean hasEmail = user.getEmail() != null && !"".equals(user.getEmail());
      Bundle bundle = new Bundle();
      // Each branch below replaces this fragment in the shared frame and adds a back-stack entry,
      // so back (popped by the activity) returns here and onResume refreshes the summary.
      if (id == R.id.bbg_account_center_register_bbg) {
        Fragment signUpFragment = new SignUpFragment();
        bundle.putString(KEY_ACTION, "newAccount");
        signUpFragment.setArguments(bundle);
        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
          .replace(R.id.bbg_fragment_account_frame, signUpFragment).addToBackStack(SignUpFragment.TAG).commit();

      } else if (id == R.id.bbg_account_center_phone) {
        Fragment fragment = new BindPhoneFragment();
        // With a phone already bound the next screen verifies it; otherwise it starts binding one.
        if (hasMobile) {
          bundle.putString(KEY_ACTION, ACTION_VERIFY_PHONE);
        } else {
          bundle.putString(KEY_ACTION, ACTION_BIND_PHONE);
        }
        fragment.setArguments(bundle);
        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
          .replace(R.id.bbg_fragment_account_frame, fragment).addToBackStack(BindPhoneFragment.TAG).commit();
      } else if (id == R.id.bbg_account_center_email) {
        // A bound email only gets a toast, and with no phone the user is asked to bind one first;
        // BindPhoneFragment opens with ACTION_BIND_EMAIL only when there is a phone and no email.
        if (hasEmail) {
          showShortToast(getString(R.string.bbg_tips_bind_email_done));
        } else {
          if (hasMobile) {
            Fragment fragment = new BindPhoneFragment();
            bundle.putString(KEY_ACTION, ACTION_BIND_EMAIL);
            fragment.setArguments(bundle);
            getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
              .replace(R.id.bbg_fragment_account_frame, fragment).addToBackStack(BindPhoneFragment.TAG).commit();
          } else {
            showShortToast(getString(R.string.bbg_text_need_bind_phone));
          }
        }

      } else if (id == R.id.bbg_account_center_pwd) {
        // Changing the password also goes through BindPhoneFragment and requires a bound phone.
        if (hasMobile) {
          Fragment fragment = new BindPhoneFragment();
          bundle.putString(KEY_ACTION, ACTION_CHANGE_PASSWORD);
          fragment.setArguments(bundle);
          getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .replace(R.id.bbg_fragment_account_frame, fragment).addToBackStack(BindPhoneFragment.TAG).commit();
        } else {
          showShortToast(getString(R.string.bbg_text_need_bind_phone));
        }
      }
    }
  }

  /**
   * Re-reads the user from PrefStore on each call, so values saved by later screens show on
   * resume; with no user the views keep their previous text.
   */
  public void refreshAccountInfo() {
    MAPIUser user = PrefStore.getCurrentUser(getActivity());
    if (user != null) {
      String openType = user.getOpenType();
      // A non-empty nickname is wrapped in parentheses after the open type; for example, open type
      // T and nickname Ann give "T(Ann)".
      String nickName = "".equals(user.getNickName()) ? "" : String.format("(%s)", user.getNickName());
      nameView.setText(openType + nickName);
      // The guest icon stays for any open type not matched below.
      int iconId = R.drawable.map_login_mode_guest;
      if (OpenType.DRAVIZA.equals(openType)) {
        iconId = R.drawable.mapi_draviza_logo_icon;
      } else if (OpenType.GOOGLE.equals(openType)) {
        iconId = R.drawable.map_login_mode_g;
      } else if (OpenType.FACEBOOK.equals(openType)) {
        iconId = R.drawable.map_login_mode_facebook;
      }
      logoView.setImageResource(iconId);
      //phone
      String phone = user.getMobile();
      // Only the last four digits are shown, so 13812345678 gives "(***5678)" after the
      // change-phone label; an unbound phone shows the safe-phone label followed by the
      // bbg_text_unbind text in red.
      if (phone != null && !"".equals(phone)) {
        phoneView.setText(getString(R.string.bbg_text_change_bind_phone)
          + String.format("(***%s)", phone.substring(phone.length() - 4, phone.length())));
      } else {
        phoneView.setText(Html.fromHtml(String.format("%s<font color='#ff0000'>(%s)</font>",
          getString(R.string.bbg_text_safe_phone), getString(R.string.bbg_text_unbind))));
      }
      //email
      String email = user.getEmail();
      if (email != null && !"".equals(email)) {
        emailView.setText(getString(R.string.bbg_text_safe_email) + String.format("(%s***@%s)", email.substring(0, 1), email.split("@")[1]));
      } else {
        emailView.setText(Html.fromHtml(String.format("%s<font color='#ff0000'>(%s)</font>",
          getString(R.string.bbg_text_safe_email), getString(R.string.bbg_text_unbind))));
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Picks up changes made in the screens opened from here once the back stack returns to this
    // fragment.
    refreshAccountInfo();
  }

}
