/*
 * Exercises inquiries end to end against the fake shop server: the signed-in list on the Inquire
 * tab, the new-inquiry form, the guest form and its validation, status chips, the info screen with
 * its unread marker, the live chat and the standalone list screen. Tests start MainActivity or an
 * inquiry activity, often with intent extras that route to a screen, and use follow to take the
 * activity the last click or route started. Results are checked on screen and in the server's
 * inquiries array, whose last element is the newest inquiry. The server's setInquiryStatus and
 * adminReplyInquiry stand for shop-side changes made while a screen is open.
 */
package com.evlavo.rdhome;

import static com.evlavo.rdhome.ShopServerRule.follow;
import static com.evlavo.rdhome.ShopServerRule.idleUntil;
import static com.evlavo.rdhome.ShopServerRule.launch;
import static com.evlavo.rdhome.ShopServerRule.launcher;
import static com.evlavo.rdhome.ShopServerRule.signInMaria;
import static com.evlavo.rdhome.Ui.settle;
import static com.evlavo.rdhome.Ui.text;
import static com.evlavo.rdhome.Ui.texts;
import static com.evlavo.rdhome.Ui.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The Inquire tab, new inquiries, inquiry info with its live chat, the inquiries list. */
@RunWith(RobolectricTestRunner.class)
public class InquiriesTest {

    /**
     * A new rule per test, so inquiries stored in one test are not seen by another.
     */
    @Rule public ShopServerRule shop = new ShopServerRule();

    /**
     * The user id Maria's stored inquiries carry.
     */
    private static final int MARIA = 1;

    @Test
    public void j16_signedInUserListsInquiriesAndSendsANewOne() {
        signInMaria();
        // The controller is kept so the activity can be paused and resumed later to reload the
        // list.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher()).setup();
        MainActivity main = controller.get();
        RecyclerView list = inquireTab(main).findViewById(R.id.recycler_inquiries);
        idleUntil(() -> texts(list, R.id.text_inquiry_id).size() == 2);
        assertEquals(View.GONE, main.findViewById(R.id.layout_guest_inquiry).getVisibility());
        // Inquiries are listed with the higher id first.
        assertEquals(List.of("INQUIRY ID 2", "INQUIRY ID 1"), texts(list, R.id.text_inquiry_id));

        main.findViewById(R.id.btn_new_inquiry).performClick();
        NewInquiryActivity form = follow(main, NewInquiryActivity.class);
        // For a signed-in user the form is prefilled with the account's name, and the phone field
        // is locked.
        assertEquals("Maria Santos", text(form, R.id.et_name));
        assertFalse(form.findViewById(R.id.et_phone).isEnabled());
        pick(form.findViewById(R.id.spinner_product), "Oslo Accent Chair");
        pick(form.findViewById(R.id.spinner_purpose), "Delivery");
        type(form, R.id.et_message, "Can you deliver the chair to Pasig?");
        form.findViewById(R.id.btn_submit).performClick();
        // The form finishes once the server accepts the inquiry.
        idleUntil(form::isFinishing);
        assertEquals("Inquiry submitted successfully!", ShadowToast.getTextOfLatestToast());

        JsonObject stored = lastInquiry();
        assertEquals(MARIA, stored.get("userid").getAsInt());
        // 102 is the id behind "Oslo Accent Chair" picked above.
        assertEquals(102, stored.get("productid").getAsInt());
        assertEquals("Pending", stored.get("status").getAsString());

        // Pause then resume makes the tab request the list again, which now holds the new inquiry.
        controller.pause().resume();
        idleUntil(() -> texts(list, R.id.text_inquiry_id).size() == 3);
        // The new inquiry is at the top and still Pending.
        assertEquals("Pending", texts(list, R.id.text_inquiry_status).get(0));
    }

    @Test
    public void j16_productFromTheProductPageOrTheInquireArgumentsIsPreselected() {
        signInMaria();
        // The type and id extras route straight to the product page for product 102.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                launcher().putExtra("type", "product").putExtra("id", "102")).setup().get();
        ProductDetailActivity product = follow(main, ProductDetailActivity.class);
        // Waits until the product has loaded before pressing Inquire, so the form receives it.
        idleUntil(() -> "Oslo Accent Chair".contentEquals(((TextView) product.findViewById(R.id.detail_name)).getText()));
        product.findViewById(R.id.btn_inquire).performClick();
        NewInquiryActivity form = follow(product, NewInquiryActivity.class);
        Spinner products = form.findViewById(R.id.spinner_product);
        idleUntil(() -> "Oslo Accent Chair".equals(products.getSelectedItem()));

        // The second route: navigate_to "inquire" with a product id and name opens the form
        // directly.
        main = Robolectric.buildActivity(MainActivity.class, launcher().putExtra("navigate_to", "inquire")
                .putExtra("product_id", 105).putExtra("product_name", "Luna Queen Bed Frame")).setup().get();
        idleUntil(() -> true);
        Spinner fromTab = follow(main, NewInquiryActivity.class).findViewById(R.id.spinner_product);
        idleUntil(() -> "Luna Queen Bed Frame".equals(fromTab.getSelectedItem()));
    }

    @Test
    public void j17_guestSendsAnInquiryFromTheInquireTab() {
        Ui.guest();
        MainActivity main = launch();
        inquireTab(main);
        // A guest sees the guest form instead of the inquiries list.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_guest_inquiry).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_logged_in_inquiries).getVisibility());

        type(main, R.id.et_guest_name, "Pedro Lim");
        type(main, R.id.et_guest_phone, "09221234567");
        pick(main.findViewById(R.id.spinner_guest_product), "Arc Floor Lamp");
        pick(main.findViewById(R.id.spinner_guest_purpose), "Pricing and discounts");
        type(main, R.id.et_guest_message, "Is the lamp on sale next week?");
        main.findViewById(R.id.btn_guest_submit).performClick();
        // Submission is asynchronous, so the toast is waited for.
        idleUntil(() -> "Inquiry submitted successfully!".equals(ShadowToast.getTextOfLatestToast()));

        JsonObject stored = lastInquiry();
        // A guest inquiry is stored with user id 0 and the typed contact name.
        assertEquals(0, stored.get("userid").getAsInt());
        assertEquals("Pedro Lim", stored.get("contact_name").getAsString());
        // 106 is the id behind "Arc Floor Lamp".
        assertEquals(106, stored.get("productid").getAsInt());
        // The guest form is cleared after a successful send.
        assertEquals("", text(main, R.id.et_guest_name));
    }

    @Test
    public void anInquiryIsRefusedForABadPhoneOrAMissingPurpose() {
        Ui.guest();
        MainActivity main = launch();
        inquireTab(main);
        // A purpose is chosen first, so the phone is the only check that fails.
        pick(main.findViewById(R.id.spinner_guest_purpose), "Other");
        type(main, R.id.et_guest_name, "Pedro Lim");
        type(main, R.id.et_guest_phone, "0812345");
        type(main, R.id.et_guest_message, "Hello");
        main.findViewById(R.id.btn_guest_submit).performClick();
        // "0812345" is refused, and the field's error is the text ValidationUtils supplies.
        assertEquals(ValidationUtils.getPhoneErrorMessage(), ((EditText) main.findViewById(R.id.et_guest_phone)).getError());

        type(main, R.id.et_guest_phone, "09221234567");
        ((Spinner) main.findViewById(R.id.spinner_guest_purpose)).setSelection(0);
        main.findViewById(R.id.btn_guest_submit).performClick();
        assertEquals("Please select a purpose of inquiry", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> true);
        // Still two inquiries: neither refused attempt reached the server.
        assertEquals(2, shop.server.db().getAsJsonArray("inquiries").size());
    }

    @Test
    public void statusChipsFilterTheListAndResolvedTakesClosed() {
        signInMaria();
        // Set before launch, so the list arrives with inquiry 2 already Closed.
        shop.server.setInquiryStatus(2, "Closed");
        MainActivity main = launch();
        RecyclerView list = inquireTab(main).findViewById(R.id.recycler_inquiries);
        idleUntil(() -> texts(list, R.id.text_inquiry_id).size() == 2);

        main.findViewById(R.id.chip_inquiry_resolved).performClick();
        // Resolved also takes Closed inquiries.
        assertEquals(List.of("INQUIRY ID 2"), texts(list, R.id.text_inquiry_id));
        main.findViewById(R.id.chip_inquiry_in_progress).performClick();
        assertEquals(List.of("INQUIRY ID 1"), texts(list, R.id.text_inquiry_id));
        main.findViewById(R.id.chip_inquiry_pending).performClick();
        // Pending matches neither inquiry, so the empty state shows with a title naming the chip.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_empty_state).getVisibility());
        assertEquals("No Pending Inquiries", text(main, R.id.text_empty_title));
        main.findViewById(R.id.chip_inquiry_all).performClick();
        assertEquals(2, texts(list, R.id.text_inquiry_id).size());
    }

    @Test
    public void j18_inquiryInfoWithUnreadMarkAndLiveChat() {
        signInMaria();
        MainActivity main = launch();
        RecyclerView list = inquireTab(main).findViewById(R.id.recycler_inquiries);
        idleUntil(() -> texts(list, R.id.text_inquiry_id).size() == 2);
        // Child 1 is inquiry 1, the one with an unread shop message.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.text_new_message).getVisibility());
        list.getChildAt(1).performClick();

        // The info screen is built from the intent the click started, and its controller is kept
        // for a later resume.
        ActivityController<UserInquiryInfoActivity> infoController = Robolectric.buildActivity(
                UserInquiryInfoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        UserInquiryInfoActivity info = infoController.get();
        assertEquals("Inquiry ID 1", text(info, R.id.text_header_title));
        assertEquals("In Progress", text(info, R.id.text_inquiry_status));
        assertEquals("Lorenzo 3-Seater Sofa", text(info, R.id.text_inquiry_product));
        // The unread indicator on the info screen is set asynchronously.
        idleUntil(() -> info.findViewById(R.id.indicator_new_inquiry_msg).getVisibility() == View.VISIBLE);

        info.findViewById(R.id.btn_open_chat).performClick();
        UserInquiryMessagesActivity chat = follow(info, UserInquiryMessagesActivity.class);
        RecyclerView messages = chat.findViewById(R.id.recycler_messages);
        idleUntil(() -> texts(messages, R.id.text_message).size() == 2);
        assertEquals("Is the Lorenzo sofa available in beige?", texts(messages, R.id.text_message).get(0));
        // Resuming after the chat was opened clears the indicator, since the messages have now
        // been seen.
        infoController.pause().resume();
        idleUntil(() -> info.findViewById(R.id.indicator_new_inquiry_msg).getVisibility() == View.GONE);

        shop.server.adminReplyInquiry(1, "Beige is in stock now.");
        // The shop's reply reaches the open chat live, without a reload.
        idleUntil(() -> texts(messages, R.id.text_message).size() == 3);
        type(chat, R.id.edit_message, "Great, thank you!");
        chat.findViewById(R.id.btn_send).performClick();
        idleUntil(() -> texts(messages, R.id.text_message).size() == 4);
        // Lets the rows finish binding before their order is read.
        settle(600);
        assertEquals(List.of("Is the Lorenzo sofa available in beige?",
                "Hello Maria! Beige arrives next month. We will let you know.",
                "Beige is in stock now.", "Great, thank you!"), texts(messages, R.id.text_message));
    }

    /** A chat left before its history arrives takes no live messages afterwards. */
    @Test
    public void aChatLeftBeforeItsHistoryStaysDetached() {
        signInMaria();
        ActivityController<UserInquiryMessagesActivity> left = Robolectric.buildActivity(UserInquiryMessagesActivity.class,
                new Intent(ShopServerRule.context(), UserInquiryMessagesActivity.class).putExtra("inquiry_id", 1));
        // The chat goes through its whole lifecycle to destroyed before any data arrives.
        left.create().start().resume().pause().stop().destroy();
        RecyclerView messages = left.get().findViewById(R.id.recycler_messages);
        // The history still fills the adapter after the screen is gone.
        idleUntil(() -> messages.getAdapter().getItemCount() == 2);

        shop.server.adminReplyInquiry(1, "Beige is in stock now.");
        settle(1000);
        // The live reply is not added, so the count stays at two.
        assertEquals(2, messages.getAdapter().getItemCount());
    }

    @Test
    public void aResolvedInquiryRefusesInput() {
        signInMaria();
        // The type "inquiry" and inquiryid extras route straight to that inquiry's chat.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                launcher().putExtra("type", "inquiry").putExtra("inquiryid", "1")).setup().get();
        UserInquiryMessagesActivity chat = follow(main, UserInquiryMessagesActivity.class);
        idleUntil(() -> texts(chat.findViewById(R.id.recycler_messages), R.id.text_message).size() == 2);
        // The chat accepts input while the inquiry is still open.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_input_bar).getVisibility());

        // Resolved by the shop while the user types: the server refuses the message (403).
        shop.server.setInquiryStatus(1, "Resolved");
        type(chat, R.id.edit_message, "One more question");
        chat.findViewById(R.id.btn_send).performClick();
        idleUntil(() -> "This inquiry has been resolved. Chat is closed.".equals(ShadowToast.getTextOfLatestToast()));
        // After the 403 the input bar hides and the closed notice shows.
        assertEquals(View.GONE, chat.findViewById(R.id.layout_input_bar).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.text_chat_disabled).getVisibility());

        // An open chat locks as soon as the database's status turns Resolved (onDataChange).
        shop.server.setInquiryStatus(1, "In Progress");
        // A fresh chat on the reopened inquiry, to see a status change arrive while it is open.
        UserInquiryMessagesActivity again = Robolectric.buildActivity(UserInquiryMessagesActivity.class,
                new Intent(main, UserInquiryMessagesActivity.class).putExtra("inquiry_id", 1)).setup().get();
        idleUntil(() -> texts(again.findViewById(R.id.recycler_messages), R.id.text_message).size() == 2);
        assertEquals(View.VISIBLE, again.findViewById(R.id.layout_input_bar).getVisibility());
        shop.server.setInquiryStatus(1, "Resolved");
        idleUntil(() -> again.findViewById(R.id.text_chat_disabled).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, again.findViewById(R.id.layout_input_bar).getVisibility());
    }

    @Test
    public void j19_inquiriesListScreen() {
        signInMaria();
        shop.server.setInquiryStatus(2, "Closed");
        // The standalone list screen, started without MainActivity.
        UserInquiriesActivity screen = Robolectric.buildActivity(UserInquiriesActivity.class,
                new Intent(ShopServerRule.context(), UserInquiriesActivity.class)).setup().get();
        RecyclerView list = screen.findViewById(R.id.recycler_inquiries);
        idleUntil(() -> texts(list, R.id.text_inquiry_id).size() == 2);
        // The standalone screen also lists inquiry 2 before inquiry 1.
        assertEquals(List.of("Closed", "In Progress"), texts(list, R.id.text_inquiry_status));

        // As on the tab, the resolved chip takes the Closed inquiry.
        screen.findViewById(R.id.chip_resolved).performClick();
        assertEquals(List.of("INQUIRY ID 2"), texts(list, R.id.text_inquiry_id));
        screen.findViewById(R.id.chip_pending).performClick();
        assertEquals("No pending inquiries", text(screen, R.id.text_empty_state));
        screen.findViewById(R.id.chip_all).performClick();
        assertEquals(2, texts(list, R.id.text_inquiry_id).size());
        list.getChildAt(1).performClick();
        // Tapping a row opens that inquiry's info screen.
        assertEquals("Inquiry ID 1", text(follow(screen, UserInquiryInfoActivity.class), R.id.text_header_title));
    }

    private JsonObject lastInquiry() {
        JsonArray all = shop.server.db().getAsJsonArray("inquiries");
        // Assumes at least one inquiry; the last element is the most recently stored.
        return all.get(all.size() - 1).getAsJsonObject();
    }

    private static MainActivity inquireTab(MainActivity main) {
        main.findViewById(R.id.nav_inquire).performClick();
        // The guest layout exists for signed-in users too (hidden), so its presence shows the tab
        // has loaded.
        idleUntil(() -> main.findViewById(R.id.layout_guest_inquiry) != null);
        return main;
    }

    private static void pick(Spinner spinner, String label) {
        // Waits until the spinner lists more than one entry before searching it.
        idleUntil(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 1);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            // Entries are compared as strings with equals, and the first match is selected.
            if (label.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        // Fails the test naming the label the spinner lacks.
        throw new AssertionError("no " + label + " in the spinner");
    }
}
