/*
 * Robolectric tests of adding to cart, the cart screen and its checkout, reserving a single
 * product, and the reservation screen. Each test signs in, launches from the launcher and moves
 * through real views. It checks both the on-screen text and the JSON tables of the backend
 * replacement: carts, reservations, holds, stock and users. Asynchronous answers are awaited with
 * idleUntil, and dialogs are read with ShadowDialog.getLatestDialog, so each check depends on
 * which dialog opened last. The helpers at the end open a product or the cart, accept the policy,
 * pick a date, attach a proof image and read cart rows and the newest reservation.
 */
package com.evlavo.rdhome;

import static com.evlavo.rdhome.ShopServerRule.follow;
import static com.evlavo.rdhome.ShopServerRule.idleUntil;
import static com.evlavo.rdhome.ShopServerRule.launch;
import static com.evlavo.rdhome.ShopServerRule.signInMaria;
import static com.evlavo.rdhome.Ui.find;
import static com.evlavo.rdhome.Ui.row;
import static com.evlavo.rdhome.Ui.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;

/**
 * Add to cart, the cart and its checkout, reserving one product, and the reservation
 * screen (policy, countdown, pick-up/delivery dates, payment details, proof, submit, release,
 * expiry), each from the launcher against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class CartReservationTest {

    /**
     * JUnit creates a new test instance for each test method, and with it a new rule.
     */
    @Rule
    public ShopServerRule shop = new ShopServerRule();

    /**
     * Image bytes served as the content of the picked Uri in attachProof, so the reservation
     * screen has an image it can read.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    // ── Add to cart ───────────────────────────────────────────────────────────────────────

    @Test
    public void addToCartFromTheProductPageRaisesTheBadge() {
        signInMaria();
        ProductDetailActivity page = openProduct(launch(), "Lorenzo 3-Seater Sofa");
        // The badge starts at "1" for Maria's single lamp already in the cart.
        idleUntil(() -> "1".equals(text(page, R.id.tv_cart_badge)));

        page.findViewById(R.id.btn_add_to_cart).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Variant: Grey", text(sheet, R.id.tv_sheet_variant_color));
        // Unit price 22,499.10; one tap on plus gives a quantity of 2 and a subtotal of 2 ×
        // 22,499.10 = 44,998.20.
        assertEquals("Php 22,499.10", text(sheet, R.id.tv_sheet_unit_price));
        assertEquals("5 available in stock", text(sheet, R.id.tv_sheet_stock_hint));
        sheet.findViewById(R.id.btn_sheet_qty_plus).performClick();
        assertEquals("2", text(sheet, R.id.tv_sheet_quantity));
        assertEquals("Php 44,998.20", text(sheet, R.id.tv_sheet_subtotal));
        sheet.findViewById(R.id.btn_sheet_confirm_add).performClick();

        // 1 unit already in the cart plus 2 added gives "3", so the badge counts units, not rows.
        idleUntil(() -> "3".equals(text(page, R.id.tv_cart_badge)));
        assertEquals("Added to your reservation list!", ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isShowing());
        // Index 1 is the new row, after Maria's lamp at index 0.
        JsonObject row = cartRows(1)[1];
        assertEquals(101, row.get("productid").getAsInt());
        assertEquals(1011, row.get("variantid").getAsInt());
        assertEquals(2, row.get("quantity").getAsInt());
    }

    @Test
    public void aRefusedQuantityShowsTheServersReasonAndLeavesTheCart() {
        signInMaria();
        // A row of 4 is already held for the same sofa variant, so adding 2 would give 6, above
        // the 5 in stock, and the server refuses.
        JsonObject held = JsonParser.parseString("{\"cartid\": 2, \"userid\": 1, \"productid\": 101,"
                + " \"variantid\": 1011, \"color\": \"Grey\", \"quantity\": 4}").getAsJsonObject();
        shop.server.db().getAsJsonArray("carts").add(held);
        ProductDetailActivity page = openProduct(launch(), "Lorenzo 3-Seater Sofa");

        page.findViewById(R.id.btn_add_to_cart).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.btn_sheet_qty_plus).performClick();
        sheet.findViewById(R.id.btn_sheet_confirm_add).performClick();

        idleUntil(() -> "Only 5 left in stock.".equals(ShadowToast.getTextOfLatestToast()));
        // The cart still has only the lamp and the seeded row; held is the same object placed in
        // the table, so any change the server made to it in place would show.
        assertEquals(2, cartRows(1).length);
        assertEquals(4, held.get("quantity").getAsInt());
    }

    // ── The cart and its checkout ─────────────────────────────────────────────────────────

    @Test
    public void cartChangesQuantityAndChecksOutIntoReservations() {
        signInMaria();
        ActivityController<CartActivity> controller = openCart(launch());
        CartActivity cart = controller.get();
        View row = row(cart.findViewById(R.id.rv_cart_items), 0);
        assertEquals("Arc Floor Lamp", text(row, R.id.tv_cart_item_name));
        assertEquals("Variant: Brass", text(row, R.id.tv_cart_item_color));
        assertEquals("Php 3,654.15", text(row, R.id.tv_cart_item_price));
        // With one lamp in the cart, the total equals the unit price.
        assertEquals("Php 3,654.15", text(cart, R.id.tv_cart_total_price));

        row.findViewById(R.id.btn_qty_plus).performClick();
        // After one tap on plus: 2 × 3,654.15 = 7,308.30.
        idleUntil(() -> "Php 7,308.30".equals(text(cart, R.id.tv_cart_total_price)));
        assertEquals("2", text(row(cart.findViewById(R.id.rv_cart_items), 0), R.id.tv_cart_item_quantity));
        // 30% of 7,308.30 is 2,192.49; the sofa's 6,749.73 and the table's 4,950.00 below are 30%
        // of their prices in the same way.
        assertEquals("Php 2,192.49", text(cart, R.id.tv_cart_min_downpayment));
        assertEquals(2, cartRows(1)[0].get("quantity").getAsInt());

        // Checking out holds both lamps for 15 minutes and opens the reservation in cart mode.
        cart.findViewById(R.id.btn_proceed_reservation).performClick();
        ReservationActivity res = follow(cart, ReservationActivity.class);
        // The lamp variant has 6 in stock before any hold (see leavingReleasesTheHold), so holding
        // 2 leaves 4.
        assertEquals(4, shop.server.stock(106, 1062));
        acceptPolicy();
        assertEquals("Order Summary (2 items)", text(res, R.id.tv_order_summary_header));
        LinearLayout summary = res.findViewById(R.id.ll_cart_items_list);
        // One summary row per cart line: both lamps share a single row.
        assertEquals(1, summary.getChildCount());
        assertEquals("2 \u00d7 Php 3,654.15", text(summary.getChildAt(0), R.id.tv_summary_item_qty_price));
        assertEquals("Php 7,308.30", text(res, R.id.tv_price));

        // Tomorrow is accepted for the default claim method, stored as "Pick up".
        pickDate(res, 1);
        attachProof(res);
        res.findViewById(R.id.btn_submit_reservation).performClick();
        idleUntil(res::isFinishing);
        assertEquals("Reservation submitted successfully!", ShadowToast.getTextOfLatestToast());

        // The cart empties on the server, the lamps are reserved, and the cart shows it on return.
        assertEquals(0, cartRows(1).length);
        JsonObject reservation = lastReservation();
        assertEquals(1062, reservation.get("variantid").getAsInt());
        assertEquals(2, reservation.get("quantity").getAsInt());
        assertEquals("Pick up", reservation.get("claimMethod").getAsString());
        // Pausing and resuming makes the cart reload, which shows the empty state.
        controller.pause().resume();
        idleUntil(() -> cart.findViewById(R.id.layout_empty_cart).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, cart.findViewById(R.id.layout_checkout_bar).getVisibility());
    }

    @Test
    public void cartRefusesQuantitiesAboveStockRemovesClearsAndSendsGuestsToLogin() {
        signInMaria();
        shop.server.db().getAsJsonArray("carts").add(JsonParser.parseString(
                "{\"cartid\": 2, \"userid\": 1, \"productid\": 104, \"variantid\": 0, \"color\": \"Default\", \"quantity\": 10}"));
        CartActivity cart = openCart(launch()).get();
        RecyclerView list = cart.findViewById(R.id.rv_cart_items);
        idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("11", text(cart, R.id.tv_cart_items_count_badge));

        // The side table has 10 in stock: an 11th is refused with the server's reason.
        row(list, 1).findViewById(R.id.btn_qty_plus).performClick();
        idleUntil(() -> "Only 10 left in stock.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(10, cartRows(1)[1].get("quantity").getAsInt());

        // Deleting row 0, the lamp, leaves only the side table, both on screen and on the server.
        row(list, 0).findViewById(R.id.btn_cart_delete).performClick();
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Bamboo Side Table", text(row(list, 0), R.id.tv_cart_item_name));
        assertEquals(1, cartRows(1).length);

        cart.findViewById(R.id.btn_clear_cart).performClick();
        // Clearing asks for confirmation first, and the positive button confirms.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> cart.findViewById(R.id.layout_empty_cart).getVisibility() == View.VISIBLE);
        assertEquals(0, cartRows(1).length);

        // A guest's cart button leads to the login screen.
        new SessionManager(cart).logout();
        Ui.guest();
        Activity main = launch();
        main.findViewById(R.id.btn_home_cart).performClick();
        // For a guest, CartActivity finishes itself and starts LoginActivity instead of showing a
        // cart.
        CartActivity guestCart = Robolectric.buildActivity(CartActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(guestCart.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(guestCart).getNextStartedActivity().getComponent().getClassName());
    }

    // ── Reserve one product ───────────────────────────────────────────────────────────────

    @Test
    public void reservingWithoutAStoredAddressAsksForOneFirst() {
        // User 4 has an empty address, which makes the reserve step ask for one.
        ShopServerRule.signIn(4, "Ana Cruz", "ana@rdhome.test", "09181234567", "");
        ProductDetailActivity page = openProduct(launch(), "Lorenzo 3-Seater Sofa");

        page.findViewById(R.id.btn_reserve).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("Total Price", text(sheet, R.id.tv_sheet_subtotal_label));
        assertEquals("Php 6,749.73", text(sheet, R.id.tv_sheet_downpayment));
        assertEquals("Proceed to Reservation", text(sheet, R.id.btn_sheet_confirm_add));
        sheet.findViewById(R.id.btn_sheet_confirm_add).performClick();

        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Address Required", text(prompt, androidx.appcompat.R.id.alertTitle));
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the input dialog opened by the positive button exists before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog input = (AlertDialog) ShadowDialog.getLatestDialog();
        find(input.getWindow().getDecorView(), EditText.class).setText("7 Kalayaan Ave., Quezon City");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The address is saved on the server and in the session, then the sofa is held.
        ReservationActivity res = follow(page, ReservationActivity.class);
        assertEquals("7 Kalayaan Ave., Quezon City", shop.server.user("ana@rdhome.test").get("address").getAsString());
        assertEquals("7 Kalayaan Ave., Quezon City", new SessionManager(page).getAddress());
        // Sofa stock goes from 5 to 4 once one unit is held.
        assertEquals(4, shop.server.stock(101, 1011));
        assertEquals(1011, res.getIntent().getIntExtra("variant_id", 0));
        // 900 seconds is the 15-minute hold.
        assertEquals(900, res.getIntent().getIntExtra("expires_in_seconds", 0));
        acceptPolicy();
        assertEquals("Lorenzo 3-Seater Sofa", text(res, R.id.tv_product_name));
        assertEquals("Grey", text(res, R.id.tv_selected_color));
        assertEquals("7 Kalayaan Ave., Quezon City", text(res, R.id.tv_address));
    }

    // ── The reservation screen ────────────────────────────────────────────────────────────

    @Test
    public void submitIsRefusedWithoutADateOrProofThenAccepted() {
        signInMaria();
        ProductDetailActivity page = openProduct(launch(), "Narra Dining Table");
        page.findViewById(R.id.btn_reserve).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sheet_confirm_add).performClick();
        // A stored address goes straight to the hold.
        ReservationActivity res = follow(page, ReservationActivity.class);

        Dialog policy = ShadowDialog.getLatestDialog();
        // The policy's date line arrives asynchronously, so it is awaited before the dialog is
        // dismissed.
        idleUntil(() -> "Effective December 1, 2026".equals(text(policy, R.id.tv_policy_updated)));
        assertTrue(text(policy, R.id.tv_policy_content).startsWith("Your item is held for 15 minutes"));
        policy.findViewById(R.id.btn_understand).performClick();
        assertFalse(policy.isShowing());
        // The timer starts at 15:00; the pattern also allows 14:50 to 14:59, since a few seconds
        // may pass before the check.
        assertTrue(text(res, R.id.tv_hold_timer_title).matches("Item held for (15:00|14:5\\d)"));
        assertEquals("Php 16,500.00", text(res, R.id.tv_unit_price));
        assertEquals("Php 4,950.00", text(res, R.id.tv_min_down_payment));
        assertEquals("12 Mabini St., Brgy. San Roque, Marikina City", text(res, R.id.tv_address));

        // Payment details: the number is copied, the QR code enlarges.
        idleUntil(() -> "09175550123".equals(text(res, R.id.tv_payment_account_number)));
        assertEquals("GCash", text(res, R.id.tv_payment_bank_badge));
        res.findViewById(R.id.btn_copy_account_number).performClick();
        ClipboardManager clipboard = (ClipboardManager) res.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("09175550123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        res.findViewById(R.id.card_qr_code).performClick();
        Dialog qr = ShadowDialog.getLatestDialog();
        assertEquals("GCash: RD Home Furniture", text(qr, R.id.dialog_account_info));
        qr.findViewById(R.id.dialog_btn_close).performClick();

        res.findViewById(R.id.btn_submit_reservation).performClick();
        // Submitting without a date is refused locally, with a toast and no request.
        assertEquals("Please select your preferred claim date", ShadowToast.getTextOfLatestToast());

        // Tomorrow suits a pick-up, but switching to delivery (3 days ahead) clears it.
        pickDate(res, 1);
        res.findViewById(R.id.btn_option_delivery).performClick();
        // Switching to delivery clears tomorrow's date, because delivery needs at least 3 days,
        // and the date label changes to match.
        assertEquals("Delivery requires at least 3 days advance notice. Please select a delivery date.", ShadowToast.getTextOfLatestToast());
        assertEquals("Preferred Delivery Date", text(res, R.id.tv_date_label));
        res.findViewById(R.id.btn_submit_reservation).performClick();
        assertEquals("Please select your preferred delivery date", ShadowToast.getTextOfLatestToast());

        // Four days ahead meets the 3-day rule; the returned string is compared with the stored
        // claim_date below.
        String date = pickDate(res, 4);
        res.findViewById(R.id.btn_submit_reservation).performClick();
        assertEquals("Please add proof of payment", ShadowToast.getTextOfLatestToast());
        // The table still holds 4 reservations, so none of the refused submits reached the server.
        assertEquals(4, shop.server.db().getAsJsonArray("reservations").size());

        attachProof(res);
        assertEquals(View.VISIBLE, res.findViewById(R.id.image_preview_container).getVisibility());
        res.findViewById(R.id.btn_submit_reservation).performClick();
        idleUntil(res::isFinishing);
        JsonObject reservation = lastReservation();
        assertEquals(103, reservation.get("productid").getAsInt());
        assertEquals("Delivery", reservation.get("claimMethod").getAsString());
        assertEquals(date, reservation.get("claim_date").getAsString());
        assertEquals("Pending", reservation.get("status").getAsString());
        // The held unit stays taken after submitting, leaving 2 of this variant in stock.
        assertEquals(2, shop.server.stock(103, 1031));
    }

    @Test
    public void leavingReleasesTheHold() {
        signInMaria();
        CartActivity cart = openCart(launch()).get();

        // "Go Back" on the policy leaves and gives the lamp back.
        cart.findViewById(R.id.btn_proceed_reservation).performClick();
        ReservationActivity first = follow(cart, ReservationActivity.class);
        // One lamp held: stock drops from 6 to 5.
        assertEquals(5, shop.server.stock(106, 1062));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_go_back).performClick();
        assertTrue(first.isFinishing());
        // "Go Back" finishes the screen, and the release shows as stock back at 6.
        idleUntil(() -> shop.server.stock(106, 1062) == 6);

        // Back asks first; "Continue Reserving" keeps the hold, "Release & Leave" gives it back.
        idleUntil(() -> cart.findViewById(R.id.btn_proceed_reservation).isEnabled());
        cart.findViewById(R.id.btn_proceed_reservation).performClick();
        ReservationActivity second = follow(cart, ReservationActivity.class);
        acceptPolicy();
        second.getOnBackPressedDispatcher().onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Cancel Reservation?", text(ask, androidx.appcompat.R.id.alertTitle));
        // The negative button is the one that keeps the hold: the screen stays open and stock
        // stays at 5.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(second.isFinishing());
        assertEquals(5, shop.server.stock(106, 1062));

        // The on-screen back button asks the same question; its positive button releases the hold
        // and leaves.
        second.findViewById(R.id.btn_back).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
        idleUntil(() -> shop.server.stock(106, 1062) == 6);
        JsonObject hold = shop.server.db().getAsJsonArray("holds").get(1).getAsJsonObject();
        assertEquals("released", hold.get("status").getAsString());
    }

    /** A rotation rebuilds the screen but keeps the hold and the time left on it. */
    @Test
    public void rotatingKeepsTheHoldAndItsTimeLeft() {
        signInMaria();
        CartActivity cart = openCart(launch()).get();
        cart.findViewById(R.id.btn_proceed_reservation).performClick();
        idleUntil(() -> shadowOf(cart).peekNextStartedActivity() != null);
        // Built through a controller so the screen can be recreated below.
        ActivityController<ReservationActivity> res = Robolectric.buildActivity(ReservationActivity.class,
                shadowOf(cart).getNextStartedActivity()).setup();
        acceptPolicy();
        // Five minutes pass on the main looper's clock, taking the countdown down toward 10:00.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));

        res.recreate();
        Ui.settle(1000);
        // Stock still at 5 shows the recreation neither released the hold nor took a second one.
        assertEquals(5, shop.server.stock(106, 1062));
        // 10:00 rather than 15:00 shows the time left was kept across the rotation.
        assertTrue(text(res.get(), R.id.tv_hold_timer_title).matches("Item held for (10:00|09:5\\d)"));
    }

    @Test
    public void anExpiredCountdownReportsTheStrike() {
        signInMaria();
        CartActivity cart = openCart(launch()).get();
        cart.findViewById(R.id.btn_proceed_reservation).performClick();
        ReservationActivity res = follow(cart, ReservationActivity.class);
        acceptPolicy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(text(res, R.id.tv_hold_timer_title).matches("Item held for (10:00|09:5\\d)"));

        // The server's clock moves past the 15 minutes so it sees the hold as expired, and the
        // looper then runs the local countdown to zero.
        shop.server.advanceClock(15 * 60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals("Hold expired (00:00)", text(res, R.id.tv_hold_timer_title));
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog expired = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Hold Expired (Strike 1 of 3)", text(expired, androidx.appcompat.R.id.alertTitle));
        assertTrue(text(expired, android.R.id.message).contains("Strike 1 of 3"));
        // The expiry counts as Maria's first strike on the server, and the lamp goes back to
        // stock.
        assertEquals(1, shop.server.user("maria@rdhome.test").get("strikes").getAsInt());
        assertEquals(6, shop.server.stock(106, 1062));

        expired.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(res.isFinishing());
    }

    // ── Steps ─────────────────────────────────────────────────────────────────────────────

    /** Catalog tab, then the named product's card: its page, loaded. */
    private static ProductDetailActivity openProduct(Activity main, String name) {
        Ui.catalogCard(main, name).performClick();
        ProductDetailActivity page = Robolectric.buildActivity(ProductDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Waits until the page shows the product's name and the reserve button is enabled, meaning
        // the product has loaded.
        idleUntil(() -> name.equals(text(page, R.id.detail_name)) && page.findViewById(R.id.btn_reserve).isEnabled());
        return page;
    }

    /** Home's cart button: the cart, loaded. */
    private static ActivityController<CartActivity> openCart(Activity main) {
        // Home's cart button is awaited, because it exists only once the home content is in place.
        idleUntil(() -> main.findViewById(R.id.btn_home_cart) != null);
        main.findViewById(R.id.btn_home_cart).performClick();
        ActivityController<CartActivity> controller = Robolectric.buildActivity(CartActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        RecyclerView list = controller.get().findViewById(R.id.rv_cart_items);
        // Returns only once the cart list has at least one row, so callers can read row 0 at once.
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        return controller;
    }

    private static void acceptPolicy() {
        // Expects the policy dialog to be the latest dialog when called.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_understand).performClick();
    }

    /** Picks the date this many days ahead in the date dialog; returns it as yyyy-MM-dd. */
    private static String pickDate(ReservationActivity res, int daysAhead) {
        res.findViewById(R.id.layout_select_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Starts from the current date; adding days rolls the month and year over as needed, and
        // Calendar's month numbering is what updateDate expects.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chosen date is applied through the main looper, so it is idled before returning.
        shadowOf(Looper.getMainLooper()).idle();
        // Formatted with Locale.US so the digits match the yyyy-MM-dd string the server stores.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime());
    }

    /** "Add Screenshot": the system picker answers with an image the app can read. */
    private static void attachProof(ReservationActivity res) {
        res.findViewById(R.id.btn_add_screenshot).performClick();
        Intent pick = shadowOf(res).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri image = Uri.parse("content://com.example.gallery/images/7");
        // Each read of the Uri gets a new stream over the image bytes, so the app can open it more
        // than once.
        shadowOf(res.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(PNG));
        // Answers the pick request as the gallery would, with the Uri as the result data.
        shadowOf(res).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));
    }

    private JsonObject[] cartRows(int userId) {
        // Rows keep the order of the server's carts table, so index 0 is the user's oldest row.
        return shop.server.db().getAsJsonArray("carts").asList().stream()
                .map(e -> e.getAsJsonObject())
                .filter(c -> c.get("userid").getAsInt() == userId)
                .toArray(JsonObject[]::new);
    }

    private JsonObject lastReservation() {
        com.google.gson.JsonArray all = shop.server.db().getAsJsonArray("reservations");
        // Takes the newest reservation to be the last one in the table; an empty table would throw
        // here.
        return all.get(all.size() - 1).getAsJsonObject();
    }
}
