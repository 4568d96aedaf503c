/*
 * Shows the signed-in user's reservations with status filter chips and pull-to-refresh. The full
 * list is fetched on every onResume and on each swipe, then kept in allReservations. applyFilter
 * narrows that list by selectedStatus before handing it to the adapter. A chip tap updates
 * selectedStatus, restyles the chips and re-filters the cached list without a network call, and a
 * later fetch keeps the chosen filter.
 */
package com.evlavo.rdhome;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserReservationsActivity extends AppCompatActivity {

    private UserReservationAdapter adapter;
    private ApiService apiService;
    private SessionManager sessionManager;
    private SwipeRefreshLayout swipeRefresh;
    private TextView textEmptyState;
    
    // Filter chips
    private TextView chipAll, chipPending, chipApproved, chipCompleted, chipCancelled, chipDenied, chipExpired;
    /**
     * Filter key set by the chips; "ALL" passes everything, and the key persists across refetches
     * so a refresh keeps the current view.
     */
    private String selectedStatus = "ALL";
    /**
     * Last successful server list; it starts empty and stays unchanged when a fetch fails, so
     * filtering still runs on the previous data.
     */
    private List<UserReservation> allReservations = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_reservations);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        RecyclerView recycler = findViewById(R.id.recycler_reservations);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        adapter = new UserReservationAdapter(new ArrayList<>());
        recycler.setAdapter(adapter);

        swipeRefresh = findViewById(R.id.swipe_refresh_reservations);
        // Every use of the refresh layout and of the empty-state text is null-guarded.
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeResources(R.color.red_accent, R.color.blue_dark);
            swipeRefresh.setOnRefreshListener(this::fetchReservations);
        }

        textEmptyState = findViewById(R.id.text_empty_state);
        
        // Setup filter chips
        setupFilterChips();

        // These are assigned after the views, but fetchReservations first runs from onResume,
        // which follows onCreate, so they are set before use.
        apiService = RetrofitClient.getApiService();
        sessionManager = new SessionManager(this);
    }
    
    private void setupFilterChips() {
        chipAll = findViewById(R.id.chip_all);
        chipPending = findViewById(R.id.chip_pending);
        chipApproved = findViewById(R.id.chip_approved);
        chipCompleted = findViewById(R.id.chip_completed);
        chipCancelled = findViewById(R.id.chip_cancelled);
        chipDenied = findViewById(R.id.chip_denied);
        chipExpired = findViewById(R.id.chip_expired);
        
        // Each chip passes its own status key and itself, so selectStatus can mark that chip as
        // selected.
        chipAll.setOnClickListener(v -> selectStatus("ALL", chipAll));
        chipPending.setOnClickListener(v -> selectStatus("Pending", chipPending));
        chipApproved.setOnClickListener(v -> selectStatus("Approved", chipApproved));
        chipCompleted.setOnClickListener(v -> selectStatus("Completed", chipCompleted));
        chipCancelled.setOnClickListener(v -> selectStatus("Cancelled", chipCancelled));
        chipDenied.setOnClickListener(v -> selectStatus("Denied", chipDenied));
        chipExpired.setOnClickListener(v -> selectStatus("Expired", chipExpired));
    }
    
    private void selectStatus(String status, TextView selectedChip) {
        selectedStatus = status;
        updateChipUI(selectedChip);
        applyFilter();
    }
    
    private void updateChipUI(TextView selectedChip) {
        // Only the chip passed in gets the selected background and white text; all others are
        // reset, and null entries are skipped.
        TextView[] chips = {chipAll, chipPending, chipApproved, chipCompleted, chipCancelled, chipDenied, chipExpired};
        
        for (TextView chip : chips) {
            if (chip != null) {
                if (chip == selectedChip) {
                    chip.setBackgroundResource(R.drawable.bg_filter_chip_selected);
                    chip.setTextColor(ContextCompat.getColor(this, R.color.white));
                } else {
                    chip.setBackgroundResource(R.drawable.bg_filter_chip_unselected);
                    chip.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
                }
            }
        }
    }
    
    private void applyFilter() {
        List<UserReservation> filtered = new ArrayList<>();
        
        // Comparisons ignore case; a null server status becomes "" and so appears only under ALL.
        if ("ALL".equalsIgnoreCase(selectedStatus)) {
            filtered.addAll(allReservations);
        } else {
            for (UserReservation reservation : allReservations) {
                String status = reservation.getStatus() != null ? reservation.getStatus() : "";
                
                // For "Approved" filter, include both "Approved" and "Partially Approved"
                if ("Approved".equalsIgnoreCase(selectedStatus)) {
                    if ("Approved".equalsIgnoreCase(status) || "Partially Approved".equalsIgnoreCase(status)) {
                        filtered.add(reservation);
                    }
                }
                // For "Completed" filter, include both "Completed" and "Resolved"
                else if ("Completed".equalsIgnoreCase(selectedStatus)) {
                    if ("Completed".equalsIgnoreCase(status) || "Resolved".equalsIgnoreCase(status)) {
                        filtered.add(reservation);
                    }
                }
                // For other statuses, exact match
                else if (selectedStatus.equalsIgnoreCase(status)) {
                    filtered.add(reservation);
                }
            }
        }
        
        // A new list is built on each call, so the adapter's copy is never the same object as
        // allReservations.
        adapter.updateData(filtered);
        
        // Update empty state message based on filter
        if (textEmptyState != null) {
            if (filtered.isEmpty()) {
                textEmptyState.setVisibility(View.VISIBLE);
                if ("ALL".equalsIgnoreCase(selectedStatus)) {
                    textEmptyState.setText("No reservations found");
                } else {
                    // Uses the lower-cased key, e.g. Expired gives "No expired reservations".
                    textEmptyState.setText("No " + selectedStatus.toLowerCase() + " reservations");
                }
            } else {
                textEmptyState.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetching here loads the list on first start and each time the activity returns to the
        // foreground.
        fetchReservations();
    }

    private void fetchReservations() {
        // Requests reservations for the stored user id; Retrofit runs these callbacks on the main
        // thread, so views can be updated directly.
        apiService.getUserReservations(sessionManager.getUserId())
            .enqueue(new Callback<List<UserReservation>>() {
                @Override
                public void onResponse(Call<List<UserReservation>> call,
                                       Response<List<UserReservation>> response) {
                    // The spinner is stopped on both the success and error paths, so a failed
                    // refresh does not leave it spinning.
                    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                    
                    if (response.isSuccessful() && response.body() != null) {
                        // The response list replaces the cache and is re-filtered with the current
                        // selection.
                        allReservations = response.body();
                        applyFilter(); // Apply current filter
                    } else {
                        // A non-success code or an empty body leaves the previous list on screen.
                        Toast.makeText(UserReservationsActivity.this,
                                "Failed to load reservations", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<List<UserReservation>> call, Throwable t) {
                    // Network and conversion failures end here; the cached list and the filter
                    // stay as they were.
                    if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                    Toast.makeText(UserReservationsActivity.this,
                            "Error connecting to server", Toast.LENGTH_SHORT).show();
                }
            });
    }
}
