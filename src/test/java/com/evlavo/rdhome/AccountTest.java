/*
 * Robolectric tests of the Account tab, the password change by emailed code, logout and the ban
 * check on resume, run against the backend replacement held in the ShopServerRule. Each test signs
 * a user in, launches the app through helpers such as openAccount, and clicks real views. It waits
 * for asynchronous answers with idleUntil, then checks both what the screen shows and what
 * shop.server stored. The password tests follow the started intent into VerifyOtpActivity and walk
 * its two steps: the code, then the new password.
 */
package com.evlavo.rdhome;

import static com.evlavo.rdhome.ShopServerRule.follow;
import static com.evlavo.rdhome.ShopServerRule.idleUntil;
import static com.evlavo.rdhome.ShopServerRule.launch;
import static com.evlavo.rdhome.Ui.click;
import static com.evlavo.rdhome.Ui.find;
import static com.evlavo.rdhome.Ui.text;
import static com.evlavo.rdhome.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Account tab and the ban check on resume. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The session set up by signInMaria shows this email, and the server records for her are
     * looked up by it.
     */
    private static final String MARIA = "maria@rdhome.test";

    /**
     * JUnit creates a new test instance for each test method, and with it a new rule.
     */
    @Rule
    public ShopServerRule shop = new ShopServerRule();

    /** The account's details and unread mark show, and an edited name shows once the server took it. */
    @Test
    public void accountShowsDetailsAndEditsName() {
        Activity main = openAccount();
        assertEquals(MARIA, text(main, R.id.text_email));
        assertEquals("09171234567", text(main, R.id.text_phone));
        // Maria's approved reservation has a shop message she has not read yet.
        idleUntil(() -> main.findViewById(R.id.indicator_new_reservation_msg).getVisibility() == View.VISIBLE);

        click(main, R.id.btn_edit_name);
        AlertDialog dialog = saveInEditDialog("Maria S. Santos");
        // The name on screen changes only after the server's answer, so it is awaited before the
        // server, the session and the dialog are checked.
        idleUntil(() -> "Maria S. Santos".equals(text(main, R.id.text_name)));
        assertFalse(dialog.isShowing());
        assertEquals("Maria S. Santos", shop.server.user(MARIA).get("name").getAsString());
        assertEquals("Maria S. Santos", new SessionManager(main).getName());
    }

    /** A phone that is not a Philippine mobile number is refused in the dialog and never sent. */
    @Test
    public void badPhoneIsRefusedInDialog() {
        Activity main = openAccount();
        click(main, R.id.btn_edit_phone);
        // "0917123" has seven digits, against the eleven of the accepted "09171234567".
        AlertDialog dialog = saveInEditDialog("0917123");
        // The dialog staying open shows that the phone check ran inside the dialog and stopped it
        // from closing.
        assertTrue(dialog.isShowing());
        assertEquals(ValidationUtils.getPhoneErrorMessage(), find(dialog.getWindow().getDecorView(), EditText.class).getError().toString());
        idleUntil(() -> true);
        assertEquals("09171234567", text(main, R.id.text_phone));
        assertEquals("09171234567", shop.server.user(MARIA).get("phone").getAsString());
    }

    /** Change password by the emailed reset code; the new password logs in, the old one no longer does. */
    @Test
    public void changePasswordByEmailedCode() {
        Activity main = openAccount();
        click(main, R.id.btn_change_password);
        // The activity is started only after an asynchronous step, so its intent is awaited
        // instead of read at once.
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).peekNextStartedActivity();
        assertTrue(intent.getBooleanExtra("is_reset_password", false));
        Activity verify = follow(main, VerifyOtpActivity.class);
        EditText code = verify.findViewById(R.id.et_otp_code);
        EditText newPassword = verify.findViewById(R.id.et_new_password);
        EditText confirm = verify.findViewById(R.id.et_confirm_password);

        String sent = shop.server.lastCode(MARIA);
        // A wrong code that is sure to differ from the sent one: "222222" if the server sent
        // "111111", otherwise "111111".
        code.setText(sent.equals("111111") ? "222222" : "111111");
        click(verify, R.id.btn_verify);
        idleUntil(() -> code.getError() != null);
        // This exact text is the server's message, not the "Invalid code." fallback in
        // VerifyOtpActivity.
        assertEquals("Invalid code. Please check your email and try again.", code.getError().toString());
        // After a rejected code the password fields are still hidden.
        assertEquals(View.GONE, newPassword.getVisibility());

        code.setText(sent);
        click(verify, R.id.btn_verify);
        idleUntil(() -> newPassword.getVisibility() == View.VISIBLE);
        newPassword.setText("maria456");
        confirm.setText("maria457");
        click(verify, R.id.btn_verify);
        // The mismatch is refused locally, so the error is set at once with no idle needed.
        assertEquals("Passwords do not match", confirm.getError().toString());
        confirm.setText("maria456");
        click(verify, R.id.btn_verify);
        // Finishing means resetPassword succeeded, since only its success branch calls finish.
        idleUntil(verify::isFinishing);
        assertEquals("maria456", shop.server.user(MARIA).get("password").getAsString());

        // A fresh LoginActivity is built directly to try the old password and then the new one.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.et_login_email, MARIA);
        type(login, R.id.et_login_password, "maria123");
        click(login, R.id.btn_login);
        // The old password "maria123" must now fail with the login screen's error toast.
        idleUntil(() -> "Invalid email or password.".equals(ShadowToast.getTextOfLatestToast()));
        type(login, R.id.et_login_password, "maria456");
        click(login, R.id.btn_login);
        // Reaching MainActivity from the login screen shows the new password was accepted.
        follow(login, MainActivity.class);
    }

    /** Leaving the Account tab while the code is being sent drops the answer quietly. */
    @Test
    public void leavingBeforeTheCodeIsSentDoesNotCrash() {
        Activity main = openAccount();
        click(main, R.id.btn_change_password);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_home);
        // A stored code shows the request reached the server; the 500 ms settle then lets its
        // answer arrive at a screen that is gone.
        idleUntil(() -> shop.server.lastCode(MARIA) != null);
        Ui.settle(500);
        // The account layout is no longer in the activity, and the test passes as long as
        // delivering the answer threw nothing.
        assertTrue(main.findViewById(R.id.layout_logged_in) == null);
    }

    /** A resend after the code was accepted goes back to the code step; the new code still changes the password. */
    @Test
    public void resendAfterAcceptedCodeStillChangesPassword() {
        Activity main = openAccount();
        click(main, R.id.btn_change_password);
        Activity verify = follow(main, VerifyOtpActivity.class);
        EditText code = verify.findViewById(R.id.et_otp_code);
        code.setText(shop.server.lastCode(MARIA));
        click(verify, R.id.btn_verify);
        // A disabled code field is the sign that the first code was accepted.
        idleUntil(() -> !code.isEnabled());

        click(verify, R.id.tv_resend_otp);
        // The resend clears the accepted code and enables the field again, so the test waits for
        // that.
        idleUntil(code::isEnabled);
        // lastCode now returns the newly issued code, which must also lead to the password step.
        code.setText(shop.server.lastCode(MARIA));
        click(verify, R.id.btn_verify);
        idleUntil(() -> !code.isEnabled());
        ((EditText) verify.findViewById(R.id.et_new_password)).setText("maria456");
        ((EditText) verify.findViewById(R.id.et_confirm_password)).setText("maria456");
        click(verify, R.id.btn_verify);
        idleUntil(verify::isFinishing);
        assertEquals("maria456", shop.server.user(MARIA).get("password").getAsString());
    }

    /** Logout clears the whole session and the user's push token, and opens the login screen. */
    @Test
    public void logoutClearsSessionAndOpensLogin() {
        Activity main = openAccount();
        // Waits until the app has sent its push token, so that logout clearing it on the server
        // can be seen.
        idleUntil(() -> !shop.server.user(MARIA).get("fcm_token").isJsonNull());
        click(main, R.id.btn_logout);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        follow(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        SessionManager session = new SessionManager(main);
        // Both the logged-in flag and the terms flag must be cleared, and the user id must read 0.
        assertFalse(session.isLoggedIn() || session.isTermsAccepted());
        assertEquals(0, session.getUserId());
        idleUntil(() -> shop.server.user(MARIA).get("fcm_token").isJsonNull());
    }

    /** A banned account is told why on resume, and OK logs it out to the login screen. */
    @Test
    public void bannedAccountIsLoggedOutOnResume() {
        // User 3 is a banned account on the server, whose stored ban_reason is compared below.
        ShopServerRule.signIn(3, "Carlo Dizon", "carlo@rdhome.test", "09281234567", "5 Rizal Ave., Pasig City");
        Activity main = launch();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Account Suspended", shadowOf(dialog).getTitle().toString());
        assertEquals(shop.server.user("carlo@rdhome.test").get("ban_reason").getAsString(),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        follow(main, LoginActivity.class);
        assertFalse(new SessionManager(main).isLoggedIn());
    }

    /** Maria signed in, the app started from its launcher and the Account tab chosen. */
    private static Activity openAccount() {
        // Signs Maria in before launching, so the tab opens in its logged-in layout.
        ShopServerRule.signInMaria();
        Activity main = launch();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_account);
        // The logged-in layout is added only after the tab has loaded, so it is awaited first and
        // then checked for visibility.
        idleUntil(() -> main.findViewById(R.id.layout_logged_in) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_logged_in).getVisibility());
        return main;
    }

    private static AlertDialog saveInEditDialog(String value) {
        // Takes the latest dialog to be the edit dialog just opened, fills its first EditText and
        // presses the positive button. It returns the dialog so the caller can check whether it
        // closed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }
}
