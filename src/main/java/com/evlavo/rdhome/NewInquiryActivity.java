/*
 * Collects a customer inquiry (name, phone, optional product, required purpose, message) and posts
 * it through ApiService. onCreate wires the views, pre-fills and locks name and phone for a
 * logged-in non-guest session, then starts two asynchronous fetches that fill the product and
 * purpose spinners. Each spinner gets a placeholder at position 0, so spinner position p maps to
 * index p - 1 in productList or purposeList, which the fetch callbacks replace. submitInquiry
 * validates the fields in a fixed order, sends the request and, on a successful reply, returns
 * RESULT_OK and closes the screen.
 */
package com.evlavo.rdhome;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NewInquiryActivity extends AppCompatActivity {
    private EditText etName, etPhone, etMessage;
    private Spinner spinnerProduct, spinnerPurpose;
    private TextView textGuestNotice;
    private Button btnSubmit;

    /**
     * Starts empty and is replaced wholesale by the fetchProducts response; submitInquiry indexes
     * it with the spinner position minus one, so it must stay in the same order as the adapter
     * built from it.
     */
    private List<Product> productList = new ArrayList<>();
    /**
     * Same arrangement as productList: replaced by fetchInquiryCategories and indexed by the
     * purpose spinner position minus one.
     */
    private List<InquiryCategory> purposeList = new ArrayList<>();

    private ApiService apiService;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_inquiry);

        // Back button
        ImageButton btnBack = findViewById(R.id.btn_back);
        btnBack.setOnClickListener(v -> finish());

        etName = findViewById(R.id.et_name);
        etPhone = findViewById(R.id.et_phone);
        // Caps the field at 11 characters; because the filter is set before the auto-fill below, a
        // phone from the session passes through it too.
        etPhone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        etMessage = findViewById(R.id.et_message);
        spinnerProduct = findViewById(R.id.spinner_product);
        spinnerPurpose = findViewById(R.id.spinner_purpose);
        textGuestNotice = findViewById(R.id.text_guest_notice);
        btnSubmit = findViewById(R.id.btn_submit);

        apiService = RetrofitClient.getApiService();
        sessionManager = new SessionManager(this);

        // Auto-fill user data if logged in
        if (sessionManager.isLoggedIn() && !sessionManager.isGuest()) {
            // Each value is written only when the session returns non-null, but both fields are
            // locked and greyed either way.
            if (sessionManager.getName() != null) {
                etName.setText(sessionManager.getName());
            }
            if (sessionManager.getPhone() != null) {
                etPhone.setText(sessionManager.getPhone());
            }
            // Disable fields since auto-filled
            etName.setEnabled(false);
            etPhone.setEnabled(false);
            etName.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            etPhone.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
            // The guest notice shows only in the else branch, for guests or users who are not
            // logged in.
            textGuestNotice.setVisibility(View.GONE);
        } else {
            // Guest mode - show notice
            textGuestNotice.setVisibility(View.VISIBLE);
        }

        // Fetch dropdown data
        fetchProducts();
        // The two requests run concurrently and may finish in either order or not at all; until a
        // response arrives, that spinner has no adapter.
        fetchInquiryCategories();

        // Submit button
        btnSubmit.setOnClickListener(v -> submitInquiry());
    }

    /**
     * Loads products into the product spinner, then tries to preselect the product named by the
     * launching intent's extras.
     */
    private void fetchProducts() {
        apiService.getProducts().enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Replacing the list before building the names keeps list index i aligned with
                    // spinner position i + 1.
                    productList = response.body();
                    List<String> productNames = new ArrayList<>();
                    // This placeholder occupies position 0, which is why every match below stores
                    // i + 1.
                    productNames.add("Select a product (optional)");
                    for (Product p : productList) {
                        productNames.add(p.getName());
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(NewInquiryActivity.this,
                            android.R.layout.simple_spinner_item, productNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerProduct.setAdapter(adapter);
                    // Missing int extras default to -1, so the > 0 guards skip them; four matching
                    // passes follow and the first hit wins, with later passes running only while
                    // selectedIndex is still -1.
                    int targetVariantId = getIntent().getIntExtra("variant_id", -1);
                    int targetProductId = getIntent().getIntExtra("product_id", -1);
                    String targetName = getIntent().getStringExtra("product_name");
                    String targetVariant = getIntent().getStringExtra("variant_color");

                    int selectedIndex = -1;
                    // Pass 1 picks the entry whose variant id equals the requested one exactly.
                    if (targetVariantId > 0) {
                        for (int i = 0; i < productList.size(); i++) {
                            Product p = productList.get(i);
                            if (p.getVariantid() == targetVariantId) {
                                selectedIndex = i + 1;
                                break;
                            }
                        }
                    }

                    // Pass 2 needs a product id and a non-blank variant color other than
                    // "Default"; among entries with that product id it accepts a case-insensitive
                    // color match or a name containing the color. For example, " Walnut " becomes
                    // "walnut" and matches an entry named "Chair Walnut".
                    if (selectedIndex == -1 && targetProductId > 0 && targetVariant != null && !targetVariant.trim().isEmpty() && !targetVariant.equalsIgnoreCase("Default")) {
                        String v = targetVariant.trim().toLowerCase();
                        for (int i = 0; i < productList.size(); i++) {
                            Product p = productList.get(i);
                            if (p.getProductid() == targetProductId) {
                                boolean colorMatch = p.getColor() != null && p.getColor().trim().equalsIgnoreCase(v);
                                boolean nameContains = p.getName() != null && p.getName().toLowerCase().contains(v);
                                if (colorMatch || nameContains) {
                                    selectedIndex = i + 1;
                                    break;
                                }
                            }
                        }
                    }

                    // Pass 3 falls back to the first entry with the requested product id, whatever
                    // its color.
                    if (selectedIndex == -1 && targetProductId > 0) {
                        for (int i = 0; i < productList.size(); i++) {
                            Product p = productList.get(i);
                            if (p.getProductid() == targetProductId) {
                                selectedIndex = i + 1;
                                break;
                            }
                        }
                    }

                    // Pass 4 compares trimmed, lower-cased names and accepts an exact match or a
                    // prefix, so "sofa" selects "Sofa Bed".
                    if (selectedIndex == -1 && targetName != null && !targetName.trim().isEmpty()) {
                        String n = targetName.trim().toLowerCase();
                        for (int i = 0; i < productList.size(); i++) {
                            Product p = productList.get(i);
                            if (p.getName() != null) {
                                String pn = p.getName().trim().toLowerCase();
                                if (pn.equals(n) || pn.startsWith(n)) {
                                    selectedIndex = i + 1;
                                    break;
                                }
                            }
                        }
                    }

                    // If no pass matched, selectedIndex stays -1 and the placeholder remains
                    // selected; the upper bound keeps the index inside the adapter.
                    if (selectedIndex > 0 && selectedIndex < productNames.size()) {
                        spinnerProduct.setSelection(selectedIndex);
                    }
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                // On failure the spinner keeps no adapter, and submitInquiry then treats the
                // product as not chosen.
                Toast.makeText(NewInquiryActivity.this, "Failed to load products",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Loads inquiry categories into the purpose spinner, with a placeholder at position 0.
     */
    private void fetchInquiryCategories() {
        apiService.getInquiryCategories().enqueue(new Callback<List<InquiryCategory>>() {
            @Override
            public void onResponse(Call<List<InquiryCategory>> call, Response<List<InquiryCategory>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Stored in the same order as purposeNames after the placeholder, so spinner
                    // position p maps to purposeList.get(p - 1).
                    purposeList = response.body();
                    List<String> purposeNames = new ArrayList<>();
                    purposeNames.add("Select purpose of inquiry");
                    for (InquiryCategory c : purposeList) {
                        purposeNames.add(c.getCategory());
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<>(NewInquiryActivity.this,
                            android.R.layout.simple_spinner_item, purposeNames);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerPurpose.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Call<List<InquiryCategory>> call, Throwable t) {
                Toast.makeText(NewInquiryActivity.this, "Failed to load inquiry categories",
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs the checks in order (name, phone present, phone format, purpose, message) and stops at
     * the first failure, marking that field or showing a toast.
     */
    private void submitInquiry() {
        String name = etName.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String message = etMessage.getText().toString().trim();
        // Both positions are -1 when that spinner has no adapter yet, for example if its fetch
        // failed or has not returned.
        int purposePos = spinnerPurpose.getSelectedItemPosition();
        int productPos = spinnerProduct.getSelectedItemPosition();

        if (name.isEmpty()) {
            etName.setError("Name is required");
            etName.requestFocus();
            return;
        }
        if (phone.isEmpty()) {
            etPhone.setError("Phone number is required");
            etPhone.requestFocus();
            return;
        }
        // The format check runs only after the empty check, so an empty phone gets the "required"
        // message instead of the format message.
        if (!ValidationUtils.isValidPhilippinePhone(phone)) {
            etPhone.setError(ValidationUtils.getPhoneErrorMessage());
            etPhone.requestFocus();
            return;
        }
        // A value of 0 is the placeholder and -1 means no categories loaded; both block
        // submission, so the lookup below never reads index -1.
        if (purposePos <= 0) {
            Toast.makeText(this, "Please select a purpose of inquiry", Toast.LENGTH_SHORT).show();
            return;
        }
        if (message.isEmpty()) {
            etMessage.setError("Message is required");
            etMessage.requestFocus();
            return;
        }

        // Converts spinner position to list index: position 2 reads purposeList.get(1).
        int inquiryCategoryId = purposeList.get(purposePos - 1).getInquirycategoryid();
        // Stays 0 when no product is chosen, and 0 is sent in that case.
        int productId = 0;

        // Build final message - include color preference
        String finalMessage = message;
        // Only a real product row (position 1 or more) is used; the placeholder and an unloaded
        // spinner are both skipped.
        if (productPos > 0) {
            Product selectedProduct = productList.get(productPos - 1);
            productId = selectedProduct.getProductid();
            // Add color info to message
            if (selectedProduct.getColor() != null && !selectedProduct.getColor().isEmpty() && 
                !selectedProduct.getColor().equalsIgnoreCase("Default")) {
                // For a product whose color is "Oak" and message "Hi", this sends "Color of
                // interest: Oak", a blank line, then "Hi".
                finalMessage = "Color of interest: " + selectedProduct.getColor() + "\n\n" + message;
            }
        }

        int userId = sessionManager.getUserId();

        // The button stays disabled until one of the callbacks below runs, so a second tap cannot
        // send another request while this one is in flight.
        btnSubmit.setEnabled(false);
        btnSubmit.setText("Submitting...");

        apiService.submitInquiry(userId, name, phone, productId, inquiryCategoryId, finalMessage)
                .enqueue(new Callback<InquiryResponse>() {
                    @Override
                    public void onResponse(Call<InquiryResponse> call, Response<InquiryResponse> response) {
                        // Each path out of the request re-enables the button and restores its
                        // label, including a server-side rejection.
                        btnSubmit.setEnabled(true);
                        btnSubmit.setText(R.string.btn_submit);

                        // Success requires an HTTP success code, a parsed body and that body's own
                        // success flag; any other combination falls to the else branch.
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            Toast.makeText(NewInquiryActivity.this, "Inquiry submitted successfully!",
                                    Toast.LENGTH_LONG).show();
                            // The caller receives RESULT_OK only on this path; every failure
                            // leaves the screen open.
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // Uses the body's error text when there is one, otherwise a generic
                            // message; parseError also receives the raw error body.
                            String errorMessage = (response.body() != null && response.body().getError() != null)
                                    ? response.body().getError()
                                    : "Failed to submit inquiry";
                            
                            ValidationUtils.ParsedError parsedError = ValidationUtils.parseError(response.errorBody(), errorMessage);
                            
                            // Highlight the phone field if it's a phone error
                            if (parsedError.isPhoneError()) {
                                // A phone-related error is shown on the phone field as well as in
                                // the toast below.
                                etPhone.setError(parsedError.getMessage());
                                etPhone.requestFocus();
                            }
                            
                            Toast.makeText(NewInquiryActivity.this, parsedError.getMessage(),
                                    Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<InquiryResponse> call, Throwable t) {
                        btnSubmit.setEnabled(true);
                        btnSubmit.setText(R.string.btn_submit);
                        // Reached on transport failures such as no connection, not on HTTP error
                        // codes, which arrive in onResponse.
                        Toast.makeText(NewInquiryActivity.this, "Network error: " + t.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                });
    }
}
