/*
 * Checks that Home, for a signed-in user, fills every section from the fake shop server:
 * announcements, categories, deals, recommendations, showcase groups, new arrivals and the cart
 * badge. One combined idleUntil waits for all of them and the badge, so no assertion runs against
 * a section that has not arrived yet. The test then opens an announcement's details and
 * enlarged-image dialogs through ShadowDialog, and ends by adding a category on the server and
 * pulling to refresh.
 */
package com.evlavo.rdhome;

import static com.evlavo.rdhome.ShopServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The Home tab shows the shop's announcements, categories, deals, picks, groups and new arrivals. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Rule
    public ShopServerRule shop = new ShopServerRule();

    @Test
    public void homeShowsTheShopsSectionsAndAnnouncementDetails() {
        ShopServerRule.signInMaria();
        MainActivity activity = ShopServerRule.launch();

        ViewPager2 pager = activity.findViewById(R.id.pager_announcements);
        RecyclerView categories = activity.findViewById(R.id.rv_categories);
        RecyclerView deals = activity.findViewById(R.id.rv_deals);
        RecyclerView picks = activity.findViewById(R.id.rv_recommendations);
        RecyclerView newArrivals = activity.findViewById(R.id.rv_new_arrivals);
        LinearLayout groups = activity.findViewById(R.id.layout_showcase_groups_container);
        TextView badge = activity.findViewById(R.id.tv_home_cart_badge);
        // Every adapter count and the badge's visibility must hold at once.
        idleUntil(() -> pager.getAdapter().getItemCount() > 0 && categories.getAdapter().getItemCount() > 0
                && deals.getAdapter().getItemCount() > 0 && picks.getAdapter().getItemCount() > 0
                && newArrivals.getAdapter().getItemCount() > 0 && groups.getChildCount() > 0
                && badge.getVisibility() == View.VISIBLE);
        Ui.settle();

        // Two active announcements, newest first, with a dot each; the inactive one is left out.
        assertEquals(2, pager.getAdapter().getItemCount());
        // One dot per announcement page.
        assertEquals(2, ((LinearLayout) activity.findViewById(R.id.dots_announcements)).getChildCount());
        // The first page is the newest announcement.
        assertEquals("New Showroom Hours", Ui.text(Ui.item(Ui.pages(pager), 0), R.id.tv_announcement_title));
        assertEquals("Sofas", Ui.text(Ui.item(categories, 0), R.id.tv_category_name));
        assertEquals(5, categories.getAdapter().getItemCount());
        // Deals: the three discounted products, with the sale price and the struck-out original.
        assertEquals(3, deals.getAdapter().getItemCount());
        View lorenzo = Ui.item(deals, 0);
        assertEquals("Lorenzo 3-Seater Sofa", Ui.text(lorenzo, R.id.deal_name));
        // The badge shows the discount as a whole percentage.
        assertEquals("10% OFF", Ui.text(lorenzo, R.id.tv_deal_badge));
        // A price range: two sale prices with two decimals, joined by " - ".
        assertEquals("₱22499.10 - ₱23399.10", Ui.text(lorenzo, R.id.deal_price));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_recommendations_section).getVisibility());
        // Showcase groups: a title and a row each; a group without subtitle hides it.
        assertEquals(2, groups.getChildCount());
        assertEquals("Living Room Picks", Ui.text(groups.getChildAt(0), R.id.tv_showcase_title));
        // The first group's row holds three products.
        assertEquals(3, ((RecyclerView) groups.getChildAt(0).findViewById(R.id.rv_showcase_products)).getAdapter().getItemCount());
        assertEquals(View.GONE, groups.getChildAt(1).findViewById(R.id.tv_showcase_subtitle).getVisibility());
        // New arrivals: the six newest.
        assertEquals(6, newArrivals.getAdapter().getItemCount());
        // Maria's cart on the fake server gives the badge "1".
        assertEquals("1", badge.getText().toString());

        // The announcement with an image: details with its period, then the image enlarged.
        pager.setCurrentItem(1, false);
        Ui.settle();
        Ui.item(Ui.pages(pager), 1).performClick();
        // The details dialog is the latest one shown after the page click.
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("Holiday Sale", Ui.text(details, R.id.dialog_announcement_title));
        // Only the start of the period text is checked.
        assertTrue(Ui.text(details, R.id.dialog_announcement_period).startsWith("Active: Dec 1, 2026"));
        details.findViewById(R.id.card_announcement_image).performClick();
        // The enlarged view is a second dialog opened over the details one.
        Dialog enlarged = ShadowDialog.getLatestDialog();
        assertEquals("Holiday Sale", Ui.text(enlarged, R.id.tv_enlarge_image_title));
        enlarged.findViewById(R.id.btn_close_enlarged_image).performClick();
        details.findViewById(R.id.dialog_btn_close_bottom).performClick();
        // Both dialogs are closed by their own close buttons.
        assertTrue(!details.isShowing() && !enlarged.isShowing());

        // Pull to refresh shows what the shop has added since.
        JsonObject category = new JsonObject();
        category.addProperty("productcategoryid", 6);
        category.addProperty("category", "Outdoor");
        // Added on the server after Home has loaded, so only a refresh can show it.
        shop.server.db().getAsJsonArray("categories").add(category);
        Ui.pullToRefresh(activity.findViewById(R.id.swipe_refresh_home));
        // The refreshed list grows from five categories to six.
        idleUntil(() -> categories.getAdapter().getItemCount() == 6);
    }
}
