/*
 * Drives MainActivity's Home and Catalog tabs under Robolectric against the fake shop that
 * ShopServerRule provides, whose data a test can extend through shop.server.db() before launching.
 * Each step clicks a view, waits with idleUntil until the asynchronous load has filled the adapter
 * it watches, and calls Ui.settle before reading rows. Most checks compare product names in
 * adapter order, gathered by names(), so they test both which products came back and how they were
 * sorted. Chip selection is checked by text colour: a selected chip's label turns white.
 */
package com.evlavo.rdhome;

import static com.evlavo.rdhome.ShopServerRule.idleUntil;
import static com.evlavo.rdhome.ShopServerRule.launch;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Catalog tab's chips, search, sort sheet and empty state; Home's category and deals links. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    /**
     * A new rule per test, so a product added to shop.server's data in one test is not seen by
     * another.
     */
    @Rule
    public ShopServerRule shop = new ShopServerRule();

    @Test
    public void guestSearchesSortsAndFiltersTheCatalog() {
        // A second chair at the Oslo chair's price, to see ties sorted by name.
        JsonObject stool = new JsonObject();
        // A product id not used by the seeded products, so the catalog grows from six to the seven
        // counted below.
        stool.addProperty("productid", 107);
        // "Aalto" sorts before "Oslo", so at the same price the stool comes first in both sort
        // directions.
        stool.addProperty("name", "Aalto Stool");
        // This category id puts the stool under the Chairs chip, next to the Oslo chair, as the
        // filter step expects.
        stool.addProperty("categoryid", 3);
        stool.addProperty("created_at", "2026-01-05 10:00:00");
        stool.addProperty("views", 0);
        // Equal to the Oslo chair's price, which makes the pair a tie for the price sorts.
        stool.addProperty("price", 7499.0);
        stool.addProperty("stock", 4);
        JsonArray images = new JsonArray();
        images.add("images/aalto_1.png");
        stool.add("images", images);
        stool.add("variants", new JsonArray());
        // Added before launch, so the first catalog request already returns it.
        shop.server.db().getAsJsonArray("products").add(stool);
        // Signed out before launch, so both the Home and the Catalog cart badges must stay GONE.
        Ui.guest();

        MainActivity activity = launch();
        // A guest's Home fills too, without a cart badge.
        RecyclerView newArrivals = activity.findViewById(R.id.rv_new_arrivals);
        // The null-free adapter check relies on the Home list having its adapter from the start;
        // six is the new-arrivals count.
        idleUntil(() -> newArrivals.getAdapter().getItemCount() == 6);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_home_cart_badge).getVisibility());
        activity.findViewById(R.id.nav_catalog).performClick();
        // The Catalog views exist only once the tab's fragment is in place, so they are looked up
        // after this wait.
        idleUntil(() -> activity.findViewById(R.id.recyclerViewCatalog) != null);
        RecyclerView grid = activity.findViewById(R.id.recyclerViewCatalog);
        RecyclerView chips = activity.findViewById(R.id.rv_catalog_filter_chips);
        // The adapter may be attached after the view appears, hence the null check before
        // counting.
        idleUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 7);
        Ui.settle();
        assertEquals("7 items", Ui.text(activity, R.id.tv_product_count));
        assertEquals(7, chips.getAdapter().getItemCount()); // All, On Sale and the five categories
        assertEquals(View.GONE, activity.findViewById(R.id.tv_catalog_cart_badge).getVisibility());

        // Search matches names, case-insensitively.
        EditText search = activity.findViewById(R.id.search_bar);
        // Upper case on purpose: only the two names containing "table" in any case remain.
        search.setText("TABLE");
        Ui.settle();
        assertEquals(Arrays.asList("Narra Dining Table", "Bamboo Side Table"), names(grid));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_clear_search).getVisibility());
        // Clearing the search brings all seven back, so the sorts below cover every product.
        activity.findViewById(R.id.btn_clear_search).performClick();

        // Sort sheet: lowest (discounted) price first, equal prices by name; then highest first.
        activity.findViewById(R.id.btn_sort).performClick();
        // The sort sheet is the dialog btn_sort just opened, which getLatestDialog returns.
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_sort_option_low_high).performClick();
        Ui.settle();
        // The stool precedes the Oslo chair here and also in the high-to-low order below, so equal
        // prices are ordered by name in both directions.
        assertEquals(Arrays.asList("Bamboo Side Table", "Arc Floor Lamp", "Aalto Stool", "Oslo Accent Chair",
                "Narra Dining Table", "Lorenzo 3-Seater Sofa", "Luna Queen Bed Frame"), names(grid));
        assertEquals("Price: Low to High", Ui.text(activity, R.id.tv_sort_label));
        activity.findViewById(R.id.btn_sort).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.layout_sort_option_high_low).performClick();
        Ui.settle();
        assertEquals(Arrays.asList("Luna Queen Bed Frame", "Lorenzo 3-Seater Sofa", "Narra Dining Table",
                "Aalto Stool", "Oslo Accent Chair", "Arc Floor Lamp", "Bamboo Side Table"), names(grid));

        // A category chip asks the shop for that category only; the chip shows selected.
        View chairs = chip(chips, "Chairs");
        chairs.performClick();
        // The count drops to two only after the category request returns, so this waits rather
        // than settles.
        idleUntil(() -> grid.getAdapter().getItemCount() == 2);
        Ui.settle();
        // The high-to-low sort is still in effect, and with both chairs at one price the name
        // tie-break decides.
        assertEquals(Arrays.asList("Aalto Stool", "Oslo Accent Chair"), names(grid));
        // The chip row is fetched again by label, not reused from before the click.
        assertEquals(ContextCompat.getColor(activity, R.color.white),
                ((TextView) chip(chips, "Chairs").findViewById(R.id.tv_filter_chip)).getCurrentTextColor());

        // No match: the empty state; its reset brings back every product, unsorted, under "All".
        search.setText("sofa");
        Ui.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_empty_state).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        activity.findViewById(R.id.btn_reset_filters).performClick();
        // Reset triggers a new request for every product, so this waits for the grid to come back
        // with all seven.
        idleUntil(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter().getItemCount() == 7);
        Ui.settle();
        assertEquals("", search.getText().toString());
        assertEquals("Sort", Ui.text(activity, R.id.tv_sort_label));
        // With the sort cleared, the first row is the shop's first product, not the cheapest or
        // dearest.
        assertEquals("Lorenzo 3-Seater Sofa", names(grid).get(0));
    }

    @Test
    public void homeOpensTheCatalogOnACategoryOrOnSale() {
        // A signed-in user, so the Catalog cart badge shows a count later.
        ShopServerRule.signInMaria();
        MainActivity activity = launch();
        RecyclerView categories = activity.findViewById(R.id.rv_categories);
        // Five categories as seeded; the Outdoor one from HomeTest is not in this test's data.
        idleUntil(() -> categories.getAdapter().getItemCount() == 5);
        Ui.settle();

        // Tapping "Beds" on Home opens Catalog with that chip selected and only its products.
        Ui.item(categories, 3).performClick();
        idleUntil(() -> activity.findViewById(R.id.recyclerViewCatalog) != null);
        RecyclerView grid = activity.findViewById(R.id.recyclerViewCatalog);
        RecyclerView chips = activity.findViewById(R.id.rv_catalog_filter_chips);
        // Waits for any rows, since the filtered count is asserted only after.
        idleUntil(() -> grid.getAdapter().getItemCount() > 0);
        Ui.settle();
        // The Home link switches the bottom navigation to Catalog, not just the fragment.
        assertEquals(R.id.nav_catalog, ((com.google.android.material.bottomnavigation.BottomNavigationView)
                activity.findViewById(R.id.bottom_navigation)).getSelectedItemId());
        assertEquals(Arrays.asList("Luna Queen Bed Frame"), names(grid));
        assertEquals(ContextCompat.getColor(activity, R.color.white),
                ((TextView) chip(chips, "Beds").findViewById(R.id.tv_filter_chip)).getCurrentTextColor());
        // the badge comes from its own request, which may land after the grid
        idleUntil(() -> "1".equals(Ui.text(activity, R.id.tv_catalog_cart_badge)));

        // Back on Home, "view all" of the deals opens Catalog on "On Sale".
        activity.findViewById(R.id.nav_home).performClick();
        // The deals section is looked up on each check because Home's views come back after the
        // tab switch.
        idleUntil(() -> activity.findViewById(R.id.layout_deals_section) != null
                && activity.findViewById(R.id.layout_deals_section).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btn_view_all_deals).performClick();
        // The grid is found afresh because the Catalog view from the first visit is not reused;
        // 142 reads the new one.
        idleUntil(() -> activity.findViewById(R.id.recyclerViewCatalog) != null
                && ((RecyclerView) activity.findViewById(R.id.recyclerViewCatalog)).getAdapter().getItemCount() > 0);
        Ui.settle();
        RecyclerView onSale = activity.findViewById(R.id.recyclerViewCatalog);
        // Only the three discounted products are listed under "On Sale".
        assertEquals(Arrays.asList("Lorenzo 3-Seater Sofa", "Narra Dining Table", "Arc Floor Lamp"), names(onSale));
        assertEquals(ContextCompat.getColor(activity, R.color.white), ((TextView) chip(
                activity.findViewById(R.id.rv_catalog_filter_chips), "🔥 On Sale").findViewById(R.id.tv_filter_chip)).getCurrentTextColor());
    }

    /**
     * Reads each row's product_name by position, so the list follows adapter order.
     */
    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            names.add(Ui.text(Ui.item(grid, i), R.id.product_name));
        }
        return names;
    }

    /**
     * Matches the chip label exactly, emoji included, and returns the first match.
     */
    private static View chip(RecyclerView chips, String name) {
        for (int i = 0; i < chips.getAdapter().getItemCount(); i++) {
            View row = Ui.item(chips, i);
            if (name.equals(Ui.text(row, R.id.tv_filter_chip))) return row;
        }
        // Fails the test with the missing label rather than returning null.
        throw new AssertionError("no chip " + name);
    }
}
