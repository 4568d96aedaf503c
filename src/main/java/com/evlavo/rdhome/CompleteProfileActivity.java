/*
 * onCreate reads the user id, email and a prefill name from the launching intent, closes at once
 * when the id is not positive, and prefills the email and name fields. The button runs
 * submitProfile, which validates locally, disables the button and sends updateProfile through the
 * Retrofit service. On success it saves the session from the typed values, syncs the push token
 * and starts MainActivity on a cleared task. On any other result it re-enables the button and
 * shows a message, marking the phone field when the parsed error concerns the phone.
 */
package com.evlavo.rdhome;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Collects name, phone, and address for a newly created account
 * before entering the app. Address is optional.
 */
public class CompleteProfileActivity extends AppCompatActivity {

    /**
     * Keys the launching code must fill; a missing or non-positive EXTRA_USER_ID makes the screen
     * close immediately.
     */
    public static final String EXTRA_USER_ID = "extra_user_id";
    public static final String EXTRA_EMAIL = "extra_email";
    public static final String EXTRA_NAME = "extra_name";

    private SessionManager sessionManager;
    /**
     * Both come from the intent and are reused when saving the session, so the email saved is the
     * intent's value, not whatever is in the email field.
     */
    private int userId;
    private String email;

    private EditText etProfileEmail, etProfileName, etProfilePhone, etProfileAddress;
    private Button btnCompleteProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(this);
        androidx.activity.EdgeToEdge.enable(this,
                androidx.activity.SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
                androidx.activity.SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT));
        setContentView(R.layout.activity_complete_profile);

        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(android.R.id.content), (v, insets) -> {
                    androidx.core.graphics.Insets bars = insets.getInsets(
                            androidx.core.view.WindowInsetsCompat.Type.systemBars());
                    v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                    return insets;
                });

        // A missing extra reads as 0, which the check below rejects.
        userId = getIntent().getIntExtra(EXTRA_USER_ID, 0);
        email = getIntent().getStringExtra(EXTRA_EMAIL);
        String prefillName = getIntent().getStringExtra(EXTRA_NAME);

        // This runs before the views are looked up, so after finish() the fields stay null and
        // submitProfile is never wired to a button.
        if (userId <= 0) {
            Toast.makeText(this, "Invalid user session.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        etProfileEmail = findViewById(R.id.et_profile_email);
        etProfileName = findViewById(R.id.et_profile_name);
        etProfilePhone = findViewById(R.id.et_profile_phone);
        // Hard cap to prevent unlimited input on phone field
        etProfilePhone.setFilters(new android.text.InputFilter[]{
                new android.text.InputFilter.LengthFilter(11)
        });
        etProfileAddress = findViewById(R.id.et_profile_address);
        btnCompleteProfile = findViewById(R.id.btn_complete_profile);

        // The email field is only filled for display; submitProfile never reads it back.
        etProfileEmail.setText(email != null ? email : "");
        etProfileName.setText(prefillName != null ? prefillName : "");

        btnCompleteProfile.setOnClickListener(v -> submitProfile());
    }

    private void submitProfile() {
        final String name = etProfileName.getText().toString().trim();
        final String phone = etProfilePhone.getText().toString().trim();
        // An absent address view yields an empty string, matching the optional address.
        final String address = etProfileAddress != null
                ? etProfileAddress.getText().toString().trim() : "";

        // Checks run in order name, empty phone, phone format; the first failure sets an error,
        // focuses that field and returns before any network call.
        if (name.isEmpty()) {
            etProfileName.setError("Name is required");
            etProfileName.requestFocus();
            return;
        }
        if (phone.isEmpty()) {
            etProfilePhone.setError("Phone number is required");
            etProfilePhone.requestFocus();
            return;
        }
        if (!ValidationUtils.isValidPhilippinePhone(phone)) {
            etProfilePhone.setError(ValidationUtils.getPhoneErrorMessage());
            etProfilePhone.requestFocus();
            return;
        }

        // Disabled so repeated taps can't send duplicate updates while the request is in flight;
        // both callbacks re-enable it.
        btnCompleteProfile.setEnabled(false);
        btnCompleteProfile.setText("Saving...");

        RetrofitClient.getApiService().updateProfile(userId, name, phone, address).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                btnCompleteProfile.setEnabled(true);
                btnCompleteProfile.setText("Complete & Continue");

                // Success needs an HTTP 2xx status, a body, and the body's success flag; anything
                // else, including a 2xx with success false, takes the error branch.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Save full session (name + phone + address from user input)
                    sessionManager.saveSession(userId, name, email, phone, address);
                    // syncToken reads login state and the user id from SessionManager, so it runs
                    // only after the session is saved.
                    FcmManager.syncToken(CompleteProfileActivity.this);
                    Toast.makeText(CompleteProfileActivity.this, "Welcome to RD Home!", Toast.LENGTH_SHORT).show();

                    Intent intent = new Intent(CompleteProfileActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK drops this screen and everything beneath it, so
                    // Back cannot return to the profile form.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                } else {
                    // Text precedence is body message, then body error, then this default; it is
                    // passed as the fallback to parseError together with the raw error body, whose
                    // result supplies the toast text and whether the phone field is flagged.
                    String errorMsg = "Failed to update profile.";
                    if (response.body() != null) {
                        if (response.body().getMessage() != null) {
                            errorMsg = response.body().getMessage();
                        } else if (response.body().getError() != null) {
                            errorMsg = response.body().getError();
                        }
                    }
                    // Phone-specific focus
                ValidationUtils.ParsedError parsed =
                        ValidationUtils.parseError(response.errorBody(), errorMsg);
                if (parsed.isPhoneError()) {
                    etProfilePhone.setError(parsed.getMessage());
                    etProfilePhone.requestFocus();
                }
                Toast.makeText(CompleteProfileActivity.this, parsed.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                btnCompleteProfile.setEnabled(true);
                btnCompleteProfile.setText("Complete & Continue");
                // Reached only when no HTTP response arrived; server-side rejections go through
                // onResponse instead.
                Toast.makeText(CompleteProfileActivity.this, "Network error. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
