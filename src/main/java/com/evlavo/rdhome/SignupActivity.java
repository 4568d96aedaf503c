/*
 * Collects the sign-up form, checks it locally and sends it through the shared Retrofit API
 * service. onCreate wires the views and click handlers. Tapping the signup button runs
 * attemptSignup, which stops at the first field that fails and otherwise sends an asynchronous
 * signup call. The button stays disabled while that call is pending, and either callback turns it
 * back on. A successful response passes the entered email to the OTP verification screen and
 * closes this one; a failed one is shown in a toast and, for phone errors, also on the phone
 * field.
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

public class SignupActivity extends AppCompatActivity {

    private EditText etEmail, etPassword, etConfirmPassword, etName, etPhone, etAddress;
    private Button btnSignup;
    private TextView tvLoginLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both bar styles use transparent colors, so the layout draws behind the status and
        // navigation bars; the insets listener below keeps the content clear of them.
        EdgeToEdge.enable(this, SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT));
        setContentView(R.layout.activity_signup);
        // Pads the content root by the current system bar insets and returns the insets
        // unconsumed, so the form is not hidden under the transparent bars; the padding is
        // recomputed whenever the insets change.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        etEmail = findViewById(R.id.et_signup_email);
        etPassword = findViewById(R.id.et_signup_password);
        etConfirmPassword = findViewById(R.id.et_signup_confirm_password);
        etName = findViewById(R.id.et_signup_name);
        etPhone = findViewById(R.id.et_signup_phone);
        // Enforce 11 characters max at the input level
        etPhone.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(11)});
        etAddress = findViewById(R.id.et_signup_address);
        btnSignup = findViewById(R.id.btn_signup);
        tvLoginLink = findViewById(R.id.tv_login_link);

        // Set up clickable "Terms & Conditions" link in the notice text
        TextView tvTermsNotice = findViewById(R.id.tv_terms_notice);
        // The notice view is checked for null; if the layout has no such view, no terms link is
        // set up and signup still works.
        if (tvTermsNotice != null) {
            String termsText = "By signing up, you agree to our <font color='#E63946'><b><u>Terms &amp; Conditions</u></b></font>";
            tvTermsNotice.setText(android.text.Html.fromHtml(termsText));
            // The whole notice text is the click target, not just the styled words; it opens the
            // terms screen without the consent flag, so that screen shows no accept or decline
            // buttons.
            tvTermsNotice.setOnClickListener(v -> {
                startActivity(new Intent(SignupActivity.this, TermsAndConditionsActivity.class));
            });
        }

        btnSignup.setOnClickListener(v -> attemptSignup());

        // Finishing returns to the screen that opened this one rather than launching another
        // activity.
        tvLoginLink.setOnClickListener(v -> {
            finish();
        });
    }

    /**
     * Reads every field trimmed and checks them in a fixed order. At the first failure it puts an
     * error and focus on that field and returns, so the user sees one problem at a time. Only when
     * every check passes does it lock the button and enqueue the signup request.
     */
    private void attemptSignup() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        String confirm = etConfirmPassword.getText().toString().trim();
        String name = etName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        // The address field may be absent from the layout; when it is, an empty string is sent as
        // the address.
        String address = etAddress != null ? etAddress.getText().toString().trim() : "";

        if (email.isEmpty()) {
            etEmail.setError("Email is required");
            etEmail.requestFocus();
            return;
        }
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
        // Length is checked after trimming, so an entry of "  abc12  " counts as 5 characters and
        // is rejected.
        if (password.length() < 6) {
            etPassword.setError("Password must be at least 6 characters");
            etPassword.requestFocus();
            return;
        }
        // The comparison is exact and case-sensitive on the trimmed values, so trailing spaces in
        // either box do not cause a mismatch.
        if (!password.equals(confirm)) {
            etConfirmPassword.setError("Passwords do not match");
            etConfirmPassword.requestFocus();
            return;
        }
        if (name.isEmpty()) {
            etName.setError("Name is required");
            etName.requestFocus();
            return;
        }
        if (phone.isEmpty()) {
            etPhone.setError("Phone number is required");
            etPhone.requestFocus();
            return;
        }
        // The emptiness check above runs first, so an empty phone gets its own message instead of
        // the format message from ValidationUtils.
        if (!ValidationUtils.isValidPhilippinePhone(phone)) {
            etPhone.setError(ValidationUtils.getPhoneErrorMessage());
            etPhone.requestFocus();
            return;
        }

        // Disabling the button stops a second tap from enqueuing another signup while this one is
        // pending; both callbacks turn it back on.
        btnSignup.setEnabled(false);
        btnSignup.setText("Creating account...");

        ApiService api = RetrofitClient.getApiService();
        Call<AuthResponse> call = api.signup(email, password, name, phone, address);

        // On Android, Retrofit delivers these callbacks on the main thread, so they can update the
        // views directly.
        call.enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                btnSignup.setEnabled(true);
                btnSignup.setText(R.string.btn_signup);
                // Success needs a parsed body whose success flag is set; the HTTP status code is
                // not checked here. The email tells the verification screen which account to
                // confirm, and finish() removes the signup screen from the back stack.
                if (response.body() != null && response.body().isSuccess()) {
                    Intent intent = new Intent(SignupActivity.this, VerifyOtpActivity.class);
                    intent.putExtra("email", email);
                    startActivity(intent);
                    finish();
                } else {
                    // The message falls back from the body's error text to a fixed default.
                    // parseError also gets the raw error body, and its result sets the toast text
                    // and decides whether the phone field is flagged.
                    String errorMsg = "Signup failed.";
                    if (response.body() != null && response.body().getError() != null) {
                        errorMsg = response.body().getError();
                    }
                    // Surface phone-format errors near the phone field in addition to the toast
                    ValidationUtils.ParsedError parsed = ValidationUtils.parseError(response.errorBody(), errorMsg);
                    if (parsed.isPhoneError()) {
                        etPhone.setError(parsed.getMessage());
                        etPhone.requestFocus();
                    }
                    Toast.makeText(SignupActivity.this, parsed.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
                // Reached when the request could not complete at all, so there is no server
                // message and a fixed text is shown.
                btnSignup.setEnabled(true);
                btnSignup.setText(R.string.btn_signup);
                Toast.makeText(SignupActivity.this, "Connection error. Please check your network.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
