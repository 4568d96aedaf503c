package com.evlavo.rdhome;

import static com.evlavo.rdhome.CartReservationTest.row;
import static com.evlavo.rdhome.CartReservationTest.text;
import static com.evlavo.rdhome.ShopServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J14: the Saved tab lists the saved colours and opens their product pages; guests are told why it is empty. */
@RunWith(RobolectricTestRunner.class)
public class SavedTest {

    @Rule
    public ShopServerRule shop = new ShopServerRule();

    @Test
    public void savedTabListsSavedItemsAndOpensTheProduct() {
        ShopServerRule.signIn(1, "Maria Santos", "maria@rdhome.test", "09171234567", "12 Mabini St.");
        Activity main = savedTab();
        RecyclerView list = main.findViewById(R.id.recyclerViewSaved);
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        View card = row(list, 0);
        assertEquals("Oslo Accent Chair", text(card, R.id.product_name));

        card.performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), next.getComponent().getClassName());
        ProductDetailActivity page = Robolectric.buildActivity(ProductDetailActivity.class, next).setup().get();
        idleUntil(() -> "Oslo Accent Chair".equals(text(page, R.id.detail_name)));
        assertEquals("Mustard", text(page, R.id.tv_selected_variant_name));
    }

    @Test
    public void guestsAndEmptyListsAreTold() {
        SessionManager session = new SessionManager(ShopServerRule.context());
        session.startGuestSession();
        session.setTermsAccepted(true);
        Activity guest = savedTab();
        assertEquals(View.VISIBLE, guest.findViewById(R.id.emptyStateContainer).getVisibility());
        assertEquals("Log in to save products and see them here.", text(guest, R.id.emptyStateText));

        ShopServerRule.signIn(4, "Ana Cruz", "ana@rdhome.test", "09181234567", "");
        Activity ana = savedTab();
        idleUntil(() -> ana.findViewById(R.id.emptyStateContainer).getVisibility() == View.VISIBLE);
        assertEquals("No saved products yet", text(ana, R.id.emptyStateText));
    }

    private static Activity savedTab() {
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) { }
        main.findViewById(R.id.nav_saved).performClick();
        idleUntil(() -> main.findViewById(R.id.recyclerViewSaved) != null);
        return main;
    }
}
