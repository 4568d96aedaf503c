/*
 * Loads the terms text from the API and shows it in one of three exclusive states: loading,
 * content or error. fetchTerms runs on creation and again from the retry button, and it always
 * starts from the loading state. When the intent carries the from_consent_dialog flag, accept and
 * decline buttons appear. Accepting saves the acceptance in SessionManager and returns RESULT_OK;
 * declining returns RESULT_CANCELED. Without the flag the screen is read-only and can only be
 * closed.
 */
package com.evlavo.rdhome;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TermsAndConditionsActivity extends AppCompatActivity {

    private TextView tvTermsTitle, tvTermsUpdated, tvTermsContent;
    private FrameLayout layoutLoading;
    private LinearLayout layoutError;
    private ScrollView scrollContent;
    private TextView tvErrorMessage;
    private Button btnRetry;
    private LinearLayout layoutBottomConsent;
    private Button btnTermsDecline, btnTermsAccept;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        ImageButton btnBack = findViewById(R.id.btn_back);
        tvTermsTitle = findViewById(R.id.tv_terms_title);
        tvTermsUpdated = findViewById(R.id.tv_terms_updated);
        tvTermsContent = findViewById(R.id.tv_terms_content);
        layoutLoading = findViewById(R.id.layout_loading);
        layoutError = findViewById(R.id.layout_error);
        scrollContent = findViewById(R.id.scroll_content);
        tvErrorMessage = findViewById(R.id.tv_error_message);
        btnRetry = findViewById(R.id.btn_retry);
        layoutBottomConsent = findViewById(R.id.layout_bottom_consent);
        btnTermsDecline = findViewById(R.id.btn_terms_decline);
        btnTermsAccept = findViewById(R.id.btn_terms_accept);

        // Closing through back sets no result, so a caller waiting for one gets the default
        // RESULT_CANCELED, the same as declining.
        btnBack.setOnClickListener(v -> finish());
        btnRetry.setOnClickListener(v -> fetchTerms());

        // Show consent buttons only when launched as a consent dialog
        boolean fromDialog = getIntent().getBooleanExtra("from_consent_dialog", false);
        // The flag defaults to false, so launches without the extra, such as the signup notice
        // link, get the read-only view.
        if (fromDialog) {
            layoutBottomConsent.setVisibility(View.VISIBLE);
            btnTermsAccept.setOnClickListener(v -> {
                // Persist acceptance
                new SessionManager(TermsAndConditionsActivity.this).setTermsAccepted(true);
                // Acceptance is saved before the result is set, so the flag is already written
                // when the caller receives RESULT_OK.
                setResult(RESULT_OK);
                finish();
            });
            btnTermsDecline.setOnClickListener(v -> {
                setResult(RESULT_CANCELED);
                finish();
            });
        } else {
            // GONE rather than INVISIBLE, so the hidden button bar takes up no space.
            layoutBottomConsent.setVisibility(View.GONE);
        }

        fetchTerms();
    }

    /**
     * Each call shows the loading panel first, so a retry hides the previous error before the new
     * request returns.
     */
    private void fetchTerms() {
        showLoading();

        ApiService api = RetrofitClient.getApiService();
        Call<TermsResponse> call = api.getTerms();

        call.enqueue(new Callback<TermsResponse>() {
            @Override
            public void onResponse(Call<TermsResponse> call, Response<TermsResponse> response) {
                // All three must hold: a 2xx status, a parsed body and a success flag inside it.
                // Anything else gets the generic error message.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    TermsResponse terms = response.body();
                    // A null or empty title or update line falls back to a fixed label; the
                    // content has no such fallback and becomes an empty string when null.
                    tvTermsTitle.setText(terms.getTitle() != null && !terms.getTitle().isEmpty()
                            ? terms.getTitle() : "Terms & Conditions");
                    tvTermsUpdated.setText(terms.getUpdatedAt() != null && !terms.getUpdatedAt().isEmpty()
                            ? terms.getUpdatedAt() : "Last updated: October 2026");
                    tvTermsContent.setText(terms.getContent() != null ? terms.getContent() : "");
                    showContent();
                } else {
                    showError("Unable to load Terms & Conditions. Please try again later.");
                }
            }

            @Override
            public void onFailure(Call<TermsResponse> call, Throwable t) {
                showError("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Each show method sets all three panels, so exactly one is visible no matter which state came
     * before.
     */
    private void showLoading() {
        layoutLoading.setVisibility(View.VISIBLE);
        layoutError.setVisibility(View.GONE);
        scrollContent.setVisibility(View.GONE);
    }

    private void showContent() {
        layoutLoading.setVisibility(View.GONE);
        layoutError.setVisibility(View.GONE);
        scrollContent.setVisibility(View.VISIBLE);
    }

    private void showError(String msg) {
        layoutLoading.setVisibility(View.GONE);
        scrollContent.setVisibility(View.GONE);
        layoutError.setVisibility(View.VISIBLE);
        // The error text view is checked for null; without it, the error panel still appears but
        // has no message.
        if (tvErrorMessage != null) tvErrorMessage.setText(msg);
    }
}
