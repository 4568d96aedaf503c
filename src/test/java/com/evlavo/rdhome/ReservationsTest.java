/*
 * Robolectric tests of the signed-in user's reservations: the list and its status chips, a
 * reservation's details, cancelling, and the chat with the shop. All run against the server kept
 * by ShopServerRule. Screens are chained as on a device: a click records the next Intent, and
 * follow() passes it through a Parcel and builds the next activity from it, so each screen reads
 * its extras as the system delivers them. Server-side effects are checked by reading the rule's
 * JSON rows for reservations and messages after each step.
 */
package com.evlavo.rdhome;

import static com.evlavo.rdhome.ShopServerRule.launch;
import static com.evlavo.rdhome.ShopServerRule.signInMaria;
import static com.evlavo.rdhome.Ui.text;
import static com.evlavo.rdhome.Ui.texts;
import static com.evlavo.rdhome.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonElement;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** My reservations, their status chips, details, cancelling a pending one, and the chat. */
@RunWith(RobolectricTestRunner.class)
public class ReservationsTest {

    /**
     * A new rule for each test instance, so status changes made in one test do not reach another.
     */
    @Rule public ShopServerRule shop = new ShopServerRule();

    @Test
    public void listDetailsAndChatWithTheShop() {
        Activity list = openReservationsFromAccount();
        RecyclerView rows = list.findViewById(R.id.recycler_reservations);
        // Waits for all four reservations to bind; the list shows the highest id first.
        ShopServerRule.idleUntil(() -> texts(rows, R.id.text_reservation_id).size() == 4);
        assertEquals(List.of("RESERVATION ID 4", "RESERVATION ID 3", "RESERVATION ID 2", "RESERVATION ID 1"),
                texts(rows, R.id.text_reservation_id));
        assertEquals(List.of("Cancelled", "Completed", "Approved", "Pending"), texts(rows, R.id.text_reservation_status));
        // Index 2 is reservation 2: two mustard chairs totalling Php 14,998.00.
        assertEquals("(2 items) Oslo Accent Chair (Mustard) • Php 14,998.00", texts(rows, R.id.text_reservation_product_name).get(2));
        assertEquals("💬 1 New Message", text(rows.getChildAt(2), R.id.text_message_badge));

        // Child 2 is reservation 2, in the order asserted above.
        rows.getChildAt(2).performClick();
        Activity details = follow(list);
        assertEquals("Reservation ID 2", text(details, R.id.text_header_title));
        assertEquals("Approved", text(details, R.id.text_status));
        assertEquals("Php 14,998.00", text(details, R.id.text_price));
        // The expected balance is 70% of the price: 14,998.00 × 0.7 = 10,498.60.
        assertEquals("Php 10,498.60", text(details, R.id.text_remaining_balance));
        assertEquals("Delivery", text(details, R.id.text_claim_method));
        // Approved, so the cancel option is hidden.
        assertEquals(View.GONE, details.findViewById(R.id.layout_cancel_reservation).getVisibility());
        // The unread badge is filled in after the screen loads, so it is polled for.
        ShopServerRule.idleUntil(() -> details.findViewById(R.id.badge_unread_chat).getVisibility() == View.VISIBLE);
        assertEquals("1", text(details, R.id.badge_unread_chat));

        details.findViewById(R.id.btn_header_chat).performClick();
        Activity chat = follow(details);
        RecyclerView messages = chat.findViewById(R.id.recycler_messages);
        ShopServerRule.idleUntil(() -> texts(messages, R.id.text_message).size() == 1);
        // Opening the chat marks the shop's message read on the server.
        assertEquals(0, unreadOfReservation(2));

        type(chat, R.id.edit_message, "Can I pick it up on Saturday instead?");
        chat.findViewById(R.id.btn_send).performClick();
        // The sent message joins the list: 1 + 1 = 2 rows.
        ShopServerRule.idleUntil(() -> texts(messages, R.id.text_message).size() == 2);

        // the shop's reply shows when the user comes back to the chat
        shop.server.adminReplyReservation(2, "Saturday is fine, see you!");
        // Rebuilt from the chat's own intent, as when the user comes back; the shop's reply is
        // fetched when it loads.
        chat = Robolectric.buildActivity(ReservationMessagesActivity.class, chat.getIntent()).setup().get();
        RecyclerView messages2 = chat.findViewById(R.id.recycler_messages);
        ShopServerRule.idleUntil(() -> texts(messages2, R.id.text_message).size() == 3);
        assertEquals(List.of("Your reservation is approved. See you on pick-up day!",
                "Can I pick it up on Saturday instead?", "Saturday is fine, see you!"), texts(messages2, R.id.text_message));
        // the user's own message is drawn in the user's bubble, the shop's in the shop's
        int shopRow = messages2.getChildViewHolder(messages2.getChildAt(0)).getItemViewType();
        assertNotEquals(shopRow, messages2.getChildViewHolder(messages2.getChildAt(1)).getItemViewType());
        assertEquals(shopRow, messages2.getChildViewHolder(messages2.getChildAt(2)).getItemViewType());
        // The reply read on reopening leaves no unread shop message either.
        assertEquals(0, unreadOfReservation(2));
    }

    @Test
    public void chipsFilterByStatusGroups() {
        // Three statuses are changed to check that each chip groups related states: Partially
        // Approved under Approved, Resolved under Completed and Expired under Expired. No
        // Cancelled or Denied reservation is left, so those chips come up empty.
        shop.server.setReservationStatus(2, "Partially Approved");
        shop.server.setReservationStatus(3, "Resolved");
        shop.server.setReservationStatus(4, "Expired");
        Activity list = openReservations();
        RecyclerView rows = list.findViewById(R.id.recycler_reservations);
        TextView empty = list.findViewById(R.id.text_empty_state);
        ShopServerRule.idleUntil(() -> texts(rows, R.id.text_reservation_id).size() == 4);

        // Parallel arrays: chips[i] must show exactly the rows in shown[i].
        int[] chips = {R.id.chip_pending, R.id.chip_approved, R.id.chip_completed, R.id.chip_expired,
                R.id.chip_cancelled, R.id.chip_denied, R.id.chip_all};
        String[][] shown = {{"RESERVATION ID 1"}, {"RESERVATION ID 2"}, {"RESERVATION ID 3"}, {"RESERVATION ID 4"},
                {}, {}, {"RESERVATION ID 4", "RESERVATION ID 3", "RESERVATION ID 2", "RESERVATION ID 1"}};
        for (int i = 0; i < chips.length; i++) {
            list.findViewById(chips[i]).performClick();
            assertEquals(List.of(shown[i]), texts(rows, R.id.text_reservation_id));
            // The empty-state text shows only when a filter matches nothing.
            assertEquals(shown[i].length == 0 ? View.VISIBLE : View.GONE, empty.getVisibility());
        }
        list.findViewById(R.id.chip_denied).performClick();
        // The empty message names the chip's status.
        assertEquals("No denied reservations", empty.getText().toString());
    }

    @Test
    public void aPendingReservationCanBeCancelledOnce() {
        Activity list = openReservations();
        RecyclerView rows = list.findViewById(R.id.recycler_reservations);
        ShopServerRule.idleUntil(() -> texts(rows, R.id.text_reservation_id).size() == 4);
        // Child 3 is the last row, reservation 1, still Pending.
        rows.getChildAt(3).performClick();
        // Kept so that a second, stale screen can be built from it later.
        Intent pending = shadowOf(list).getNextStartedActivity();
        Activity details = Robolectric.buildActivity(ReservationDetailsActivity.class, delivered(pending)).setup().get();
        assertEquals("Pending", text(details, R.id.text_status));
        assertEquals(View.VISIBLE, details.findViewById(R.id.layout_cancel_reservation).getVisibility());

        confirmCancel(details);
        ShopServerRule.idleUntil(() -> "Cancelled".equals(text(details, R.id.text_status)));
        assertEquals(View.GONE, details.findViewById(R.id.layout_cancel_reservation).getVisibility());
        assertEquals("Reservation cancelled", ShadowToast.getTextOfLatestToast());
        // The server row changed too, not only the screen.
        assertEquals("Cancelled", reservation(1).get("status").getAsString());

        // a screen opened before the cancel still offers it; the server refuses and says why
        Activity stale = Robolectric.buildActivity(ReservationDetailsActivity.class, delivered(pending)).setup().get();
        // The stale screen still shows the cancel option, so the same confirm path is used.
        confirmCancel(stale);
        ShopServerRule.idleUntil(() -> "Only pending reservations can be cancelled.".equals(ShadowToast.getTextOfLatestToast()));
        // The server refused, so the stale screen keeps Pending.
        assertEquals("Pending", text(stale, R.id.text_status));
    }

    @Test
    public void chatWithoutReservationIdCloses() {
        // Started with no reservationid extra at all.
        Activity chat = Robolectric.buildActivity(ReservationMessagesActivity.class,
                new Intent(ShopServerRule.context(), ReservationMessagesActivity.class)).setup().get();
        assertTrue(chat.isFinishing());
        assertEquals("Error loading chat", ShadowToast.getTextOfLatestToast());
    }

    /** As a user gets there: the app from its launcher, the Account tab, then My Reservations. */
    private Activity openReservationsFromAccount() {
        signInMaria();
        Activity main = launch();
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_account);
        // The Account tab's button exists only once the tab's content is in place, so it is polled
        // for.
        ShopServerRule.idleUntil(() -> main.findViewById(R.id.btn_reservations) != null);
        main.findViewById(R.id.btn_reservations).performClick();
        return follow(main);
    }

    /** The list by its own intent, for the rules below. */
    private Activity openReservations() {
        signInMaria();
        // Built with no intent; the list relies only on the signed-in session.
        return Robolectric.buildActivity(UserReservationsActivity.class).setup().get();
    }

    private static Activity follow(Activity from) {
        // The next screen's class comes from the recorded intent's component; an intent without
        // one would fail on getComponent().
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            // Built from the Parcel copy rather than the recorded intent itself.
            return Robolectric.buildActivity(cls, delivered(next)).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The intent as the system hands it over: its extras go through a Parcel, so the reservation is a copy. */
    private static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            // Rewinds before reading; without it createFromParcel would start at the end of the
            // written data.
            parcel.setDataPosition(0);
            return Intent.CREATOR.createFromParcel(parcel);
        } finally {
            // Recycled in finally, even when reading throws.
            parcel.recycle();
        }
    }

    private static void confirmCancel(Activity details) {
        details.findViewById(R.id.btn_cancel_reservation).performClick();
        // The latest dialog is the confirmation the cancel click opened; its positive button
        // confirms.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private com.google.gson.JsonObject reservation(int id) {
        for (JsonElement e : shop.server.db().getAsJsonArray("reservations")) {
            if (e.getAsJsonObject().get("reservationid").getAsInt() == id) return e.getAsJsonObject();
        }
        // Fails naming the id when no row matches.
        throw new AssertionError("no reservation " + id);
    }

    private int unreadOfReservation(int id) {
        int n = 0;
        for (JsonElement e : shop.server.db().getAsJsonArray("messages")) {
            com.google.gson.JsonObject m = e.getAsJsonObject();
            // Counts only unread messages sent by the admin side for that reservation.
            if (m.get("reservationid").getAsInt() == id && "admin".equals(m.get("sender_type").getAsString())
                    && !m.get("is_read").getAsBoolean()) n++;
        }
        return n;
    }
}
