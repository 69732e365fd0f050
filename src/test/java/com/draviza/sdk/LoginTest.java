/*
 * Opens the SDK's account screen as a game does and drives the login, sign-up and
 * forgotten-password flows through its fragments. A mock reply is queued before each click that
 * sends a request, and requests are read back in order to check path and JSON body; passwords must
 * arrive as Md5Util.md5 of the typed text. Form checks are asserted through the latest toast text
 * together with zero requests on the server. The fragment in main_content tells which screen is
 * shown.
 */
package com.draviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;

import com.draviza.sdk.api.model.MAPIUser;
import com.draviza.sdk.common.MAPIAccountActivity;
import com.draviza.sdk.draviza.ForgetPasswordFragment;
import com.draviza.sdk.draviza.LoginFragment;
import com.draviza.sdk.draviza.SignUpFragment;
import com.draviza.sdk.util.Md5Util;
import com.draviza.sdk.util.PrefStore;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** the login screen, sign-up and forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ScreenTestBase {

    private Activity openLogin() throws Exception {
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // login only starts the account activity on the host; that intent is then used to build
        // it.
        DraviZaSdk.defaultSdk().login(host, null);
        return Robolectric.buildActivity(MAPIAccountActivity.class, nextStarted(host)).setup().get();
    }

    private Object shownFragment(Activity activity) {
        // The fragment in main_content is the screen currently on show.
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    @Test
    public void loginSavesUserAndPublishesToken() throws Exception {
        final Activity activity = openLogin();
        type(activity, R.id.account_edit_text, "player01");
        type(activity, R.id.password_edit_text, "Secret123");
        // The reply is queued before the click, because the click sends the request.
        reply("{\"code\":0,\"data\":{\"id\":\"u1\",\"account\":\"player01\",\"token\":\"tok-1\",\"openType\":\"DRAVIZA\"}}");
        click(activity, R.id.login_button);

        RecordedRequest request = request();
        assertEquals("/v1/accounts/sessions", request.getPath());
        JSONObject body = body(request);
        assertEquals("player01", body.getString("account"));
        // The password is sent as the MD5 of the typed text, not the text itself.
        assertEquals(Md5Util.md5("Secret123"), body.getString("password"));
        assertEquals("DRAVIZA", body.getString("openType"));

        // Success finishes the activity asynchronously, so wait before asserting.
        waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
        // The user and its token are saved in PrefStore, and events 4 with the token and 50 with
        // the user id are published.
        MAPIUser user = PrefStore.getCurrentUser(activity);
        assertEquals("tok-1", user.getToken());
        assertTrue(events.contains("4:tok-1"));
        assertTrue(events.contains("50:u1"));
    }

    @Test
    public void wrongPasswordStaysOnLoginScreen() throws Exception {
        final Activity activity = openLogin();
        type(activity, R.id.account_edit_text, "player01");
        type(activity, R.id.password_edit_text, "wrong");
        // A non-zero code shows the localized account-or-password error, not the server's desc.
        reply("{\"code\":2,\"desc\":\"password error\"}");
        click(activity, R.id.login_button);
        request();
        final String expected = activity.getString(R.string.bbg_tips_account_or_pwd_error);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(PrefStore.getCurrentUser(activity));
        // A failed login saves no user and publishes no event.
        assertTrue(events.isEmpty());
    }

    @Test
    public void signUpByPhoneThenBackToLogin() throws Exception {
        final Activity activity = openLogin();
        click(activity, R.id.sign_up_btn);
        assertTrue(shownFragment(activity) instanceof SignUpFragment);

        // Region item 0 supplies country code 886, sent with the SMS request.
        click(activity, R.id.region_code_selector);
        pickItem(0);
        type(activity, R.id.phone_edit_text, "912345678");
        reply("{\"code\":0}");
        click(activity, R.id.get_verification_code_btn);
        RecordedRequest sms = request();
        // The phone number goes in the path, the country code in the body.
        assertEquals("/v1/mobiles/912345678", sms.getPath());
        assertEquals("886", body(sms).getString("countryCode"));
        // The verification state is stored once the SMS reply is handled, so wait for it before
        // filling the form.
        waitFor(() -> PrefStore.getRegisterVerify(activity) != null);

        type(activity, R.id.account_edit_text, "newbie01");
        type(activity, R.id.password_edit_text, "Passw0rd");
        type(activity, R.id.captcha_edit_text, "1234");
        // The agreement must be ticked or registering is refused locally.
        click(activity, R.id.agreement_check_box);
        reply("{\"code\":0}");
        click(activity, R.id.register_button);

        RecordedRequest register = request();
        assertEquals("/v1/accounts/registrations", register.getPath());
        JSONObject body = body(register);
        assertEquals("newbie01", body.getString("account"));
        assertEquals(Md5Util.md5("Passw0rd"), body.getString("password"));
        assertEquals("912345678", body.getString("mobile"));
        assertEquals("1234", body.getString("verifyCode"));
        // Successful registration returns to the login fragment and puts the new account first
        // among the remembered users.
        waitFor(() -> shownFragment(activity) instanceof LoginFragment);
        assertTrue(shownFragment(activity) instanceof LoginFragment);
        assertEquals("newbie01", PrefStore.getRememberedUsers(activity).get(0).getAccount());
    }

    @Test
    public void signUpChecksTheFormBeforeAnyRequest() throws Exception {
        Activity activity = openLogin();
        click(activity, R.id.sign_up_btn);
        // Each pair triggers the tip at the same index in tips: a bad account, two bad passwords,
        // then a valid form refused only because the agreement is unticked.
        String[][] forms = {{"1abcdef", "Passw0rd"}, {"newbie01", "abc"}, {"newbie01", "abcdefgh"}, {"newbie01", "Passw0rd"}};
        String[] tips = {activity.getString(R.string.bbg_tips_account_format_error),
                activity.getString(R.string.bbg_tips_password_format_error),
                activity.getString(R.string.bbg_tips_password_format_wrong),
                "請閱讀並同意《用戶協議》"}; // the agreement is not ticked
        // Fields are retyped on each pass, so each check runs on a fresh form.
        for (int i = 0; i < forms.length; i++) {
            type(activity, R.id.account_edit_text, forms[i][0]);
            type(activity, R.id.password_edit_text, forms[i][1]);
            click(activity, R.id.register_button);
            assertEquals(tips[i], ShadowToast.getTextOfLatestToast());
        }
        // getting a code needs a phone number and its area code
        click(activity, R.id.get_verification_code_btn);
        // With no phone number the empty-number tip shows; with a number but no area code the
        // area-code tip shows; neither sends a request.
        assertEquals(activity.getString(R.string.bbg_tips_phone_num_can_not_empty), ShadowToast.getTextOfLatestToast());
        type(activity, R.id.phone_edit_text, "912345678");
        click(activity, R.id.get_verification_code_btn);
        assertEquals(activity.getString(R.string.bbg_tips_phone_area_code_select), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void forgetPasswordSendsResetMail() throws Exception {
        final Activity activity = openLogin();
        click(activity, R.id.forget_password_btn);
        assertTrue(shownFragment(activity) instanceof ForgetPasswordFragment);

        type(activity, R.id.account_edit_text, "player01");
        type(activity, R.id.email_edit_text, "bad-mail");
        // A malformed email is refused locally with no request.
        click(activity, R.id.button);
        assertEquals(activity.getString(R.string.bbg_tips_email_format_error), ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.getRequestCount());

        type(activity, R.id.email_edit_text, "player@example.com");
        // On success the server's desc is shown as the toast and the screen returns to login.
        reply("{\"code\":0,\"desc\":\"重設密碼郵件已寄出\"}");
        click(activity, R.id.button);
        RecordedRequest request = request();
        assertEquals("/v1/cipher-codes/retrievals", request.getPath());
        JSONObject body = body(request);
        assertEquals("player@example.com", body.getString("email"));
        assertEquals("player01", body.getString("account"));
        waitFor(() -> shownFragment(activity) instanceof LoginFragment);
        // The toast text is the server's desc unchanged.
        assertEquals("重設密碼郵件已寄出", ShadowToast.getTextOfLatestToast());
        assertTrue(shownFragment(activity) instanceof LoginFragment);
    }
}
