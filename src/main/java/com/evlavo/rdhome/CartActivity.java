/*
 * Shows the signed-in user's server-side cart and keeps it in step with the server. A successful
 * change (quantity, removal) is followed by a fresh loadCart rather than a local edit, so
 * cartItems and totalPrice mirror the last getCart reply that showCart drew. onResume starts that
 * load. showCart is the only place that fills cartItems and totalPrice, and proceedToReservation
 * later snapshots both. Checkout first asks the server to hold the items, and only a successful
 * hold opens ReservationActivity with the snapshot, the hold id and its expiry.
 */
package com.evlavo.rdhome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The signed-in user's cart ("reservation list"): change quantities, remove items, clear it, and
 * check out by holding every item at once and opening ReservationActivity in cart mode.
 */
public class CartActivity extends AppCompatActivity {

    private RecyclerView rvCartItems;
    private LinearLayout layoutEmptyCart, layoutCheckoutBar;
    private TextView tvTotalPrice, tvMinDownpayment, tvCountBadge, btnClearCart;
    private Button btnProceed;
    private ProgressBar progressBar;
    private CartAdapter adapter;
    /**
     * Backing list shared with the adapter. showCart refills it in place, so it holds the last
     * loaded cart, and checkout copies it.
     */
    private final List<CartItem> cartItems = new ArrayList<>();
    /**
     * Two decimals with grouping: 12345.5 shows as 12,345.50.
     */
    private final DecimalFormat df = new DecimalFormat("#,##0.00");
    private SessionManager session;
    /**
     * Sum of item subtotals from the last showCart, reused as the checkout total.
     */
    private double totalPrice = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(this);
        // The cart belongs to a signed-in account; guests are sent to log in instead.
        if (!session.isLoggedIn() || session.isGuest()) {
            Toast.makeText(this, "Please login to view your reservation list", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            // Without this return, onCreate would go on to look up views before any layout is set.
            return;
        }

        setContentView(R.layout.activity_cart);

        ImageButton btnBack = findViewById(R.id.btn_back);
        rvCartItems = findViewById(R.id.rv_cart_items);
        layoutEmptyCart = findViewById(R.id.layout_empty_cart);
        layoutCheckoutBar = findViewById(R.id.layout_checkout_bar);
        tvTotalPrice = findViewById(R.id.tv_cart_total_price);
        tvMinDownpayment = findViewById(R.id.tv_cart_min_downpayment);
        tvCountBadge = findViewById(R.id.tv_cart_items_count_badge);
        btnClearCart = findViewById(R.id.btn_clear_cart);
        btnProceed = findViewById(R.id.btn_proceed_reservation);
        progressBar = findViewById(R.id.progress_bar);
        Button btnExplore = findViewById(R.id.btn_explore_catalog);

        // Row taps reach the server only through these calls. The adapter never edits the list
        // itself.
        adapter = new CartAdapter(cartItems, new CartAdapter.OnCartItemListener() {
            @Override
            public void onQuantityChanged(CartItem item, int newQuantity) {
                updateQuantity(item, newQuantity);
            }

            @Override
            public void onDelete(CartItem item) {
                removeItem(item);
            }
        });
        rvCartItems.setLayoutManager(new LinearLayoutManager(this));
        rvCartItems.setAdapter(adapter);

        btnBack.setOnClickListener(v -> finish());
        btnExplore.setOnClickListener(v -> finish());
        btnClearCart.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Clear Reservation List")
                .setMessage("Remove all items from your reservation list?")
                .setPositiveButton("Clear", (dialog, which) -> clearCart())
                .setNegativeButton("Cancel", null)
                .show());
        btnProceed.setOnClickListener(v -> proceedToReservation());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every return, so a submitted cart reservation shows the emptied list.
        if (session.isLoggedIn() && !session.isGuest()) {
            loadCart();
        }
    }

    private void loadCart() {
        progressBar.setVisibility(View.VISIBLE);
        // Retrofit delivers enqueue callbacks on the main thread, so the callback can touch views
        // directly.
        RetrofitClient.getApiService().getCart(session.getUserId()).enqueue(new Callback<CartResponse>() {
            @Override
            public void onResponse(Call<CartResponse> call, Response<CartResponse> response) {
                progressBar.setVisibility(View.GONE);
                // A 2xx reply with success false counts as a failure too, and the previous list
                // stays on screen.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    showCart(response.body());
                } else {
                    Toast.makeText(CartActivity.this, "Failed to load reservation list", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<CartResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(CartActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** Shows the list, totals and 30% minimum down payment, or the empty state. */
    private void showCart(CartResponse cart) {
        // Cleared first, so a reply with null items shows the empty state instead of the old rows.
        cartItems.clear();
        if (cart.getItems() != null) cartItems.addAll(cart.getItems());
        // Passes the same list object; setItems then redraws every row.
        adapter.setItems(cartItems);

        totalPrice = 0.0;
        // The total is summed here from the subtotals rather than read from the reply's
        // total_price. For example, subtotals 1,500.00 and 2,250.00 give 3,750.00.
        for (CartItem item : cartItems) totalPrice += item.getSubtotal();

        boolean empty = cartItems.isEmpty();
        rvCartItems.setVisibility(empty ? View.GONE : View.VISIBLE);
        layoutEmptyCart.setVisibility(empty ? View.VISIBLE : View.GONE);
        layoutCheckoutBar.setVisibility(empty ? View.GONE : View.VISIBLE);
        btnClearCart.setVisibility(empty ? View.GONE : View.VISIBLE);

        // The badge uses the server's total_items (a sum of quantities), not the row count: rows
        // with quantities 3 and 1 show 4.
        int totalItems = cart.getTotalItems();
        tvCountBadge.setText(String.valueOf(totalItems));
        tvCountBadge.setVisibility(totalItems > 0 ? View.VISIBLE : View.GONE);

        tvTotalPrice.setText("Php " + df.format(totalPrice));
        // The minimum down payment is 30% of the total, so 3,750.00 gives 1,125.00.
        tvMinDownpayment.setText("Php " + df.format(totalPrice * 0.3));
    }

    /** Handles the cart answers of update and remove alike: the new cart, or the server's error. */
    private Callback<CartResponse> cartUpdateCallback() {
        return new Callback<CartResponse>() {
            @Override
            public void onResponse(Call<CartResponse> call, Response<CartResponse> response) {
                // The cart in this reply is not drawn directly. loadCart fetches it again and
                // redraws.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    loadCart();
                } else {
                    // Error text is chosen in this order: the body's error field, then the "error"
                    // key of the error body's JSON, then the fixed message.
                    String error = response.body() != null && response.body().getError() != null
                            ? response.body().getError() : errorOf(response, "Failed to update reservation list");
                    Toast.makeText(CartActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<CartResponse> call, Throwable t) {
                Toast.makeText(CartActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        };
    }

    /** The server's "error" from the JSON body of an HTTP failure, or the fallback. */
    private static String errorOf(Response<?> response, String fallback) {
        if (response.errorBody() != null) {
            // Any read or parse failure, such as a non-JSON error text, is swallowed and falls
            // through to the fallback.
            try {
                org.json.JSONObject json = new org.json.JSONObject(response.errorBody().string());
                if (json.has("error")) return json.getString("error");
            } catch (Exception ignored) {
            }
        }
        return fallback;
    }

    /**
     * Sends the new absolute quantity, not a delta. The adapter works it out from the quantity
     * shown on the row.
     */
    private void updateQuantity(CartItem item, int newQuantity) {
        RetrofitClient.getApiService()
                .updateCartQuantity(session.getUserId(), item.getCartId(), newQuantity)
                .enqueue(cartUpdateCallback());
    }

    private void removeItem(CartItem item) {
        RetrofitClient.getApiService()
                .removeFromCart(session.getUserId(), item.getCartId())
                .enqueue(cartUpdateCallback());
    }

    private void clearCart() {
        RetrofitClient.getApiService().clearCart(session.getUserId()).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(CartActivity.this, "Reservation list cleared", Toast.LENGTH_SHORT).show();
                }
                // Reloads whatever the answer, so a failed clear still shows the server's current
                // list.
                loadCart();
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Toast.makeText(CartActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Holds every cart item for the checkout timer, then opens ReservationActivity in cart mode
     * with the extras its setupCartCheckout reads.
     */
    private void proceedToReservation() {
        // Guards a tap while the list is empty. The checkout bar holding this button is hidden in
        // that state anyway.
        if (cartItems.isEmpty()) return;

        // The snapshot is taken now, so a reload during the request can't change what is held or
        // what ReservationActivity receives. The same JSON goes to the server and into the intent.
        final ArrayList<CartItem> checkoutItems = new ArrayList<>(cartItems);
        final String itemsJson = new Gson().toJson(checkoutItems);
        final double checkoutTotal = totalPrice;
        int totalCount = 0;
        // Counts units, not rows: quantities 2 and 3 give 5.
        for (CartItem item : checkoutItems) totalCount += item.getQuantity();
        final int finalTotalCount = totalCount;

        // Disabled during the request so a second tap can't send a second hold. Both callbacks
        // turn it back on.
        btnProceed.setEnabled(false);
        btnProceed.setText("Holding items...");

        RetrofitClient.getApiService().holdCartReservation(session.getUserId(), itemsJson).enqueue(new Callback<HoldResponse>() {
            @Override
            public void onResponse(Call<HoldResponse> call, Response<HoldResponse> response) {
                btnProceed.setEnabled(true);
                btnProceed.setText("Proceed to Reservation");

                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    HoldResponse hold = response.body();
                    Intent intent = new Intent(CartActivity.this, ReservationActivity.class);
                    intent.putExtra("is_cart_checkout", true);
                    intent.putExtra("items_json", itemsJson);
                    intent.putExtra("cart_items", checkoutItems);
                    intent.putExtra("total_items_count", finalTotalCount);
                    // Totals travel as strings, and the down payment repeats showCart's 30% rule.
                    intent.putExtra("total_price", String.valueOf(checkoutTotal));
                    intent.putExtra("min_down_payment", String.valueOf(checkoutTotal * 0.3));
                    // The hold's id and remaining seconds come from this reply and are passed on
                    // for the checkout timer.
                    intent.putExtra("hold_id", hold.getHoldId());
                    intent.putExtra("expires_in_seconds", hold.getExpiresInSeconds());
                    startActivity(intent);
                } else {
                    String error = response.body() != null && response.body().getError() != null
                            ? response.body().getError()
                            : errorOf(response, "Some items are currently being reserved by another customer or are out of stock.");
                    new AlertDialog.Builder(CartActivity.this)
                            .setTitle("Unable to Reserve")
                            .setMessage(error)
                            .setPositiveButton("OK", null)
                            .show();
                    // Reloads after a refused hold, so the list reflects the server's current cart
                    // before another try.
                    loadCart();
                }
            }

            @Override
            public void onFailure(Call<HoldResponse> call, Throwable t) {
                btnProceed.setEnabled(true);
                btnProceed.setText("Proceed to Reservation");
                Toast.makeText(CartActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
