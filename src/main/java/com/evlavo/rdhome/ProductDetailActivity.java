/*
 * Runs the product detail screen. It reads a product id and an optional variant id from the
 * launching intent, loads the product from the API, and fills in the name, pricing, stock,
 * dimensions, an image carousel and a color-variant picker. Choosing a variant updates the shared
 * fields selectedVariant, currentStock, carouselImages and isSaved, and the favorite toggle, AR
 * launch, quantity sheet and reservation hold all read those fields. Every network call is an
 * asynchronous Retrofit callback. Favorite responses are checked against getCurrentVariantId() so
 * that a late reply cannot repaint the heart for another variant. Reserving goes through an
 * address check, then a server-side hold, and then opens the reservation screen with the quantity
 * and computed prices.
 */
package com.evlavo.rdhome;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.SystemBarStyle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProductDetailActivity extends AppCompatActivity {

    // ── Image Carousel ────────────────────────────────────────────────
    private ViewPager2 viewPagerImages;
    /**
     * Holds one ImageView child per carousel page, built by setupDotIndicators;
     * updateDotIndicators treats child index i as page i, so the two must stay in step.
     */
    private LinearLayout dotIndicatorLayout;

    // UI elements
    private TextView detailName;
    private TextView detailCategory;
    private TextView detailPrice;
    private TextView detailOriginalPrice;
    private TextView detailDiscountBadge;
    private TextView detailStock;
    private TextView detailDimensions;
    private TextView detailDescription;
    private LinearLayout layoutVariantsSection;
    private TextView tvSelectedVariantName;
    /**
     * Horizontal list of color swatches; it gets a fresh ColorSwatchAdapter each time populateUI
     * runs with a non-empty variant list.
     */
    private androidx.recyclerview.widget.RecyclerView rvProductVariants;
    /**
     * Replaced on every successful detail load, so the highlighted swatch is re-applied from the
     * id resolved in populateUI rather than kept by the old adapter.
     */
    private ColorSwatchAdapter variantAdapter;
    /**
     * Hidden for guests, on any failed cart request and when the total is zero; counts above 99
     * show as "99+".
     */
    private TextView tvCartBadge;
    private ImageButton btnCart;

    // In-app cart / reserve buttons
    private Button btnAddToCart;
    private Button btnReserve;

    // Pre-selected variant ID (passed via intent)
    private int preselectedVariantId = -1;

    private SwipeRefreshLayout swipeRefresh;
    private ImageButton btnFavorite;
    /**
     * Image list the carousel currently shows; the quantity sheet falls back to its first entry
     * when the selected variant has no image of its own.
     */
    private List<String> carouselImages = new ArrayList<>();

    // Per-color / per-variant favorite state — tracks whether the CURRENTLY
    // selected variant (or product, if no variant) is saved. Updated whenever
    // the user switches variants and after every save/unsave API response.
    private boolean isSaved = false;

    /**
     * Reset by updateStockAndQuantity to 0 when stock is gone and to 1 otherwise; the quantity
     * sheet counts with its own local array instead.
     */
    private int selectedQuantity = 1;
    /**
     * Never negative, because updateStockAndQuantity clamps it at 0; the quantity sheet refuses to
     * open at 0 and its plus button stops at this value.
     */
    private int currentStock = 0;
    /**
     * -1 means the intent carried no product id, in which case onCreate finishes the activity
     * before any fetch; onResume and pull-to-refresh also skip reloading while it is -1.
     */
    private int productId = -1;
    /**
     * Null until the first successful detail response; toggleFavorite, the AR color dialog and
     * proceedToHoldAndReserve return early while it is null.
     */
    private ProductDetail currentProduct;
    /**
     * Stays null for products without variants, so cart, reserve and favorite calls then send
     * variant id 0 and the label "Default".
     */
    private ProductColor selectedVariant;
    /**
     * Time of the last accepted AR tap in milliseconds, used to ignore taps that come less than
     * one second apart.
     */
    private long lastArClickTime = 0;
    /**
     * Set before the request is sent, so one view is recorded per activity instance even if the
     * request fails.
     */
    private boolean isViewRecorded = false;
    /**
     * onResume runs straight after onCreate, which has already started the detail and favorite
     * fetches, so the first resume only clears this flag to avoid loading everything twice.
     */
    private boolean isInitialResume = true;

    @Override
    protected void onResume() {
        super.onResume();
        if (productId != -1) {
            // On every resume after the first, reload details and the
            // favorite state of the current variant.
            if (!isInitialResume) {
                fetchProductDetail(productId);
                checkIfSaved(productId, getCurrentVariantId());
            } else {
                isInitialResume = false;
            }
        }
        // Runs on every resume, the first one included, so the badge picks up items added or
        // removed on the cart screen before returning here.
        fetchCartCount();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Content is drawn behind the system bars, which is why the insets listener below must
        // push the top buttons and the bottom bar clear of them.
        EdgeToEdge.enable(this,
                SystemBarStyle.dark(android.graphics.Color.BLACK),
                SystemBarStyle.dark(android.graphics.Color.BLACK));

        setContentView(R.layout.activity_product_detail);

        // Re-runs whenever insets change. Margins and padding are assigned, not added, so repeated
        // passes do not pile up. Each view's parent must be a RelativeLayout for the casts to
        // succeed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.product_detail_root), (v, insetsCompat) -> {
            androidx.core.graphics.Insets insets = insetsCompat.getInsets(WindowInsetsCompat.Type.systemBars());

            // Multiplying by density turns 16dp into pixels. For example, at density 2.75 and a
            // top inset of 66px, the margin becomes 66 + 44 = 110px; the int cast drops any
            // fraction.
            float density = getResources().getDisplayMetrics().density;
            View btnBack = findViewById(R.id.btn_back);
            RelativeLayout.LayoutParams backParams = (RelativeLayout.LayoutParams) btnBack.getLayoutParams();
            backParams.topMargin = insets.top + (int) (16 * density);
            btnBack.setLayoutParams(backParams);

            View btnFavorite = findViewById(R.id.btn_favorite);
            RelativeLayout.LayoutParams favParams = (RelativeLayout.LayoutParams) btnFavorite.getLayoutParams();
            favParams.topMargin = insets.top + (int) (16 * density);
            btnFavorite.setLayoutParams(favParams);

            // Also update the cart container margin if present in the layout
            View btnCartContainer = findViewById(R.id.btn_cart_container);
            // The cart container is optional in the layout, so its margin is only adjusted when it
            // exists.
            if (btnCartContainer != null) {
                RelativeLayout.LayoutParams cartParams = (RelativeLayout.LayoutParams) btnCartContainer.getLayoutParams();
                cartParams.topMargin = insets.top + (int) (16 * density);
                btnCartContainer.setLayoutParams(cartParams);
            }

            View bottomActionBar = findViewById(R.id.bottom_action_bar);
            int paddingPx = (int) (16 * density);
            // The bottom inset, usually the navigation bar, is added only to the bottom padding,
            // so the action buttons sit above it with 16dp to spare.
            bottomActionBar.setPadding(paddingPx, paddingPx, paddingPx, insets.bottom + paddingPx);

            // The insets are returned unconsumed, so child views still receive them.
            return insetsCompat;
        });

        viewPagerImages = findViewById(R.id.viewPagerImages);
        dotIndicatorLayout = findViewById(R.id.dotIndicatorLayout);

        // Keeps the dots in step with user swipes; updateCarouselForVariant also calls
        // updateDotIndicators directly after jumping to page 0.
        viewPagerImages.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateDotIndicators(position);
            }
        });

        detailName = findViewById(R.id.detail_name);
        detailCategory = findViewById(R.id.detail_category);
        detailPrice = findViewById(R.id.detail_price);
        detailOriginalPrice = findViewById(R.id.detail_original_price);
        detailDiscountBadge = findViewById(R.id.detail_discount_badge);
        detailStock = findViewById(R.id.detail_stock);
        detailDimensions = findViewById(R.id.detail_dimensions);
        detailDescription = findViewById(R.id.detail_description);
        layoutVariantsSection = findViewById(R.id.layout_variants_section);
        tvSelectedVariantName = findViewById(R.id.tv_selected_variant_name);
        rvProductVariants = findViewById(R.id.rv_product_variants);

        tvCartBadge = findViewById(R.id.tv_cart_badge);
        btnCart = findViewById(R.id.btn_cart);
        btnAddToCart = findViewById(R.id.btn_add_to_cart);
        btnReserve = findViewById(R.id.btn_reserve);
        // Kept local because only its click listener needs it.
        ImageButton btnInquire = findViewById(R.id.btn_inquire);

        // Pre-select variant from intent
        preselectedVariantId = getIntent().getIntExtra("variantid", -1);

        ImageButton btnBack = findViewById(R.id.btn_back);
        btnFavorite = findViewById(R.id.btn_favorite);
        Button btnViewAr = findViewById(R.id.btn_view_ar);

        // Closes this screen and returns to whichever activity launched it.
        btnBack.setOnClickListener(v -> finish());

        // ── Cart icon: navigate to CartActivity ──
        View btnCartContainer = findViewById(R.id.btn_cart_container);
        // Both the container and the inner icon open the cart, so a tap anywhere on the badge area
        // works; either one may be absent from the layout.
        if (btnCartContainer != null) {
            btnCartContainer.setOnClickListener(v ->
                    startActivity(new Intent(this, CartActivity.class)));
        }
        if (btnCart != null) {
            btnCart.setOnClickListener(v ->
                    startActivity(new Intent(this, CartActivity.class)));
        }

        btnFavorite.setOnClickListener(v -> toggleFavorite());

        // Prefers the selected variant's model URL, then its 3D path, both trimmed, and treats
        // blank values as missing. Without either, it falls back to asking the server which colors
        // have models.
        btnViewAr.setOnClickListener(v -> {
            // Example: a tap at 5000 ms followed by one at 5600 ms gives a difference of 600,
            // which is under 1000, so the second tap is ignored.
            if (System.currentTimeMillis() - lastArClickTime < 1000) {
                return;
            }
            // The time is stored before any download starts, so a further tap after one second can
            // start a second download while the first is still running.
            lastArClickTime = System.currentTimeMillis();

            String modelUrl = null;
            if (selectedVariant != null) {
                if (selectedVariant.getModelUrl() != null && !selectedVariant.getModelUrl().trim().isEmpty()) {
                    modelUrl = selectedVariant.getModelUrl().trim();
                } else if (selectedVariant.getModel3dPath() != null && !selectedVariant.getModel3dPath().trim().isEmpty()) {
                    modelUrl = selectedVariant.getModel3dPath().trim();
                }
            }

            if (modelUrl != null && !modelUrl.isEmpty()) {
                startARWithModelDownload(modelUrl);
            } else {
                // When the product has not loaded yet there is nothing to choose from, so the tap
                // does nothing.
                if (currentProduct != null) {
                    showColorSelectionForAR();
                }
            }
        });
        // ── Inquiry Button ───────────────────────────────────────────
        btnInquire.setOnClickListener(v -> {
            // Sends the variant id and color only when a variant is chosen; the inquiry screen
            // receives just the product fields otherwise.
            if (currentProduct != null) {
                Intent intent = new Intent(this, NewInquiryActivity.class);
                intent.putExtra("product_id", currentProduct.getProductid());
                intent.putExtra("product_name", currentProduct.getName());
                if (selectedVariant != null) {
                    intent.putExtra("variant_id", selectedVariant.getVariantid());
                    intent.putExtra("variant_color", selectedVariant.getColor());
                }
                startActivity(intent);
            }
            // Also handle case where currentProduct is not yet loaded (use productId directly)
            else if (productId > 0) {
                // The detail request has not returned yet, so only the id from the intent can be
                // forwarded, with no name or variant.
                Intent intent = new Intent(this, NewInquiryActivity.class);
                intent.putExtra("product_id", productId);
                startActivity(intent);
            }
        });

        // ── Add to Cart button ───────────────────────────────────────
        if (btnAddToCart != null) {
            // Add to Cart and Reserve share one bottom sheet; the boolean switches its labels, the
            // down-payment row and what Confirm does.
            btnAddToCart.setOnClickListener(v -> showQuantityBottomSheet(false));
        }

        // ── Reserve button (with 30% downpayment) ───────────────────
        if (btnReserve != null) {
            btnReserve.setOnClickListener(v -> showQuantityBottomSheet(true));
        }

        // Pull-to-refresh is optional in the layout; every use below checks for null.
        swipeRefresh = findViewById(R.id.swipe_refresh_product_detail);
        if (swipeRefresh != null) {
            swipeRefresh.setColorSchemeResources(R.color.red_accent, R.color.blue_dark);
            swipeRefresh.setOnRefreshListener(() -> {
                // Reloads details and the favorite state of whichever variant is targeted now. The
                // spinner is stopped inside fetchProductDetail's callbacks, not here.
                if (productId != -1) {
                    fetchProductDetail(productId);
                    checkIfSaved(productId, getCurrentVariantId());
                } else {
                    if (swipeRefresh != null) {
                        // With no product id there is no request to finish, so the spinner has to
                        // be stopped right away.
                        swipeRefresh.setRefreshing(false);
                    }
                }
                fetchCartCount();
            });
        }

        // Read after all listeners are attached, but before any fetch, so every request below uses
        // this id.
        productId = getIntent().getIntExtra("productid", -1);
        if (productId == -1) {
            Toast.makeText(this, "Invalid product", Toast.LENGTH_SHORT).show();
            finish();
            // The return stops onCreate from recording a view or fetching with -1 after finish()
            // has been requested.
            return;
        }

        // Prime the Favorite icon for whichever variant was pre-selected
        // (or 0 == product-level) so the heart reflects the correct state
        // immediately, even before product details have finished loading.
        int initialVariantId = (preselectedVariantId > 0) ? preselectedVariantId : 0;
        checkIfSaved(productId, initialVariantId);
        // View recording is fire-and-forget; its result never changes the screen.
        recordProductView(productId);
        fetchProductDetail(productId);
    }

    /**
     * Guarded by isViewRecorded and by a positive id, so repeated calls and invalid ids send
     * nothing.
     */
    private void recordProductView(int productId) {
        if (isViewRecorded || productId <= 0) return;

        isViewRecorded = true;

        ApiService api = RetrofitClient.getApiService();
        SessionManager session = new SessionManager(this);

        // Guests and logged-out users are recorded with user id 0.
        int userId = (session.isLoggedIn() && !session.isGuest())
                ? session.getUserId()
                : 0;

        api.recordView(productId, userId).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call,
                                   Response<ApiResponse> response) {
                // no UI updates needed
            }

            @Override
            public void onFailure(Call<ApiResponse> call,
                                  Throwable t) {
                // fail silently
            }
        });
    }

    private void fetchProductDetail(int productId) {
        ApiService api = RetrofitClient.getApiService();
        SessionManager session = new SessionManager(this);
        int userId = (session.isLoggedIn() && !session.isGuest()) ? session.getUserId() : 0;
        // Sends null rather than 0 when there is no signed-in user, unlike recordView, which sends
        // 0.
        api.getProductDetail(productId, userId > 0 ? userId : null)
                .enqueue(new Callback<ProductDetail>() {
                    @Override
                    public void onResponse(Call<ProductDetail> call, Response<ProductDetail> response) {
                        // The spinner is stopped in both the success and failure paths, so a
                        // pull-to-refresh always ends.
                        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                        if (response.isSuccessful() && response.body() != null) {
                            populateUI(response.body());
                        } else {
                            Toast.makeText(ProductDetailActivity.this, "Failed to load product details", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ProductDetail> call, Throwable t) {
                        if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
                        Toast.makeText(ProductDetailActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Applies product-level price, stock, dimensions and description first. Picking the initial
     * variant (or, with no variants, updateStockAndQuantity) then overwrites price and stock with
     * the more specific values.
     */
    private void populateUI(ProductDetail product) {
        currentProduct = product;

        detailName.setText(product.getName());
        detailCategory.setText(product.getCategory());

        // ── Pricing / Discount display ────────────────────────────────────
        boolean isDiscounted = product.isDiscounted();
        // With a sale active, the discounted price is shown in red and the regular price is shown
        // struck through beside it.
        if (isDiscounted) {
            // Show discount badge
            detailDiscountBadge.setVisibility(View.VISIBLE);
            String badgeLabel = product.getDiscountLabel();
            detailDiscountBadge.setText(badgeLabel != null ? badgeLabel : "SALE");

            // Show discounted price (red)
            String discMin = product.getDiscountedMinPrice();
            String discMax = product.getDiscountedMaxPrice();
            // Example: discounted min "1,200" and max "1,500" show as "₱1,200 - ₱1,500"; when they
            // are equal or either is null, the single discounted price is used.
            if (discMin != null && discMax != null && !discMin.equals(discMax)) {
                detailPrice.setText("₱" + discMin + " - ₱" + discMax);
            } else {
                detailPrice.setText("₱" + product.getDiscountedPrice());
            }
            detailPrice.setTextColor(getResources().getColor(R.color.red_accent));

            // Show original price (strikethrough)
            detailOriginalPrice.setVisibility(View.VISIBLE);
            String min = product.getMinPrice();
            String max = product.getMaxPrice();
            if (min != null && max != null && !min.equals(max)) {
                detailOriginalPrice.setText("₱" + min + " - ₱" + max);
            } else {
                // A single regular price goes through the shared string format, while ranges are
                // built by hand with the peso sign.
                detailOriginalPrice.setText(getString(R.string.detail_price_format, product.getPrice()));
            }
            // The strike-through flag is OR'ed in, so other paint flags on the view are kept.
            detailOriginalPrice.setPaintFlags(detailOriginalPrice.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // No active discount — hide badge and original price, restore normal color
            detailDiscountBadge.setVisibility(View.GONE);
            detailOriginalPrice.setVisibility(View.GONE);
            detailPrice.setTextColor(getResources().getColor(R.color.blue_dark));

            String min = product.getMinPrice();
            String max = product.getMaxPrice();
            if (min != null && max != null && !min.equals(max)) {
                detailPrice.setText("₱" + min + " - ₱" + max);
            } else {
                detailPrice.setText(getString(R.string.detail_price_format, product.getPrice()));
            }
        }

        // Later replaced by updateStockAndQuantity in both branches below, which adds the
        // availability label and color.
        detailStock.setText(getString(R.string.detail_stock_format, product.getStock()));
        detailDimensions.setText(getString(R.string.detail_dimensions_format, product.getLength(), product.getWidth(), product.getHeight()));
        detailDescription.setText(product.getDescription());

        // Sets the reserve button from product-level stock; a stock value that is not a number
        // leaves the button unchanged. updateStockAndQuantity further down sets it again from the
        // variant or product stock.
        Button btnReserveInner = findViewById(R.id.btn_reserve);
        if (btnReserveInner != null) {
            try {
                int stockVal = Integer.parseInt(product.getStock());
                if (stockVal <= 0) {
                    btnReserveInner.setEnabled(false);
                    btnReserveInner.setText("Out of Stock");
                } else {
                    btnReserveInner.setEnabled(true);
                    btnReserveInner.setText("Reserve");
                }
            } catch (Exception ignored) {}
        }

        List<ProductColor> variants = product.getVariants();
        if (variants != null && !variants.isEmpty()) {
            layoutVariantsSection.setVisibility(View.VISIBLE);
            // Keeps the user's current variant across refreshes, then tries the intent's variant,
            // and otherwise uses position 0. An id missing from the new list also lands on
            // position 0.
            int targetVariantId = -1;
            if (selectedVariant != null) {
                targetVariantId = selectedVariant.getVariantid();
            } else if (preselectedVariantId != -1) {
                targetVariantId = preselectedVariantId;
            }
            int initialPos = 0;
            if (targetVariantId != -1) {
                for (int i = 0; i < variants.size(); i++) {
                    if (variants.get(i).getVariantid() == targetVariantId) {
                        initialPos = i;
                        break;
                    }
                }
            }
            // Built anew with the freshly loaded list, so a refresh that changes variants never
            // leaves a stale adapter behind.
            variantAdapter = new ColorSwatchAdapter(variants, variant -> {
                onVariantSelected(variant);
            }, true);
            variantAdapter.setSelectedPosition(initialPos);
            rvProductVariants.setAdapter(variantAdapter);
            // Applies the initial variant's price, stock, carousel and favorite state, exactly as
            // a user tap would.
            onVariantSelected(variants.get(initialPos));
        } else {
            layoutVariantsSection.setVisibility(View.GONE);
            int stockValue = 0;
            // A stock string that is not a number counts as 0, so the product shows as out of
            // stock and both action buttons are disabled.
            try { stockValue = Integer.parseInt(product.getStock()); } catch (Exception ignored) {}
            updateStockAndQuantity(stockValue, "Default");
            // Copies the product's images into a new list, or uses an empty one when there are
            // none, which gives an empty carousel with no dots.
            List<String> imageList = (product.getImages() != null) ? new ArrayList<>(product.getImages()) : new ArrayList<>();
            carouselImages = imageList;
            ProductImageAdapter adapter = new ProductImageAdapter(imageList);
            viewPagerImages.setAdapter(adapter);
            setupDotIndicators(imageList.size());
            // With no variants, favorites are checked at product level using variant id 0.
            checkIfSaved(productId, 0);
        }
    }

    /**
     * Finds the tapped variant's index in currentProduct by id. If it is not found, position stays
     * -1 and selectVariant leaves the swatch highlight and scroll alone.
     */
    private void onVariantSelected(ProductColor variant) {
        if (variant == null) return;
        int position = -1;
        if (currentProduct != null && currentProduct.getVariants() != null) {
            List<ProductColor> variants = currentProduct.getVariants();
            for (int i = 0; i < variants.size(); i++) {
                if (variants.get(i).getVariantid() == variant.getVariantid()) {
                    position = i;
                    break;
                }
            }
        }
        selectVariant(variant, position, true);
    }

    /**
     * Also stores the variant's id in preselectedVariantId, so getCurrentVariantId and later
     * reloads target this variant even if selectedVariant is rebuilt.
     */
    private void selectVariant(ProductColor variant, int position, boolean updateCarousel) {
        if (variant != null) {
            selectedVariant = variant;
            preselectedVariantId = variant.getVariantid();

            if (variantAdapter != null && position >= 0) {
                variantAdapter.setSelectedPosition(position);
                if (rvProductVariants != null) {
                    rvProductVariants.smoothScrollToPosition(position);
                }
            }

            if (tvSelectedVariantName != null) {
                tvSelectedVariantName.setText(variant.getColor());
            }

            // ── Update price display for the selected variant's discount ─────────
            if (variant.isDiscounted()) {
                detailPrice.setText("₱" + variant.getDiscountedPrice());
                detailPrice.setTextColor(getResources().getColor(R.color.red_accent));
                detailOriginalPrice.setVisibility(View.VISIBLE);
                detailOriginalPrice.setText("₱" + variant.getPrice());
                detailOriginalPrice.setPaintFlags(
                        detailOriginalPrice.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
                detailDiscountBadge.setVisibility(View.VISIBLE);
                detailDiscountBadge.setText(variant.getDiscountLabel());
            } else {
                // An empty or null variant price leaves the earlier text, such as the product
                // range, in place; only the color and the hidden sale views change.
                if (variant.getPrice() != null && !variant.getPrice().isEmpty()) {
                    detailPrice.setText("₱" + variant.getPrice());
                }
                detailPrice.setTextColor(getResources().getColor(R.color.blue_dark));
                detailOriginalPrice.setVisibility(View.GONE);
                detailDiscountBadge.setVisibility(View.GONE);
            }

            // The variant's color name becomes the label in the stock line, for example "12 units
            // (Walnut)".
            updateStockAndQuantity(variant.getStock(), variant.getColor());

            if (updateCarousel) {
                updateCarouselForVariant(variant);
            }

            // Re-check Favorite state for THIS variant. Variants are favorited
            // individually, so one saved color must not imply another is saved.
            if (productId != -1) {
                // Each switch sends a new check; the response guard in checkIfSaved drops answers
                // for variants the user has already left.
                checkIfSaved(productId, variant.getVariantid());
            }
        }
    }

    /**
     * Shows the variant's images, or the product's images when the variant has none. It installs a
     * new adapter and rebuilds the dots, then returns to the first page.
     */
    private void updateCarouselForVariant(ProductColor variant) {
        List<String> imagesToDisplay = new ArrayList<>();
        if (variant != null) {
            imagesToDisplay = variant.getImages();
        }
        if (imagesToDisplay.isEmpty()) {
            if (currentProduct != null && currentProduct.getImages() != null) {
                imagesToDisplay = new ArrayList<>(currentProduct.getImages());
            }
        }
        carouselImages = imagesToDisplay;
        ProductImageAdapter adapter = new ProductImageAdapter(imagesToDisplay);
        viewPagerImages.setAdapter(adapter);
        setupDotIndicators(imagesToDisplay.size());
        if (!imagesToDisplay.isEmpty()) {
            // Jumps without animation. The dots are updated directly as well, since the page
            // callback may not fire when the page is already 0.
            viewPagerImages.setCurrentItem(0, false);
            updateDotIndicators(0);
        }
    }

    /**
     * Removes the old dots first. Zero or one image hides the row entirely, because a single dot
     * would carry no information.
     */
    private void setupDotIndicators(int count) {
        dotIndicatorLayout.removeAllViews();
        if (count <= 1) {
            dotIndicatorLayout.setVisibility(View.GONE);
            return;
        }
        dotIndicatorLayout.setVisibility(View.VISIBLE);
        for (int i = 0; i < count; i++) {
            ImageView dot = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // These margins are raw pixels, not dp, so the gap between dots varies with screen
            // density.
            params.setMargins(6, 0, 6, 0);
            params.gravity = android.view.Gravity.CENTER_VERTICAL;
            dot.setLayoutParams(params);
            dot.setImageResource(android.R.drawable.presence_invisible);
            if (i == 0) {
                // The first dot starts fully opaque to match page 0 of a newly set adapter.
                dot.setAlpha(1.0f);
            } else {
                dot.setAlpha(0.4f);
            }
            dotIndicatorLayout.addView(dot);
        }
    }

    /**
     * Dims every dot to 0.4 except the one at position; a position outside the range leaves all
     * dots dimmed.
     */
    private void updateDotIndicators(int position) {
        for (int i = 0; i < dotIndicatorLayout.getChildCount(); i++) {
            View dot = dotIndicatorLayout.getChildAt(i);
            dot.setAlpha(i == position ? 1.0f : 0.4f);
        }
    }

    /**
     * Returns the variant id currently targeted by the Favorite icon:
     * the user's actively-selected variant, the pre-selected variant the
     * activity was launched with, or 0 (product-level) when neither exists.
     */
    private int getCurrentVariantId() {
        if (selectedVariant != null) return selectedVariant.getVariantid();
        // The default of -1, or any non-positive id, falls through to 0, the product-level
        // favorite.
        if (preselectedVariantId > 0) return preselectedVariantId;
        return 0;
    }

    /**
     * Guests are shown an empty heart at once without a network call. For signed-in users the
     * heart changes only when a successful response comes back for the variant still targeted.
     */
    private void checkIfSaved(int productId, int variantId) {
        SessionManager session = new SessionManager(this);
        if (!session.isLoggedIn() || session.isGuest()) {
            isSaved = false;
            updateFavoriteIcon();
            return;
        }
        RetrofitClient.getApiService()
                .checkSaved(session.getUserId(), productId, variantId)
                .enqueue(new Callback<CheckSavedResponse>() {
                    @Override
                    public void onResponse(Call<CheckSavedResponse> call,
                                           Response<CheckSavedResponse> response) {
                        // Guard against stale responses that arrive after the
                        // user has already switched to a different variant.
                        if (getCurrentVariantId() != variantId) return;
                        // A failed or empty response keeps the current heart as it is, which is
                        // why onFailure does nothing.
                        if (response.isSuccessful() && response.body() != null) {
                            isSaved = response.body().isSaved();
                            updateFavoriteIcon();
                        }
                    }

                    @Override
                    public void onFailure(Call<CheckSavedResponse> call, Throwable t) {
                        // Silent fail
                    }
                });
    }

    private void updateFavoriteIcon() {
        // Filled when saved, outline when not; isSaved is the only input.
        btnFavorite.setImageResource(isSaved ? R.drawable.ic_favorite_filled : R.drawable.ic_favorite_border);
    }

    /**
     * Saving or removing is chosen from the current isSaved value. The heart only changes after
     * the server reports success, and only if the same variant is still targeted.
     */
    private void toggleFavorite() {
        if (currentProduct == null) return;
        SessionManager session = new SessionManager(this);
        if (!session.isLoggedIn() || session.isGuest()) {
            Toast.makeText(this, "Please login to save items", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }
        int userId = session.getUserId();
        // Uses the loaded product's id rather than the intent field, which is why the method
        // returns while currentProduct is null.
        int productId = currentProduct.getProductid();
        // Capture the variant at click time so a response that lands AFTER
        // the user has navigated to a different variant doesn't flip the
        // heart for the wrong variant.
        final int targetVariantId = getCurrentVariantId();
        if (isSaved) {
            RetrofitClient.getApiService().unsaveItem(userId, productId, targetVariantId)
                    .enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                if (getCurrentVariantId() == targetVariantId) {
                                    isSaved = false;
                                    updateFavoriteIcon();
                                }
                                // The toast appears even when the user has moved to another
                                // variant and the heart was therefore left alone.
                                Toast.makeText(ProductDetailActivity.this, "Removed from favorites", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ProductDetailActivity.this, "Failed to remove item", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                            Toast.makeText(ProductDetailActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            RetrofitClient.getApiService().saveItem(userId, productId, targetVariantId)
                    .enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                                if (getCurrentVariantId() == targetVariantId) {
                                    isSaved = true;
                                    updateFavoriteIcon();
                                }
                                Toast.makeText(ProductDetailActivity.this, "Added to favorites", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ProductDetailActivity.this, "Failed to save item", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                            Toast.makeText(ProductDetailActivity.this, "Network error", Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Used when the selected variant has no model. It asks the server for the product's colors,
     * lets the user pick one, syncs the main screen to that choice, and then requests the model
     * for that color name.
     */
    private void showColorSelectionForAR() {
        if (currentProduct == null) return;

        ApiService api = RetrofitClient.getApiService();

        api.getProductColors(currentProduct.getProductid()).enqueue(new Callback<List<ProductColor>>() {
            @Override
            public void onResponse(Call<List<ProductColor>> call,
                                   Response<List<ProductColor>> response) {
                // The reply can arrive after the user has left, and building a dialog on a
                // finishing activity would fail, so it is dropped.
                if (isFinishing() || isDestroyed()) return;

                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    List<ProductColor> colors = response.body();
                    String[] colorNames = new String[colors.size()];
                    int defaultIndex = 0;

                    // The loop does not break, so if several entries match the selected variant by
                    // id or by case-insensitive color name, the last match becomes the default.
                    for (int i = 0; i < colors.size(); i++) {
                        colorNames[i] = colors.get(i).getColor();
                        if (selectedVariant != null &&
                                (colors.get(i).getVariantid() == selectedVariant.getVariantid() ||
                                        (colors.get(i).getColor() != null && colors.get(i).getColor().equalsIgnoreCase(selectedVariant.getColor())))) {
                            defaultIndex = i;
                        }
                    }

                    // A one-element array lets the choice listener change the selection while the
                    // lambdas capture a final reference.
                    final int[] selectedIndexHolder = new int[]{defaultIndex};

                    new AlertDialog.Builder(ProductDetailActivity.this)
                            .setTitle("Select Color for AR")
                            .setSingleChoiceItems(colorNames, defaultIndex, (dialog, which) -> {
                                selectedIndexHolder[0] = which;
                            })
                            .setPositiveButton("Confirm", (dialog, which) -> {
                                // The chosen server color is matched to a loaded variant by id, or
                                // by case-insensitive color name, and the first match is selected,
                                // so the main screen shows the color being viewed in AR.
                                int idx = selectedIndexHolder[0];
                                if (idx >= 0 && idx < colors.size()) {
                                    ProductColor chosenColor = colors.get(idx);
                                    if (currentProduct != null && currentProduct.getVariants() != null) {
                                        for (ProductColor v : currentProduct.getVariants()) {
                                            if (v.getVariantid() == chosenColor.getVariantid() ||
                                                    (v.getColor() != null && v.getColor().equalsIgnoreCase(chosenColor.getColor()))) {
                                                onVariantSelected(v);
                                                break;
                                            }
                                        }
                                    }
                                }
                                // The model request goes by color name, not variant id, so even a
                                // color that matched no loaded variant can still be fetched.
                                String selectedColor = colorNames[selectedIndexHolder[0]];
                                fetchProductModelAndLaunchAR(selectedColor);
                            })
                            .setNegativeButton("Cancel", null)
                            .show();

                } else {
                    Toast.makeText(ProductDetailActivity.this, "No 3D models available for this product", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<ProductColor>> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(ProductDetailActivity.this, "Failed to load colors for AR", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only reached from the dialog, after currentProduct was found non-null. A response without a
     * model URL shows an error instead of starting a download.
     */
    private void fetchProductModelAndLaunchAR(String color) {
        ApiService api = RetrofitClient.getApiService();

        api.getProductModel(currentProduct.getProductid(), color).enqueue(new Callback<ProductModelResponse>() {
            @Override
            public void onResponse(Call<ProductModelResponse> call, Response<ProductModelResponse> response) {
                if (isFinishing() || isDestroyed()) return;

                if (response.isSuccessful() && response.body() != null && response.body().getModelUrl() != null) {
                    String modelUrl = response.body().getModelUrl();
                    startARWithModelDownload(modelUrl);
                } else {
                    Toast.makeText(ProductDetailActivity.this, "Failed to get model for this color", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ProductModelResponse> call, Throwable t) {
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(ProductDetailActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Rejects a blank URL. Among the ARCore states, only UNSUPPORTED_DEVICE_NOT_CAPABLE is blocked
     * here; every other availability state goes on to the download.
     */
    private void startARWithModelDownload(String modelUrl) {
        if (modelUrl == null || modelUrl.trim().isEmpty()) {
            Toast.makeText(this, "3D model is not available for this product", Toast.LENGTH_SHORT).show();
            return;
        }

        // Check if device supports ARCore
        com.google.ar.core.ArCoreApk.Availability availability =
                com.google.ar.core.ArCoreApk.getInstance().checkAvailability(this);

        if (availability == com.google.ar.core.ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE) {
            Toast.makeText(this, "Augmented Reality (AR) is not supported on this device.", Toast.LENGTH_LONG).show();
            return;
        }

        String resolvedUrl = modelUrl.trim();
        // Relative paths are joined to the fixed base address after dropping one leading slash, so
        // "/models/chair.glb" and "models/chair.glb" give the same result.
        if (!resolvedUrl.startsWith("http://") && !resolvedUrl.startsWith("https://")) {
            String baseUrl = "https://furniture-shop.example/";
            resolvedUrl = baseUrl + (resolvedUrl.startsWith("/") ? resolvedUrl.substring(1) : resolvedUrl);
        }

        // Dimensions fetching
        String length = currentProduct != null && currentProduct.getLength() != null ? currentProduct.getLength() : "50";
        // Each missing dimension defaults to "50". All three are passed as strings, and the AR
        // screen receives them unparsed.
        String width = currentProduct != null && currentProduct.getWidth() != null ? currentProduct.getWidth() : "50";
        String height = currentProduct != null && currentProduct.getHeight() != null ? currentProduct.getHeight() : "50";
        String productNameDisplay = currentProduct != null && currentProduct.getName() != null
                ? currentProduct.getName() : "Product";

        // An effectively-final copy, so the download callback lambda can capture it.
        String finalModelUrl = resolvedUrl;

        // ModelDownloader receives the resolved URL and a progress message naming the product. Its
        // callback opens ARActivity with the remote URL, the local file path and the dimensions,
        // but only if this activity is still alive by then.
        ModelDownloader.downloadAndLaunch(
                this,
                finalModelUrl,
                "Preparing 3D model for " + productNameDisplay,
                filePath -> {
                    if (!isFinishing() && !isDestroyed()) {
                        Intent intent = new Intent(
                                ProductDetailActivity.this, ARActivity.class);
                        intent.putExtra("model_url", finalModelUrl);
                        intent.putExtra("model_file_path", filePath.getAbsolutePath());
                        intent.putExtra("length", length);
                        intent.putExtra("width", width);
                        intent.putExtra("height", height);
                        startActivity(intent);
                    }
                });
    }

    private void showAddressRequiredDialog(SessionManager session) {
        // Shortcut that reserves a quantity of 1.
        showAddressRequiredDialog(session, 1);
    }

    /**
     * Carries the quantity chosen in the sheet through the address flow, so the hold requests that
     * amount once the address is saved.
     */
    private void showAddressRequiredDialog(SessionManager session, int selectedQuantity) {
        new AlertDialog.Builder(this)
                .setTitle("Address Required")
                .setMessage("You must provide a delivery address before you can reserve a product. Would you like to add your address now?")
                .setPositiveButton("Add Address", (dialog, which) -> {
                    showAddAddressInputDialog(session, selectedQuantity);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showAddAddressInputDialog(SessionManager session) {
        showAddAddressInputDialog(session, 1);
    }

    /**
     * Collects a free-text address and saves it through updateProfile, sending the session's
     * current name and phone back unchanged. Only after the server confirms does it store the
     * address locally and continue to the hold.
     */
    private void showAddAddressInputDialog(SessionManager session, int selectedQuantity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Enter Delivery Address");

        final android.widget.EditText input = new android.widget.EditText(this);
        input.setHint("House/Unit No., Street, Barangay, City");
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        input.setPadding(padding, padding, padding, padding);
        builder.setView(input);

        // The builder's buttons close the dialog on any tap, so an empty entry just shows the
        // toast and the user has to start over from Reserve.
        builder.setPositiveButton("Save & Reserve", (dialog, which) -> {
            String newAddress = input.getText().toString().trim();
            if (newAddress.isEmpty()) {
                Toast.makeText(this, "Address is required to make a reservation.", Toast.LENGTH_SHORT).show();
                return;
            }

            int userId = session.getUserId();
            ApiService api = RetrofitClient.getApiService();
            api.updateProfile(userId, session.getName(), session.getPhone(), newAddress).enqueue(new Callback<ApiResponse>() {
                @Override
                public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        // The address is stored in the session only after server success, so the
                        // next reservation skips the prompt; a failed save leaves the session
                        // untouched.
                        session.saveAddress(newAddress);
                        Toast.makeText(ProductDetailActivity.this, "Address saved successfully!", Toast.LENGTH_SHORT).show();
                        proceedToHoldAndReserve(session, selectedQuantity);
                    } else {
                        Toast.makeText(ProductDetailActivity.this, "Failed to save address. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<ApiResponse> call, Throwable t) {
                    Toast.makeText(ProductDetailActivity.this, "Network error saving address.", Toast.LENGTH_SHORT).show();
                }
            });
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    // ── Stock & Quantity Logic ──────────────────────────────────────────
    private void updateStockAndQuantity(int stockValue, String availabilityLabel) {
        currentStock = Math.max(0, stockValue);

        if (detailStock != null) {
            if (currentStock <= 0) {
                detailStock.setText("Out of Stock (" + availabilityLabel + ")");
                detailStock.setTextColor(android.graphics.Color.RED);
            } else {
                detailStock.setText(currentStock + " units (" + availabilityLabel + ")");
                detailStock.setTextColor(getResources().getColor(R.color.blue_dark));
            }
        }

        if (currentStock <= 0) {
            selectedQuantity = 0;
            if (btnAddToCart != null) {
                btnAddToCart.setEnabled(false);
            }
            if (btnReserve != null) {
                btnReserve.setEnabled(false);
                btnReserve.setText("Out of Stock");
            }
        } else {
            // Any positive stock resets the quantity to 1 and re-enables both buttons, so
            // switching from a sold-out color to one in stock restores the actions.
            selectedQuantity = 1;
            if (btnAddToCart != null) {
                btnAddToCart.setEnabled(true);
            }
            if (btnReserve != null) {
                btnReserve.setEnabled(true);
                btnReserve.setText(R.string.btn_reserve);
            }
        }
    }

    /**
     * Requires a signed-in, non-guest user and stock above zero before building the sheet. Unit
     * price, image and labels come from the selected variant, or from the product when there is
     * none.
     */
    private void showQuantityBottomSheet(boolean isReserve) {
        SessionManager session = new SessionManager(this);
        if (!session.isLoggedIn() || session.isGuest()) {
            Toast.makeText(this, isReserve ? "Please login to reserve items" : "Please login to add items to cart", Toast.LENGTH_SHORT).show();
            startActivity(new Intent(this, LoginActivity.class));
            return;
        }

        if (currentStock <= 0) {
            Toast.makeText(this, "This item is currently out of stock", Toast.LENGTH_SHORT).show();
            return;
        }

        com.google.android.material.bottomsheet.BottomSheetDialog dialog =
                new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        View sheetView = android.view.LayoutInflater.from(this)
                .inflate(R.layout.bottom_sheet_add_to_cart, null);
        dialog.setContentView(sheetView);

        // Make the default sheet background transparent
        dialog.setOnShowListener(d -> {
            // The Material sheet container only exists once the dialog is showing, so its
            // background is cleared in the show listener to let the inflated layout's own shape
            // show through.
            View bottomSheet = dialog.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundResource(android.R.color.transparent);
            }
        });

        ImageView imgProduct = sheetView.findViewById(R.id.iv_sheet_product_image);
        TextView tvName = sheetView.findViewById(R.id.tv_sheet_product_name);
        TextView tvVariant = sheetView.findViewById(R.id.tv_sheet_variant_color);
        TextView tvPrice = sheetView.findViewById(R.id.tv_sheet_unit_price);
        TextView tvStockHint = sheetView.findViewById(R.id.tv_sheet_stock_hint);
        TextView tvQty = sheetView.findViewById(R.id.tv_sheet_quantity);
        TextView tvSubtotalLabel = sheetView.findViewById(R.id.tv_sheet_subtotal_label);
        TextView tvSubtotal = sheetView.findViewById(R.id.tv_sheet_subtotal);
        LinearLayout layoutDownpayment = sheetView.findViewById(R.id.layout_sheet_downpayment);
        TextView tvDownpayment = sheetView.findViewById(R.id.tv_sheet_downpayment);
        ImageButton btnMinus = sheetView.findViewById(R.id.btn_sheet_qty_minus);
        ImageButton btnPlus = sheetView.findViewById(R.id.btn_sheet_qty_plus);
        Button btnConfirm = sheetView.findViewById(R.id.btn_sheet_confirm_add);
        ImageView btnClose = sheetView.findViewById(R.id.btn_close_cart_sheet);

        // Populate product info
        tvName.setText(currentProduct != null ? currentProduct.getName() : "Product");
        // The same variant label is shown in the sheet and sent with the cart request.
        String variantName = (selectedVariant != null && selectedVariant.getColor() != null)
                ? selectedVariant.getColor() : "Default";
        tvVariant.setText("Variant: " + variantName);

        // Unit price is the discounted price of the selected variant, or of the product
        String unitPriceStr;
        // Uses the discounted price even when no sale is active, so the sheet depends on the API
        // filling that field with the effective price.
        if (selectedVariant != null) {
            unitPriceStr = selectedVariant.getDiscountedPrice();
        } else {
            unitPriceStr = currentProduct != null ? currentProduct.getDiscountedPrice() : "0.00";
        }
        double unitPrice = 0.0;
        if (unitPriceStr != null) {
            // Strips everything except digits and dots before parsing. For example "₱1,250.50"
            // becomes "1250.50", which parses to 1250.5; anything that still fails to parse, such
            // as "1.250.00", leaves 0.0.
            try { unitPrice = Double.parseDouble(unitPriceStr.replaceAll("[^\\d.]", "")); } catch (Exception ignored) {}
        }
        final double finalUnitPrice = unitPrice;

        // Groups thousands with two decimals, so 1250.5 shows as "1,250.50".
        java.text.DecimalFormat df = new java.text.DecimalFormat("#,##0.00");
        tvPrice.setText("Php " + df.format(finalUnitPrice));
        tvStockHint.setText(currentStock + " available in stock");

        // Load image into sheet
        String imgUrl = (selectedVariant != null && selectedVariant.getImage() != null && !selectedVariant.getImage().isEmpty())
                ? selectedVariant.getImage()
                : (carouselImages != null && !carouselImages.isEmpty() ? carouselImages.get(0) : null);
        // A relative image path gets the same base address as model URLs; with no image at all,
        // the placeholder drawable is shown.
        if (imgUrl != null && !imgUrl.isEmpty()) {
            if (!imgUrl.startsWith("http://") && !imgUrl.startsWith("https://")) {
                imgUrl = "https://furniture-shop.example/" + imgUrl;
            }
            com.bumptech.glide.Glide.with(this)
                    .load(imgUrl)
                    .centerCrop()
                    .placeholder(R.drawable.home)
                    .error(R.drawable.home)
                    .into(imgProduct);
        } else {
            imgProduct.setImageResource(R.drawable.home);
        }

        // Show/hide subtotal vs reserve-specific layout
        if (isReserve) {
            // Reserve mode — total price + 30% downpayment
            if (tvSubtotalLabel != null) tvSubtotalLabel.setText("Total Price");
            // The down-payment row is only visible in reserve mode; in cart mode the button reads
            // as adding to a reservation list.
            if (layoutDownpayment != null) layoutDownpayment.setVisibility(View.VISIBLE);
            btnConfirm.setText("Proceed to Reservation");
        } else {
            if (tvSubtotalLabel != null) tvSubtotalLabel.setText("Subtotal");
            if (layoutDownpayment != null) layoutDownpayment.setVisibility(View.GONE);
            btnConfirm.setText("Add to Reservation List");
        }

        // Mutable quantity inside this dialog scope
        final int[] qty = {1};

        // Update labels
        Runnable updateSubtotal = () -> {
            // Recomputes the subtotal from the current count. For example, a unit price of 1250.5
            // and quantity 3 give "Php 3,751.50", and in reserve mode a down payment of 30%, "Php
            // 1,125.45".
            tvQty.setText(String.valueOf(qty[0]));
            double sub = finalUnitPrice * qty[0];
            tvSubtotal.setText("Php " + df.format(sub));
            // Update downpayment when reserve quantity changes
            if (isReserve && tvDownpayment != null) {
                tvDownpayment.setText("Php " + df.format(sub * 0.30));
            }
        };
        // Run once so the sheet opens showing quantity 1 and its subtotal.
        updateSubtotal.run();

        btnMinus.setOnClickListener(v -> {
            // The quantity never drops below 1.
            if (qty[0] > 1) { qty[0]--; updateSubtotal.run(); }
        });
        btnPlus.setOnClickListener(v -> {
            // The cap reads currentStock at tap time, so a stock change from a background refresh
            // while the sheet is open shifts the limit.
            if (qty[0] < currentStock) { qty[0]++; updateSubtotal.run(); }
            else Toast.makeText(ProductDetailActivity.this,
                    "Maximum available stock is " + currentStock, Toast.LENGTH_SHORT).show();
        });

        btnClose.setOnClickListener(v -> dialog.dismiss());

        btnConfirm.setOnClickListener(v -> {
            if (isReserve) {
                // A null, blank or "No address set" address counts as missing and sends the user
                // to the address prompt first.
                String address = session.getAddress();
                boolean needsAddress = (address == null
                        || address.trim().isEmpty()
                        || "No address set".equalsIgnoreCase(address.trim()));
                // The sheet is closed before any follow-up dialog, so only one dialog is on
                // screen.
                dialog.dismiss();
                if (needsAddress) {
                    showAddressRequiredDialog(session, qty[0]);
                } else {
                    proceedToHoldAndReserve(session, qty[0]);
                }
            } else {
                // Add to Cart API call
                btnConfirm.setEnabled(false);
                // The button stays disabled for the whole request to block repeat submits; both
                // callbacks close the sheet, so it is never re-enabled.
                btnConfirm.setText("Adding...");

                // Falls back to the intent's product id if details never loaded, and sends variant
                // id 0 when there is no variant.
                int cartProdId = currentProduct != null ? currentProduct.getProductid() : productId;
                int cartVarId = selectedVariant != null ? selectedVariant.getVariantid() : 0;

                RetrofitClient.getApiService().addToCart(
                        session.getUserId(), cartProdId, cartVarId, variantName, qty[0]
                ).enqueue(new Callback<CartResponse>() {
                    @Override
                    public void onResponse(Call<CartResponse> call, Response<CartResponse> response) {
                        if (dialog.isShowing()) dialog.dismiss();
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            String msg = response.body().getMessage() != null
                                    ? response.body().getMessage() : "Added to reservation list!";
                            Toast.makeText(ProductDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
                            // Refreshes the badge only after a confirmed add.
                            fetchCartCount();
                        } else {
                            // Shows the server's error text when the body has one, and a generic
                            // message otherwise.
                            String errMsg = (response.body() != null && response.body().getError() != null)
                                    ? response.body().getError() : "Failed to add to reservation list";
                            Toast.makeText(ProductDetailActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<CartResponse> call, Throwable t) {
                        if (dialog.isShowing()) dialog.dismiss();
                        Toast.makeText(ProductDetailActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });

        dialog.show();
    }

    // ── Fetch Cart Badge Count ──────────────────────────────────────────────
    private void fetchCartCount() {
        // Guests never call the API and simply have the badge hidden. For signed-in users the
        // badge reflects getTotalItems from the cart response.
        SessionManager session = new SessionManager(this);
        if (!session.isLoggedIn() || session.isGuest()) {
            if (tvCartBadge != null) tvCartBadge.setVisibility(View.GONE);
            return;
        }
        RetrofitClient.getApiService().getCart(session.getUserId())
                .enqueue(new Callback<CartResponse>() {
                    @Override
                    public void onResponse(Call<CartResponse> call, Response<CartResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            int total = response.body().getTotalItems();
                            if (total > 0 && tvCartBadge != null) {
                                // For example, a total of 150 shows "99+", while 7 shows "7".
                                tvCartBadge.setText(total > 99 ? "99+" : String.valueOf(total));
                                tvCartBadge.setVisibility(View.VISIBLE);
                            } else if (tvCartBadge != null) {
                                tvCartBadge.setVisibility(View.GONE);
                            }
                        } else if (tvCartBadge != null) {
                            tvCartBadge.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(Call<CartResponse> call, Throwable t) {
                        if (tvCartBadge != null) tvCartBadge.setVisibility(View.GONE);
                    }
                });
    }

    private void proceedToHoldAndReserve(SessionManager session) {
        // Shortcut that holds a quantity of 1.
        proceedToHoldAndReserve(session, 1);
    }

    /**
     * Asks the server to hold stock for the chosen variant and quantity. On success it passes the
     * hold id, its expiry and the computed prices to ReservationActivity; on failure it reads the
     * error body to tell a suspended account or a cooldown apart from a plain refusal.
     */
    private void proceedToHoldAndReserve(SessionManager session, int quantity) {
        if (currentProduct == null) return;

        int prodId = currentProduct.getProductid();
        // With no selected variant, the hold is requested for variant 0 under the color "Default".
        int variantid = selectedVariant != null ? selectedVariant.getVariantid() : 0;
        String colorName = (selectedVariant != null && selectedVariant.getColor() != null)
                ? selectedVariant.getColor()
                : "Default";

        // Use discounted price if a sale is active on the selected variant
        String priceInfoStr = selectedVariant != null
                ? selectedVariant.getDiscountedPrice()
                : currentProduct.getDiscountedPrice();
        double unitPrice = 0.0;
        if (priceInfoStr != null) {
            // Same parsing as the quantity sheet: non-numeric characters are stripped, and an
            // unparsable price becomes 0.0.
            try { unitPrice = Double.parseDouble(priceInfoStr.replaceAll("[^\\d.]", "")); } catch (Exception ignored) {}
        }

        // Total amount for the chosen quantity (at least 1) and 30% minimum down payment
        final int finalQty = Math.max(1, quantity);
        // The quantity is raised to at least 1. For example, unit price 1250.5 with quantity 2
        // gives a total of 2501.0 and a minimum down payment of 750.3.
        final double finalUnitPrice = unitPrice;
        double totalPrice = unitPrice * finalQty;
        double minDownPayment = totalPrice * 0.3;

        // The button shows progress while the hold is pending; both callbacks set its default
        // label back and re-enable it.
        btnReserve.setEnabled(false);
        btnReserve.setText("Holding item...");

        // Proceed directly to Hold
        RetrofitClient.getApiService().holdReservation(
                session.getUserId(),
                prodId,
                variantid,
                colorName,
                finalQty
        ).enqueue(new Callback<HoldResponse>() {
            @Override
            public void onResponse(Call<HoldResponse> call, Response<HoldResponse> response) {
                btnReserve.setEnabled(true);
                btnReserve.setText(R.string.btn_reserve);

                // Passes on the server's hold id and seconds to expiry, so the reservation screen
                // can track how long the hold lasts.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    HoldResponse holdData = response.body();

                    Intent intent = new Intent(ProductDetailActivity.this, ReservationActivity.class);
                    intent.putExtra("product_id", prodId);
                    intent.putExtra("product_name", currentProduct.getName());

                    intent.putExtra("hold_id", holdData.getHoldId());
                    intent.putExtra("expires_in_seconds", holdData.getExpiresInSeconds());

                    // The server's variant id and color win when present; otherwise the values
                    // sent in the request are used.
                    intent.putExtra("variant_id",
                            holdData.getVariantId() > 0 ? holdData.getVariantId() : variantid);

                    intent.putExtra("selected_color",
                            holdData.getColor() != null ? holdData.getColor() : colorName);

                    intent.putExtra("quantity", finalQty);
                    intent.putExtra("unit_price", String.valueOf(finalUnitPrice));
                    // product_price and total_price both carry the total for the whole quantity,
                    // while unit_price keeps the single-item price.
                    intent.putExtra("product_price", String.valueOf(totalPrice));
                    intent.putExtra("total_price", String.valueOf(totalPrice));
                    intent.putExtra("min_down_payment", String.valueOf(minDownPayment));

                    startActivity(intent);

                } else {
                    // Used when the error body has no "error" field or cannot be read as JSON.
                    String errorMsg = "This item is currently being reserved by another customer or is out of stock.";
                    okhttp3.ResponseBody errorBody = response.errorBody();
                    boolean isBanned = false;
                    boolean isCooldown = false;

                    if (errorBody != null) {
                        try {
                            // An OkHttp response body can only be read once. The JSON may also
                            // carry "is_banned" or "is_cooldown" flags, which pick the dialog
                            // shown below.
                            String strErr = response.errorBody().string();
                            org.json.JSONObject jsonErr = new org.json.JSONObject(strErr);
                            if (jsonErr.has("error")) {
                                errorMsg = jsonErr.getString("error");
                            }
                            if (jsonErr.optBoolean("is_banned", false)) {
                                isBanned = true;
                            }
                            if (jsonErr.optBoolean("is_cooldown", false)) {
                                isCooldown = true;
                            }
                        } catch (Exception ignored) {}
                    } else if (response.body() != null && response.body().getError() != null) {
                        // Only reached when there is no error body, which would mean a 2xx reply
                        // whose success flag was false.
                        errorMsg = response.body().getError();
                    }

                    // A suspended account gets a dialog that cannot be cancelled; OK logs the user
                    // out and starts the login screen as a new task with the back stack cleared.
                    if (isBanned) {
                        new AlertDialog.Builder(ProductDetailActivity.this)
                                .setTitle("Account Suspended")
                                .setMessage(errorMsg)
                                .setCancelable(false)
                                .setPositiveButton("OK", (dialog, which) -> {
                                    new SessionManager(ProductDetailActivity.this).logoutUser();
                                    Intent i = new Intent(ProductDetailActivity.this, LoginActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    finish();
                                })
                                .show();
                    } else if (isCooldown) {
                        new AlertDialog.Builder(ProductDetailActivity.this)
                                .setTitle("Reservation Cooldown Active")
                                .setMessage(errorMsg)
                                .setPositiveButton("OK", null)
                                .show();
                    } else {
                        // For a plain refusal, the product is reloaded so the stock and button
                        // state reflect whatever caused the hold to fail.
                        Toast.makeText(ProductDetailActivity.this, errorMsg, Toast.LENGTH_LONG).show();
                        fetchProductDetail(productId);
                    }
                }
            }

            @Override
            public void onFailure(Call<HoldResponse> call, Throwable t) {
                // On a network failure the button is restored so the user can try the hold again.
                btnReserve.setEnabled(true);
                btnReserve.setText(R.string.btn_reserve);
                Toast.makeText(ProductDetailActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
