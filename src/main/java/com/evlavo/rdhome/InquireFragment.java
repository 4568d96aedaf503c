/*
 * Shows one of two inquiry screens, chosen by session state. A signed-in, non-guest user gets
 * their inquiries from the API in a list filtered by status chips; anyone else gets a guest form
 * whose product and purpose spinners are filled from the API. onViewCreated binds the views, wires
 * the chips and calls setupUI, which picks the mode, and onResume runs setupUI again whenever the
 * visible mode no longer matches the session. The full fetched list is kept in allInquiries, and
 * each chip tap filters it again locally without a new request. Every network callback returns
 * early once the fragment is no longer added.
 */
package com.evlavo.rdhome;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InquireFragment extends Fragment {

    private SessionManager sessionManager;
    private ApiService apiService;
    private View layoutLoggedIn;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ImageButton btnNewInquiry;
    private ProgressBar progressLoading;
    private View layoutEmptyState;
    private TextView textEmptyTitle;
    private TextView textEmptyDesc;
    private Button btnEmptyNewInquiry;
    private RecyclerView recyclerInquiries;
    private UserInquiryAdapter inquiryAdapter;

    // Filter chips
    private TextView chipAll;
    private TextView chipPending;
    private TextView chipInProgress;
    private TextView chipResolved;

    /**
     * Last list returned by the server, kept unfiltered. A successful fetch replaces it as a
     * whole, and applyFilter derives what the adapter shows from it.
     */
    private List<UserInquiry> allInquiries = new ArrayList<>();
    /**
     * "ALL" turns filtering off. Any other value is compared case-insensitively with each
     * inquiry's status in applyFilter.
     */
    private String selectedStatus = "ALL";

    private View layoutGuest;
    private Button btnGuestLogin;
    private EditText etGuestName;
    private EditText etGuestPhone;
    private EditText etGuestMessage;
    private Spinner spinnerGuestProduct;
    private Spinner spinnerGuestPurpose;
    private Button btnGuestSubmit;

    // Store loaded lists for spinners mapping
    private List<Product> guestProductList = new ArrayList<>();
    /**
     * Spinner position p maps to index p - 1 here, because position 0 of each spinner holds a
     * placeholder. For example, purpose position 3 means guestPurposeList.get(2).
     */
    private List<InquiryCategory> guestPurposeList = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inquire, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both are needed before setupUI, which reads the session to pick the mode and uses the
        // API service to load data.
        sessionManager = new SessionManager(requireContext());
        apiService = RetrofitClient.getApiService();

        // Find all views
        layoutLoggedIn = view.findViewById(R.id.layout_logged_in_inquiries);
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_inquiries);
        // The refresh layout is treated as optional. Only when it is found does a pull gesture
        // call fetchInquiries.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(R.color.red_accent, R.color.blue_dark);
            swipeRefreshLayout.setOnRefreshListener(this::fetchInquiries);
        }
        btnNewInquiry = view.findViewById(R.id.btn_new_inquiry);
        progressLoading = view.findViewById(R.id.progress_loading);
        layoutEmptyState = view.findViewById(R.id.layout_empty_state);
        textEmptyTitle = view.findViewById(R.id.text_empty_title);
        textEmptyDesc = view.findViewById(R.id.text_empty_desc);
        btnEmptyNewInquiry = view.findViewById(R.id.btn_empty_new_inquiry);
        recyclerInquiries = view.findViewById(R.id.recycler_inquiries);

        // Chips
        chipAll = view.findViewById(R.id.chip_inquiry_all);
        chipPending = view.findViewById(R.id.chip_inquiry_pending);
        chipInProgress = view.findViewById(R.id.chip_inquiry_in_progress);
        chipResolved = view.findViewById(R.id.chip_inquiry_resolved);
        // Chips are wired in both modes. In guest mode the inquiry adapter is never created, so a
        // tap only recolors the chips and applyFilter returns at once.
        setupFilterChips();

        layoutGuest = view.findViewById(R.id.layout_guest_inquiry);
        btnGuestLogin = view.findViewById(R.id.btn_guest_login);
        etGuestName = view.findViewById(R.id.et_guest_name);
        etGuestPhone = view.findViewById(R.id.et_guest_phone);
        // Caps typed input at 11 characters. The phone format itself is checked separately on
        // submit.
        etGuestPhone.setFilters(new android.text.InputFilter[]{new android.text.InputFilter.LengthFilter(11)});
        etGuestMessage = view.findViewById(R.id.et_guest_message);
        spinnerGuestProduct = view.findViewById(R.id.spinner_guest_product);
        spinnerGuestPurpose = view.findViewById(R.id.spinner_guest_purpose);
        btnGuestSubmit = view.findViewById(R.id.btn_guest_submit);

        // Called last because both branches of setupUI touch the views bound above.
        setupUI();
    }

    private void setupUI() {
        // The guest form is used both when there is no session and when the session is flagged as
        // guest.
        if (!sessionManager.isLoggedIn() || sessionManager.isGuest()) {
            // Show guest view
            layoutLoggedIn.setVisibility(View.GONE);
            layoutGuest.setVisibility(View.VISIBLE);

            btnGuestLogin.setOnClickListener(v -> navigateToLogin());

            // Load guest data (products and inquiry categories)
            fetchGuestProducts();
            // The two requests run independently, so either spinner can be filled while the other
            // request fails.
            fetchGuestInquiryCategories();

            // Submit guest inquiry button
            btnGuestSubmit.setOnClickListener(v -> submitGuestInquiry());

        } else {
            // Show logged-in view
            layoutLoggedIn.setVisibility(View.VISIBLE);
            layoutGuest.setVisibility(View.GONE);

            // Initialize RecyclerView
            recyclerInquiries.setLayoutManager(new LinearLayoutManager(requireContext()));
            // The adapter starts empty, so the first fetchInquiries shows the full-screen progress
            // bar rather than relying on the refresh spinner.
            inquiryAdapter = new UserInquiryAdapter(new ArrayList<>());
            recyclerInquiries.setAdapter(inquiryAdapter);

            // Set up button listeners
            btnNewInquiry.setOnClickListener(v -> openNewInquiryActivity(null, 0));
            btnEmptyNewInquiry.setOnClickListener(v -> openNewInquiryActivity(null, 0));

            // Check for a pending product inquiry passed in the arguments
            Bundle args = getArguments();
            // A product handoff counts if it has a name or a positive id. variant_id defaults to
            // -1, and openNewInquiryActivity forwards it only when it is positive.
            if (args != null && (args.getString("product_name") != null || args.getInt("product_id", 0) > 0)) {
                String productName = args.getString("product_name");
                int productId = args.getInt("product_id", 0);
                int variantId = args.getInt("variant_id", -1);
                String variantColor = args.getString("variant_color");

                // Consume the extras so they are not handled again
                args.remove("product_name");
                args.remove("product_id");
                args.remove("variant_id");
                args.remove("variant_color");

                // The activity is started before the list is loaded. fetchInquiries below still
                // runs, so the list is ready on return.
                openNewInquiryActivity(productName, productId, variantId, variantColor);
            }

            // Load inquiries
            fetchInquiries();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the session has become a real login while the guest form is showing, the whole UI is
        // rebuilt. If the list is already visible, returning to this screen only reloads it.
        if (sessionManager.isLoggedIn() && !sessionManager.isGuest()) {
            if (layoutLoggedIn.getVisibility() != View.VISIBLE) {
                setupUI();
            } else {
                // Refresh list
                fetchInquiries();
            }
        } else {
            // The guest form is rebuilt only if it is hidden. Otherwise typed text and spinner
            // choices are left as they are.
            if (layoutGuest.getVisibility() != View.VISIBLE) {
                setupUI();
            }
        }
    }

    /**
     * -1 and null stand for "no variant", which the four-argument version leaves out of the
     * intent.
     */
    private void openNewInquiryActivity(String productName, int productId) {
        openNewInquiryActivity(productName, productId, -1, null);
    }

    private void openNewInquiryActivity(String productName, int productId,
                                        int variantId, String variantColor) {
        Intent intent = new Intent(requireContext(), NewInquiryActivity.class);
        // Only meaningful values become extras: strings must be non-null and ids must be positive.
        // NewInquiryActivity therefore sees missing extras rather than placeholder values.
        if (productName != null) intent.putExtra("product_name", productName);
        if (productId > 0) intent.putExtra("product_id", productId);
        if (variantId > 0) intent.putExtra("variant_id", variantId);
        if (variantColor != null) intent.putExtra("variant_color", variantColor);
        startActivity(intent);
    }

    /**
     * Each chip is null-checked, so a layout without some chips still works with the rest.
     */
    private void setupFilterChips() {
        if (chipAll != null) chipAll.setOnClickListener(v -> selectStatus("ALL", chipAll));
        if (chipPending != null) chipPending.setOnClickListener(v -> selectStatus("Pending", chipPending));
        if (chipInProgress != null) chipInProgress.setOnClickListener(v -> selectStatus("In Progress", chipInProgress));
        if (chipResolved != null) chipResolved.setOnClickListener(v -> selectStatus("Resolved", chipResolved));
    }

    /**
     * The status is stored before applyFilter runs, because applyFilter reads selectedStatus and
     * not its argument.
     */
    private void selectStatus(String status, TextView selectedChip) {
        this.selectedStatus = status;
        updateChipUI(selectedChip);
        applyFilter();
    }

    private void updateChipUI(TextView selectedChip) {
        // requireContext throws when the fragment is detached, so the method returns first.
        if (!isAdded()) return;
        TextView[] chips = {chipAll, chipPending, chipInProgress, chipResolved};
        for (TextView chip : chips) {
            // The selected chip is matched by object identity. Every other non-null chip is reset
            // to the unselected style.
            if (chip == null) continue;
            if (chip == selectedChip) {
                chip.setBackgroundResource(R.drawable.bg_filter_chip_selected);
                chip.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.white));
            } else {
                chip.setBackgroundResource(R.drawable.bg_filter_chip_unselected);
                chip.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.text_primary));
            }
        }
    }

    private void applyFilter() {
        // The adapter is null until the logged-in branch of setupUI has run, so filtering is
        // skipped in guest mode.
        if (!isAdded() || inquiryAdapter == null) return;

        List<UserInquiry> filtered = new ArrayList<>();
        if ("ALL".equalsIgnoreCase(selectedStatus)) {
            filtered.addAll(allInquiries);
        } else {
            for (UserInquiry inquiry : allInquiries) {
                // A null status is treated as empty text. Such an inquiry appears only under
                // "ALL".
                String status = inquiry.getStatus() != null ? inquiry.getStatus() : "";
                // "Closed" inquiries are shown under the "Resolved" chip as well.
                if ("Resolved".equalsIgnoreCase(selectedStatus)) {
                    if ("Resolved".equalsIgnoreCase(status) || "Closed".equalsIgnoreCase(status)) {
                        filtered.add(inquiry);
                    }
                } else if (selectedStatus.equalsIgnoreCase(status)) {
                    filtered.add(inquiry);
                }
            }
        }

        // The adapter gets a new list, and allInquiries is left unchanged for later filters.
        inquiryAdapter.updateData(filtered);

        // The empty-state view replaces the list whenever the current filter yields nothing, even
        // if allInquiries itself has items.
        if (layoutEmptyState != null && recyclerInquiries != null) {
            if (filtered.isEmpty()) {
                layoutEmptyState.setVisibility(View.VISIBLE);
                recyclerInquiries.setVisibility(View.GONE);
                if (textEmptyTitle != null) {
                    if ("ALL".equalsIgnoreCase(selectedStatus)) {
                        textEmptyTitle.setText("No Inquiries Yet");
                        if (textEmptyDesc != null) {
                            textEmptyDesc.setText("You haven't submitted any inquiries yet. Have questions about our products? Send us an inquiry.");
                        }
                    } else {
                        // For example, this reads "No Pending Inquiries" with its matching
                        // description.
                        textEmptyTitle.setText("No " + selectedStatus + " Inquiries");
                        if (textEmptyDesc != null) {
                            textEmptyDesc.setText("There are no inquiries with status \"" + selectedStatus + "\".");
                        }
                    }
                }
            } else {
                layoutEmptyState.setVisibility(View.GONE);
                recyclerInquiries.setVisibility(View.VISIBLE);
            }
        }
    }

    private void fetchInquiries() {
        if (!isAdded()) return;
        // The full-screen bar is shown only when nothing is displayed yet and the swipe spinner is
        // not already running. This way two loading indicators never show at once.
        if (inquiryAdapter == null || inquiryAdapter.getItemCount() == 0) {
            if (swipeRefreshLayout == null || !swipeRefreshLayout.isRefreshing()) {
                progressLoading.setVisibility(View.VISIBLE);
            }
        }

        // Inquiries are requested for the user id stored in the session.
        apiService.getUserInquiries(sessionManager.getUserId()).enqueue(new Callback<List<UserInquiry>>() {
            @Override
            public void onResponse(Call<List<UserInquiry>> call, Response<List<UserInquiry>> response) {
                if (!isAdded()) return;
                // Both loading indicators are cleared before the outcome is checked, so neither
                // stays on after an error response.
                progressLoading.setVisibility(View.GONE);
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);

                if (response.isSuccessful() && response.body() != null) {
                    // The new list replaces the old one, and the current chip's filter is applied
                    // to it again.
                    allInquiries = response.body();
                    applyFilter();
                } else {
                    // On an error response the previously shown list stays in place.
                    Toast.makeText(requireContext(), "Failed to load inquiries", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<UserInquiry>> call, Throwable t) {
                if (!isAdded()) return;
                progressLoading.setVisibility(View.GONE);
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(requireContext(), "Error connecting to server", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchGuestProducts() {
        apiService.getProducts().enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    // Stored so that a spinner position can later be turned back into a Product in
                    // submitGuestInquiry.
                    guestProductList = response.body();
                    
                    List<String> productNames = new ArrayList<>();
                    // The placeholder occupies position 0, so the product at list index i sits at
                    // spinner position i + 1.
                    productNames.add("Select a product (optional)");
                    for (Product p : guestProductList) {
                        productNames.add(p.getName());
                    }
                    
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(
                            requireContext(),
                            android.R.layout.simple_spinner_item,
                            productNames
                    );
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerGuestProduct.setAdapter(adapter);

                    // Pre-select product if passed in the Fragment arguments
                    Bundle args = getArguments();
                    // The arguments are removed only in the logged-in branch of setupUI, so in
                    // guest mode they still hold any product passed in.
                    int preSelectedVariantId = (args != null) ? args.getInt("variant_id", -1) : -1;
                    int preSelectedProductId = (args != null) ? args.getInt("product_id", -1) : -1;
                    String preSelectedProductName = (args != null) ? args.getString("product_name") : null;
                    String preSelectedVariantColor = (args != null) ? args.getString("variant_color") : null;
                    
                    // Holds a spinner position, already shifted by one for the placeholder. -1
                    // means no match was found yet.
                    int targetIndex = -1;
                    
                    // 1. Try matching variant ID (most precise)
                    if (preSelectedVariantId > 0) {
                        for (int i = 0; i < guestProductList.size(); i++) {
                            if (guestProductList.get(i).getVariantid() == preSelectedVariantId) {
                                targetIndex = i + 1;
                                break;
                            }
                        }
                    }
                    
                    // 2. Try matching base product ID + Color if variant ID wasn't found
                    if (targetIndex == -1 && preSelectedProductId > 0 && preSelectedVariantColor != null
                            && !preSelectedVariantColor.trim().isEmpty()
                            && !preSelectedVariantColor.equalsIgnoreCase("Default")) {
                        String targetColor = preSelectedVariantColor.trim().toLowerCase();
                        for (int i = 0; i < guestProductList.size(); i++) {
                            Product p = guestProductList.get(i);
                            if (p.getProductid() == preSelectedProductId) {
                                boolean sameColor = p.getColor() != null
                                        && p.getColor().trim().equalsIgnoreCase(targetColor);
                                boolean sameVariantName = p.getName() != null
                                        && p.getName().toLowerCase().contains(targetColor);
                                if (sameColor || sameVariantName) {
                                    targetIndex = i + 1;
                                    break;
                                }
                            }
                        }
                    }

                    // 3. Try matching base product ID
                    if (targetIndex == -1 && preSelectedProductId > 0) {
                        for (int i = 0; i < guestProductList.size(); i++) {
                            if (guestProductList.get(i).getProductid() == preSelectedProductId) {
                                targetIndex = i + 1;
                                break;
                            }
                        }
                    }
                    
                    // 4. Try matching product name
                    if (targetIndex == -1 && preSelectedProductName != null && !preSelectedProductName.trim().isEmpty()) {
                        String targetName = preSelectedProductName.trim().toLowerCase();
                        for (int i = 0; i < guestProductList.size(); i++) {
                            Product p = guestProductList.get(i);
                            if (p.getName() != null) {
                                String currentName = p.getName().trim().toLowerCase();
                                // Match either exact or prefix
                                if (currentName.equals(targetName) || currentName.startsWith(targetName)) {
                                    targetIndex = i + 1;
                                    break;
                                }
                            }
                        }
                    }
                    
                    // Position 0 is the placeholder, so only real product positions within range
                    // are selected.
                    if (targetIndex > 0 && targetIndex < productNames.size()) {
                        spinnerGuestProduct.setSelection(targetIndex);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                if (!isAdded()) return;
                // On failure the spinner keeps no adapter. Its selected position is then invalid
                // and is not treated as a chosen product.
                Toast.makeText(requireContext(), "Failed to load products", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchGuestInquiryCategories() {
        apiService.getInquiryCategories().enqueue(new Callback<List<InquiryCategory>>() {
            @Override
            public void onResponse(Call<List<InquiryCategory>> call, Response<List<InquiryCategory>> response) {
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    // Stored so that the selected purpose position can be turned back into a
                    // category id on submit.
                    guestPurposeList = response.body();
                    
                    List<String> categoryNames = new ArrayList<>();
                    // The placeholder at position 0 makes the purpose check on submit reject an
                    // unchosen value.
                    categoryNames.add("Select purpose of inquiry");
                    for (InquiryCategory c : guestPurposeList) {
                        categoryNames.add(c.getCategory());
                    }
                    
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(
                            requireContext(),
                            android.R.layout.simple_spinner_item,
                            categoryNames
                    );
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerGuestPurpose.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Call<List<InquiryCategory>> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Failed to load inquiry categories", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void submitGuestInquiry() {
        // getContext is null once detached, and the code below needs a context for toasts.
        if (getContext() == null) return;
        
        String name = etGuestName.getText().toString().trim();
        String phoneNumber = etGuestPhone.getText().toString().trim();
        String message = etGuestMessage.getText().toString().trim();
        
        // A spinner with no items returns a negative position. This is caught by the <= 0 checks
        // below, just like the placeholder.
        int purposePos = spinnerGuestPurpose.getSelectedItemPosition();
        int productPos = spinnerGuestProduct.getSelectedItemPosition();
        
        // Validate
        if (name.isEmpty()) {
            etGuestName.setError("Name is required");
            etGuestName.requestFocus();
            return;
        }
        if (phoneNumber.isEmpty()) {
            etGuestPhone.setError("Phone number is required");
            etGuestPhone.requestFocus();
            return;
        }
        if (!ValidationUtils.isValidPhilippinePhone(phoneNumber)) {
            etGuestPhone.setError(ValidationUtils.getPhoneErrorMessage());
            etGuestPhone.requestFocus();
            return;
        }
        // Purpose is required, unlike product. Because of the placeholder, any position at or
        // below 0 means nothing was chosen.
        if (purposePos <= 0) {
            Toast.makeText(getContext(), "Please select a purpose of inquiry", Toast.LENGTH_SHORT).show();
            return;
        }
        if (message.isEmpty()) {
            etGuestMessage.setError("Message is required");
            etGuestMessage.requestFocus();
            return;
        }
        
        // Subtracting one skips the placeholder. For example, position 1 is
        // guestPurposeList.get(0).
        InquiryCategory selectedCategory = guestPurposeList.get(purposePos - 1);
        int inquirycategoryid = selectedCategory.getInquirycategoryid();
        
        // 0 is sent when no product is chosen.
        int productid = 0;
        
        if (productPos > 0) {
            Product selectedProduct = guestProductList.get(productPos - 1);
            productid = selectedProduct.getProductid();
            // The chosen variant's color is prepended to the message. Color "Blue" and message
            // "Hi" become "Color of interest: Blue\n\nHi"; blank or "Default" colors add nothing.
            if (selectedProduct.getColor() != null && !selectedProduct.getColor().isEmpty() && !selectedProduct.getColor().equalsIgnoreCase("Default")) {
                message = "Color of interest: " + selectedProduct.getColor() + "\n\n" + message;
            }
        }
        
        // The id sent is whatever the session currently holds for this guest.
        int guestUserId = sessionManager.getUserId();
        
        // The button stays disabled while the request is in flight, which blocks duplicate
        // submissions. Both callbacks enable it again.
        btnGuestSubmit.setEnabled(false);
        btnGuestSubmit.setText("Submitting...");
        
        apiService.submitInquiry(guestUserId, name, phoneNumber, productid, inquirycategoryid, message)
                .enqueue(new Callback<InquiryResponse>() {
                    @Override
                    public void onResponse(Call<InquiryResponse> call, Response<InquiryResponse> response) {
                        if (!isAdded()) return;
                        btnGuestSubmit.setEnabled(true);
                        btnGuestSubmit.setText(R.string.btn_submit);
                        
                        // Success needs an HTTP success status and the body's own success flag. An
                        // HTTP 200 with success false is handled as an error.
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            Toast.makeText(getContext(), "Inquiry submitted successfully!", Toast.LENGTH_LONG).show();
                            // Clear form
                            clearGuestForm();
                        } else {
                            // The body's error text is used if present, otherwise a generic
                            // message. parseError then derives the final message from errorBody
                            // with this as the fallback, and the phone field is marked when it
                            // reports a phone problem.
                            String errorMsg = (response.body() != null && response.body().getError() != null) 
                                    ? response.body().getError() 
                                    : "Failed to submit inquiry";
                            ValidationUtils.ParsedError parsed = ValidationUtils.parseError(response.errorBody(), errorMsg);
                            if (parsed.isPhoneError()) {
                                etGuestPhone.setError(parsed.getMessage());
                                etGuestPhone.requestFocus();
                            }
                            Toast.makeText(getContext(), parsed.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<InquiryResponse> call, Throwable t) {
                        if (!isAdded()) return;
                        btnGuestSubmit.setEnabled(true);
                        btnGuestSubmit.setText(R.string.btn_submit);
                        
                        Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    private void clearGuestForm() {
        // Spinners go back to their placeholders, so the next submission must choose a purpose
        // again.
        etGuestName.setText("");
        etGuestPhone.setText("");
        etGuestMessage.setText("");
        spinnerGuestProduct.setSelection(0);
        spinnerGuestPurpose.setSelection(0);
    }

    private void navigateToLogin() {
        // The guest session is ended before the login screen opens. NEW_TASK with CLEAR_TASK drops
        // the existing back stack, so Back cannot return here.
        sessionManager.logout();
        Intent intent = new Intent(requireActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        requireActivity().finish();
    }
}
