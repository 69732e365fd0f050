/*
 * Exercises the account center of a logged-in user: binding a phone or an e-mail, changing the
 * password, turning a guest into a registered account, and the checks made before any request is
 * sent. Each test logs a user in with loginUser, opens the center from a host activity and taps
 * through it with click, type and pickItem. Server answers are queued with reply before the click
 * that sends the request, and request() then takes the recorded requests in the order they
 * arrived. body() is used to read their JSON. Background answers are awaited with waitFor before
 * their effects on PrefStore, toasts or shown fragments are checked.
 */
package com.draviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.draviza.sdk.api.model.OpenType;
import com.draviza.sdk.common.MAPIAccountActivity;
import com.draviza.sdk.draviza.AccountCenterActivity;
import com.draviza.sdk.draviza.BindEmailFragment;
import com.draviza.sdk.draviza.ChangePasswordFragment;
import com.draviza.sdk.util.Md5Util;
import com.draviza.sdk.util.PrefStore;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** the account center of a logged-in DraviZa user. */
@RunWith(RobolectricTestRunner.class)
public class AccountCenterTest extends ScreenTestBase {

    /**
     * The controller is kept so that a test can destroy the center while a request is still
     * pending.
     */
    private ActivityController<AccountCenterActivity> center;

    private Activity openAccountCenter() throws Exception {
        // openAccountCenter needs a host activity. It starts the center with an intent, which
        // nextStarted reads back so the activity can be built with that same intent.
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        DraviZaSdk.defaultSdk().openAccountCenter(host, null);
        center = Robolectric.buildActivity(AccountCenterActivity.class, nextStarted(host)).setup();
        return center.get();
    }

    private Object shownFragment(Activity activity) {
        // The center's current page is the fragment placed in its account frame.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.bbg_fragment_account_frame);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The bound phone answers a code sent to it; the server then gives a validated token. */
    private void verifyBoundPhone(Activity activity) throws Exception {
        // Picking the first region gives country code 886, as the code request's body shows.
        click(activity, R.id.region_code_selector);
        pickItem(0);
        type(activity, R.id.phone_edit_text, "912345678");
        // The first answer says a phone is already bound (non-empty mobile, no validated token),
        // so the code is requested from /v1/bindings/mobile/codes and not from
        // /v1/mobiles/{number}.
        reply("{\"code\":0,\"data\":{\"mobile\":\"912345678\",\"oldPhoneValidatedToken\":\"\"}}");
        reply("{\"code\":0}");
        click(activity, R.id.get_phone_verify_code_btn);
        RecordedRequest bound = request();
        assertEquals("/v1/bindings/mobile", bound.getPath());
        // The lookup is sent with the logged-in user's token as the accessToken header.
        assertEquals("tok-1", bound.getHeader("accessToken"));
        RecordedRequest code = request();
        assertEquals("/v1/bindings/mobile/codes", code.getPath());
        assertEquals("886", body(code).getString("countryCode"));
        // The SMS answer is handled off the main thread. Waiting for the stored verify state keeps
        // the next step from racing it.
        waitFor(() -> PrefStore.getRegisterVerify(activity) != null);

        type(activity, R.id.verify_code_edit_text, "1357");
        // The validation returns vt-2. Later e-mail and password requests in the same test must
        // carry it.
        reply("{\"code\":0,\"data\":{\"oldPhoneValidatedToken\":\"vt-2\"}}");
        click(activity, R.id.bind_phone_button);
        RecordedRequest validation = request();
        assertEquals("/v1/bindings/mobile/validations", validation.getPath());
        assertEquals("PUT", validation.getMethod());
        assertEquals("1357", body(validation).getString("verifyCode"));
    }

    @Test
    public void bindPhone() throws Exception {
        // A user with no phone, so the center offers to bind one.
        loginUser("", "");
        final Activity activity = openAccountCenter();
        click(activity, R.id.bbg_account_center_phone);
        click(activity, R.id.region_code_selector);
        pickItem(0);
        type(activity, R.id.phone_edit_text, "912345678");
        // Because mobile is empty, the SMS goes to /v1/mobiles/912345678. The vt-1 token from this
        // answer is carried into the bind request.
        reply("{\"code\":0,\"data\":{\"mobile\":\"\",\"oldPhoneValidatedToken\":\"vt-1\"}}");
        reply("{\"code\":0}");
        click(activity, R.id.get_phone_verify_code_btn);
        assertEquals("/v1/bindings/mobile", request().getPath());
        RecordedRequest sms = request();
        assertEquals("/v1/mobiles/912345678", sms.getPath());
        waitFor(() -> PrefStore.getRegisterVerify(activity) != null);

        type(activity, R.id.verify_code_edit_text, "2468");
        reply("{\"code\":0,\"desc\":\"綁定成功\"}");
        click(activity, R.id.bind_phone_button);
        RecordedRequest bind = request();
        assertEquals("/v2/mobiles/912345678/verifications", bind.getPath());
        JSONObject body = body(bind);
        assertEquals("2468", body.getString("verifyCode"));
        assertEquals("886", body.getString("countryCode"));
        assertEquals("vt-1", body.getString("oldPhoneValidatedToken"));

        // The bind answer is applied in the background, so the stored user is polled until it has
        // the new mobile.
        waitFor(() -> "912345678".equals(PrefStore.getCurrentUser(activity).getMobile()));
        assertEquals("912345678", PrefStore.getCurrentUser(activity).getMobile());
        TextView phoneView = activity.findViewById(R.id.bbg_account_center_phone);
        // The phone entry shows the number masked down to its last four digits.
        assertTrue(phoneView.getText().toString().endsWith("(***5678)"));
    }

    @Test
    public void bindEmailAfterVerifyingThePhone() throws Exception {
        loginUser("912345678", "");
        final Activity activity = openAccountCenter();
        click(activity, R.id.bbg_account_center_email);
        verifyBoundPhone(activity);
        // Only after the phone check succeeds does the e-mail form replace it.
        waitFor(() -> shownFragment(activity) instanceof BindEmailFragment);

        type(activity, R.id.email_edit_text, "player@example.com");
        reply("{\"code\":0,\"desc\":\"驗證碼已寄出\"}");
        click(activity, R.id.get_email_verify_code_btn);
        assertEquals("/v1/emails/player@example.com/verifications", request().getPath());

        type(activity, R.id.verify_code_edit_text, "8642");
        reply("{\"code\":0,\"desc\":\"綁定成功\"}");
        click(activity, R.id.bind_email_button);
        RecordedRequest bind = request();
        assertEquals("/v2/emails", bind.getPath());
        JSONObject body = body(bind);
        assertEquals("player@example.com", body.getString("email"));
        assertEquals("8642", body.getString("code"));
        // The token from verifyBoundPhone authorises the e-mail binding.
        assertEquals("vt-2", body.getString("oldPhoneValidatedToken"));
        waitFor(() -> "player@example.com".equals(PrefStore.getCurrentUser(activity).getEmail()));
        assertEquals("player@example.com", PrefStore.getCurrentUser(activity).getEmail());
    }

    @Test
    public void changePasswordFollowsThePasswordRules() throws Exception {
        loginUser("912345678", "");
        final Activity activity = openAccountCenter();
        click(activity, R.id.bbg_account_center_pwd);
        verifyBoundPhone(activity);
        waitFor(() -> shownFragment(activity) instanceof ChangePasswordFragment);

        // Four forms in order: "abc" has the wrong format, a mismatched confirmation, letters-only
        // "abcdefgh" breaks the rules, and the last form is valid.
        String[][] forms = {{"abc", "abc"}, {"NewPass99", "NewPass98"}, {"abcdefgh", "abcdefgh"}, {"NewPass99", "NewPass99"}};
        int[] tips = {R.string.bbg_tips_password_format_error, R.string.bbg_tips_confirm_password_different,
                R.string.bbg_tips_password_format_wrong};
        // Only one answer is queued, because only the valid fourth form reaches the server.
        reply("{\"code\":0,\"desc\":\"密碼已修改\"}");
        for (int i = 0; i < forms.length; i++) {
            type(activity, R.id.old_password_edit_text, "Secret123");
            type(activity, R.id.new_password_edit_text, forms[i][0]);
            type(activity, R.id.confirm_password_edit_text, forms[i][1]);
            click(activity, R.id.change_password_button);
            if (i < tips.length) {
                // Each of the first three forms is rejected locally with its own tip.
                assertEquals(activity.getString(tips[i]), toast());
                // The count stays at the 3 requests from verifyBoundPhone, so rejected forms send
                // nothing.
                assertEquals(3, server.getRequestCount());
            }
        }
        RecordedRequest change = request();
        assertEquals("/v2/cipher-codes", change.getPath());
        JSONObject body = body(change);
        // Both passwords are sent as MD5 hashes, never as plain text.
        assertEquals(Md5Util.md5("Secret123"), body.getString("password"));
        assertEquals(Md5Util.md5("NewPass99"), body.getString("newPassword"));
        assertEquals("vt-2", body.getString("oldPhoneValidatedToken"));
        waitFor(() -> "密碼已修改".equals(toast()));
        assertEquals("密碼已修改", toast());
        // After the change, the remembered user list starts with player01.
        assertEquals("player01", PrefStore.getRememberedUsers(activity).get(0).getAccount());
    }

    /** The player leaves before the answer: going back before the SMS code's, closing before the new password's. */
    @Test
    public void leavingBeforeTheAnswer() throws Exception {
        loginUser("912345678", "");
        final Activity activity = openAccountCenter();
        click(activity, R.id.bbg_account_center_phone);
        click(activity, R.id.region_code_selector);
        pickItem(0);
        type(activity, R.id.phone_edit_text, "912345678");
        reply("{\"code\":0,\"data\":{\"mobile\":\"912345678\",\"oldPhoneValidatedToken\":\"\"}}");
        click(activity, R.id.get_phone_verify_code_btn);
        // The first request is the binding lookup and is not checked here.
        request();
        assertEquals("/v1/bindings/mobile/codes", request().getPath());
        // Going back before the code's answer arrives; the answer is only released afterwards.
        click(activity, R.id.back_layout);
        reply("{\"code\":0}");
        waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle()); // until the code's answer is posted

        // The same center still works after the abandoned phone flow.
        click(activity, R.id.bbg_account_center_pwd);
        verifyBoundPhone(activity);
        waitFor(() -> shownFragment(activity) instanceof ChangePasswordFragment);
        type(activity, R.id.old_password_edit_text, "Secret123");
        type(activity, R.id.new_password_edit_text, "NewPass99");
        type(activity, R.id.confirm_password_edit_text, "NewPass99");
        click(activity, R.id.change_password_button);
        assertEquals("/v2/cipher-codes", request().getPath());
        // The center is destroyed while the password request is still unanswered.
        center.pause().stop().destroy();
        reply("{\"code\":0,\"desc\":\"密碼已修改\"}");
        // The answer is still stored after the screen is gone.
        waitFor(() -> PrefStore.getRememberedUsers(activity) != null);
        assertEquals("player01", PrefStore.getRememberedUsers(activity).get(0).getAccount());
    }

    @Test
    public void bindingChecksItsInputsAndTheSession() throws Exception {
        loginUser("", "");
        final Activity activity = openAccountCenter();
        // e-mail and password need a bound phone
        click(activity, R.id.bbg_account_center_email);
        // E-mail and password both refuse to open without a bound phone.
        assertEquals(activity.getString(R.string.bbg_text_need_bind_phone), toast());
        click(activity, R.id.bbg_account_center_pwd);
        assertEquals(activity.getString(R.string.bbg_text_need_bind_phone), toast());

        click(activity, R.id.bbg_account_center_phone);
        // The local checks run in this order: empty phone number, empty code, then for the code
        // button a missing region. None of them sends a request, as the zero count confirms.
        click(activity, R.id.bind_phone_button);
        assertEquals(activity.getString(R.string.bbg_tips_phone_num_can_not_empty), toast());
        type(activity, R.id.phone_edit_text, "912345678");
        click(activity, R.id.bind_phone_button);
        assertEquals(activity.getString(R.string.bbg_tips_verify_code_can_not_empty), toast());
        click(activity, R.id.get_phone_verify_code_btn);
        assertEquals(activity.getString(R.string.bbg_tips_phone_area_code_select), toast());
        assertEquals(0, server.getRequestCount());

        // an expired session (110013)
        type(activity, R.id.verify_code_edit_text, "2468");
        // Code 110013 is shown as "110013:" followed by the account-exception text, and the stored
        // mobile stays empty.
        reply("{\"code\":110013,\"desc\":\"token expired\"}");
        click(activity, R.id.bind_phone_button);
        request();
        final String expired = "110013:" + activity.getString(R.string.bbg_tips_account_exception);
        waitFor(() -> expired.equals(toast()));
        assertEquals(expired, toast());
        assertEquals("", PrefStore.getCurrentUser(activity).getMobile());
    }

    @Test
    public void verifyingByEmailChecksTheAddress() throws Exception {
        loginUser("912345678", "");
        Activity activity = openAccountCenter();
        click(activity, R.id.bbg_account_center_phone);
        click(activity, R.id.bind_phone_by_email);
        // "player@" fails the e-mail format check before any request is made.
        type(activity, R.id.email_edit_text, "player@");
        type(activity, R.id.verify_code_edit_text, "1234");
        click(activity, R.id.bind_email_button);
        assertEquals(activity.getString(R.string.bbg_tips_email_format_error), toast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void guestRegistersDraviZaAccountThenLogsInAgain() throws Exception {
        // A device (guest) login shows the common section and hides the bbg1 section.
        loginUser(OpenType.DEVICE, "", "");
        final Activity activity = openAccountCenter();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bbg_account_center_common).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bbg_account_center_bbg1).getVisibility());
        click(activity, R.id.bbg_account_center_register_bbg);
        type(activity, R.id.account_edit_text, "guest001");
        type(activity, R.id.password_edit_text, "Passw0rd");
        type(activity, R.id.phone_edit_text, "912345678");
        type(activity, R.id.captcha_edit_text, "1234");
        click(activity, R.id.agreement_check_box);
        reply("{\"code\":0,\"data\":{\"id\":\"u1\",\"account\":\"guest001\",\"token\":\"tok-2\",\"openType\":\"DRAVIZA\"}}");
        click(activity, R.id.register_button);

        // Registration is sent with the guest's current token, and the password is hashed with
        // MD5.
        RecordedRequest bind = request();
        assertEquals("/v1/accounts", bind.getPath());
        assertEquals("tok-1", bind.getHeader("accessToken"));
        JSONObject body = body(bind);
        assertEquals("guest001", body.getString("account"));
        assertEquals(Md5Util.md5("Passw0rd"), body.getString("password"));
        assertEquals("1234", body.getString("verifyCode"));
        // On success the center finishes, the current user is cleared, a single event 13 is
        // published and the login screen is started. guest001 is then the first remembered user.
        waitFor(activity::isFinishing);
        // logged out, back to the login screen
        assertNull(PrefStore.getCurrentUser(activity));
        assertEquals("[13]", events.toString());
        assertEquals(MAPIAccountActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("guest001", PrefStore.getRememberedUsers(activity).get(0).getAccount());
    }
}
