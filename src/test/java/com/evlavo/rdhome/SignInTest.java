/*
 * Drives the sign-in flows through real activities against a fresh ShopServer per test. From the
 * launcher with no session, MainActivity starts LoginActivity. Login, guest mode and code
 * verification each raise the terms consent dialog before MainActivity is started again. Tests
 * chain screens with follow, which waits for the started intent and builds that activity, and with
 * clickInConsent, which waits for the dialog. Afterwards they check SessionManager's stored flags
 * and the server's user records. The last test stays on the forms' local checks and confirms the
 * server data did not change.
 */
package com.evlavo.rdhome;

import static com.evlavo.rdhome.ShopServerRule.follow;
import static com.evlavo.rdhome.ShopServerRule.idleUntil;
import static com.evlavo.rdhome.ShopServerRule.launcher;
import static com.evlavo.rdhome.Ui.click;
import static com.evlavo.rdhome.Ui.text;
import static com.evlavo.rdhome.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gate, login, guest mode, terms consent, sign-up with its code, completing a profile. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Rule
    public ShopServerRule shop = new ShopServerRule();

    /** A new user lands on the login screen; a wrong password is refused, the right one enters the app. */
    @Test
    public void loginRefusesWrongPasswordThenEntersApp() {
        Activity login = openLoginFromLauncher();
        type(login, R.id.et_login_email, "maria@rdhome.test");
        type(login, R.id.et_login_password, "wrong-password");
        click(login, R.id.btn_login);
        // A refused login shows up only as a toast after the server answers. The test waits for
        // it, then checks that no screen was started and the login screen is still open.
        idleUntil(() -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        // The email field still holds the address from the failed attempt, so only the password is
        // typed again.
        type(login, R.id.et_login_password, "maria123");
        click(login, R.id.btn_login);
        // The consent dialog comes after a successful login, and accepting it is what lets
        // MainActivity start.
        clickInConsent(R.id.btn_accept_terms);

        Activity main = follow(login, MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_navigation).getVisibility());
        SessionManager session = new SessionManager(main);
        // The user id 1 and phone checked next are Maria's seeded values, copied into the session
        // by the login.
        assertTrue(session.isLoggedIn() && !session.isGuest() && session.isTermsAccepted());
        assertEquals(1, session.getUserId());
        assertEquals("09171234567", session.getPhone());
    }

    /** A guest enters the app without an account and the Account tab asks to log in. */
    @Test
    public void guestBrowsesWithoutAccount() {
        Activity login = openLoginFromLauncher();
        click(login, R.id.btn_guest_mode);
        clickInConsent(R.id.btn_accept_terms);

        Activity main = follow(login, MainActivity.class);
        SessionManager session = new SessionManager(main);
        assertTrue(session.isGuest());
        assertFalse(session.isLoggedIn());
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_account);
        idleUntil(() -> main.findViewById(R.id.layout_logged_out) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_logged_out).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_logged_in).getVisibility());
    }

    /** Declining keeps the user out; the full terms are read and accepted from the dialog. */
    @Test
    public void termsDeclinedThenReadAndAccepted() {
        Activity login = openLoginFromLauncher();
        click(login, R.id.btn_guest_mode);
        // Declining must leave both the terms flag and the guest flag unset and start nothing, so
        // the user stays on login.
        clickInConsent(R.id.btn_decline_terms);
        assertEquals("You must accept the Terms & Conditions to continue.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        SessionManager session = new SessionManager(login);
        assertFalse(session.isTermsAccepted() || session.isGuest());

        // Tapping guest mode again raises the consent dialog a second time; this time the
        // full-terms card is used.
        click(login, R.id.btn_guest_mode);
        clickInConsent(R.id.card_view_full_terms);
        // Peeking leaves the intent queued, so follow can still take it. The extra tells the terms
        // screen it was opened from the dialog.
        Intent termsIntent = shadowOf(login).peekNextStartedActivity();
        assertTrue(termsIntent.getBooleanExtra("from_consent_dialog", false));
        Activity terms = follow(login, TermsAndConditionsActivity.class);
        TextView content = terms.findViewById(R.id.tv_terms_content);
        // The expected text is read from the server's seed, so the test follows whatever terms the
        // server holds rather than a fixed string.
        String expected = shop.server.db().getAsJsonObject("terms").get("content").getAsString();
        idleUntil(() -> expected.contentEquals(content.getText()));
        assertEquals(View.VISIBLE, terms.findViewById(R.id.scroll_content).getVisibility());
        click(terms, R.id.btn_terms_accept);
        assertTrue(terms.isFinishing());
        // Robolectric does not deliver activity results on its own. The result code the terms
        // screen set before finishing is handed back to login, together with the intent that
        // started it.
        shadowOf(login).receiveResult(termsIntent, shadowOf(terms).getResultCode(), null);

        // Only after that result does login start MainActivity. The same session object then
        // reports both terms accepted and guest mode.
        follow(login, MainActivity.class);
        assertTrue(session.isTermsAccepted() && session.isGuest());
    }

    /** Sign up, have the code sent again, verify it and enter the app as the new account. */
    @Test
    public void signUpVerifiesEmailedCodeAndEntersApp() {
        Activity login = openLoginFromLauncher();
        click(login, R.id.tv_signup_link);
        Activity signup = follow(login, SignupActivity.class);
        type(signup, R.id.et_signup_email, "rosa@rdhome.test");
        type(signup, R.id.et_signup_password, "rosa123");
        type(signup, R.id.et_signup_confirm_password, "rosa123");
        type(signup, R.id.et_signup_name, "Rosa Garcia");
        type(signup, R.id.et_signup_phone, "09201234567");
        type(signup, R.id.et_signup_address, "3 Bonifacio St., Manila");
        click(signup, R.id.btn_signup);

        Activity verify = follow(signup, VerifyOtpActivity.class);
        // The code from sign-up is kept before the resend. lastCode returns whichever code the
        // server sent most recently for the address.
        String firstCode = shop.server.lastCode("rosa@rdhome.test");
        click(verify, R.id.tv_resend_otp);
        // The toast confirms the resend reached the server. The code read after it is the one
        // typed, so the test does not depend on which of the two codes stays valid.
        idleUntil(() -> "A new code was sent to your email".equals(ShadowToast.getTextOfLatestToast()));
        String code = shop.server.lastCode("rosa@rdhome.test");
        assertNotNull(firstCode);
        type(verify, R.id.et_otp_code, code);
        click(verify, R.id.btn_verify);
        clickInConsent(R.id.btn_accept_terms);

        follow(verify, MainActivity.class);
        // Verification must mark the server's user as verified. The session must carry that user's
        // server-assigned id and the name and address typed at sign-up.
        JsonObject user = shop.server.user("rosa@rdhome.test");
        assertTrue(user.get("verified").getAsBoolean());
        SessionManager session = new SessionManager(verify);
        assertTrue(session.isLoggedIn());
        assertEquals(user.get("userid").getAsInt(), session.getUserId());
        assertEquals("Rosa Garcia", session.getName());
        assertEquals("3 Bonifacio St., Manila", session.getAddress());
    }

    /** An account without a phone completes its profile before entering the app. */
    @Test
    public void accountWithoutPhoneCompletesProfile() {
        // Jose is the seeded account without a phone, so a correct login leads to
        // CompleteProfileActivity instead of MainActivity.
        Activity login = openLoginFromLauncher();
        type(login, R.id.et_login_email, "jose@rdhome.test");
        type(login, R.id.et_login_password, "jose123");
        click(login, R.id.btn_login);
        clickInConsent(R.id.btn_accept_terms);

        Activity profile = follow(login, CompleteProfileActivity.class);
        assertEquals("jose@rdhome.test", text(profile, R.id.et_profile_email));
        assertEquals("Jose Reyes", text(profile, R.id.et_profile_name));
        // The session is not logged in until the profile is completed.
        assertFalse(new SessionManager(profile).isLoggedIn());
        type(profile, R.id.et_profile_phone, "09221234567");
        click(profile, R.id.btn_complete_profile);

        follow(profile, MainActivity.class);
        assertEquals("09221234567", shop.server.user("jose@rdhome.test").get("phone").getAsString());
        SessionManager session = new SessionManager(profile);
        assertTrue(session.isLoggedIn());
        // User id 2 is Jose's seeded id; the phone typed on the profile form is saved both on the
        // server and in the session.
        assertEquals(2, session.getUserId());
        assertEquals("09221234567", session.getPhone());
    }

    /** The forms' own checks: a mistake is shown on its field and nothing reaches the server. */
    @Test
    public void formsRefuseMistakesOnScreen() {
        // The screens are built directly from intents here, skipping the launcher and login steps
        // that the other tests go through.
        Activity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
        type(signup, R.id.et_signup_email, "rosa@rdhome.test");
        type(signup, R.id.et_signup_password, "rosa123");
        type(signup, R.id.et_signup_confirm_password, "rosa124");
        click(signup, R.id.btn_signup);
        assertEquals("Passwords do not match", error(signup, R.id.et_signup_confirm_password));
        // One pass of the main looper lets anything the click posted run before the server is
        // checked for a new user.
        idleUntil(() -> true);
        assertNull(shop.server.user("rosa@rdhome.test"));

        // The intent carries the extras login would send for Jose (id 2 and his name).
        Intent intent = new Intent(ShopServerRule.context(), CompleteProfileActivity.class)
                .putExtra(CompleteProfileActivity.EXTRA_USER_ID, 2)
                .putExtra(CompleteProfileActivity.EXTRA_NAME, "Jose Reyes");
        Activity profile = Robolectric.buildActivity(CompleteProfileActivity.class, intent).setup().get();
        // Seven digits fails ValidationUtils. The field's error is compared with that utility's
        // own message, so the test does not repeat its wording.
        type(profile, R.id.et_profile_phone, "0922123");
        click(profile, R.id.btn_complete_profile);
        assertEquals(ValidationUtils.getPhoneErrorMessage(), error(profile, R.id.et_profile_phone));
        idleUntil(() -> true);
        // Jose's phone must still be JSON null on the server, because the invalid number never
        // left the form.
        assertTrue(shop.server.user("jose@rdhome.test").get("phone").isJsonNull());

        // This address must exist on the server as an unverified user, since its verified flag is
        // read at the end.
        Intent otp = new Intent(ShopServerRule.context(), VerifyOtpActivity.class).putExtra("email", "liza@rdhome.test");
        Activity verify = Robolectric.buildActivity(VerifyOtpActivity.class, otp).setup().get();
        // Pressing verify with an empty code is refused on the field itself, before any request.
        click(verify, R.id.btn_verify);
        assertEquals("Verification code is required", error(verify, R.id.et_otp_code));
        // Resending makes the server issue a real code, which is needed to pick a code guaranteed
        // to be wrong.
        click(verify, R.id.tv_resend_otp);
        idleUntil(() -> shop.server.lastCode("liza@rdhome.test") != null);
        // The wrong code differs from the real one by construction: 222222 if the server sent
        // 111111, otherwise 111111.
        String wrong = shop.server.lastCode("liza@rdhome.test").equals("111111") ? "222222" : "111111";
        type(verify, R.id.et_otp_code, wrong);
        click(verify, R.id.btn_verify);
        idleUntil(() -> "Invalid code. Please check your email and try again.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(verify).getNextStartedActivity());
        assertFalse(shop.server.user("liza@rdhome.test").get("verified").getAsBoolean());
    }

    /**
     * No session is written first, so MainActivity sends the user to login; follow fails if any
     * other screen is started.
     */
    private static Activity openLoginFromLauncher() {
        Activity main = Robolectric.buildActivity(MainActivity.class, launcher()).setup().get();
        return follow(main, LoginActivity.class);
    }

    /** Waits for the consent dialog and clicks one of its views. */
    private static void clickInConsent(int id) {
        // Requiring btn_accept_terms in the latest showing dialog singles out the consent dialog
        // from any other dialog shown before it.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.btn_accept_terms) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        // One looper pass so the clicked button's posted work, such as starting the next activity,
        // runs before the caller follows it.
        idleUntil(() -> true);
    }

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        // Returns null when the field has no error, so an assertion against an expected message
        // fails instead of throwing.
        return error == null ? null : error.toString();
    }
}
