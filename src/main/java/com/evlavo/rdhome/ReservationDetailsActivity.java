/*
 * Shows a single reservation from the UserReservation that the launching Intent carries. onCreate
 * must store that reservation first, because bindReservation, the click handlers and every
 * callback read the same field. Cancelling runs through confirmCancel and then cancelReservation,
 * which on success changes only the local status and binds the screen again. onResume asks the
 * server again for the unread count each time the screen comes back into view.
 */
package com.evlavo.rdhome;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shows one reservation using the UserReservation passed in the launching Intent ("reservation");
 * the server is asked only for the unread-message state and, for a pending reservation, to cancel.
 */
public class ReservationDetailsActivity extends AppCompatActivity {

    private UserReservation reservation;
    private ApiService apiService;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation_details);

        // getSerializableExtra returns null when the extra is missing, which the check below
        // handles; an extra of another type fails at this cast instead.
        reservation = (UserReservation) getIntent().getSerializableExtra("reservation");
        // Without the reservation there is nothing to show or chat about.
        if (reservation == null) {
            Toast.makeText(this, "Error loading reservation", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // RetrofitClient runs callbacks on the main thread, which lets the Callback bodies below
        // touch views directly.
        apiService = RetrofitClient.getApiService();
        sessionManager = new SessionManager(this);

        ((TextView) findViewById(R.id.text_header_title)).setText("Reservation ID " + reservation.getReservationid());
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // The chat screen gets only the id; ReservationMessagesActivity closes itself when the id
        // it reads is 0.
        findViewById(R.id.btn_header_chat).setOnClickListener(v -> {
            Intent chatIntent = new Intent(ReservationDetailsActivity.this, ReservationMessagesActivity.class);
            chatIntent.putExtra("reservationid", reservation.getReservationid());
            startActivity(chatIntent);
        });

        findViewById(R.id.btn_cancel_reservation).setOnClickListener(v -> confirmCancel());

        bindReservation();
    }

    /**
     * Rewrites every view from the current reservation, so it can run again after a status change:
     * each optional row and the cancel row gets its visibility set both ways.
     */
    private void bindReservation() {
        DecimalFormat money = new DecimalFormat("#,##0.00");
        // A null status is treated as Pending, which also shows the cancel row further down.
        String status = reservation.getStatus() != null ? reservation.getStatus() : "Pending";

        ((TextView) findViewById(R.id.text_product_name)).setText(
                reservation.getProductName() != null ? reservation.getProductName() : "Unknown Product");

        // Same colour groups as the list rows.
        TextView statusView = findViewById(R.id.text_status);
        statusView.setText(status);
        // Matching ignores case, and any other text, such as "Pending" or an unknown status, falls
        // through to the amber branch.
        if ("Approved".equalsIgnoreCase(status) || "Partially Approved".equalsIgnoreCase(status)) {
            statusView.setTextColor(Color.parseColor("#16A34A"));
        } else if ("Cancelled".equalsIgnoreCase(status) || "Denied".equalsIgnoreCase(status) || "Expired".equalsIgnoreCase(status)) {
            statusView.setTextColor(Color.parseColor("#DC2626"));
        } else {
            statusView.setTextColor(Color.parseColor("#D97706"));
        }

        ((TextView) findViewById(R.id.text_price)).setText("Php " + money.format(reservation.getTotalAmount()));
        ((TextView) findViewById(R.id.text_quantity)).setText(String.valueOf(reservation.getQuantity()));
        ((TextView) findViewById(R.id.text_color)).setText(reservation.getColor() != null ? reservation.getColor() : "N/A");
        ((TextView) findViewById(R.id.text_date)).setText(formatDate(reservation.getDatetime()));
        ((TextView) findViewById(R.id.text_claim_method)).setText(
                reservation.getClaimMethod() != null ? reservation.getClaimMethod() : "N/A");
        ((TextView) findViewById(R.id.text_payment_type)).setText(
                reservation.getPaymentType() != null ? reservation.getPaymentType() : "N/A");
        ((TextView) findViewById(R.id.text_down_payment)).setText("Php " + money.format(reservation.getDownPayment()));

        // Optional rows collapse when their value is missing.
        showRow(R.id.layout_claim_date, R.id.text_claim_date, formatDate(reservation.getClaimDate()));
        showRow(R.id.layout_approved_date, R.id.text_approved_date, formatDate(reservation.getApprovedDatetime()));
        showRow(R.id.layout_expiry_date, R.id.text_expiry_date, formatDate(reservation.getExpiryDate()));
        // A zero or negative balance passes an empty string, which showRow treats as missing, so
        // the row is hidden.
        double remaining = reservation.getRemainingBalance();
        showRow(R.id.layout_remaining_balance, R.id.text_remaining_balance,
                remaining > 0 ? "Php " + money.format(remaining) : "");

        findViewById(R.id.layout_delivery_on_the_way).setVisibility(
                reservation.isDeliveryOnTheWay() ? View.VISIBLE : View.GONE);

        // The proof image shows only for a non-empty URL; otherwise the view is hidden so that no
        // empty frame takes up space.
        ImageView proof = findViewById(R.id.image_proof);
        if (reservation.getProofImage() != null && !reservation.getProofImage().isEmpty()) {
            proof.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(reservation.getProofImage())
                    .placeholder(android.R.drawable.ic_menu_gallery)
                    .error(android.R.drawable.ic_menu_close_clear_cancel)
                    .into(proof);
        } else {
            proof.setVisibility(View.GONE);
        }

        // Only a pending reservation can be cancelled by the user.
        findViewById(R.id.layout_cancel_reservation).setVisibility(
                "Pending".equalsIgnoreCase(status) ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the row for a null or empty value. The text view is written only when the row is
     * shown, so a hidden row keeps its old text.
     */
    private void showRow(int rowId, int textId, String value) {
        View row = findViewById(rowId);
        if (value == null || value.isEmpty()) {
            row.setVisibility(View.GONE);
        } else {
            row.setVisibility(View.VISIBLE);
            ((TextView) findViewById(textId)).setText(value);
        }
    }

    /**
     * The cancel request is sent only after the user confirms; choosing "No" just closes the
     * dialog.
     */
    private void confirmCancel() {
        new AlertDialog.Builder(this)
                .setTitle("Cancel Reservation")
                .setMessage("Are you sure you want to cancel this reservation?")
                .setPositiveButton("Yes", (dialog, which) -> cancelReservation())
                .setNegativeButton("No", (dialog, which) -> dialog.dismiss())
                .show();
    }

    private void cancelReservation() {
        // The button stays disabled while the request is in flight, so a second tap cannot send
        // another cancel. Both callbacks enable it again.
        findViewById(R.id.btn_cancel_reservation).setEnabled(false);
        apiService.cancelReservation(reservation.getReservationid(), sessionManager.getUserId())
                .enqueue(new Callback<ApiResponse>() {
                    @Override
                    public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                        findViewById(R.id.btn_cancel_reservation).setEnabled(true);
                        // Success needs an HTTP 2xx response, a body, and success set to true. A
                        // 2xx reply whose success is false falls to the else branch, which shows
                        // that body's error text.
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            Toast.makeText(ReservationDetailsActivity.this, "Reservation cancelled", Toast.LENGTH_SHORT).show();
                            // The list screen refetches on resume, so only this screen is updated here.
                            reservation.setStatus("Cancelled");
                            // With the status now Cancelled, the rebind colours it red and hides
                            // the cancel row, because the status is no longer Pending.
                            bindReservation();
                        } else {
                            // The body's error field comes first; the error body is read only when
                            // that is null. A parse failure leaves the generic message.
                            String error = response.body() != null ? response.body().getError() : null;
                            // A refusal comes as an HTTP error whose body carries the reason.
                            try {
                                if (error == null && response.errorBody() != null) {
                                    JSONObject json = new JSONObject(response.errorBody().string());
                                    if (json.has("error")) error = json.getString("error");
                                }
                            } catch (Exception e) {}
                            Toast.makeText(ReservationDetailsActivity.this,
                                    error != null ? error : "Failed to cancel reservation", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ApiResponse> call, Throwable t) {
                        findViewById(R.id.btn_cancel_reservation).setEnabled(true);
                        Toast.makeText(ReservationDetailsActivity.this, "Error connecting to server", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Check for unread messages from the shop about this reservation
        if (reservation != null) {
            // This runs on every resume, so coming back from the chat screen refreshes the count.
            apiService.checkUnreadMessagesByReservation(reservation.getReservationid()).enqueue(new Callback<UnreadResponse>() {
                @Override
                public void onResponse(Call<UnreadResponse> call, Response<UnreadResponse> response) {
                    TextView badge = findViewById(R.id.badge_unread_chat);
                    // On an unsuccessful HTTP response the badge also keeps its previous state.
                    if (response.isSuccessful() && response.body() != null) {
                        if (response.body().hasUnread()) {
                            badge.setText(String.valueOf(response.body().getUnreadCount()));
                            badge.setVisibility(View.VISIBLE);
                        } else {
                            badge.setVisibility(View.GONE);
                        }
                    }
                }
                // On failure the badge keeps its previous visibility.
                @Override
                public void onFailure(Call<UnreadResponse> call, Throwable t) {}
            });
        }
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd" becomes e.g. "Mar 05, 2025"; other text is shown as is.
     */
    private String formatDate(String rawDate) {
        // SimpleDateFormat.parse reads from the start of the text and ignores what follows the
        // matched pattern, so a trailing time is dropped. Text that does not start with a date
        // throws and comes back unchanged.
        if (rawDate == null || rawDate.trim().isEmpty()) return "";
        try {
            // Parsing is lenient by default, so an out-of-range value rolls over: "2025-13-05"
            // becomes January 5, 2026. Month names follow the device locale.
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(rawDate);
            return new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault()).format(date);
        } catch (Exception e) {
            return rawDate;
        }
    }
}
