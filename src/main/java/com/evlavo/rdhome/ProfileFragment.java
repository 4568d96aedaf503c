/*
 * Shows the profile screen, switching between a logged-out panel with a login button and a
 * logged-in panel listing the session's email, name, phone and address. onViewCreated must run
 * first, because it creates the SessionManager and ApiService that every handler later uses, wires
 * the buttons and calls updateUI. An edit goes from showEditDialog through validation to
 * updateProfile, which sends all three profile values to the server and, only on success, saves
 * them into the session and redraws. Other buttons request a password-reset OTP, open reservations
 * or terms, or log out, and onResume polls for unread reservation messages.
 */
package com.evlavo.rdhome;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileFragment extends Fragment {

    /**
     * Assigned in onViewCreated and null before then, which is why onResume checks it.
     */
    private SessionManager sessionManager;
    private ApiService apiService;
    /**
     * updateUI makes exactly one of these two panels visible.
     */
    private LinearLayout layoutLoggedOut;
    private ScrollView layoutLoggedIn;
    /**
     * textAddress is null-checked wherever it is used.
     */
    private TextView textEmail, textName, textPhone, textAddress;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both collaborators are set up here because requireContext() needs the fragment attached.
        sessionManager = new SessionManager(requireContext());
        apiService = RetrofitClient.getApiService();

        layoutLoggedOut = view.findViewById(R.id.layout_logged_out);
        layoutLoggedIn = view.findViewById(R.id.layout_logged_in);

        Button btnGoToLogin = view.findViewById(R.id.btn_go_to_login);
        btnGoToLogin.setOnClickListener(v -> navigateToLogin());

        TextView btnGuestTerms = view.findViewById(R.id.btn_guest_terms);
        // This is an optional view, so the listener is attached only when the layout contains it.
        if (btnGuestTerms != null) {
            btnGuestTerms.setOnClickListener(v ->
                    startActivity(new Intent(requireActivity(), TermsAndConditionsActivity.class)));
        }

        TextView btnLogout = view.findViewById(R.id.btn_logout);
        textEmail = view.findViewById(R.id.text_email);
        textName = view.findViewById(R.id.text_name);
        textPhone = view.findViewById(R.id.text_phone);
        textAddress = view.findViewById(R.id.text_address);

        TextView btnEditName = view.findViewById(R.id.btn_edit_name);
        TextView btnEditPhone = view.findViewById(R.id.btn_edit_phone);
        TextView btnEditAddress = view.findViewById(R.id.btn_edit_address);
        TextView btnChangePassword = view.findViewById(R.id.btn_change_password);
        TextView btnReservations = view.findViewById(R.id.btn_reservations);

        TextView btnTermsAndConditions = view.findViewById(R.id.btn_terms_and_conditions);
        if (btnTermsAndConditions != null) {
            btnTermsAndConditions.setOnClickListener(v ->
                    startActivity(new Intent(requireActivity(), TermsAndConditionsActivity.class)));
        }

        // Logout asks for confirmation first. Yes goes through navigateToLogin, which clears the
        // session before leaving.
        btnLogout.setOnClickListener(v -> {
            new AlertDialog.Builder(requireContext())
                    .setTitle("Logout")
                    .setMessage("Are you sure you want to logout?")
                    .setPositiveButton("Yes", (dialog, which) -> {
                        navigateToLogin();
                    })
                    .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                    .show();
        });

        // The current value is read from the session at click time, so the dialog reflects any
        // edit saved since the listener was set.
        btnEditName.setOnClickListener(v -> showEditDialog("Name", sessionManager.getName()));
        btnEditPhone.setOnClickListener(v -> showEditDialog("Phone", sessionManager.getPhone()));
        if (btnEditAddress != null) {
            btnEditAddress.setOnClickListener(v -> showEditDialog("Address", sessionManager.getAddress()));
        }

        // Changing the password starts by requesting a reset OTP for the session's email. On
        // success, VerifyOtpActivity opens with that email and is_reset_password set to true.
        btnChangePassword.setOnClickListener(v -> {
            String email = sessionManager.getEmail();
            if (email != null && !email.isEmpty()) {
                Toast.makeText(requireContext(), "Sending OTP to your email...", Toast.LENGTH_SHORT).show();
                apiService.requestResetOtp(email).enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        // The callback can arrive after the fragment is detached, when
                        // requireContext() would throw, so it returns early.
                        if (!isAdded()) return;
                        if (response.isSuccessful() && response.body() != null) {
                            if (response.body().isSuccess()) {
                                Toast.makeText(requireContext(), "OTP sent to your email", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(requireActivity(), VerifyOtpActivity.class);
                                intent.putExtra("email", email);
                                intent.putExtra("is_reset_password", true);
                                startActivity(intent);
                            } else {
                                // An HTTP success whose body reports failure shows the server's
                                // error text.
                                Toast.makeText(requireContext(), response.body().getError(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(requireContext(), "Failed to send OTP", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        if (!isAdded()) return;
                        Toast.makeText(requireContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                Toast.makeText(requireContext(), "Email not found", Toast.LENGTH_SHORT).show();
            }
        });

        btnReservations.setOnClickListener(v -> {
            Intent intent = new Intent(requireActivity(), UserReservationsActivity.class);
            startActivity(intent);
        });

        updateUI();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The unread check runs on each return to this screen, and only for logged-in users.
        if (sessionManager != null && sessionManager.isLoggedIn()) {
            checkUnreadMessages();
        }
    }

    /**
     * Toggles the new-reservation-message indicator from the server's answer. Failures and
     * unsuccessful responses leave it as it was.
     */
    private void checkUnreadMessages() {
        int userId = sessionManager.getUserId();
        apiService.checkUnreadMessages(userId).enqueue(new Callback<UnreadResponse>() {
            @Override
            public void onResponse(Call<UnreadResponse> call, Response<UnreadResponse> response) {
                // getView() is null once the view is destroyed, so a late response is dropped
                // instead of touching stale views.
                if (getView() == null) return;
                
                View indicator = getView().findViewById(R.id.indicator_new_reservation_msg);
                if (response.isSuccessful() && response.body() != null && indicator != null) {
                    if (response.body().hasUnreadReservation()) {
                        indicator.setVisibility(View.VISIBLE);
                    } else {
                        indicator.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<UnreadResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Runs on creation and after each successful profile update, re-reading everything from the
     * session, so the session is what the screen displays.
     */
    private void updateUI() {
        if (sessionManager.isLoggedIn()) {
            layoutLoggedOut.setVisibility(View.GONE);
            layoutLoggedIn.setVisibility(View.VISIBLE);

            textEmail.setText(sessionManager.getEmail());
            textName.setText(sessionManager.getName());
            textPhone.setText(sessionManager.getPhone());
            if (textAddress != null) {
                String address = sessionManager.getAddress();
                // A blank or whitespace-only address shows a placeholder in the secondary text
                // colour instead of an empty line.
                if (address != null && !address.trim().isEmpty()) {
                    textAddress.setText(address);
                    textAddress.setTextColor(getResources().getColor(R.color.text_primary));
                } else {
                    textAddress.setText("No address added");
                    textAddress.setTextColor(getResources().getColor(R.color.text_secondary));
                }
            }
        } else {
            layoutLoggedOut.setVisibility(View.VISIBLE);
            layoutLoggedIn.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the edit dialog in code. The callers pass "Name", "Phone" or "Address", which selects
     * both the input rules and the validation.
     */
    private void showEditDialog(String field, String currentValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setTitle("Edit " + field);

        final EditText input = new EditText(requireContext());
        input.setText(currentValue == null ? "" : currentValue);
        if (input.getText() != null) {
            // Places the cursor after the existing text so that typing appends to it.
            input.setSelection(input.getText().length());
        }
        
        // Phone input accepts only digits, at most 11 of them, matching the 11-digit hint.
        if (field.equals("Phone")) {
            input.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
            input.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
            input.setHint("e.g. 09123456789");
        }
        
        FrameLayout container = new FrameLayout(requireContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        
        // Converts dp to pixels: at density 2.0, 20dp becomes 40px and 8dp becomes 16px.
        int horizontalMargin = (int) (20 * getResources().getDisplayMetrics().density);
        int verticalMargin = (int) (8 * getResources().getDisplayMetrics().density);
        params.leftMargin = horizontalMargin;
        params.rightMargin = horizontalMargin;
        params.topMargin = verticalMargin;
        params.bottomMargin = verticalMargin;
        input.setLayoutParams(params);
        container.addView(input);

        builder.setView(container);

        // Avoid dismissing before validation passes
        builder.setPositiveButton("Save", null);
        builder.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());

        final AlertDialog dialog = builder.create();
        dialog.show();

        // The positive button exists only after show(), so its listener is set here. Returning
        // early keeps the dialog open with the error shown on the field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String value = input.getText().toString().trim();
            
            if (field.equals("Phone")) {
                if (value.isEmpty()) {
                    input.setError("Phone number is required");
                    input.requestFocus();
                    return;
                }
                if (!ValidationUtils.isValidPhilippinePhone(value)) {
                    input.setError(ValidationUtils.getPhoneErrorMessage());
                    input.requestFocus();
                    return;
                }
            } else if (field.equals("Name")) {
                if (value.isEmpty()) {
                    input.setError("Name is required");
                    input.requestFocus();
                    return;
                }
            }

            // The dialog closes at once, and updateProfile reports the server result later by
            // toast.
            updateProfile(field, value);
            dialog.dismiss();
        });
    }

    /**
     * The endpoint takes all three fields, so the two not being edited are filled from the
     * session. For example, editing Phone sends the stored name and address with the new phone.
     */
    private void updateProfile(String field, String newValue) {
        int userId = sessionManager.getUserId();
        String name = field.equals("Name") ? newValue : sessionManager.getName();
        String phone = field.equals("Phone") ? newValue : sessionManager.getPhone();
        String address = field.equals("Address") ? newValue : sessionManager.getAddress();

        apiService.updateProfile(userId, name, phone, address).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // The session is updated only after the server confirms, and the email is
                    // carried over unchanged.
                    sessionManager.saveSession(userId, name, sessionManager.getEmail(), phone, address);
                    updateUI();
                    Toast.makeText(requireContext(), "Profile updated", Toast.LENGTH_SHORT).show();
                } else {
                    // The message comes from the body error, then the body message, then this
                    // generic text. The result is passed, with the raw error body, to
                    // ValidationUtils.parseError as its fallback.
                    String errorMsg = "Error updating profile";
                    if (response.body() != null) {
                        errorMsg = response.body().getError() != null ? response.body().getError() : 
                                   response.body().getMessage() != null ? response.body().getMessage() : errorMsg;
                    }
                    ValidationUtils.ParsedError err = ValidationUtils.parseError(response.errorBody(), errorMsg);
                    Toast.makeText(requireContext(), err.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Error updating profile", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Serves both the login button and logout, and always ends the session first. CLEAR_TASK with
     * NEW_TASK leaves LoginActivity as the only activity in the task, and finish() closes the
     * host.
     */
    private void navigateToLogin() {
        sessionManager.logout();
        Intent intent = new Intent(requireActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        requireActivity().finish();
    }
}
