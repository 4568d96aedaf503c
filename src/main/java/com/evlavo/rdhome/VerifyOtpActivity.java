/*
 * Checks an emailed code for the address in the "email" extra, in one of two modes chosen by the
 * is_reset_password extra. In sign-up mode, attemptVerify calls verifyOtp and keeps the returned
 * user, then asks for terms consent, and enterApp saves the session and restarts the task on
 * MainActivity. In reset mode, an accepted verifyResetOtp stores the code in verifiedResetCode and
 * shows the password fields, and the next tap on the same button sends code and password through
 * resetPassword and finishes. The one Verify button chooses its action by which of
 * verifiedResetCode and verifiedUser is set, and resendCode clears an accepted reset code so the
 * code step starts over.
 */
package com.evlavo.rdhome;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Checks a code emailed to "email". Opened by SignupActivity, it verifies the new account and
 * enters the app as a login does. With is_reset_password (from ProfileFragment) it checks the
 * reset code, then sets the new password and returns.
 */
public class VerifyOtpActivity extends AppCompatActivity {

    /**
     * The two password fields are made visible only in the branch where verifyResetOtp accepted
     * the code, and only attemptResetPassword reads them.
     */
    private EditText etOtpCode, etNewPassword, etConfirmPassword;
    private Button btnVerify;
    /**
     * Read once from the intent in onCreate and reused by every request; a missing email extra
     * leaves it null, which the instruction text then shows as "null" through string
     * concatenation.
     */
    private String email;
    private boolean isResetPassword;
    // Reset mode: set once verifyResetOtp accepted the code, which then goes with the new password.
    private String verifiedResetCode;
    // Sign-up: the verified account, kept so that Verify asks for the terms again after a decline.
    private AuthResponse.User verifiedUser;
    /**
     * Built while fields are initialised, before onCreate; the callback given to show is what
     * enters the app, and after a decline the next Verify tap shows the dialog again through the
     * verifiedUser branch.
     */
    private final TermsConsentDialog termsConsent = new TermsConsentDialog(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content draws under transparent light-styled system bars, so the insets listener below
        // has to pad the root for the views to stay clear of them.
        EdgeToEdge.enable(this, SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT));
        setContentView(R.layout.activity_verify_otp);
        // Pads the content root by the system-bar insets, and returns them unconsumed so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        email = getIntent().getStringExtra("email");
        isResetPassword = getIntent().getBooleanExtra("is_reset_password", false);

        TextView tvTitle = findViewById(R.id.tv_otp_title);
        TextView tvInstruction = findViewById(R.id.tv_otp_instruction);
        etOtpCode = findViewById(R.id.et_otp_code);
        etNewPassword = findViewById(R.id.et_new_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        btnVerify = findViewById(R.id.btn_verify);
        TextView tvResend = findViewById(R.id.tv_resend_otp);

        // Only the title differs between modes; the instruction line is the same in both.
        if (isResetPassword) {
            tvTitle.setText("Change Password");
        }
        tvInstruction.setText("Enter the 6-digit code sent to " + email + ".");

        // The order of checks decides the step: a stored reset code means the password step, a
        // stored user means consent is still missing after a decline, and otherwise the code
        // itself is checked. In sign-up mode verifiedResetCode stays null, so the first branch is
        // never taken there.
        btnVerify.setOnClickListener(v -> {
            if (verifiedResetCode != null) {
                attemptResetPassword();
            } else if (verifiedUser != null) {
                termsConsent.show(() -> enterApp(verifiedUser));
            } else {
                attemptVerify();
            }
        });
        tvResend.setOnClickListener(v -> resendCode());
    }

    private void attemptVerify() {
        // An empty code after trimming is refused without a request; there is no length or digit
        // check, so any other text is sent to the server.
        String code = etOtpCode.getText().toString().trim();
        if (code.isEmpty()) {
            etOtpCode.setError("Verification code is required");
            etOtpCode.requestFocus();
            return;
        }

        // Disabled so repeated taps cannot send the same check twice; every callback path below
        // enables it again, either directly or through onConnectionError.
        btnVerify.setEnabled(false);
        btnVerify.setText("Verifying...");
        ApiService api = RetrofitClient.getApiService();

        if (isResetPassword) {
            // Reset mode returns after enqueuing this call, so the sign-up verifyOtp request below
            // is not also sent.
            api.verifyResetOtp(email, code).enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    btnVerify.setEnabled(true);
                    // Success needs a parsed body with isSuccess; an HTTP error status leaves the
                    // body null and falls through to the else branch, where errorBody is handed to
                    // parseError.
                    if (response.body() != null && response.body().isSuccess()) {
                        // The code is accepted: it stays fixed and the new password is asked for.
                        verifiedResetCode = code;
                        // The field is locked so the code sent later with the new password is
                        // exactly the one the server accepted.
                        etOtpCode.setEnabled(false);
                        etNewPassword.setVisibility(View.VISIBLE);
                        etConfirmPassword.setVisibility(View.VISIBLE);
                        etNewPassword.requestFocus();
                        btnVerify.setText("Change Password");
                    } else {
                        btnVerify.setText(R.string.btn_verify);
                        // The message is built in steps: "Invalid code." by default, replaced by
                        // the body's error when present, and then given as the fallback to
                        // parseError together with errorBody.
                        String errorMsg = "Invalid code.";
                        if (response.body() != null && response.body().getError() != null) {
                            errorMsg = response.body().getError();
                        }
                        showCodeError(ValidationUtils.parseError(response.errorBody(), errorMsg).getMessage());
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    onConnectionError();
                }
            });
            return;
        }

        api.verifyOtp(email, code).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                btnVerify.setEnabled(true);
                btnVerify.setText(R.string.btn_verify);
                // A success without a user object is treated like a rejection and shown as a code
                // error.
                if (response.body() != null && response.body().isSuccess() && response.body().getUser() != null) {
                    // Kept before the consent dialog opens, so a decline can be followed by
                    // another Verify tap without checking the code again.
                    verifiedUser = response.body().getUser();
                    etOtpCode.setEnabled(false);
                    Toast.makeText(VerifyOtpActivity.this, "Email verified!", Toast.LENGTH_SHORT).show();
                    termsConsent.show(() -> enterApp(verifiedUser));
                } else {
                    String errorMsg = "Invalid code.";
                    if (response.body() != null && response.body().getError() != null) {
                        errorMsg = response.body().getError();
                    }
                    showCodeError(ValidationUtils.parseError(response.errorBody(), errorMsg).getMessage());
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                onConnectionError();
            }
        });
    }

    /** The session is saved as LoginActivity saves it, then the app opens on a fresh task. */
    private void enterApp(AuthResponse.User user) {
        SessionManager sessionManager = new SessionManager(this);
        // Stores the same five user fields that the comment above attributes to LoginActivity.
        sessionManager.saveSession(user.getId(), user.getName(), user.getEmail(), user.getPhone(), user.getAddress());
        // After saveSession, as syncToken reads the logged-in state from SessionManager.
        FcmManager.syncToken(VerifyOtpActivity.this);
        Intent intent = new Intent(VerifyOtpActivity.this, MainActivity.class);
        // NEW_TASK with CLEAR_TASK empties the back stack under MainActivity, so Back from the app
        // cannot return to sign-up or verification.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void attemptResetPassword() {
        // Both values are trimmed, so surrounding spaces are not part of the password: "  abc123 "
        // is checked and sent as "abc123".
        String newPassword = etNewPassword.getText().toString().trim();
        String confirm = etConfirmPassword.getText().toString().trim();

        if (newPassword.isEmpty()) {
            etNewPassword.setError("Password is required");
            etNewPassword.requestFocus();
            return;
        }
        // Counted after trimming: "abc12" is refused and "abc123" passes.
        if (newPassword.length() < 6) {
            etNewPassword.setError("Password must be at least 6 characters");
            etNewPassword.requestFocus();
            return;
        }
        // Checked after the length rule, so a mismatch is reported only for a password that is
        // already long enough.
        if (!newPassword.equals(confirm)) {
            etConfirmPassword.setError("Passwords do not match");
            etConfirmPassword.requestFocus();
            return;
        }

        btnVerify.setEnabled(false);
        btnVerify.setText("Saving...");
        // verifiedResetCode is non-null here, because the click listener only routes to this
        // method when it is set.
        RetrofitClient.getApiService().resetPassword(email, verifiedResetCode, newPassword).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                btnVerify.setEnabled(true);
                btnVerify.setText("Change Password");
                if (response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(VerifyOtpActivity.this, "Password changed successfully", Toast.LENGTH_SHORT).show();
                    // Only finishes: no session is saved, so the app returns to the screen that
                    // opened this one.
                    finish();
                } else {
                    String errorMsg = "Failed to change password.";
                    if (response.body() != null && response.body().getError() != null) {
                        errorMsg = response.body().getError();
                    }
                    // On a refusal the code stays accepted and the fields keep their text, so
                    // another tap retries with the same code.
                    Toast.makeText(VerifyOtpActivity.this,
                            ValidationUtils.parseError(response.errorBody(), errorMsg).getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Like onConnectionError, but the label goes back to "Change Password", because
                // the screen is still on the password step.
                btnVerify.setEnabled(true);
                btnVerify.setText("Change Password");
                Toast.makeText(VerifyOtpActivity.this, "Connection error. Please check your network.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /** A password reset asks for a new reset code; a sign-up has its verification code sent again. */
    private void resendCode() {
        // Resend changes no button state; its callbacks only show a toast or, through onResent,
        // return to the code step.
        ApiService api = RetrofitClient.getApiService();
        if (isResetPassword) {
            api.requestResetOtp(email).enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    boolean ok = response.body() != null && response.body().isSuccess();
                    // The body's error and the whole response are passed separately, so onResent
                    // can fall back to the error body when there is no parsed body.
                    onResent(ok, response.body() != null ? response.body().getError() : null, response);
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    Toast.makeText(VerifyOtpActivity.this, "Connection error. Please check your network.", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            api.resendOtp(email).enqueue(new Callback<AuthResponse>() {
                @Override
                public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                    boolean ok = response.body() != null && response.body().isSuccess();
                    onResent(ok, response.body() != null ? response.body().getError() : null, response);
                }

                @Override
                public void onFailure(Call<AuthResponse> call, Throwable t) {
                    Toast.makeText(VerifyOtpActivity.this, "Connection error. Please check your network.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * The wildcard response type lets both the ApiResponse and the AuthResponse callbacks share
     * this handler.
     */
    private void onResent(boolean ok, String error, Response<?> response) {
        if (ok) {
            Toast.makeText(this, "A new code was sent to your email", Toast.LENGTH_SHORT).show();
            // Reached only in reset mode after a code was accepted. The password fields stay
            // visible, but with the code cleared the next tap goes to attemptVerify and checks the
            // new code. In sign-up mode nothing is reset, so a stored verifiedUser survives a
            // resend.
            if (verifiedResetCode != null) {
                // The server replaced the accepted code: back to the code step for the new one.
                verifiedResetCode = null;
                etOtpCode.setEnabled(true);
                etOtpCode.setText("");
                btnVerify.setText(R.string.btn_verify);
            }
        } else {
            String errorMsg = error != null ? error : "Failed to resend the code.";
            Toast.makeText(this, ValidationUtils.parseError(response.errorBody(), errorMsg).getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The message goes both onto the field as its error and into a long toast.
     */
    private void showCodeError(String message) {
        etOtpCode.setError(message);
        etOtpCode.requestFocus();
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Used by both verify calls; it restores the verify label, which is why the password step has
     * its own failure handler.
     */
    private void onConnectionError() {
        btnVerify.setEnabled(true);
        btnVerify.setText(R.string.btn_verify);
        Toast.makeText(this, "Connection error. Please check your network.", Toast.LENGTH_LONG).show();
    }
}
