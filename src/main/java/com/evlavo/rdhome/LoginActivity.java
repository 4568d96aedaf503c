/*
 * Checks the email and password on the device, then sends them to the login endpoint. A successful
 * reply carrying a user shows the terms consent dialog with enterApp as its callback. enterApp
 * either hands an account with no phone to CompleteProfileActivity, or saves the session, syncs
 * the FCM token and opens MainActivity as a fresh task. The guest button goes through the same
 * consent dialog before starting a guest session. The login button stays disabled while a request
 * is pending and is restored on every outcome.
 */
package com.evlavo.rdhome;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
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
 * Login screen, opened by MainActivity while the terms are not accepted. Logging in or continuing
 * as a guest asks for the terms first; an account without a phone completes its profile before
 * entering the app.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText etEmail, etPassword;
    private Button btnLogin;
    private SessionManager sessionManager;
    /**
     * Used by both the login path and the guest path.
     */
    private final TermsConsentDialog termsConsent = new TermsConsentDialog(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws under transparent status and navigation bars with dark icons. The insets listener
        // below pads the content so nothing sits beneath those bars.
        EdgeToEdge.enable(this, SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT));
        setContentView(R.layout.activity_login);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        sessionManager = new SessionManager(this);
        etEmail = findViewById(R.id.et_login_email);
        etPassword = findViewById(R.id.et_login_password);
        btnLogin = findViewById(R.id.btn_login);
        Button btnGuest = findViewById(R.id.btn_guest_mode);
        TextView tvSignupLink = findViewById(R.id.tv_signup_link);

        btnLogin.setOnClickListener(v -> attemptLogin());

        btnGuest.setOnClickListener(v -> termsConsent.show(() -> {
            sessionManager.startGuestSession();
            openMain();
        }));

        tvSignupLink.setOnClickListener(v ->
                startActivity(new Intent(LoginActivity.this, SignupActivity.class)));
    }

    private void attemptLogin() {
        String email = etEmail.getText().toString().trim();
        // The password is trimmed too, so leading or trailing spaces are never sent.
        String password = etPassword.getText().toString().trim();

        if (email.isEmpty()) {
            etEmail.setError("Email is required");
            etEmail.requestFocus();
            return;
        }
        // Checks run in order and stop at the first problem, so only one field shows an error at a
        // time.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            etEmail.setError("Invalid email format");
            etEmail.requestFocus();
            return;
        }
        if (password.isEmpty()) {
            etPassword.setError("Password is required");
            etPassword.requestFocus();
            return;
        }

        // Disabled until the reply arrives, to block repeated submits.
        btnLogin.setEnabled(false);
        btnLogin.setText("Logging in...");

        RetrofitClient.getApiService().login(email, password).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                btnLogin.setEnabled(true);
                btnLogin.setText(R.string.btn_login);
                // Only the body is checked, not isSuccessful. Retrofit leaves the body null for a
                // non-2xx reply, which therefore takes the else branch.
                if (response.body() != null && response.body().isSuccess() && response.body().getUser() != null) {
                    AuthResponse.User user = response.body().getUser();
                    termsConsent.show(() -> enterApp(user));
                } else {
                    String errorMsg = "Login failed.";
                    if (response.body() != null && response.body().getError() != null) {
                        errorMsg = response.body().getError();
                    }
                    // errorMsg is passed to ValidationUtils.parseError as the default, together
                    // with the raw error body of an HTTP failure.
                    ValidationUtils.ParsedError parsed = ValidationUtils.parseError(response.errorBody(), errorMsg);
                    Toast.makeText(LoginActivity.this, parsed.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                btnLogin.setEnabled(true);
                btnLogin.setText(R.string.btn_login);
                // Retrofit calls this for I/O failures and unreadable replies alike, so a fixed
                // connection message is shown.
                Toast.makeText(LoginActivity.this, "Connection error. Please check your network.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * An account without a phone goes to CompleteProfileActivity, which saves the session itself
     * once the phone is stored; any other account is saved here and enters the app.
     */
    private void enterApp(AuthResponse.User user) {
        // A phone made only of spaces counts as missing, the same as null.
        if (user.getPhone() == null || user.getPhone().trim().isEmpty()) {
            Intent intent = new Intent(LoginActivity.this, CompleteProfileActivity.class);
            intent.putExtra(CompleteProfileActivity.EXTRA_USER_ID, user.getId());
            intent.putExtra(CompleteProfileActivity.EXTRA_EMAIL, user.getEmail());
            intent.putExtra(CompleteProfileActivity.EXTRA_NAME, user.getName());
            startActivity(intent);
            // No session is saved and this screen is not finished, so leaving the profile screen
            // with Back returns here.
            return;
        }
        sessionManager.saveSession(user.getId(), user.getName(), user.getEmail(), user.getPhone(), user.getAddress());
        // After saveSession, as syncToken reads the logged-in state from SessionManager.
        FcmManager.syncToken(LoginActivity.this);
        openMain();
    }

    private void openMain() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        // Clears the task so Back from MainActivity cannot return to the login screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
