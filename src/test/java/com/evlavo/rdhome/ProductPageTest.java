/*
 * Robolectric tests of the product detail page, each reached the way a user gets there: launch the
 * app, tap a catalog card, then build the activity from the intent that tap recorded. The tests
 * run against the shop server held by ShopServerRule. The helpers read that server's JSON database
 * back to check what the page wrote: recorded views and saved favourites. Loads are asynchronous,
 * so checks poll with idleUntil, and clicks are followed by Ui.settle before views are read.
 */
package com.evlavo.rdhome;

import static com.evlavo.rdhome.ShopServerRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The product page's images, colour variants, favourite and recorded view. */
@RunWith(RobolectricTestRunner.class)
public class ProductPageTest {

    /**
     * JUnit makes a new test instance, and so a new rule, for each test; the saved and views
     * helpers below read this rule's server.
     */
    @Rule
    public ShopServerRule shop = new ShopServerRule();

    /** Starts the app, opens Catalog and taps the product named; returns its page, loaded. */
    private ActivityController<ProductDetailActivity> openFromCatalog(String name) {
        // launch() returns the started MainActivity. The card click only records an Intent on the
        // shadow, so the detail page has to be built by hand from that Intent.
        MainActivity main = ShopServerRule.launch();
        Ui.catalogCard(main, name).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        ActivityController<ProductDetailActivity> page =
                Robolectric.buildActivity(ProductDetailActivity.class, next).setup();
        // Waits for the product name to appear, since the page fills itself in from the server
        // after setup() returns.
        idleUntil(() -> name.equals(Ui.text(page.get(), R.id.detail_name)));
        Ui.settle();
        return page;
    }

    @Test
    public void variantsSwitchPriceStockAndImagesAndTheViewIsRecordedOnce() {
        // Signed in, so the view recorded below belongs to user id 1.
        ShopServerRule.signInMaria();
        ActivityController<ProductDetailActivity> controller = openFromCatalog("Lorenzo 3-Seater Sofa");
        ProductDetailActivity page = controller.get();
        View root = page.getWindow().getDecorView();
        ViewPager2 carousel = page.findViewById(R.id.viewPagerImages);
        LinearLayout dots = page.findViewById(R.id.dotIndicatorLayout);

        // The first colour is chosen: its discounted price, the struck-out price, its stock and images.
        assertEquals("Sofas", Ui.text(root, R.id.detail_category));
        assertEquals("Grey", Ui.text(root, R.id.tv_selected_variant_name));
        // Worked example: 24999.00 less 10% is 24999.00 × 0.9 = 22499.10, the price shown, with
        // the original kept beside it.
        assertEquals("₱22499.10", Ui.text(root, R.id.detail_price));
        assertEquals("₱24999.00", Ui.text(root, R.id.detail_original_price));
        assertEquals("10% OFF", Ui.text(root, R.id.detail_discount_badge));
        assertEquals("5 units (Grey)", Ui.text(root, R.id.detail_stock));
        assertEquals("Dimensions: 210 x 90 x 85 cm", Ui.text(root, R.id.detail_dimensions));
        // Grey has two images, hence two indicator dots.
        assertEquals(2, dots.getChildCount());
        assertCarouselShows(carousel, "images/lorenzo_grey_1.png", "images/lorenzo_grey_2.png");

        // Navy: its own price, stock and single image (no dots).
        RecyclerView swatches = page.findViewById(R.id.rv_product_variants);
        // Navy is the second swatch, at index 1 of the variant list.
        Ui.item(swatches, 1).performClick();
        Ui.settle();
        assertEquals("Navy", Ui.text(root, R.id.tv_selected_variant_name));
        // The same 10% discount applies: 25999.00 × 0.9 = 23399.10.
        assertEquals("₱23399.10", Ui.text(root, R.id.detail_price));
        assertEquals("₱25999.00", Ui.text(root, R.id.detail_original_price));
        assertEquals("2 units (Navy)", Ui.text(root, R.id.detail_stock));
        // With a single image the whole dot row is hidden (GONE), not just emptied.
        assertEquals(View.GONE, dots.getVisibility());
        // Only the chosen swatch shows its ring; the others are INVISIBLE, so they keep their
        // space in the layout.
        assertEquals(View.VISIBLE, Ui.item(swatches, 1).findViewById(R.id.selection_ring).getVisibility());
        assertEquals(View.INVISIBLE, Ui.item(swatches, 0).findViewById(R.id.selection_ring).getVisibility());
        assertCarouselShows(carousel, "images/lorenzo_navy_1.png");

        // Coming back to the page reloads it but records no second view.
        controller.pause().stop().restart().start().resume();
        Ui.settle();
        // Exactly one views row must exist for product 101 after the return.
        idleUntil(() -> views(101) == 1);
        // The first views row is the one recorded here; its userid must be the signed-in account.
        JsonObject view = shop.server.db().getAsJsonArray("views").get(0).getAsJsonObject();
        assertEquals(1, view.get("userid").getAsInt());
        // The chosen colour survives the restart.
        assertEquals("Navy", Ui.text(root, R.id.tv_selected_variant_name));
    }

    @Test
    public void favouriteIsSavedPerVariantAndAGuestIsSentToLogin() {
        ShopServerRule.signInMaria();
        ProductDetailActivity page = openFromCatalog("Oslo Accent Chair").get();
        ImageView heart = page.findViewById(R.id.btn_favorite);
        // Maria saved the mustard chair before.
        idleUntil(() -> heartIs(heart, R.drawable.ic_favorite_filled));

        // Unsaving: the heart empties and the row for variant 1021 is gone from saved.
        heart.performClick();
        idleUntil(() -> heartIs(heart, R.drawable.ic_favorite_border));
        assertFalse(saved(1, 102, 1021));
        heart.performClick();
        idleUntil(() -> heartIs(heart, R.drawable.ic_favorite_filled));
        assertTrue(saved(1, 102, 1021));

        // The teal chair is not saved; saving it saves that colour alone.
        Ui.item(page.findViewById(R.id.rv_product_variants), 1).performClick();
        idleUntil(() -> heartIs(heart, R.drawable.ic_favorite_border));
        heart.performClick();
        idleUntil(() -> heartIs(heart, R.drawable.ic_favorite_filled));
        // Saving teal adds its own row, keyed by variant 1022 of the same product.
        assertTrue(saved(1, 102, 1022));

        // A guest's heart stays empty; tapping it asks to log in.
        Ui.guest();
        // Counted before the guest's tap, so the last check proves that no saved row was written.
        int rows = shop.server.db().getAsJsonArray("saved").size();
        ProductDetailActivity guestPage = openFromCatalog("Oslo Accent Chair").get();
        ImageView guestHeart = guestPage.findViewById(R.id.btn_favorite);
        assertTrue(heartIs(guestHeart, R.drawable.ic_favorite_border));
        guestHeart.performClick();
        // A guest's tap starts LoginActivity instead of saving.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(guestPage).getNextStartedActivity().getComponent().getClassName());
        assertEquals(rows, shop.server.db().getAsJsonArray("saved").size());
    }

    @Test
    public void anOutOfStockVariantDisablesReserveAndAddToCart() {
        Ui.guest();
        ProductDetailActivity page = openFromCatalog("Oslo Accent Chair").get();
        View root = page.getWindow().getDecorView();
        TextView reserve = page.findViewById(R.id.btn_reserve);
        View addToCart = page.findViewById(R.id.btn_add_to_cart);
        // The first colour is in stock, so both actions start out enabled.
        assertTrue(reserve.isEnabled() && addToCart.isEnabled());

        Ui.item(page.findViewById(R.id.rv_product_variants), 1).performClick();
        Ui.settle();
        assertEquals("Out of Stock (Teal)", Ui.text(root, R.id.detail_stock));
        // Teal has no stock: both buttons are disabled and Reserve's label changes.
        assertFalse(reserve.isEnabled());
        assertFalse(addToCart.isEnabled());
        assertEquals("Out of Stock", reserve.getText().toString());

        Ui.item(page.findViewById(R.id.rv_product_variants), 0).performClick();
        Ui.settle();
        // Picking an in-stock colour again restores both buttons and the label.
        assertTrue(reserve.isEnabled() && addToCart.isEnabled());
        assertEquals("Reserve", reserve.getText().toString());
    }

    private static boolean heartIs(ImageView heart, int drawable) {
        // Compares the resource id the current drawable was created from, which tells the filled
        // heart from the border heart without checking pixels.
        return shadowOf(heart.getDrawable()).getCreatedFromResId() == drawable;
    }

    /**
     * True only when one row matches all three ids; a row for another variant of the same product
     * does not count.
     */
    private boolean saved(int userId, int productId, int variantId) {
        for (JsonElement e : shop.server.db().getAsJsonArray("saved")) {
            JsonObject row = e.getAsJsonObject();
            if (row.get("userid").getAsInt() == userId && row.get("productid").getAsInt() == productId
                    && row.get("variantid").getAsInt() == variantId) return true;
        }
        return false;
    }

    /**
     * Counts the views rows for one product, whoever viewed it.
     */
    private int views(int productId) {
        int n = 0;
        for (JsonElement e : shop.server.db().getAsJsonArray("views")) {
            if (e.getAsJsonObject().get("productid").getAsInt() == productId) n++;
        }
        return n;
    }

    /** Each page of the carousel shows its image as Glide loaded it from the shop, not the placeholder. */
    private static void assertCarouselShows(ViewPager2 carousel, String... paths) {
        // There must be one adapter page per expected image, so an extra or missing image fails
        // here first.
        assertEquals(paths.length, carousel.getAdapter().getItemCount());
        for (int i = 0; i < paths.length; i++) {
            // Jumps without smooth scrolling, so the target page is bound at once.
            carousel.setCurrentItem(i, false);
            Ui.settle();
            ImageView image = Ui.item(Ui.pages(carousel), i).findViewById(R.id.product_image);
            // Waits until Glide has replaced the R.drawable.home placeholder with a loaded
            // drawable.
            idleUntil(() -> image.getDrawable() != null
                    && shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.home);
            Object request = image.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
            // Glide's request, stored in the view's tag, prints its model. The trailing comma
            // makes the match end at the full URL, so a longer path with the same prefix would not
            // pass. The request text serves as the failure message.
            assertTrue(request.toString(), request.toString().contains("model=" + shopUrl(paths[i]) + ","));
        }
    }

    private static String shopUrl(String path) {
        // The base comes from the rdhome.base_url system property and is joined to the path with
        // no separator added.
        return System.getProperty("rdhome.base_url") + path;
    }
}
