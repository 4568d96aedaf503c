package com.evlavo.rdhome;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * The terms consent asked before entering the app (dialog_terms_consent), shared by LoginActivity
 * and VerifyOtpActivity. MainActivity sends everyone without accepted terms back to the login
 * screen, so the app is entered only through show().
 */
class TermsConsentDialog {

    private final AppCompatActivity activity;
    private final ActivityResultLauncher<Intent> fullTermsLauncher;
    private AlertDialog dialog;
    private Runnable onAccepted;

    /** Must be created while the activity is being constructed (a field initializer), as the launcher is registered here. */
    TermsConsentDialog(AppCompatActivity activity) {
        this.activity = activity;
        // TermsAndConditionsActivity stores the acceptance itself before RESULT_OK; Decline and
        // Back both return RESULT_CANCELED and count as a decline here.
        fullTermsLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (dialog == null) return;
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        accept();
                    } else {
                        decline();
                    }
                });
    }

    /** Runs onAccepted at once when the terms are already accepted, otherwise after the user accepts them. */
    void show(Runnable onAccepted) {
        SessionManager sessionManager = new SessionManager(activity);
        if (sessionManager.isTermsAccepted()) {
            onAccepted.run();
            return;
        }
        this.onAccepted = onAccepted;

        View view = activity.getLayoutInflater().inflate(R.layout.dialog_terms_consent, null);
        dialog = new AlertDialog.Builder(activity)
                .setView(view)
                .setCancelable(false)
                .create();

        view.findViewById(R.id.btn_accept_terms).setOnClickListener(v -> {
            sessionManager.setTermsAccepted(true);
            accept();
        });
        view.findViewById(R.id.btn_decline_terms).setOnClickListener(v -> decline());
        view.findViewById(R.id.card_view_full_terms).setOnClickListener(v -> {
            Intent intent = new Intent(activity, TermsAndConditionsActivity.class);
            intent.putExtra("from_consent_dialog", true);
            fullTermsLauncher.launch(intent);
        });
        dialog.show();
    }

    private void accept() {
        dialog.dismiss();
        dialog = null;
        onAccepted.run();
    }

    /** Nothing is stored: the user stays on the current screen and may try again. */
    private void decline() {
        dialog.dismiss();
        dialog = null;
        Toast.makeText(activity, "You must accept the Terms & Conditions to continue.", Toast.LENGTH_LONG).show();
    }
}
