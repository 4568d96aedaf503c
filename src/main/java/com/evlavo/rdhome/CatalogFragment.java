/*
 * Shows the product catalog as a two-column grid, with a row of filter chips, a search box, a sort
 * sheet and a cart badge. fetchCategories builds the chips (All as -1, On Sale as -2, then one per
 * server category), and loadProductsForCurrentFilter then picks one of three product requests from
 * currentFilterId. Each successful reply replaces allProducts, and filterProducts derives the
 * visible list from it. It applies the search text and then currentSortOrder, and updates the
 * counters and the empty state. Search edits and sort changes only re-run filterProducts on the
 * cached list, while chip taps, reset and pull-to-refresh issue a new request.
 */
package com.evlavo.rdhome;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CatalogFragment extends Fragment {

    private RecyclerView recyclerViewCatalog;
    private EditText searchBar;
    private ImageView btnClearSearch;
    private SwipeRefreshLayout swipeRefreshLayout;

    private View layoutEmptyState;
    private TextView btnResetFilters;

    // Custom Filtering Chip Controls
    private RecyclerView rvFilterChips;
    /**
     * Its click callback writes the tapped chip's id into currentFilterId and reloads, so the chip
     * list and the product request always follow the same id.
     */
    private CatalogFilterChipAdapter filterChipAdapter;
    
    // Header Controls
    private TextView tvProductCount;
    private TextView tvSortStatus;
    private View btnSort;
    private TextView tvSortLabel;
    private ImageView ivSortIcon;
    private ImageView ivSortArrow;

    // Bottom Sheet Sort States
    public static final int SORT_DEFAULT = 0;
    public static final int SORT_PRICE_LOW_TO_HIGH = 1;
    public static final int SORT_PRICE_HIGH_TO_LOW = 2;

    private ApiService apiService;
    private ProductAdapter productAdapter;
    /**
     * Starts empty and is replaced by the response body in fetchCategories only when the category
     * request succeeds.
     */
    private List<Category> categoryList = new ArrayList<>();
    /**
     * Last product list received for the current filter, before search or sort; filterProducts
     * reads it each time and never changes it, so search and sort can be reapplied without a new
     * request.
     */
    private List<Product> allProducts = new ArrayList<>();
    /**
     * The value -2 selects the On Sale request, and any other value is sent as a category id to
     * getProductsByCategory.
     */
    private int currentFilterId = -1; // -1 = ALL
    /**
     * Keeps the category id from the arguments; only its copy in currentFilterId drives loading
     * and chip selection.
     */
    private int initialCategoryId = -1;
    /**
     * Holds one of the three SORT_ constants and is the only UI state written to the saved
     * instance state.
     */
    private int currentSortOrder = SORT_DEFAULT;

    private TextView tvCatalogCartBadge;

    /**
     * A categoryId of -1 leaves the fragment on the All filter, because onCreateView copies only
     * other values into currentFilterId.
     */
    public static CatalogFragment newInstance(int categoryId) {
        CatalogFragment fragment = new CatalogFragment();
        Bundle args = new Bundle();
        args.putInt("category_id", categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Saved sort order and argument category are read before any adapter or button is set up, so
     * the chip selection and sort button are already correct when first drawn.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_catalog, container, false);        // Restore saved sorting sort state if any
        if (savedInstanceState != null) {
            currentSortOrder = savedInstanceState.getInt("current_sort_order", SORT_DEFAULT);
        }

        // Read category filter argument
        if (getArguments() != null) {
            // A missing argument gives -1, the same as All.
            initialCategoryId = getArguments().getInt("category_id", -1);
            if (initialCategoryId != -1) {
                currentFilterId = initialCategoryId; // Set active filter to selected category!
            }
        }        apiService = RetrofitClient.getApiService();

        // Find views
        searchBar = view.findViewById(R.id.search_bar);
        btnClearSearch = view.findViewById(R.id.btn_clear_search);
        tvProductCount = view.findViewById(R.id.tv_product_count);
        tvSortStatus = view.findViewById(R.id.tv_sort_status);
        btnSort = view.findViewById(R.id.btn_sort);
        tvSortLabel = view.findViewById(R.id.tv_sort_label);
        ivSortIcon = view.findViewById(R.id.iv_sort_icon);
        ivSortArrow = view.findViewById(R.id.iv_sort_arrow);
        rvFilterChips = view.findViewById(R.id.rv_catalog_filter_chips);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        recyclerViewCatalog = view.findViewById(R.id.recyclerViewCatalog);
        layoutEmptyState = view.findViewById(R.id.layout_empty_state);
        btnResetFilters = view.findViewById(R.id.btn_reset_filters);

        // Setup Cart Icon listener
        View btnCartIcon = view.findViewById(R.id.btn_catalog_cart);
        // Hidden or shown later by fetchCartCount, which runs on every resume.
        tvCatalogCartBadge = view.findViewById(R.id.tv_catalog_cart_badge);
        if (btnCartIcon != null) {
            btnCartIcon.setOnClickListener(v -> {
                Intent intent = new Intent(getContext(), CartActivity.class);
                startActivity(intent);
            });
        }

        // Setup RecyclerView with 2 columns grid layout
        recyclerViewCatalog.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // Starts empty; filterProducts fills it with setProductList once a product response
        // arrives.
        productAdapter = new ProductAdapter(new ArrayList<>());
        recyclerViewCatalog.setAdapter(productAdapter);

        // Setup Horizontal Filter Chips RecyclerView
        rvFilterChips.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Tapping a chip fetches from the server again rather than filtering allProducts, because
        // each filter has its own request.
        filterChipAdapter = new CatalogFilterChipAdapter(new ArrayList<>(), item -> {
            currentFilterId = item.getId();
            loadProductsForCurrentFilter();
        });
        filterChipAdapter.setSelectedId(currentFilterId); // Honor the selected category id populated from args!
        rvFilterChips.setAdapter(filterChipAdapter);

        // Clear search text button
        btnClearSearch.setOnClickListener(v -> searchBar.setText(""));

        // Sort Bottom Sheet trigger listener
        btnSort.setOnClickListener(v -> showSortBottomSheetDialog());
        // Must run after btnSort and the sort views are found, since updateSortButtonUI returns
        // early while btnSort is null.
        updateSortButtonUI();

        // Clear all filters / reset button
        btnResetFilters.setOnClickListener(v -> {
            // Setting the text fires the TextWatcher below, which re-filters the old list once
            // before the reload replaces it.
            searchBar.setText("");
            currentFilterId = -1;
            currentSortOrder = SORT_DEFAULT;
            updateSortButtonUI();
            filterChipAdapter.setSelectedId(currentFilterId);
            loadProductsForCurrentFilter();
        });

        // Search bar text change listener for real-time filtering (name match)
        searchBar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is visible only while there is text to clear.
                if (s.length() > 0) {
                    btnClearSearch.setVisibility(View.VISIBLE);
                } else {
                    btnClearSearch.setVisibility(View.GONE);
                }
                // Runs on every keystroke against the cached allProducts, with no network request.
                filterProducts(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Pull to refresh listener
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // Reloads products for the selected chip only; the chip row itself is not fetched
            // again.
            loadProductsForCurrentFilter();
        });

        // Fetch Categories and products
        fetchCategories();

        return view;
    }

    /**
     * Always builds the two fixed chips first, so All stays at index 0 and On Sale at index 1
     * whatever the server returns.
     */
    private void fetchCategories() {
        apiService.getCategories().enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(Call<List<Category>> call, Response<List<Category>> response) {
                List<CatalogFilterItem> items = new ArrayList<>();
                // Add "All" filter at index 0
                items.add(new CatalogFilterItem(-1, "All"));
                
                // Add Pinned "🔥 On Sale" filter (immediately after ALL)
                items.add(new CatalogFilterItem(-2, "🔥 On Sale"));

                // Server categories are appended only on a successful non-null body, so an error
                // reply still leaves All and On Sale.
                if (response.isSuccessful() && response.body() != null) {
                    categoryList = response.body();
                    for (Category category : categoryList) {
                        items.add(new CatalogFilterItem(category.getProductcategoryid(), category.getCategory()));
                    }
                }
                
                filterChipAdapter.setItems(items);
                filterChipAdapter.setSelectedId(currentFilterId); // Keep initial category ID selected!
                
                // Scroll to selected item if passed
                int selIndex = 0;
                // Finds the chip matching currentFilterId; if none matches, selIndex stays 0 and
                // no scroll happens. Example: with an argument category at index 4, the row
                // scrolls to show the fifth chip.
                for (int i = 0; i < items.size(); i++) {
                    if (items.get(i).getId() == currentFilterId) {
                        selIndex = i;
                        break;
                    }
                }
                if (selIndex > 0) {
                    rvFilterChips.scrollToPosition(selIndex);
                }

                // Products are requested only after the chips are set, so the first load uses the
                // already selected filter.
                loadProductsForCurrentFilter();
            }

            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {
                // On a network failure only the two fixed chips are shown, and products still load
                // for whatever currentFilterId holds.
                List<CatalogFilterItem> items = new ArrayList<>();
                items.add(new CatalogFilterItem(-1, "All"));
                items.add(new CatalogFilterItem(-2, "🔥 On Sale"));
                filterChipAdapter.setItems(items);
                loadProductsForCurrentFilter();
            }
        });
    }

    /**
     * Single dispatch point for every reload: chip taps, reset, pull-to-refresh and the end of
     * fetchCategories all go through here.
     */
    private void loadProductsForCurrentFilter() {
        if (currentFilterId == -1) {
            fetchProducts();
        } else if (currentFilterId == -2) {
            fetchDealsProducts();
        } else {
            fetchProductsByCategory(currentFilterId);
        }
    }

    /**
     * Turns the refresh spinner on before the request; every callback path that proceeds turns it
     * off again.
     */
    private void fetchProducts() {
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
        apiService.getProducts().enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                // An answer for a chip no longer selected is dropped; the selected chip's own load follows.
                if (currentFilterId != -1) return;
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null) {
                    // Replaced wholesale, then filterProducts re-applies the current search text
                    // and sort order.
                    allProducts = response.body();
                    filterProducts(searchBar.getText().toString()); // Apply any search query active
                } else {
                    // The getContext check skips the toast when the fragment is no longer attached
                    // by the time the reply arrives.
                    if (getContext() != null) Toast.makeText(getContext(), "Failed to load products", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                // On failure allProducts is left as it was, so the grid keeps its previous
                // contents.
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                if (getContext() != null) Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchDealsProducts() {
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
        // Same flow as fetchProducts, but the response is kept only while On Sale (-2) is still
        // the selected chip.
        apiService.getDealsProducts(1).enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                if (currentFilterId != -2) return;
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null) {
                    allProducts = response.body();
                    filterProducts(searchBar.getText().toString());
                } else {
                    if (getContext() != null) Toast.makeText(getContext(), "Failed to load deals", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                if (getContext() != null) Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void fetchProductsByCategory(int categoryId) {
        if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(true);
        apiService.getProductsByCategory(categoryId).enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call, Response<List<Product>> response) {
                // categoryId is the value captured when the request was made, so a reply for a
                // category the user has since left is ignored.
                if (currentFilterId != categoryId) return;
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                if (response.isSuccessful() && response.body() != null) {
                    allProducts = response.body();
                    filterProducts(searchBar.getText().toString());
                } else {
                    if (getContext() != null) Toast.makeText(getContext(), "Failed to load category products", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                if (getContext() != null) Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only the sort order survives recreation; the filter is read again from the arguments and the
     * products are fetched again.
     */
    @Override
    public void onSaveInstanceState(@androidx.annotation.NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("current_sort_order", currentSortOrder);
    }

    /**
     * Re-sorts the cached list with the current search text, without a request, then jumps to the
     * top so the new first item is visible.
     */
    private void setSortOrder(int newOrder) {
        currentSortOrder = newOrder;
        updateSortButtonUI();
        if (searchBar != null) {
            filterProducts(searchBar.getText().toString());
        }
        if (recyclerViewCatalog != null) {
            recyclerViewCatalog.scrollToPosition(0);
        }
    }

    /**
     * Returns early before the views exist or when detached, because requireContext would
     * otherwise throw.
     */
    private void updateSortButtonUI() {
        if (getContext() == null || btnSort == null) return;

        // A price sort marks the button as selected with a white label and icon; the default case
        // restores the plain Sort label and colors.
        if (currentSortOrder == SORT_PRICE_LOW_TO_HIGH) {
            btnSort.setBackgroundResource(R.drawable.bg_filter_chip_selected);
            tvSortLabel.setText("Price: Low to High");
            tvSortLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
            ivSortIcon.setImageResource(R.drawable.ic_sort_asc);
            ivSortIcon.setImageTintList(ContextCompat.getColorStateList(requireContext(), R.color.white));
            ivSortArrow.setImageTintList(ContextCompat.getColorStateList(requireContext(), R.color.white));
        } else if (currentSortOrder == SORT_PRICE_HIGH_TO_LOW) {
            btnSort.setBackgroundResource(R.drawable.bg_filter_chip_selected);
            tvSortLabel.setText("Price: High to Low");
            tvSortLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
            ivSortIcon.setImageResource(R.drawable.ic_sort_desc);
            ivSortIcon.setImageTintList(ContextCompat.getColorStateList(requireContext(), R.color.white));
            ivSortArrow.setImageTintList(ContextCompat.getColorStateList(requireContext(), R.color.white));
        } else {
            // Default sort
            btnSort.setBackgroundResource(R.drawable.bg_filter_chip_unselected);
            tvSortLabel.setText("Sort");
            tvSortLabel.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary));
            ivSortIcon.setImageResource(R.drawable.ic_sort);
            ivSortIcon.setImageTintList(ContextCompat.getColorStateList(requireContext(), R.color.text_primary));
            ivSortArrow.setImageTintList(ContextCompat.getColorStateList(requireContext(), R.color.gray_item));
        }
    }

    /**
     * Builds a new sheet each time it opens, so the check marks and colors always reflect the
     * currentSortOrder at that moment.
     */
    private void showSortBottomSheetDialog() {
        if (getContext() == null) return;
        BottomSheetDialog dialog = new BottomSheetDialog(requireContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.bottom_sheet_sort, null);
        dialog.setContentView(view);

        // Make BottomSheet background transparent
        dialog.setOnShowListener(dialogInterface -> {
            // Replaces the sheet container's background with transparent, leaving only the
            // inflated layout's own background visible.
            View bottomSheet = dialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                bottomSheet.setBackgroundResource(android.R.color.transparent);
            }
        });

        // Bind controls
        View btnClose = view.findViewById(R.id.btn_close_sort_sheet);
        View layoutDefault = view.findViewById(R.id.layout_sort_option_default);
        View layoutLowHigh = view.findViewById(R.id.layout_sort_option_low_high);
        View layoutHighLow = view.findViewById(R.id.layout_sort_option_high_low);

        ImageView ivCheckDefault = view.findViewById(R.id.iv_check_default);
        ImageView ivCheckLowHigh = view.findViewById(R.id.iv_check_low_high);
        ImageView ivCheckHighLow = view.findViewById(R.id.iv_check_high_low);

        TextView tvTitleDefault = view.findViewById(R.id.tv_title_default);
        TextView tvTitleLowHigh = view.findViewById(R.id.tv_title_low_high);
        TextView tvTitleHighLow = view.findViewById(R.id.tv_title_high_low);

        // The current option's title is drawn in colorPrimary and the others in colorText.
        int colorPrimary = ContextCompat.getColor(requireContext(), R.color.blue_dark);
        int colorText = ContextCompat.getColor(requireContext(), R.color.text_primary);

        // Highlight the current sort option
        ivCheckDefault.setVisibility(currentSortOrder == SORT_DEFAULT ? View.VISIBLE : View.GONE);
        ivCheckLowHigh.setVisibility(currentSortOrder == SORT_PRICE_LOW_TO_HIGH ? View.VISIBLE : View.GONE);
        ivCheckHighLow.setVisibility(currentSortOrder == SORT_PRICE_HIGH_TO_LOW ? View.VISIBLE : View.GONE);

        tvTitleDefault.setTextColor(currentSortOrder == SORT_DEFAULT ? colorPrimary : colorText);
        tvTitleLowHigh.setTextColor(currentSortOrder == SORT_PRICE_LOW_TO_HIGH ? colorPrimary : colorText);
        tvTitleHighLow.setTextColor(currentSortOrder == SORT_PRICE_HIGH_TO_LOW ? colorPrimary : colorText);

        // Handlers
        if (btnClose != null) {
            btnClose.setOnClickListener(v -> dialog.dismiss());
        }

        // Each option closes the sheet first and then applies the order, so the grid update
        // happens behind a dismissed dialog.
        layoutDefault.setOnClickListener(v -> {
            dialog.dismiss();
            setSortOrder(SORT_DEFAULT);
        });

        layoutLowHigh.setOnClickListener(v -> {
            dialog.dismiss();
            setSortOrder(SORT_PRICE_LOW_TO_HIGH);
        });

        layoutHighLow.setOnClickListener(v -> {
            dialog.dismiss();
            setSortOrder(SORT_PRICE_HIGH_TO_LOW);
        });

        dialog.show();
    }

    /**
     * Rebuilds the visible list from allProducts: name search, then sort, then the adapter, the
     * two counters and the empty-state toggle.
     */
    private void filterProducts(String query) {
        List<Product> filteredList = new ArrayList<>();
        if (allProducts != null) {
            // Example: a query of "  Lamp " becomes "lamp" and matches "Desk LAMP"; an all-space
            // query matches every product.
            String trimmedQuery = query != null ? query.trim().toLowerCase() : "";
            for (Product product : allProducts) {
                // Products with a null name are left out even when the query is empty, so the
                // count can be lower than allProducts.size().
                if (product != null && product.getName() != null) {
                    if (trimmedQuery.isEmpty() || product.getName().toLowerCase().contains(trimmedQuery)) {
                        filteredList.add(product);
                    }
                }
            }
        }

        // Apply Sorting Filter
        if (currentSortOrder == SORT_PRICE_LOW_TO_HIGH) {
            // Ties on getEffectivePrice fall back to getEffectiveMaxPrice, then to a
            // case-insensitive name compare. Example: both at 10 with max prices 15 and 20, the 15
            // one comes first.
            Collections.sort(filteredList, (p1, p2) -> {
                int priceCompare = Double.compare(p1.getEffectivePrice(), p2.getEffectivePrice());
                if (priceCompare == 0) {
                    priceCompare = Double.compare(p1.getEffectiveMaxPrice(), p2.getEffectiveMaxPrice());
                }
                if (priceCompare == 0 && p1.getName() != null && p2.getName() != null) {
                    return p1.getName().compareToIgnoreCase(p2.getName());
                }
                return priceCompare;
            });
        } else if (currentSortOrder == SORT_PRICE_HIGH_TO_LOW) {
            // Prices compare with the arguments swapped, but a full price tie still orders names A
            // to Z, as in the ascending sort.
            Collections.sort(filteredList, (p1, p2) -> {
                int priceCompare = Double.compare(p2.getEffectivePrice(), p1.getEffectivePrice());
                if (priceCompare == 0) {
                    priceCompare = Double.compare(p2.getEffectiveMaxPrice(), p1.getEffectiveMaxPrice());
                }
                if (priceCompare == 0 && p1.getName() != null && p2.getName() != null) {
                    return p1.getName().compareToIgnoreCase(p2.getName());
                }
                return priceCompare;
            });
        }

        // Apply filters and refresh adapter
        productAdapter.setProductList(filteredList);

        // One count feeds both the item label and the sort status line, so they cannot disagree.
        int count = filteredList.size();

        // Update matching items text
        if (tvProductCount != null) {
            // Example: 1 gives "1 item", 3 gives "3 items".
            tvProductCount.setText(count + (count == 1 ? " item" : " items"));
        }

        // Update the subtext to show active filtering status or default
        if (tvSortStatus != null) {
            if (currentSortOrder == SORT_PRICE_LOW_TO_HIGH) {
                // Example: 3 products sorted low to high read "3 items • Lowest price".
                tvSortStatus.setText(count + (count == 1 ? " item • Lowest price" : " items • Lowest price"));
            } else if (currentSortOrder == SORT_PRICE_HIGH_TO_LOW) {
                tvSortStatus.setText(count + (count == 1 ? " item • Highest price" : " items • Highest price"));
            } else {
                tvSortStatus.setText(count + (count == 1 ? " item found" : " items found"));
            }
        }

        // An empty result, from search or from an empty response, swaps the grid for the
        // empty-state layout and its reset button.
        if (count == 0) {
            if (layoutEmptyState != null) layoutEmptyState.setVisibility(View.VISIBLE);
            if (recyclerViewCatalog != null) recyclerViewCatalog.setVisibility(View.GONE);
        } else {
            if (layoutEmptyState != null) layoutEmptyState.setVisibility(View.GONE);
            if (recyclerViewCatalog != null) recyclerViewCatalog.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the badge updates after returning from CartActivity.
        fetchCartCount();
    }

    /**
     * Only a logged-in user who is not a guest gets a cart request; every other case, and every
     * failed or unsuccessful reply, hides the badge.
     */
    private void fetchCartCount() {
        if (getContext() != null) {
            SessionManager sessionManager = new SessionManager(getContext());
            if (sessionManager.isLoggedIn() && !sessionManager.isGuest()) {
                apiService.getCart(sessionManager.getUserId()).enqueue(new Callback<CartResponse>() {
                    @Override
                    public void onResponse(Call<CartResponse> call, Response<CartResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            int totalItems = response.body().getTotalItems();
                            if (totalItems > 0 && tvCatalogCartBadge != null) {
                                // Counts above 99 are capped in the label: 150 shows "99+", 7
                                // shows "7", and 0 hides the badge.
                                tvCatalogCartBadge.setText(totalItems > 99 ? "99+" : String.valueOf(totalItems));
                                tvCatalogCartBadge.setVisibility(View.VISIBLE);
                            } else if (tvCatalogCartBadge != null) {
                                tvCatalogCartBadge.setVisibility(View.GONE);
                            }
                        } else {
                            if (tvCatalogCartBadge != null) {
                                tvCatalogCartBadge.setVisibility(View.GONE);
                            }
                        }
                    }
                    @Override
                    public void onFailure(Call<CartResponse> call, Throwable t) {
                        if (tvCatalogCartBadge != null) {
                            tvCatalogCartBadge.setVisibility(View.GONE);
                        }
                    }
                });
            } else {
                if (tvCatalogCartBadge != null) {
                    tvCatalogCartBadge.setVisibility(View.GONE);
                }
            }
        }
    }
}
