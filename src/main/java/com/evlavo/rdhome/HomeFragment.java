/*
 * Builds the product home screen: it inflates the layout, wires adapters and click handlers, then
 * starts six independent API requests. Their callbacks fill or hide the announcement carousel,
 * category chips, deals row, recommendations row, server-defined showcase sections and
 * new-arrivals grid. All six share one countdown, pendingHomeLoads, which each callback lowers
 * through checkFinishedLoading, so the pull-to-refresh spinner stops after the last answer in
 * whatever order they arrive. Pull-to-refresh reruns the same six requests. Navigation goes
 * through MainActivity.navigateToCatalog when the host is a MainActivity, and the cart badge is
 * refetched on every resume, outside the countdown.
 */
package com.evlavo.rdhome;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Views and adapters live in fields because the Retrofit callbacks arrive after onCreateView has
 * returned and must reach them; every adapter starts with an empty list and is filled later by its
 * callback.
 */
public class HomeFragment extends Fragment {

    /**
     * Assigned in onCreateView before loadAllHomeData runs; every fetch method and onResume's cart
     * fetch dereference it.
     */
    private ApiService apiService;

    private SwipeRefreshLayout swipeRefresh;
    // Home requests of the current load that have not answered yet.
    private int pendingHomeLoads;

    /**
     * Root of the carousel section; made visible only when a non-empty announcement list arrives
     * and hidden on an empty list, an error status or a failure.
     */
    private View layoutAnnouncementsSection;
    private ViewPager2 pagerAnnouncements;
    /**
     * Holds one ImageView per announcement; rebuilt on each load by setupAnnouncementDots and
     * recoloured on swipes by updateAnnouncementDots.
     */
    private LinearLayout dotsAnnouncements;
    private AnnouncementAdapter announcementAdapter;

    /**
     * Toggled the same way as the announcement section: visible only for a non-empty deals list.
     */
    private View layoutDealsSection;
    private RecyclerView rvDeals;
    private DealProductAdapter dealAdapter;

    private RecyclerView rvCategories, rvNewArrivals;
    private CategoryChipAdapter categoryAdapter;
    private ProductAdapter newArrivalsAdapter;

    /**
     * Shows the cart item count, capped at "99+", and is hidden whenever there is no logged-in
     * non-guest user or no positive count.
     */
    private TextView tvHomeCartBadge;

    /**
     * Stays null when the layout has no rv_recommendations, so every use in fetchRecommendations
     * checks for null.
     */
    private ProductAdapter recommendationsAdapter;
    private View layoutRecommendationsSection;
    private RecyclerView rvRecommendations;

    /**
     * Showcase sections are inflated into this container at run time; its children are cleared on
     * each response that reaches onResponse's main body.
     */
    private LinearLayout layoutShowcaseGroupsContainer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        apiService = RetrofitClient.getApiService();

        swipeRefresh = view.findViewById(R.id.swipe_refresh_home);

        layoutAnnouncementsSection = view.findViewById(R.id.layout_announcements_section);
        pagerAnnouncements = view.findViewById(R.id.pager_announcements);
        dotsAnnouncements = view.findViewById(R.id.dots_announcements);

        layoutDealsSection = view.findViewById(R.id.layout_deals_section);
        rvDeals = view.findViewById(R.id.rv_deals);
        rvCategories = view.findViewById(R.id.rv_categories);
        rvNewArrivals = view.findViewById(R.id.rv_new_arrivals);

        View btnSearchShortcut = view.findViewById(R.id.btn_search_shortcut);
        TextView btnAllCategories = view.findViewById(R.id.btn_all_categories);
        TextView btnViewAllDeals = view.findViewById(R.id.btn_view_all_deals);
        TextView btnViewAllNew = view.findViewById(R.id.btn_view_all_new);

        CardView cardCatalogCta = view.findViewById(R.id.card_catalog_cta);
        Button btnCtaBrowseCatalog = view.findViewById(R.id.btn_cta_browse_catalog);

        View btnHomeCart = view.findViewById(R.id.btn_home_cart);
        tvHomeCartBadge = view.findViewById(R.id.tv_home_cart_badge);

        // The cart button is optional in the layout; the null check keeps onCreateView working
        // when it is absent, and the same pattern guards each shortcut button below.
        if (btnHomeCart != null) {
            btnHomeCart.setOnClickListener(v -> {
                startActivity(new Intent(getContext(), CartActivity.class));
            });
        }

        // Announcement carousel
        announcementAdapter = new AnnouncementAdapter(new ArrayList<>());
        pagerAnnouncements.setAdapter(announcementAdapter);
        // Keeps the dot indicator in step with the page the user swipes to, reusing the same alpha
        // values as the initial dot build.
        pagerAnnouncements.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                updateAnnouncementDots(position);
            }
        });

        // Deals horizontal
        rvDeals.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
        );
        dealAdapter = new DealProductAdapter(new ArrayList<>());
        rvDeals.setAdapter(dealAdapter);

        // Categories horizontal
        rvCategories.setLayoutManager(
                new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false)
        );
        // A tapped chip passes its category id to navigateToCatalog; when the host activity is not
        // a MainActivity, the tap does nothing.
        categoryAdapter = new CategoryChipAdapter(new ArrayList<>(), category -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).navigateToCatalog(category.getProductcategoryid());
            }
        });
        rvCategories.setAdapter(categoryAdapter);

        // New arrivals grid
        rvNewArrivals.setLayoutManager(new GridLayoutManager(getContext(), 2));
        // New arrivals are shown in a two-column grid, unlike the other product rows, which scroll
        // horizontally.
        newArrivalsAdapter = new ProductAdapter(new ArrayList<>());
        rvNewArrivals.setAdapter(newArrivalsAdapter);

        layoutRecommendationsSection =
                view.findViewById(R.id.layout_recommendations_section);

        rvRecommendations =
                view.findViewById(R.id.rv_recommendations);

        if (rvRecommendations != null) {
            rvRecommendations.setLayoutManager(
                    new LinearLayoutManager(
                            getContext(),
                            LinearLayoutManager.HORIZONTAL,
                            false
                    )
            );

            // Uses the same two-argument constructor as each showcase row, while the new-arrivals
            // grid uses the one-argument form.
            recommendationsAdapter =
                    new ProductAdapter(new ArrayList<>(), true);

            rvRecommendations.setAdapter(recommendationsAdapter);
        }

        layoutShowcaseGroupsContainer =
                view.findViewById(R.id.layout_showcase_groups_container);

        // One listener shared by the search shortcut, the all-categories link, the view-all-new
        // link, the CTA card and its button; all of them pass -1 to navigateToCatalog.
        View.OnClickListener goToCatalog = v -> {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).navigateToCatalog(-1);
            }
        };

        if (btnSearchShortcut != null) {
            btnSearchShortcut.setOnClickListener(goToCatalog);
        }

        if (btnAllCategories != null) {
            btnAllCategories.setOnClickListener(goToCatalog);
        }

        if (btnViewAllDeals != null) {
            // The view-all-deals link is the only entry point that passes -2 instead of -1.
            btnViewAllDeals.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).navigateToCatalog(-2);
                }
            });
        }

        if (btnViewAllNew != null) {
            btnViewAllNew.setOnClickListener(goToCatalog);
        }

        if (cardCatalogCta != null) {
            cardCatalogCta.setOnClickListener(goToCatalog);
        }

        if (btnCtaBrowseCatalog != null) {
            btnCtaBrowseCatalog.setOnClickListener(goToCatalog);
        }

        // A pull gesture runs the same path as the first load, which resets the countdown and
        // restarts all six requests.
        swipeRefresh.setOnRefreshListener(this::loadAllHomeData);

        // Turns the spinner on programmatically for the first load, so the user sees progress
        // before any pull gesture.
        loadAllHomeData();

        return view;
    }

    /**
     * The value 6 must equal the number of fetches below whose callbacks call
     * checkFinishedLoading; adding a seventh without raising it would stop the spinner one answer
     * early.
     */
    private void loadAllHomeData() {
        pendingHomeLoads = 6;
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(true);
        }

        fetchAnnouncements();
        fetchCategories();
        fetchDeals();
        fetchRecommendations();
        fetchShowcaseGroups();
        fetchNewArrivals();
    }

    /**
     * Every home callback calls this once, so the spinner stops when the last of the six responses
     * or failures arrives. fetchCartCount never touches the spinner.
     */
    private void checkFinishedLoading() {
        // Pre-decrement then compare: starting from 6, five answers leave 1, the sixth brings it
        // to 0 and hides the spinner, and the <= test also covers any extra call that drives it
        // below zero.
        if (--pendingHomeLoads <= 0 && swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    private void fetchAnnouncements() {
        apiService.getAnnouncements().enqueue(new Callback<List<Announcement>>() {
            @Override
            public void onResponse(Call<List<Announcement>> call,
                                   Response<List<Announcement>> response) {

                // Counted before any checks, so empty, error and successful answers each advance
                // the countdown exactly once.
                checkFinishedLoading();

                // An empty list is treated like an error status: the section is hidden rather than
                // shown as an empty carousel.
                if (response.isSuccessful()
                        && response.body() != null
                        && !response.body().isEmpty()) {

                    List<Announcement> announcements = response.body();

                    announcementAdapter.setAnnouncementList(announcements);
                    layoutAnnouncementsSection.setVisibility(View.VISIBLE);

                    // Built after the adapter has the new list, so the dot count equals the number
                    // of pages now in the pager.
                    setupAnnouncementDots(announcements.size());
                } else {
                    layoutAnnouncementsSection.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<List<Announcement>> call, Throwable t) {
                checkFinishedLoading();
                layoutAnnouncementsSection.setVisibility(View.GONE);
            }
        });
    }

    private void setupAnnouncementDots(int count) {
        // Skips the work when the fragment is no longer attached, since ImageView needs a context.
        if (dotsAnnouncements == null || getContext() == null || !isAdded()) {
            return;
        }

        // Clearing first means a refresh replaces the old dots instead of appending a second set.
        dotsAnnouncements.removeAllViews();

        // With zero or one announcement the container is left empty, so no indicator appears for a
        // single page.
        if (count <= 1) {
            return;
        }

        for (int i = 0; i < count; i++) {
            // Checked on each pass because the context is needed to construct every dot.
            if (getContext() == null) {
                return;
            }

            ImageView dot = new ImageView(getContext());

            LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    );

            // setMargins takes raw pixels, so the gap between dots is 6 px per side regardless of
            // screen density.
            params.setMargins(6, 0, 6, 0);
            params.gravity = Gravity.CENTER_VERTICAL;

            dot.setLayoutParams(params);

            dot.setImageResource(android.R.drawable.presence_invisible);
            // These alpha values must match updateAnnouncementDots. The page shown starts
            // highlighted.
            dot.setAlpha(i == pagerAnnouncements.getCurrentItem() ? 1.0f : 0.35f);

            dotsAnnouncements.addView(dot);
        }
    }

    private void updateAnnouncementDots(int selectedPosition) {
        if (dotsAnnouncements == null || getContext() == null || !isAdded()) {
            return;
        }

        // Dot index i matches pager position i because dots were added in page order; when no dots
        // exist, for example with a single page, the loop does nothing.
        for (int i = 0; i < dotsAnnouncements.getChildCount(); i++) {
            View dot = dotsAnnouncements.getChildAt(i);

            if (dot != null) {
                dot.setAlpha(i == selectedPosition ? 1.0f : 0.35f);
            }
        }
    }

    private void fetchCategories() {
        apiService.getCategories().enqueue(new Callback<List<Category>>() {
            @Override
            public void onResponse(Call<List<Category>> call,
                                   Response<List<Category>> response) {

                checkFinishedLoading();

                // On an error status or a failure the chips keep whatever list they already had;
                // only a successful body, even an empty one, replaces it.
                if (response.isSuccessful() && response.body() != null) {
                    categoryAdapter.setCategoryList(response.body());
                }
            }

            @Override
            public void onFailure(Call<List<Category>> call, Throwable t) {
                checkFinishedLoading();
            }
        });
    }

    private void fetchDeals() {
        apiService.getDealsProducts(1).enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call,
                                   Response<List<Product>> response) {

                checkFinishedLoading();

                if (response.isSuccessful()
                        && response.body() != null
                        && !response.body().isEmpty()) {

                    // Unlike categories, deals hide the whole section on empty, error or failure,
                    // so a refresh that returns nothing removes a previously shown row.
                    layoutDealsSection.setVisibility(View.VISIBLE);
                    dealAdapter.setDealList(response.body());
                } else {
                    layoutDealsSection.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                checkFinishedLoading();
                layoutDealsSection.setVisibility(View.GONE);
            }
        });
    }

    private void fetchNewArrivals() {
        // An error status leaves the previous grid in place; only a network failure here raises a
        // toast, so an outage produces one message rather than one per request.
        apiService.getNewArrivals(1, 6).enqueue(new Callback<List<Product>>() {
            @Override
            public void onResponse(Call<List<Product>> call,
                                   Response<List<Product>> response) {

                checkFinishedLoading();

                if (response.isSuccessful() && response.body() != null) {
                    newArrivalsAdapter.setProductList(response.body());
                }
            }

            @Override
            public void onFailure(Call<List<Product>> call, Throwable t) {
                checkFinishedLoading();

                // The toast is skipped when the fragment has lost its context, since makeText
                // needs one.
                if (getContext() != null) {
                    Toast.makeText(
                            getContext(),
                            "Could not connect to server",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }
        });
    }

    private void fetchRecommendations() {
        // Returns without enqueuing a request, so no callback for this load runs.
        if (getContext() == null) {
            return;
        }

        SessionManager sessionManager = new SessionManager(getContext());

        // Logged-in non-guest users send their stored id; a logged-out user or a guest sends 0.
        int userId = sessionManager.isLoggedIn() && !sessionManager.isGuest()
                ? sessionManager.getUserId()
                : 0;

        apiService.getRecommendations(userId, 8)
                .enqueue(new Callback<List<Product>>() {
                    @Override
                    public void onResponse(
                            Call<List<Product>> call,
                            Response<List<Product>> response
                    ) {
                        checkFinishedLoading();

                        if (
                                response.isSuccessful()
                                        && response.body() != null
                                        && !response.body().isEmpty()
                        ) {
                            // Both the section and the adapter may be absent from the layout, so
                            // each is checked separately before use.
                            if (layoutRecommendationsSection != null) {
                                layoutRecommendationsSection.setVisibility(View.VISIBLE);
                            }

                            if (recommendationsAdapter != null) {
                                recommendationsAdapter.setProductList(response.body());
                            }
                        } else {
                            if (layoutRecommendationsSection != null) {
                                layoutRecommendationsSection.setVisibility(View.GONE);
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<List<Product>> call, Throwable t) {
                        checkFinishedLoading();

                        if (layoutRecommendationsSection != null) {
                            layoutRecommendationsSection.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private void fetchShowcaseGroups() {
        if (getContext() == null) {
            return;
        }

        apiService.getShowcaseGroups().enqueue(new Callback<List<ShowcaseGroup>>() {
            @Override
            public void onResponse(Call<List<ShowcaseGroup>> call,
                                   Response<List<ShowcaseGroup>> response) {

                checkFinishedLoading();

                // Stops before touching views when the container is missing or the fragment has
                // been detached.
                if (layoutShowcaseGroupsContainer == null || getContext() == null) {
                    return;
                }

                // Clearing before the status check means an error status or an empty list removes
                // previously shown sections, while onFailure leaves them in place.
                layoutShowcaseGroupsContainer.removeAllViews();

                if (!response.isSuccessful()
                        || response.body() == null
                        || response.body().isEmpty()) {
                    return;
                }

                LayoutInflater inflater = LayoutInflater.from(getContext());

                for (ShowcaseGroup group : response.body()) {
                    // Null groups and groups without products produce no section; for example
                    // groups A with three products and B with none yield a single section for A.
                    if (group == null
                            || group.getProducts() == null
                            || group.getProducts().isEmpty()) {
                        continue;
                    }

                    // Inflated with attachToRoot false so the container's layout params apply, and
                    // added explicitly at the end of each pass.
                    View sectionView = inflater.inflate(
                            R.layout.layout_showcase_group_item,
                            layoutShowcaseGroupsContainer,
                            false
                    );

                    TextView tvTitle = sectionView.findViewById(R.id.tv_showcase_title);
                    TextView tvSubtitle = sectionView.findViewById(R.id.tv_showcase_subtitle);
                    RecyclerView rvProducts = sectionView.findViewById(R.id.rv_showcase_products);

                    if (tvTitle != null) {
                        tvTitle.setText(group.getTitle());
                    }

                    if (tvSubtitle != null) {
                        // A subtitle that is null or only whitespace, such as "  ", trims to empty
                        // and is hidden; otherwise it is set and made visible explicitly.
                        if (group.getSubtitle() == null
                                || group.getSubtitle().trim().isEmpty()) {
                            tvSubtitle.setVisibility(View.GONE);
                        } else {
                            tvSubtitle.setText(group.getSubtitle());
                            tvSubtitle.setVisibility(View.VISIBLE);
                        }
                    }

                    if (rvProducts != null) {
                        rvProducts.setLayoutManager(
                                new LinearLayoutManager(
                                        getContext(),
                                        LinearLayoutManager.HORIZONTAL,
                                        false
                                )
                        );

                        // Each section gets its own adapter over its group's product list, so rows
                        // do not share state.
                        ProductAdapter adapter = new ProductAdapter(
                                group.getProducts(),
                                true
                        );

                        rvProducts.setAdapter(adapter);
                    }

                    layoutShowcaseGroupsContainer.addView(sectionView);
                }
            }

            @Override
            public void onFailure(Call<List<ShowcaseGroup>> call, Throwable t) {
                checkFinishedLoading();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetched on each resume so the badge reflects cart changes made in other screens such
        // as CartActivity.
        fetchCartCount();
    }

    private void fetchCartCount() {
        if (getContext() == null) {
            return;
        }

        SessionManager sessionManager = new SessionManager(getContext());

        // No request is made for logged-out users or guests; the badge is simply hidden.
        if (!sessionManager.isLoggedIn() || sessionManager.isGuest()) {
            if (tvHomeCartBadge != null) {
                tvHomeCartBadge.setVisibility(View.GONE);
            }

            return;
        }

        apiService.getCart(sessionManager.getUserId()).enqueue(new Callback<CartResponse>() {
            @Override
            public void onResponse(Call<CartResponse> call, Response<CartResponse> response) {
                // An error status, an empty body or a body whose success flag is false all hide
                // the badge.
                if (!response.isSuccessful() || response.body() == null || !response.body().isSuccess()) {
                    if (tvHomeCartBadge != null) {
                        tvHomeCartBadge.setVisibility(View.GONE);
                    }

                    return;
                }

                int totalItems = response.body().getTotalItems();

                if (totalItems > 0 && tvHomeCartBadge != null) {
                    // The count is capped for display: 5 shows "5", 150 shows "99+", and 0 hides
                    // the badge through the else branch.
                    tvHomeCartBadge.setText(totalItems > 99 ? "99+" : String.valueOf(totalItems));
                    tvHomeCartBadge.setVisibility(View.VISIBLE);
                } else if (tvHomeCartBadge != null) {
                    tvHomeCartBadge.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<CartResponse> call, Throwable t) {
                if (tvHomeCartBadge != null) {
                    tvHomeCartBadge.setVisibility(View.GONE);
                }
            }
        });
    }
}
