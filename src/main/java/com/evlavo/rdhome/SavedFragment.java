/*
 * Lists the signed-in user's saved products in a two-column grid. onCreateView builds the views
 * and an initially empty ProductAdapter. onResume then calls loadSavedItems, which either shows a
 * sign-in message without any request, or fetches the saved list for the session's user id. Each
 * SavedProduct is turned into a Product and handed to the adapter. showEmpty is the single path
 * for the guest, empty and error states, and it also empties the adapter.
 */
package com.evlavo.rdhome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The Saved tab: the signed-in user's saved products (one per saved color), shown with the
 * catalog's product cards; a card opens its product page on the saved color.
 */
public class SavedFragment extends Fragment {

    private RecyclerView recyclerViewSaved;
    private LinearLayout emptyStateContainer;
    private TextView emptyStateText;
    private ProgressBar progressBar;
    private ProductAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_saved, container, false);

        recyclerViewSaved = view.findViewById(R.id.recyclerViewSaved);
        emptyStateContainer = view.findViewById(R.id.emptyStateContainer);
        emptyStateText = view.findViewById(R.id.emptyStateText);
        progressBar = view.findViewById(R.id.progress_bar);

        recyclerViewSaved.setLayoutManager(new GridLayoutManager(getContext(), 2));
        adapter = new ProductAdapter(new ArrayList<>());
        recyclerViewSaved.setAdapter(adapter);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every return, so an item unsaved on its product page leaves the list.
        loadSavedItems();
    }

    private void loadSavedItems() {
        SessionManager session = new SessionManager(requireContext());
        // Guests and signed-out users get a message and no request; startGuestSession stores user
        // id 0, so a request would have no user to ask for.
        if (!session.isLoggedIn() || session.isGuest()) {
            showEmpty("Log in to save products and see them here.");
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        RetrofitClient.getApiService().getSavedItems(session.getUserId()).enqueue(new Callback<List<SavedProduct>>() {
            @Override
            public void onResponse(Call<List<SavedProduct>> call, Response<List<SavedProduct>> response) {
                // The reply can arrive after the fragment is detached. Returning early avoids
                // getString, which needs an attached context, and avoids touching views that may
                // no longer be shown.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null && !response.body().isEmpty()) {
                    List<Product> products = new ArrayList<>();
                    for (SavedProduct saved : response.body()) {
                        // The variant id is passed into the Product so that the card opens the
                        // saved colour, and a variant id of 0 stands for the whole product.
                        Product product = new Product(saved.getProductId(), saved.getVariantId(),
                                saved.getName(), saved.getPrice(), saved.getImage());
                        product.setDiscountInfo(saved.isDiscounted(), null, saved.getDiscountedPrice());
                        products.add(product);
                    }
                    adapter.setProductList(products);
                    recyclerViewSaved.setVisibility(View.VISIBLE);
                    emptyStateContainer.setVisibility(View.GONE);
                } else if (response.isSuccessful()) {
                    showEmpty(getString(R.string.no_saved_products));
                } else {
                    showEmpty("Failed to load saved products.");
                }
            }

            @Override
            public void onFailure(Call<List<SavedProduct>> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                // Throwable.getMessage can be null, in which case the text reads "Network error:
                // null".
                showEmpty("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Clearing the adapter means no cards from an earlier load stay behind, and the next
     * successful load starts from an empty list.
     */
    private void showEmpty(String message) {
        adapter.setProductList(new ArrayList<>());
        recyclerViewSaved.setVisibility(View.GONE);
        emptyStateText.setText(message);
        emptyStateContainer.setVisibility(View.VISIBLE);
    }
}
