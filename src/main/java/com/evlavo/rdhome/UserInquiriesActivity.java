/*
 * Lists the current user's inquiries fetched from the API and filters them on screen by status
 * chip. Every fetch, whether from onResume or a swipe-to-refresh, replaces allInquiries and then
 * reapplies the chosen filter. Chip taps only refilter that cached list and make no network call.
 * selectedStatus survives refreshes, so new data is shown through the last chosen filter, and
 * applyFilter also controls the empty-state label.
 */
package com.evlavo.rdhome;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class UserInquiriesActivity extends AppCompatActivity {

    private androidx.swiperefreshlayout.widget.SwipeRefreshLayout swipeRefresh;
    private UserInquiryAdapter adapter;
    private ApiService apiService;
    private SessionManager sessionManager;

    // Filter chips
    private android.widget.TextView chipAll, chipPending, chipInProgress, chipResolved;
    /**
     * Holds the chip's label text, which is compared case-insensitively with each inquiry's
     * status; "ALL" turns filtering off.
     */
    private String selectedStatus = "ALL";
    /**
     * The full unfiltered list from the last successful fetch. It starts empty, so a chip tapped
     * before any response just shows the empty state.
     */
    private List<UserInquiry> allInquiries = new ArrayList<>();
    private android.widget.TextView textEmptyState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_inquiries);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        RecyclerView recycler = findViewById(R.id.recycler_inquiries);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        // The adapter gets its own empty list; applyFilter later copies filtered results into it
        // through updateData.
        adapter = new UserInquiryAdapter(new ArrayList<>());
        recycler.setAdapter(adapter);

        swipeRefresh = findViewById(R.id.swipe_refresh_inquiries);
        if (swipeRefresh != null) {
            // The refresh listener runs the same fetch as onResume, and both callbacks stop the
            // spinner.
            swipeRefresh.setColorSchemeResources(R.color.red_accent, R.color.blue_dark);
            swipeRefresh.setOnRefreshListener(this::fetchInquiries);
        }

        // Empty state
        textEmptyState = findViewById(R.id.text_empty_state);

        // Filter chips
        setupFilterChips();

        // Both are created here, before onResume starts the first fetch that uses them.
        apiService = RetrofitClient.getApiService();
        sessionManager = new SessionManager(this);
    }

    private void setupFilterChips() {
        chipAll = findViewById(R.id.chip_all);
        chipPending = findViewById(R.id.chip_pending);
        chipInProgress = findViewById(R.id.chip_in_progress);
        chipResolved = findViewById(R.id.chip_resolved);

        chipAll.setOnClickListener(v -> selectStatus("ALL", chipAll));
        chipPending.setOnClickListener(v -> selectStatus("Pending", chipPending));
        chipInProgress.setOnClickListener(v -> selectStatus("In Progress", chipInProgress));
        chipResolved.setOnClickListener(v -> selectStatus("Resolved", chipResolved));
    }

    /**
     * Updates the selection, the chip styling and the visible list, in that order; the list comes
     * only from the cached data.
     */
    private void selectStatus(String status, android.widget.TextView chip) {
        selectedStatus = status;
        updateChipUI(chip);
        applyFilter();
    }

    /**
     * Styles the tapped chip as selected and every other chip as unselected, skipping any chip
     * that is null.
     */
    private void updateChipUI(android.widget.TextView selected) {
        android.widget.TextView[] chips = {chipAll, chipPending, chipInProgress, chipResolved};
        for (android.widget.TextView c : chips) {
            if (c == null) continue;
            if (c == selected) {
                c.setBackgroundResource(R.drawable.bg_filter_chip_selected);
                c.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                c.setBackgroundResource(R.drawable.bg_filter_chip_unselected);
                c.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            }
        }
    }

    /**
     * Rebuilds the visible list from allInquiries each time instead of narrowing the current one,
     * so switching chips never loses items.
     */
    private void applyFilter() {
        List<UserInquiry> filtered = new ArrayList<>();
        boolean isAll = "ALL".equalsIgnoreCase(selectedStatus);
        // For example, with Pending selected, an inquiry whose status is "pending" is kept because
        // matching ignores case, while "Closed" is kept only under Resolved or ALL.
        for (UserInquiry inquiry : allInquiries) {
            if (isAll) {
                filtered.add(inquiry);
                continue;
            }
            // A null status becomes empty, which matches no specific chip, so such an inquiry
            // appears only under ALL.
            String status = inquiry.getStatus() != null ? inquiry.getStatus() : "";
            // "Resolved" filter also matches "Closed"
            if ("Resolved".equalsIgnoreCase(selectedStatus)) {
                if ("Resolved".equalsIgnoreCase(status) || "Closed".equalsIgnoreCase(status)) {
                    filtered.add(inquiry);
                }
            } else if (selectedStatus.equalsIgnoreCase(status)) {
                filtered.add(inquiry);
            }
        }
        adapter.updateData(filtered);

        // Empty state display
        if (textEmptyState != null) {
            if (filtered.isEmpty()) {
                textEmptyState.setVisibility(android.view.View.VISIBLE);
                if (isAll) {
                    textEmptyState.setText("No inquiries found");
                } else {
                    // The chip label is lowercased for the message, so In Progress gives "No in
                    // progress inquiries".
                    textEmptyState.setText("No " + selectedStatus.toLowerCase() + " inquiries");
                }
            } else {
                textEmptyState.setVisibility(android.view.View.GONE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetching on every resume reloads the list each time the screen returns to the
        // foreground, including when it is first shown.
        fetchInquiries();
    }

    private void fetchInquiries() {
        // The session's user id decides whose inquiries are returned.
        apiService.getUserInquiries(sessionManager.getUserId())
                .enqueue(new retrofit2.Callback<List<UserInquiry>>() {
                    @Override
                    public void onResponse(retrofit2.Call<List<UserInquiry>> call, retrofit2.Response<List<UserInquiry>> response) {
                        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                        if (response.isSuccessful() && response.body() != null) {
                            // The response list replaces the cache outright; the adapter keeps its
                            // own copy, made in updateData.
                            allInquiries = response.body();
                            applyFilter();
                        } else {
                            // On an unsuccessful response, the previous list and filter stay on
                            // screen.
                            android.widget.Toast.makeText(UserInquiriesActivity.this, "Failed to load inquiries", android.widget.Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(retrofit2.Call<List<UserInquiry>> call, Throwable t) {
                        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                        android.widget.Toast.makeText(UserInquiriesActivity.this, "Error connecting to server", android.widget.Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
