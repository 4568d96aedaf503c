/*
 * Runs the checkout screen for a reservation on items the server is already holding under a hold
 * id. onCreate reads the launching intent in one of two modes, single product or cart, and starts
 * a local countdown that mirrors the server hold. It wires pickup or delivery selection with a
 * date picker, loads payment account details and a QR image from the server, and takes a
 * proof-of-payment image. submitReservation checks the date, image and address, shrinks the image
 * to JPEG and posts a multipart request. The flags isHoldReleased and isSubmitted are shared by
 * expiry, back navigation, submission and onDestroy, so the hold is released or expired at most
 * once.
 */
package com.evlavo.rdhome;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One instance covers one hold. holdId is read once in onCreate and is then used by the expiry
 * call, the release call and the submitted form.
 */
public class ReservationActivity extends AppCompatActivity {

    /**
     * View references bound in onCreate. Every method that touches them assumes onCreate has
     * already bound them.
     */
    private TextView tvProductName, tvSelectedColor, tvQuantity, tvUnitPrice, tvEmail, tvName, tvPhone, tvAddress, tvPrice, tvMinDownPayment;
    private Button btnAddScreenshot, btnSubmitReservation;
    private FrameLayout imagePreviewContainer;
    private ImageView ivProofPreview;
    private ImageButton btnRemoveImage;
    /**
     * Registered in onCreate, because registerForActivityResult has to be called before the
     * activity reaches the started state.
     */
    private ActivityResultLauncher<Intent> imagePickerLauncher;

    // Fulfillment Selection UI Views
    private LinearLayout btnOptionPickup, btnOptionDelivery, layoutSelectDate;
    private TextView tvOptionPickup, tvOptionDelivery, tvFulfillmentHint, tvDeliveryChargeNote;
    private TextView tvDateLabel, tvSelectedClaimDate, tvDateHint;
    /**
     * Either "Pick up" or "Delivery". It is compared ignoring case, and the raw string is sent as
     * the fulfillment form field.
     */
    private String selectedClaimMethod = "Pick up";
    /**
     * Stays null until the picker accepts a date, then holds it as yyyy-MM-dd.
     * checkDateAgainstFulfillmentMethod sets it back to null when the date falls before the
     * current method's minimum, and submitReservation refuses to send while it is null.
     */
    private String selectedClaimDate = null;

    // Payment Remittance UI Elements
    private TextView tvPaymentBankBadge, tvPaymentAccountName, tvPaymentAccountNumber, tvPaymentInstructions;
    private ImageView ivPaymentQrCode;
    private View btnCopyAccountNumber, cardQrCode;
    /**
     * Set only when payment settings arrive with a QR image. While it is null, tapping the QR card
     * does nothing.
     */
    private String qrCodeFullUrl = null;

    // Multi-item cart mode
    private boolean isCartCheckout = false;
    /**
     * Passed through unparsed as the items_json form part. When absent, "[]" is sent in its place.
     */
    private String itemsJson = null;
    /**
     * Used only to build the summary rows. The submitted cart contents come from itemsJson.
     */
    private List<CartItem> cartItems = null; // Serializable cart items

    // Data from Intent
    private int productId = -1;
    /**
     * Assigned only in single-product mode. In cart mode it stays 0, so hold release falls back to
     * the intent's variant_id extra.
     */
    private int variantId = 0;
    private String selectedColor = "Default";
    private int quantity = 1;
    /**
     * The three amounts are only displayed. They are not sent with the reservation.
     */
    private double unitPrice = 0.0;
    private double totalPrice = 0.0;
    private double minDownPayment = 0.0;
    private String productName;
    private String productPrice;
    
    private Uri selectedImageUri = null;
    /**
     * Formats with thousands grouping and two decimals, so 1234.5 becomes "1,234.50" under an
     * English default locale.
     */
    private final DecimalFormat df = new DecimalFormat("#,##0.00");

    // Cart/Order Summary Views
    private TextView tvOrderSummaryHeader;
    private LinearLayout layoutSingleItem;
    private LinearLayout layoutCartItemsContainer;
    private LinearLayout llCartItemsList;

    // Reservation Hold Countdown
    private int holdId = 0;
    /**
     * Seconds left on the hold. onTick keeps it current, onSaveInstanceState saves it, and
     * onCreate reads it back after a rotation.
     */
    private int expiresInSeconds = 0;
    private CountDownTimer countDownTimer;
    private TextView tvHoldTimerTitle;
    private LinearLayout layoutHoldTimerBanner;
    /**
     * Both flags start false. When either is true, leaving the screen skips the release call and
     * the exit confirmation.
     */
    private boolean isHoldReleased = false;
    private boolean isSubmitted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters below: every view must be bound before the setup methods run, because they
        // style views and attach listeners right away.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reservation);

        ImageButton btnBack = findViewById(R.id.btn_back);
        tvOrderSummaryHeader = findViewById(R.id.tv_order_summary_header);
        layoutHoldTimerBanner = findViewById(R.id.layout_hold_timer_banner);
        tvHoldTimerTitle = findViewById(R.id.tv_hold_timer_title);

        // Extract hold ID and timer expiration from Intent; a rotated screen goes on with the time left
        holdId = getIntent().getIntExtra("hold_id", 0);
        // Bundle.getInt returns 0 when the key is missing, and 0 then falls into the 15-minute
        // fallback below.
        expiresInSeconds = savedInstanceState != null ? savedInstanceState.getInt("expires_in_seconds")
                : getIntent().getIntExtra("expires_in_seconds", 0);
        if (expiresInSeconds <= 0) {
            // 900 seconds is 15 minutes × 60, which matches the 15 minutes named in the
            // user-facing messages.
            expiresInSeconds = 900; // Fallback to 15 min if not provided
        }

        // The countdown starts right after this, with seconds converted to milliseconds as a long;
        // 900 seconds becomes 900000 ms. The timer title view is already bound above, so the first
        // tick can update it.
        if (layoutHoldTimerBanner != null) {
            layoutHoldTimerBanner.setVisibility(View.VISIBLE);
        }

        // Start the countdown timer
        startHoldCountdown(expiresInSeconds * 1000L);

        layoutSingleItem = findViewById(R.id.layout_single_item);
        tvProductName = findViewById(R.id.tv_product_name);
        tvSelectedColor = findViewById(R.id.tv_selected_color);
        tvQuantity = findViewById(R.id.tv_quantity);
        tvUnitPrice = findViewById(R.id.tv_unit_price);
        layoutCartItemsContainer = findViewById(R.id.layout_cart_items_container);
        llCartItemsList = findViewById(R.id.ll_cart_items_list);
        tvPrice = findViewById(R.id.tv_price);
        tvMinDownPayment = findViewById(R.id.tv_min_down_payment);
        tvEmail = findViewById(R.id.tv_email);
        tvName = findViewById(R.id.tv_name);
        tvPhone = findViewById(R.id.tv_phone);
        tvAddress = findViewById(R.id.tv_address);
        btnAddScreenshot = findViewById(R.id.btn_add_screenshot);
        btnSubmitReservation = findViewById(R.id.btn_submit_reservation);
        imagePreviewContainer = findViewById(R.id.image_preview_container);
        ivProofPreview = findViewById(R.id.iv_proof_preview);
        btnRemoveImage = findViewById(R.id.btn_remove_image);

        // Map Fulfillment UI Panels
        btnOptionPickup = findViewById(R.id.btn_option_pickup);
        btnOptionDelivery = findViewById(R.id.btn_option_delivery);
        tvOptionPickup = findViewById(R.id.tv_option_pickup);
        tvOptionDelivery = findViewById(R.id.tv_option_delivery);
        tvFulfillmentHint = findViewById(R.id.tv_fulfillment_hint);
        tvDeliveryChargeNote = findViewById(R.id.tv_delivery_charge_note);
        tvDateLabel = findViewById(R.id.tv_date_label);
        tvSelectedClaimDate = findViewById(R.id.tv_selected_claim_date);
        tvDateHint = findViewById(R.id.tv_date_hint);
        layoutSelectDate = findViewById(R.id.layout_select_date);

        // Has to come after the fulfillment views are bound, because it immediately applies the
        // default "Pick up" styling to them.
        setupFulfillmentSelection();

        // Map Payment Remittance UI Elements
        tvPaymentBankBadge = findViewById(R.id.tv_payment_bank_badge);
        tvPaymentAccountName = findViewById(R.id.tv_payment_account_name);
        tvPaymentAccountNumber = findViewById(R.id.tv_payment_account_number);
        tvPaymentInstructions = findViewById(R.id.tv_payment_instructions);
        ivPaymentQrCode = findViewById(R.id.iv_payment_qr_code);
        btnCopyAccountNumber = findViewById(R.id.btn_copy_account_number);
        cardQrCode = findViewById(R.id.card_qr_code);
        // Attaches the copy and QR listeners, then starts an asynchronous fetch whose result fills
        // the payment views later.
        setupPaymentRemittance();

        // Check if this is a cart checkout
        isCartCheckout = getIntent().getBooleanExtra("is_cart_checkout", false);

        // Only one of the two layouts is left visible, and the rest of the screen reads totals
        // from whichever mode ran.
        if (isCartCheckout) {
            setupCartCheckout();
        } else {
            // If this finishes the activity because the product id is invalid, onCreate still
            // carries on binding listeners and opens the policy dialog, since finish() only
            // schedules the close.
            setupSingleProductCheckout();
        }

        // Load user data
        SessionManager sessionManager = new SessionManager(this);
        tvEmail.setText(sessionManager.getEmail());
        tvName.setText(sessionManager.getName());
        tvPhone.setText(sessionManager.getPhone());
        
        // Populate address from the session
        String savedAddress = sessionManager.getAddress();
        if (savedAddress != null && !savedAddress.trim().isEmpty()) {
            // The placeholder text below is checked word for word in submitReservation and treated
            // as having no address.
            tvAddress.setText(savedAddress);
        } else {
            tvAddress.setText("No address set");
        }

        // Setup modern OnBackPressedCallback
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Both the system back gesture and the header back button go through the same
                // confirmation, so the hold is never dropped without asking.
                showExitConfirmationDialog();
            }
        });

        // Initialize image picker launcher
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The URI is stored before the null check, so a picker result that carries no
                    // URI clears the stored selection. The preview is only updated when a URI
                    // exists.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri imageUri = result.getData().getData();
                        selectedImageUri = imageUri;
                        if (imageUri != null) {
                            ivProofPreview.setImageURI(imageUri);
                            imagePreviewContainer.setVisibility(View.VISIBLE);
                        }
                    }
                }
        );

        // Header back button behavior
        btnBack.setOnClickListener(v -> showExitConfirmationDialog());

        // Add screenshot click
        btnAddScreenshot.setOnClickListener(v -> {
            // ACTION_PICK limited to the image MIME family. The result arrives in the launcher
            // callback registered above.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            imagePickerLauncher.launch(intent);
        });

        // Remove image click
        btnRemoveImage.setOnClickListener(v -> {
            // Clearing the URI means submitReservation will ask for a proof image again.
            selectedImageUri = null;
            ivProofPreview.setImageDrawable(null);
            imagePreviewContainer.setVisibility(View.GONE);
        });

        // Submit reservation
        btnSubmitReservation.setOnClickListener(v -> submitReservation());

        // Show the Reservation Policy Dialog
        showReservationPolicyDialog();
    }

    /**
     * Setup cart checkout mode - hide layout_single_item, show cart_items_container
     */
    private void setupCartCheckout() {
        // The cart layout replaces the single-item block. Totals come from the intent as strings
        // instead of being computed here.
        layoutSingleItem.setVisibility(View.GONE);
        layoutCartItemsContainer.setVisibility(View.VISIBLE);

        // Extract cart data from intent
        itemsJson = getIntent().getStringExtra("items_json");
        // Unchecked cast of a Serializable extra. If it is missing, cartItems is null and no
        // summary rows are built.
        cartItems = (List<CartItem>) getIntent().getSerializableExtra("cart_items");
        // Only used in the header text. A missing extra shows "(0 items)".
        int totalItems = getIntent().getIntExtra("total_items_count", 0);
        String totalPriceStr = getIntent().getStringExtra("total_price");
        String minDownStr = getIntent().getStringExtra("min_down_payment");

        // Parse prices
        try {
            // A missing or unparsable total becomes 0.0 instead of failing.
            totalPrice = totalPriceStr != null ? Double.parseDouble(totalPriceStr) : 0.0;
        } catch (NumberFormatException e) {
            totalPrice = 0.0;
        }

        try {
            // Defaults to 30% of the total, so a total of 5000.00 gives a minimum down payment of
            // 1500.00.
            minDownPayment = minDownStr != null ? Double.parseDouble(minDownStr) : totalPrice * 0.3;
        } catch (NumberFormatException e) {
            minDownPayment = totalPrice * 0.3;
        }

        // Show formatted summary header
        tvOrderSummaryHeader.setText("Order Summary (" + totalItems + " items)");

        // Populate prices
        tvPrice.setText("Php " + df.format(totalPrice));
        // Both amounts use the same "Php" prefix and the shared two-decimal format.
        tvMinDownPayment.setText("Php " + df.format(minDownPayment));

        // Clear and build UI item rows inside the container
        llCartItemsList.removeAllViews();
        // The list is cleared first, so calling this again does not duplicate rows.
        if (cartItems != null && !cartItems.isEmpty()) {
            LayoutInflater inflater = LayoutInflater.from(this);
            for (CartItem item : cartItems) {
                View itemView = inflater.inflate(R.layout.item_reservation_summary, llCartItemsList, false);
                
                TextView name = itemView.findViewById(R.id.tv_summary_item_name);
                TextView variant = itemView.findViewById(R.id.tv_summary_item_variant);
                TextView qtyPrice = itemView.findViewById(R.id.tv_summary_item_qty_price);
                TextView subtotal = itemView.findViewById(R.id.tv_summary_item_subtotal);

                name.setText(item.getProductName());
                // A null or empty color is shown as "Default", the same fallback single-product
                // mode uses.
                variant.setText(item.getColor() != null && !item.getColor().isEmpty() ? item.getColor() : "Default");
                // Shows quantity times unit price, for example "2 × Php 1,500.00". The subtotal
                // comes from the item itself and is not recomputed here.
                qtyPrice.setText(item.getQuantity() + " \u00d7 Php " + df.format(item.getUnitPrice()));
                subtotal.setText("Php " + df.format(item.getSubtotal()));

                llCartItemsList.addView(itemView);
            }
        }
    }

    /**
     * Reads an extra that may have been put as a number or as text. Number types are widened to
     * double. Strings have every character except digits and '.' removed before parsing, so "Php
     * 1,250.50" becomes 1250.5. Text left empty or unparsable after stripping, or any other type,
     * gives def.
     */
    private double parseDoubleExtra(String key, double def) {
        if (getIntent() == null || getIntent().getExtras() == null || !getIntent().hasExtra(key)) {
            return def;
        }
        Object val = getIntent().getExtras().get(key);
        if (val instanceof Number) {
            return ((Number) val).doubleValue();
        } else if (val instanceof String) {
            try {
                return Double.parseDouble(((String) val).replaceAll("[^\\d.]", ""));
            } catch (Exception e) {
            }
        }
        return def;
    }

    /**
     * Setup single product checkout
     */
    private void setupSingleProductCheckout() {
        // Single mode shows the product block and hides the cart list, and the header text changes
        // to match.
        layoutSingleItem.setVisibility(View.VISIBLE);
        layoutCartItemsContainer.setVisibility(View.GONE);
        tvOrderSummaryHeader.setText("Product Information");

        // Get Intent Data
        productId = getIntent().getIntExtra("product_id", -1);
        variantId = getIntent().getIntExtra("variant_id", 0);
        productName = getIntent().getStringExtra("product_name");
        productPrice = getIntent().getStringExtra("product_price");
        selectedColor = getIntent().getStringExtra("selected_color");
        quantity = getIntent().getIntExtra("quantity", 1);
        unitPrice = parseDoubleExtra("unit_price", 0.0);
        totalPrice = parseDoubleExtra("total_price", 0.0);
        minDownPayment = parseDoubleExtra("min_down_payment", 0.0);

        // Blank or missing colors become "Default", which is both displayed and submitted.
        if (selectedColor == null || selectedColor.trim().isEmpty()) {
            selectedColor = "Default";
        }

        // Zero or negative quantities are raised to 1 before any price is derived from them.
        if (quantity <= 0) {
            quantity = 1;
        }

        if (productId == -1) {
            // The user sees a toast and the screen closes. The hold is still released in
            // onDestroy, because neither flag is set yet.
            Toast.makeText(this, "Invalid product", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Falls back to the display price string, stripped the same way parseDoubleExtra strips
        // text, so "Php 2,999.00" becomes 2999.0. A failed parse leaves unitPrice at 0.
        if (unitPrice <= 0 && productPrice != null) {
            try {
                unitPrice = Double.parseDouble(productPrice.replaceAll("[^\\d.]", ""));
            } catch (Exception e) {
            }
        }

        if (totalPrice <= 0) {
            // Derived only when no positive total was passed, for example 2999.0 × 2 = 5998.0.
            totalPrice = unitPrice * quantity;
        }

        if (minDownPayment <= 0) {
            // 30% of the total when none was given, for example 5998.0 × 0.3 = 1799.4, shown as
            // "1,799.40".
            minDownPayment = totalPrice * 0.3;
        }

        // Populate product details
        tvProductName.setText(productName != null ? productName : "");
        tvSelectedColor.setText(selectedColor);
        // Singular label for exactly one item, plural otherwise.
        tvQuantity.setText(quantity + (quantity > 1 ? " items" : " item"));
        tvUnitPrice.setText("Php " + df.format(unitPrice));
        tvPrice.setText("Php " + df.format(totalPrice));
        tvMinDownPayment.setText("Php " + df.format(minDownPayment));
    }

    /**
     * Start local visual countdown timer
     */
    private void startHoldCountdown(long millisInFuture) {
        // Any running timer is cancelled first, so only one timer ever drives the banner and
        // expiry.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Ticks once per second until millisInFuture runs out.
        countDownTimer = new CountDownTimer(millisInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Milliseconds are truncated to whole seconds, then split. 754321 ms becomes 754
                // s, which is 12 min 34 s, shown as "12:34". Storing the seconds here is what a
                // rotation resumes from.
                long seconds = millisUntilFinished / 1000;
                expiresInSeconds = (int) seconds;
                long minutes = seconds / 60;
                seconds = seconds % 60;

                String timeStr = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
                if (tvHoldTimerTitle != null) {
                    tvHoldTimerTitle.setText("Item held for " + timeStr);
                }
            }

            @Override
            public void onFinish() {
                // The view check guards against a title view missing from the layout.
                if (tvHoldTimerTitle != null) {
                    tvHoldTimerTitle.setText("Hold expired (00:00)");
                }
                // Expiry handling runs even if the user is still filling in the form.
                onHoldExpired();
            }
        }.start();
    }

    /**
     * Fires when countdown completes, marking item release on server and alerting user
     */
    private void onHoldExpired() {
        // Skipped while the activity is closing, so a timer that fires during teardown sends no
        // expire call.
        if (isFinishing() || isDestroyed()) return;

        // Cancel active timer local if still running
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }

        // Set before the request goes out, so onDestroy and the back button neither release the
        // hold again nor ask for confirmation.
        isHoldReleased = true;
        SessionManager sessionManager = new SessionManager(this);
        
        // Tells the server the hold lapsed. The reply can carry strike and cooldown details for
        // the dialog.
        RetrofitClient.getApiService().expireHold(holdId, sessionManager.getUserId()).enqueue(new Callback<ExpireHoldResponse>() {
            @Override
            public void onResponse(Call<ExpireHoldResponse> call, Response<ExpireHoldResponse> response) {
                if (isFinishing() || isDestroyed()) return;

                // Used unless the server supplies its own non-empty message. The wording switches
                // between singular and plural by mode.
                String defaultMsg = "Your 15-minute reservation hold has expired. " 
                        + (isCartCheckout ? "The items have" : "The item has") 
                        + " been released back into inventory.";
                String title = "Hold Expired";

                if (response.isSuccessful() && response.body() != null) {
                    ExpireHoldResponse resBody = response.body();
                    // A cooldown takes priority over the strike count. With 2 strikes and no
                    // cooldown, the title reads "Hold Expired (Strike 2 of 3)".
                    if (resBody.isCooldownApplied()) {
                        title = "Reservation Cooldown (30 Days)";
                    } else if (resBody.getStrikes() > 0) {
                        title = "Hold Expired (Strike " + resBody.getStrikes() + " of 3)";
                    }
                    if (resBody.getMessage() != null && !resBody.getMessage().isEmpty()) {
                        defaultMsg = resBody.getMessage();
                    }
                }

                // Not cancelable, so the only way out is OK, which closes the screen.
                new AlertDialog.Builder(ReservationActivity.this)
                        .setTitle(title)
                        .setMessage(defaultMsg)
                        .setCancelable(false)
                        .setPositiveButton("OK", (dialog, which) -> finish())
                        .show();
            }

            @Override
            public void onFailure(Call<ExpireHoldResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;

                // On network failure the same default text is shown, without strike or cooldown
                // details.
                String itemsPhrase = isCartCheckout ? "items have" : "item has";
                new AlertDialog.Builder(ReservationActivity.this)
                        .setTitle("Hold Expired")
                        .setMessage("Your 15-minute reservation hold has expired. The " + itemsPhrase + " been released back into inventory.")
                        .setCancelable(false)
                        .setPositiveButton("OK", (dialog, which) -> finish())
                        .show();
            }
        });
    }

    /**
     * Shows confirmation dialog when pressing back or hardware back
     */
    private void showExitConfirmationDialog() {
        // The question is only asked while a hold is still live. Once it is released or submitted,
        // back just closes the screen.
        if (!isHoldReleased && !isSubmitted) {
            String itemsPhrase = isCartCheckout ? "items" : "item";
            new AlertDialog.Builder(this)
                    .setTitle("Cancel Reservation?")
                    .setMessage("Are you sure you want to go back? Your 15-minute " + itemsPhrase + " hold will be released for other customers.")
                    .setPositiveButton("Release & Leave", (dialog, which) -> {
                        // Releases the hold and closes the screen in one step.
                        releaseHoldAndFinish();
                    })
                    .setNegativeButton("Continue Reserving", (dialog, which) -> {
                        // Leaves the hold and the countdown running.
                        dialog.dismiss();
                    })
                    .show();
        } else {
            finish();
        }
    }

    private void releaseHoldAndFinish() {
        // Stops the timer so it cannot fire expiry while the release is in flight.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        
        if (!isHoldReleased && !isSubmitted) {
            // The flag is set before the request, so the onDestroy that follows finish() does not
            // send a second release.
            isHoldReleased = true;
            SessionManager sessionManager = new SessionManager(this);
            ApiService apiService = RetrofitClient.getApiService();
            // In cart mode variantId stays 0, so the intent's variant_id extra is used, or 0 when
            // that is also missing.
            int targetVariant = variantId > 0 ? variantId : getIntent().getIntExtra("variant_id", 0);
            // The reply is ignored either way and the screen closes without waiting for it.
            apiService.releaseHold(holdId, sessionManager.getUserId(), targetVariant)
                    .enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            // Ignore
                        }
                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                            // Ignore
                        }
                    });
        }
        // Runs whether or not a release was sent. After expiry or submission it simply closes.
        finish();
    }

    @Override
    protected void onSaveInstanceState(@androidx.annotation.NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Paired with the restore in onCreate, so a rotated screen resumes with the seconds left
        // instead of restarting the full hold.
        outState.putInt("expires_in_seconds", expiresInSeconds);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops ticks from reaching a destroyed activity.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Release hold automatically on activity closure if it wasn't successfully submitted. A
        // rotation rebuilds the screen on the same hold, so it keeps it.
        if (!isHoldReleased && !isSubmitted && !isChangingConfigurations()) {
            // This path covers closes that skip the confirmation dialog. After a successful
            // submit, a handled expiry or an explicit release, the flags stop it from running.
            isHoldReleased = true;
            SessionManager sessionManager = new SessionManager(this);
            ApiService apiService = RetrofitClient.getApiService();
            // Picks the variant the same way releaseHoldAndFinish does.
            int targetVariant = variantId > 0 ? variantId : getIntent().getIntExtra("variant_id", 0);
            apiService.releaseHold(holdId, sessionManager.getUserId(), targetVariant)
                    .enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            // Ignore
                        }
                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                            // Ignore
                        }
                    });
        }
    }

    /**
     * Show Reservation Policy Disclaimer
     */
    private void showReservationPolicyDialog() {
        // Shown over the form each time the screen is created. It is not cancelable, so the user
        // must accept or go back.
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_reservation_policy);
        dialog.setCancelable(false);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            // Height is 78% of the screen, so a 2400 px tall display gives a 1872 px dialog.
            int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.78);
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
            );
        }

        Button btnUnderstand = dialog.findViewById(R.id.btn_understand);
        Button btnGoBack = dialog.findViewById(R.id.btn_go_back);
        TextView tvPolicyTitle = dialog.findViewById(R.id.tv_policy_title);
        TextView tvPolicyUpdated = dialog.findViewById(R.id.tv_policy_updated);
        TextView tvPolicyContent = dialog.findViewById(R.id.tv_policy_content);

        btnUnderstand.setOnClickListener(v -> {
            // Accepting only dismisses. The countdown has been running since onCreate.
            dialog.dismiss();
        });

        btnGoBack.setOnClickListener(v -> {
            dialog.dismiss();
            // Declining the policy releases the hold and leaves, the same as confirming a back
            // press.
            releaseHoldAndFinish();
        });

        // Fetch dynamic policy from backend
        RetrofitClient.getApiService().getPolicy().enqueue(new Callback<Map<String, String>>() {
            @Override
            public void onResponse(Call<Map<String, String>> call, Response<Map<String, String>> response) {
                // Each of the three texts replaces the layout default only when its key is present
                // and non-empty. The updated line is made visible only in that case. The dialog is
                // already showing, so the text can change while it is being read.
                if (response.isSuccessful() && response.body() != null) {
                    Map<String, String> settings = response.body();
                    if (tvPolicyTitle != null && settings.containsKey("reservation_policy_title") && !settings.get("reservation_policy_title").isEmpty()) {
                        tvPolicyTitle.setText(settings.get("reservation_policy_title"));
                    }
                    if (tvPolicyUpdated != null && settings.containsKey("reservation_policy_updated") && !settings.get("reservation_policy_updated").isEmpty()) {
                        tvPolicyUpdated.setText(settings.get("reservation_policy_updated"));
                        tvPolicyUpdated.setVisibility(View.VISIBLE);
                    }
                    if (tvPolicyContent != null && settings.containsKey("reservation_policy_content") && !settings.get("reservation_policy_content").isEmpty()) {
                        tvPolicyContent.setText(settings.get("reservation_policy_content"));
                    }
                }
            }
            @Override
            public void onFailure(Call<Map<String, String>> call, Throwable t) {
                // Keep default content
            }
        });

        dialog.show();
    }

    // --- FULFILLMENT & DATE DELIVERY FEATURES ---

    private void setupFulfillmentSelection() {
        // Option Click handlers
        btnOptionPickup.setOnClickListener(v -> selectFulfillmentMethod("Pick up"));
        // Both options go through selectFulfillmentMethod, and the date row opens the picker. The
        // final call applies "Pick up" as the starting choice, which also sets the labels and
        // hints.
        btnOptionDelivery.setOnClickListener(v -> selectFulfillmentMethod("Delivery"));

        // Date chooser click handler
        layoutSelectDate.setOnClickListener(v -> showDatePicker());

        // Select default fulfillment (Pickup)
        selectFulfillmentMethod("Pick up");
    }

    /**
     * Any value other than "Pick up", ignoring case, gets the delivery styling and texts. The
     * styling swaps chip backgrounds and text colors so exactly one option looks selected.
     */
    private void selectFulfillmentMethod(String method) {
        selectedClaimMethod = method;
        if ("Pick up".equalsIgnoreCase(method)) {
            btnOptionPickup.setBackgroundResource(R.drawable.bg_filter_chip_selected);
            tvOptionPickup.setTextColor(android.graphics.Color.WHITE);

            btnOptionDelivery.setBackgroundResource(R.drawable.bg_filter_chip_unselected);
            // Hard-coded text color for the unselected chip. The delivery branch uses the same
            // value for the pickup chip.
            tvOptionDelivery.setTextColor(android.graphics.Color.parseColor("#64748B"));

            tvFulfillmentHint.setText("Store pickup address: 12 Sample Street, Example City");
            // The charge note is optional in the layout, so it is null-checked before it is hidden
            // or shown.
            if (tvDeliveryChargeNote != null) {
                tvDeliveryChargeNote.setVisibility(View.GONE);
            }
            
            tvDateLabel.setText("Preferred Claim Date");
            if (tvDateHint != null) {
                // The hint states the pickup lead time of 1 day, the same number used by
                // checkDateAgainstFulfillmentMethod, showDatePicker and submitReservation.
                tvDateHint.setText("* Preferred claim date must be at least 1 day after today");
            }
        } else {
            btnOptionDelivery.setBackgroundResource(R.drawable.bg_filter_chip_selected);
            tvOptionDelivery.setTextColor(android.graphics.Color.WHITE);

            btnOptionPickup.setBackgroundResource(R.drawable.bg_filter_chip_unselected);
            tvOptionPickup.setTextColor(android.graphics.Color.parseColor("#64748B"));

            tvFulfillmentHint.setText("Will be delivered to your registered delivery address.");
            if (tvDeliveryChargeNote != null) {
                tvDeliveryChargeNote.setVisibility(View.VISIBLE);
                tvDeliveryChargeNote.setText("Delivery charges may apply depending on location.");
            }

            tvDateLabel.setText("Preferred Delivery Date");
            if (tvDateHint != null) {
                // Delivery needs 3 days, matching the requiredDays value in the date checks.
                tvDateHint.setText("* Preferred delivery date must be at least 3 days after today");
            }
        }

        // Switching methods can move the minimum date, so an already chosen date is checked again.
        checkDateAgainstFulfillmentMethod(method);
    }

    /**
     * Checks if the currently set claim date satisfies the fulfillment method and resets if it doesn't
     */
    private void checkDateAgainstFulfillmentMethod(String method) {
        // Nothing to check until a date has been picked.
        if (selectedClaimDate == null || selectedClaimDate.trim().isEmpty()) return;

        boolean isDelivery = "Delivery".equalsIgnoreCase(method);
        int requiredDays = isDelivery ? 3 : 1;

        try {
            java.text.SimpleDateFormat dbSdf = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // The stored value always uses the yyyy-MM-dd pattern written by the picker. A parse
            // failure is swallowed and the date is kept.
            java.util.Date claimDate = dbSdf.parse(selectedClaimDate);
            if (claimDate == null) return;

            java.util.Calendar claimCal = java.util.Calendar.getInstance();
            claimCal.setTime(claimDate);
            // Both calendars are cut to midnight, so the comparison is by day. For example, on
            // Monday afternoon with delivery the minimum is Thursday 00:00, and a stored Wednesday
            // date is cleared.
            claimCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
            claimCal.set(java.util.Calendar.MINUTE, 0);
            claimCal.set(java.util.Calendar.SECOND, 0);
            claimCal.set(java.util.Calendar.MILLISECOND, 0);

            java.util.Calendar minCal = java.util.Calendar.getInstance();
            minCal.add(java.util.Calendar.DAY_OF_MONTH, requiredDays);
            minCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
            minCal.set(java.util.Calendar.MINUTE, 0);
            minCal.set(java.util.Calendar.SECOND, 0);
            minCal.set(java.util.Calendar.MILLISECOND, 0);

            if (claimCal.before(minCal)) {
                // Reset date
                selectedClaimDate = null;
                if (tvSelectedClaimDate != null) {
                    // Resets the label to its placeholder text and color, so the screen no longer
                    // shows a date that will not be sent.
                    tvSelectedClaimDate.setText("Tap to select preferred date");
                    tvSelectedClaimDate.setTextColor(android.graphics.Color.parseColor("#94A3B8"));
                }
                if (isDelivery) {
                    // Only switching to delivery warns the user. A pickup reset clears the date
                    // without a message.
                    Toast.makeText(this, "Delivery requires at least 3 days advance notice. Please select a delivery date.", Toast.LENGTH_LONG).show();
                }
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void showDatePicker() {
        // The lead time follows the method selected when the picker opens.
        boolean isDelivery = "Delivery".equalsIgnoreCase(selectedClaimMethod);
        int requiredDays = isDelivery ? 3 : 1;

        // Minimum selectable date: Today + required days
        java.util.Calendar minDate = java.util.Calendar.getInstance();
        // The earliest day the picker allows, at midnight: today plus 1 day for pickup, or plus 3
        // for delivery.
        minDate.add(java.util.Calendar.DAY_OF_MONTH, requiredDays);
        minDate.set(java.util.Calendar.HOUR_OF_DAY, 0);
        minDate.set(java.util.Calendar.MINUTE, 0);
        minDate.set(java.util.Calendar.SECOND, 0);
        minDate.set(java.util.Calendar.MILLISECOND, 0);

        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTimeInMillis(minDate.getTimeInMillis());
        
        // The picker opens on the stored date if it is still on or after the minimum. Otherwise it
        // opens on the minimum date.
        if (selectedClaimDate != null && !selectedClaimDate.trim().isEmpty()) {
            try {
                java.text.SimpleDateFormat dbSdf = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
                java.util.Date d = dbSdf.parse(selectedClaimDate);
                if (d != null && d.getTime() >= minDate.getTimeInMillis()) {
                    calendar.setTime(d);
                }
            } catch (Exception e) {
                // ignore
            }
        }

        int year = calendar.get(java.util.Calendar.YEAR);
        int month = calendar.get(java.util.Calendar.MONTH);
        int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);

        // The callback recomputes the minimum when the user confirms, instead of reusing minDate,
        // so the check reflects the time of selection. A day before it shows a toast and keeps the
        // previous date.
        final DatePickerDialog dialog = new DatePickerDialog(this, (view, selectedYear, selectedMonth, selectedDay) -> {
            java.util.Calendar selectedCal = java.util.Calendar.getInstance();
            selectedCal.set(java.util.Calendar.YEAR, selectedYear);
            selectedCal.set(java.util.Calendar.MONTH, selectedMonth);
            selectedCal.set(java.util.Calendar.DAY_OF_MONTH, selectedDay);
            selectedCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
            selectedCal.set(java.util.Calendar.MINUTE, 0);
            selectedCal.set(java.util.Calendar.SECOND, 0);
            selectedCal.set(java.util.Calendar.MILLISECOND, 0);

            java.util.Calendar minCheck = java.util.Calendar.getInstance();
            minCheck.add(java.util.Calendar.DAY_OF_MONTH, requiredDays);
            minCheck.set(java.util.Calendar.HOUR_OF_DAY, 0);
            minCheck.set(java.util.Calendar.MINUTE, 0);
            minCheck.set(java.util.Calendar.SECOND, 0);
            minCheck.set(java.util.Calendar.MILLISECOND, 0);

            if (selectedCal.before(minCheck)) {
                if (isDelivery) {
                    Toast.makeText(this, "Preferred delivery date must be set for a minimum of 3 days from today.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Preferred claim date cannot be the same day. It must be at least 1 day after today.", Toast.LENGTH_LONG).show();
                }
                return;
            }

            // Format display text
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault());
            // The label uses the device locale, while the stored value below uses a fixed US
            // pattern so the server always gets yyyy-MM-dd.
            tvSelectedClaimDate.setText(sdf.format(selectedCal.getTime()));
            tvSelectedClaimDate.setTextColor(getResources().getColor(R.color.blue_dark, null));

            // Store for server submission in yyyy-MM-dd format
            java.text.SimpleDateFormat dbSdf = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
            selectedClaimDate = dbSdf.format(selectedCal.getTime());
        }, year, month, day);

        // The picker's lower bound matches the lead-time check. The upper bound is 23:59:59.999 on
        // the day 30 days from now, so that whole day can still be chosen.
        dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
        // Max date: end of the day 30 days from now
        java.util.Calendar maxCal = java.util.Calendar.getInstance();
        maxCal.add(java.util.Calendar.DAY_OF_MONTH, 30);
        maxCal.set(java.util.Calendar.HOUR_OF_DAY, 23);
        maxCal.set(java.util.Calendar.MINUTE, 59);
        maxCal.set(java.util.Calendar.SECOND, 59);
        maxCal.set(java.util.Calendar.MILLISECOND, 999);
        dialog.getDatePicker().setMaxDate(maxCal.getTimeInMillis());

        dialog.show();
    }

    /**
     * Tapping the copy button or the number itself copies the number. Tapping the QR card enlarges
     * it.
     */
    private void setupPaymentRemittance() {
        // Set listener on copy button
        btnCopyAccountNumber.setOnClickListener(v -> {
            copyAccountNumberToClipboard();
        });
        
        // Also make the account number text clickable for extra convenience
        tvPaymentAccountNumber.setOnClickListener(v -> {
            copyAccountNumberToClipboard();
        });

        // QR code card click listener
        cardQrCode.setOnClickListener(v -> {
            showEnlargedQrDialog();
        });

        // Fetch configured payment settings
        loadPaymentSettings();
    }

    private void copyAccountNumberToClipboard() {
        // Copies whatever the number view currently shows. If it is empty after trimming, nothing
        // is copied and no toast appears.
        String accountNumber = tvPaymentAccountNumber.getText().toString().trim();
        if (!accountNumber.isEmpty()) {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("Account Number", accountNumber);
            // The toast is shown only when a clipboard service was returned.
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                Toast.makeText(this, "Number copied to clipboard!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void loadPaymentSettings() {
        // Fills the remittance card from the server. Until this returns, the views keep their
        // layout defaults.
        RetrofitClient.getApiService().getPaymentSettings().enqueue(new Callback<PaymentSettingsResponse>() {
            @Override
            public void onResponse(Call<PaymentSettingsResponse> call, Response<PaymentSettingsResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    PaymentSettingsResponse paymentSettings = response.body();
                    // All four texts are set straight from the response fields.
                    tvPaymentBankBadge.setText(paymentSettings.getBankName());
                    tvPaymentAccountName.setText(paymentSettings.getAccountName());
                    tvPaymentAccountNumber.setText(paymentSettings.getAccountNumber());
                    tvPaymentInstructions.setText(paymentSettings.getInstructions());

                    String qrCodeImage = paymentSettings.getQrCodeImage();
                    // A blank or missing image leaves qrCodeFullUrl null, so the QR card stays on
                    // its default icon and tapping it does nothing.
                    if (qrCodeImage != null && !qrCodeImage.trim().isEmpty()) {
                        // Prepend site base URL if the image is relative
                        if (qrCodeImage.startsWith("http://") || qrCodeImage.startsWith("https://")) {
                            // Absolute http or https URLs are kept as they are. Any other value is
                            // treated as a path and joined onto the fixed site base.
                            qrCodeFullUrl = qrCodeImage;
                        } else {
                            qrCodeFullUrl = "https://shop.example/" + qrCodeImage;
                        }

                        // Load into ImageView
                        Glide.with(ReservationActivity.this)
                                .load(qrCodeFullUrl)
                                .placeholder(R.drawable.ic_qrcode)
                                .error(R.drawable.ic_qrcode)
                                .into(ivPaymentQrCode);
                    }
                }
            }

            @Override
            public void onFailure(Call<PaymentSettingsResponse> call, Throwable t) {
                // Fail silently so checkout is not blocked
            }
        });
    }

    private void showEnlargedQrDialog() {
        // There is nothing to enlarge until a QR URL has loaded.
        if (qrCodeFullUrl == null || qrCodeFullUrl.trim().isEmpty()) {
            return;
        }

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_enlarge_qr);

        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            dialog.getWindow().setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        TextView tvDialogBankInfo = dialog.findViewById(R.id.dialog_account_info);
        TextView tvDialogAccountNum = dialog.findViewById(R.id.dialog_account_number);
        ImageView ivDialogQr = dialog.findViewById(R.id.dialog_iv_qr);
        ImageButton btnDialogClose = dialog.findViewById(R.id.dialog_btn_close);

        // Built from the on-screen texts, giving "bank: account name", so it matches what the card
        // shows.
        tvDialogBankInfo.setText(tvPaymentBankBadge.getText() + ": " + tvPaymentAccountName.getText());
        tvDialogAccountNum.setText(tvPaymentAccountNumber.getText());

        // The same URL is loaded again into the larger image, with the same placeholder and error
        // icon.
        Glide.with(this)
                .load(qrCodeFullUrl)
                .placeholder(R.drawable.ic_qrcode)
                .error(R.drawable.ic_qrcode)
                .into(ivDialogQr);

        btnDialogClose.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * The checks run in order (date, proof image, address) and stop at the first failure with a
     * toast. The image is then shrunk to JPEG and sent with the form fields to one of two
     * endpoints, depending on the mode.
     */
    private void submitReservation() {
        // 0. Fulfillment Date Validation
        if (selectedClaimDate == null || selectedClaimDate.trim().isEmpty()) {
            // The prompt names a delivery date or a claim date to match the chosen method.
            Toast.makeText(this, "Please select your preferred " + ("Delivery".equalsIgnoreCase(selectedClaimMethod) ? "delivery" : "claim") + " date", Toast.LENGTH_SHORT).show();
            return;
        }

        boolean isDelivery = "Delivery".equalsIgnoreCase(selectedClaimMethod);
        // The lead time is checked again here because the day may have changed since the date was
        // picked: a pickup date chosen yesterday for today now fails.
        int requiredDays = isDelivery ? 3 : 1;

        try {
            java.text.SimpleDateFormat dbSdf = new java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US);
            java.util.Date claimDate = dbSdf.parse(selectedClaimDate);
            java.util.Calendar claimCal = java.util.Calendar.getInstance();
            // If parsing gives null, claimCal stays at today, which is always before the minimum,
            // so the submit is refused.
            if (claimDate != null) {
                claimCal.setTime(claimDate);
            }
            claimCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
            claimCal.set(java.util.Calendar.MINUTE, 0);
            claimCal.set(java.util.Calendar.SECOND, 0);
            claimCal.set(java.util.Calendar.MILLISECOND, 0);

            java.util.Calendar minCal = java.util.Calendar.getInstance();
            minCal.add(java.util.Calendar.DAY_OF_MONTH, requiredDays);
            minCal.set(java.util.Calendar.HOUR_OF_DAY, 0);
            minCal.set(java.util.Calendar.MINUTE, 0);
            minCal.set(java.util.Calendar.SECOND, 0);
            minCal.set(java.util.Calendar.MILLISECOND, 0);

            // The day-level comparison matches the picker's check, and the toast wording differs
            // by method.
            if (claimCal.before(minCal)) {
                if (isDelivery) {
                    Toast.makeText(this, "Preferred delivery date must be set for a minimum of 3 days from the day the reservation is made.", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Preferred claim date cannot be the same day the reservation was made. It must be at least 1 day after.", Toast.LENGTH_LONG).show();
                }
                return;
            }
        } catch (Exception e) {
            // An unparsable stored date stops the submit.
            Toast.makeText(this, "Invalid preferred date selected", Toast.LENGTH_SHORT).show();
            return;
        }

        // 1. Proof Image Validation
        if (selectedImageUri == null) {
            // A proof of payment image is required before anything is sent.
            Toast.makeText(this, "Please add proof of payment", Toast.LENGTH_SHORT).show();
            return;
        }

        SessionManager sessionManager = new SessionManager(this);
        String currentAddress = sessionManager.getAddress();
        
        // 2. Address Validation (fall back to TextView text when the session has none)
        if (currentAddress.isEmpty()) {
            currentAddress = tvAddress != null ? tvAddress.getText().toString().trim() : "";
        }
        // The placeholder text set in onCreate counts as missing, so a user with no address cannot
        // submit.
        if (currentAddress.isEmpty() || currentAddress.equals("No address set")) {
            Toast.makeText(this, "An address is required to reserve a product. Please set your address in your account.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabled to prevent double submits. Every failure path below that keeps the screen open
        // calls resetSubmitButton.
        btnSubmitReservation.setEnabled(false);
        btnSubmitReservation.setText("Submitting...");

        // Compress and resize image before upload
        byte[] compressedImageBytes;
        java.io.InputStream stream = null;
        try {
            android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            // First pass: reading only the bounds gives the image's width and height without
            // decoding its pixels.
            options.inJustDecodeBounds = true;
            stream = getContentResolver().openInputStream(selectedImageUri);
            if (stream == null) {
                Toast.makeText(this, "Cannot read selected image", Toast.LENGTH_SHORT).show();
                resetSubmitButton();
                return;
            }
            android.graphics.BitmapFactory.decodeStream(stream, null, options);
            // The stream is used up by the bounds pass, so it is closed here and a fresh one is
            // opened for the real decode.
            stream.close();

            // Calculate appropriate inSampleSize
            int maxDim = 1600;
            int inSampleSize = 1;
            if (options.outHeight > maxDim || options.outWidth > maxDim) {
                int halfHeight = options.outHeight / 2;
                int halfWidth = options.outWidth / 2;
                while ((halfHeight / inSampleSize) >= maxDim && (halfWidth / inSampleSize) >= maxDim) {
                    inSampleSize *= 2;
                }
            }

            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;

            stream = getContentResolver().openInputStream(selectedImageUri);
            // Second pass: the image is decoded at the chosen sample size, using the power-of-two
            // value from the loop.
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(stream, null, options);
            if (stream != null) stream.close();

            // A null bitmap means the content could not be decoded as an image.
            if (bitmap == null) {
                Toast.makeText(this, "Failed to decode selected image", Toast.LENGTH_SHORT).show();
                resetSubmitButton();
                return;
            }

            java.io.ByteArrayOutputStream outputStream = new java.io.ByteArrayOutputStream();
            // Compress to JPEG at 80% quality
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, outputStream);
            // The JPEG bytes are kept in memory for the upload, and the bitmap is recycled right
            // away to free its pixels.
            compressedImageBytes = outputStream.toByteArray();
            bitmap.recycle();
        } catch (Throwable t) {
            try {
                if (stream != null) stream.close();
            } catch (java.io.IOException ignored) {
            }
            Toast.makeText(this, "Error processing image: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            resetSubmitButton();
            return;
        }

        // Create multi-part payload
        MultipartBody.Part imagePart = MultipartBody.Part.createFormData(
                "proof_image",
                "proof_" + System.currentTimeMillis() + ".jpg",
                RequestBody.create(MediaType.parse("image/jpeg"), compressedImageBytes)
        );

        // Each scalar field goes as its own text/plain part next to the image part. The hold id
        // lets the server tie the reservation to the held stock.
        RequestBody userIdBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(sessionManager.getUserId()));
        RequestBody addressBody = RequestBody.create(MediaType.parse("text/plain"), currentAddress);
        RequestBody fulfillmentBody = RequestBody.create(MediaType.parse("text/plain"), selectedClaimMethod);
        RequestBody claimDateBody = RequestBody.create(MediaType.parse("text/plain"), selectedClaimDate);
        RequestBody holdIdBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(holdId));
        RequestBody variantIdBody;
        RequestBody quantityBody;
        RequestBody colorBody;

        ApiService apiService = RetrofitClient.getApiService();
        Call<ReservationResponse> call;

        // Cart mode sends items_json in place of the product, variant, color and quantity parts.
        // Those three bodies are only built in the single-product branch.
        if (isCartCheckout) {
            // Cart checkout: use items_json
            RequestBody itemsJsonBody = RequestBody.create(MediaType.parse("text/plain"), itemsJson != null ? itemsJson : "[]");
            call = apiService.submitCartReservation(userIdBody, addressBody, itemsJsonBody, fulfillmentBody, claimDateBody, holdIdBody, imagePart);
        } else {
            // Single product checkout
            RequestBody productIdBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(productId));
            variantIdBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(variantId));
            colorBody = RequestBody.create(MediaType.parse("text/plain"), selectedColor != null ? selectedColor : "Default");
            quantityBody = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(quantity));
            call = apiService.submitReservation(userIdBody, productIdBody, variantIdBody, colorBody, quantityBody, addressBody, fulfillmentBody, claimDateBody, holdIdBody, imagePart);
        }
        // A final copy lets the callback capture the address, since currentAddress is reassigned
        // above.
        final String finalAddress = currentAddress;

        call.enqueue(new Callback<ReservationResponse>() {
            @Override
            public void onResponse(Call<ReservationResponse> call, Response<ReservationResponse> response) {
                // Success needs both an HTTP success and the body's own success flag. A 2xx reply
                // with a false flag takes the error branch.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Marking the reservation submitted stops onDestroy from releasing the hold
                    // that now belongs to it.
                    isSubmitted = true;
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    // Save address to Prefs if newly set
                    if (sessionManager.getAddress().isEmpty()) {
                        sessionManager.saveAddress(finalAddress);
                    }
                    Toast.makeText(ReservationActivity.this, "Reservation submitted successfully!", Toast.LENGTH_LONG).show();
                    // Tells the launching screen the reservation went through.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    // Extract error message from server (Retrofit wraps HTTP errors as isSuccessful()=false)
                    String errorMessage = "Failed to submit reservation";
                    if (response.errorBody() != null) {
                        try {
                            String errorBodyStr = response.errorBody().string();
                            if (errorBodyStr != null && !errorBodyStr.trim().isEmpty()) {
                                try {
                                    org.json.JSONObject errorJson = new org.json.JSONObject(errorBodyStr);
                                    if (errorJson.has("error")) {
                                        errorMessage = errorJson.getString("error");
                                    } else if (errorJson.has("message")) {
                                        errorMessage = errorJson.getString("message");
                                    }
                                } catch (Exception jsonEx) {
                                    // Server returned non-JSON error (e.g. an HTML error page)
                                    // Only use raw text as error message if it is not HTML
                                    String cleanedText = errorBodyStr.trim();
                                    // Text starting with '<' is assumed to be markup, and the
                                    // generic message is kept.
                                    if (!cleanedText.startsWith("<")) {
                                        errorMessage = cleanedText;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // ignore
                        }
                    } else if (response.body() != null && response.body().getError() != null) {
                        errorMessage = response.body().getError();
                    }

                    // Dialogs are skipped once the activity is closing.
                    if (isFinishing() || isDestroyed()) return;

                    // A 409 reply means the server no longer holds the items. Marking the hold
                    // released keeps onDestroy from sending a release for it.
                    if (response.code() == 409) {
                        new AlertDialog.Builder(ReservationActivity.this)
                                .setTitle("Hold Expired")
                                .setMessage(errorMessage)
                                .setCancelable(false)
                                .setPositiveButton("OK", (dialog, which) -> {
                                    isHoldReleased = true; // it already expired
                                    finish();
                                })
                                .show();
                    } else if (response.code() == 403 || errorMessage.contains("Suspended") || errorMessage.contains("banned") || errorMessage.contains("disabled")) {
                        // A 403, or a message containing one of the listed words, closes the
                        // screen. The flags are untouched, so onDestroy still releases the hold.
                        new AlertDialog.Builder(ReservationActivity.this)
                                .setTitle("Reservation Restricted")
                                .setMessage(errorMessage)
                                .setCancelable(false)
                                .setPositiveButton("OK", (dialog, which) -> finish())
                                .show();
                    } else {
                        // Any other failure keeps the screen and the hold, and re-enables the
                        // button so the user can retry.
                        new AlertDialog.Builder(ReservationActivity.this)
                                .setTitle("Reservation Failed")
                                .setMessage(errorMessage)
                                .setPositiveButton("OK", null)
                                .show();
                        resetSubmitButton();
                    }
                }
            }

            @Override
            public void onFailure(Call<ReservationResponse> call, Throwable t) {
                // Network failures only show a toast and re-enable the button. The hold and
                // countdown keep running.
                Toast.makeText(ReservationActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                resetSubmitButton();
            }
        });
    }

    /**
     * Puts the button back to its enabled state and restores its label from the string resource,
     * undoing the "Submitting..." state.
     */
    private void resetSubmitButton() {
        btnSubmitReservation.setEnabled(true);
        btnSubmitReservation.setText(R.string.btn_reserve);
    }
}
