/*
 * Checks the Saved tab against the per-test ShopServer. A signed-in customer sees their saved
 * product card, and that card opens the product page with the saved colour selected. A guest, or a
 * customer with nothing saved, sees the empty-state text instead. Each test writes its session
 * before calling savedTab, so the app launched inside it starts with that session.
 */
package com.evlavo.rdhome;

import static com.evlavo.rdhome.ShopServerRule.follow;
import static com.evlavo.rdhome.ShopServerRule.idleUntil;
import static com.evlavo.rdhome.ShopServerRule.launch;
import static com.evlavo.rdhome.Ui.row;
import static com.evlavo.rdhome.Ui.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Saved tab lists the saved colours and opens their product pages; guests are told why it is empty. */
@RunWith(RobolectricTestRunner.class)
public class SavedTest {

    @Rule
    public ShopServerRule shop = new ShopServerRule();

    @Test
    public void savedTabListsSavedItemsAndOpensTheProduct() {
        ShopServerRule.signInMaria();
        Activity main = savedTab();
        RecyclerView list = main.findViewById(R.id.recyclerViewSaved);
        // The adapter fills only when the server's reply reaches the main looper, so the looper is
        // pumped until the expected single saved row is there.
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        View card = row(list, 0);
        assertEquals("Oslo Accent Chair", text(card, R.id.product_name));

        // The click starts ProductDetailActivity. follow waits for that intent, checks it names
        // this class, and builds the page from it.
        card.performClick();
        ProductDetailActivity page = follow(main, ProductDetailActivity.class);
        // The product loads asynchronously, so the test waits for the name before reading the
        // selected colour, which must be the saved Mustard variant.
        idleUntil(() -> "Oslo Accent Chair".equals(text(page, R.id.detail_name)));
        assertEquals("Mustard", text(page, R.id.tv_selected_variant_name));
    }

    @Test
    public void guestsAndEmptyListsAreTold() {
        Ui.guest();
        Activity guest = savedTab();
        assertEquals(View.VISIBLE, guest.findViewById(R.id.emptyStateContainer).getVisibility());
        assertEquals("Log in to save products and see them here.", text(guest, R.id.emptyStateText));

        // Ana (user 4, empty address) is a signed-in customer with nothing saved. Her empty state
        // appears only after the saved-list request returns, so the test waits for it.
        ShopServerRule.signIn(4, "Ana Cruz", "ana@rdhome.test", "09181234567", "");
        Activity ana = savedTab();
        idleUntil(() -> ana.findViewById(R.id.emptyStateContainer).getVisibility() == View.VISIBLE);
        assertEquals("No saved products yet", text(ana, R.id.emptyStateText));
    }

    private static Activity savedTab() {
        Activity main = launch();
        main.findViewById(R.id.nav_saved).performClick();
        // The tab's fragment view is added after the click is processed. Waiting until the list
        // exists lets callers look it up straight away.
        idleUntil(() -> main.findViewById(R.id.recyclerViewSaved) != null);
        return main;
    }
}
