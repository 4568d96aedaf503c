/*
 * Tests push handling against the shop server along three paths. A signed-in launch registers the
 * device token and topics. The messaging service turns a message's data into a notification whose
 * tap intent targets a screen. MainActivity, started from the launcher with the same type and id
 * extras, routes the same way. deliver() plays the messaging host: it builds a RemoteMessage,
 * hands it to a freshly created service and returns the saved intent of the one notification
 * posted. Tests read the server's users and notifications rows back to see what the app sent.
 */
package com.evlavo.rdhome;

import static com.evlavo.rdhome.ShopServerRule.launch;
import static com.evlavo.rdhome.ShopServerRule.launcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {

    /**
     * A new rule for each test instance, so each test reads its own server's rows.
     */
    @Rule public ShopServerRule shop = new ShopServerRule();

    /** The host's part: the messaging server hands a message to the app's service. */
    private static Intent deliver(String title, String body, String... data) {
        Map<String, String> map = new HashMap<>();
        // Data comes as key, value pairs: ("type", "product", "id", "3") yields {type=product,
        // id=3}. An odd count throws at data[i + 1].
        for (int i = 0; i < data.length; i += 2) map.put(data[i], data[i + 1]);
        // A null title makes a data-only message; the first test shows the service supplying its
        // own title and text in that case.
        RemoteMessage.Notification notification = title == null ? null : new RemoteMessage.Notification(title, body);
        NotificationManager nm = notifications();
        // Cleared first, so the single notification counted below is this message's.
        nm.cancelAll();
        try {
            Thread.sleep(2); // messages a millisecond apart: the service keys each tap intent by the time
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        Robolectric.buildService(RDHomeFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("/topics/deals", notification, map));
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        // The tap target is read from the PendingIntent's saved Intent without firing it.
        return shadowOf(posted.get(0).contentIntent).getSavedIntent();
    }

    private static void assertOpens(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void signedInLaunchRegistersTheTokenAndAShopMessageOpensItsChat() {
        ShopServerRule.signInMaria();
        launch();

        // The token the Firebase instance reports; the wait below passes only once the server's
        // user row holds that same token.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        ShopServerRule.idleUntil(() -> token.equals(fcmToken("maria@rdhome.test")));
        // The launch subscribes to these three topics.
        assertEquals(new HashSet<>(Arrays.asList("announcements", "deals", "new_arrivals")),
                FirebaseMessaging.getInstance().getSubscribedTopics());

        // The shop answers in a reservation's chat and pushes to the token it holds; the host delivers it.
        shop.server.adminReplyReservation(1, "Your sofa is ready for pickup.");
        // The newest notifications row is the push the server queued for this reply, addressed to
        // the registered token.
        JsonArray pushes = shop.server.db().getAsJsonArray("notifications");
        JsonObject push = pushes.get(pushes.size() - 1).getAsJsonObject();
        assertEquals(token, push.get("token").getAsString());
        // The push's data object is flattened into key, value pairs and delivered with no title,
        // so the wording checked below is the service's own.
        List<String> data = new ArrayList<>();
        for (String key : push.getAsJsonObject("data").keySet()) {
            data.add(key);
            data.add(push.getAsJsonObject("data").get(key).getAsString());
        }
        Intent open = deliver(null, null, data.toArray(new String[0]));
        assertOpens(ReservationMessagesActivity.class, open);
        // The reservation id from the push data arrives as an int extra.
        assertEquals(1, open.getIntExtra("reservationid", 0));
        Notification shown = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("New message about your reservation", shadowOf(shown).getContentTitle());
        assertEquals("Your sofa is ready for pickup.", shadowOf(shown).getContentText());
    }

    @Test
    public void onlySignedInUsersSendTheirToken() {
        Ui.guest();
        launch();
        // A token that arrives while signed out must not reach the server.
        Robolectric.buildService(RDHomeFirebaseMessagingService.class).create().get().onNewToken("guest-token");
        // Waits for the launch's three topic subscriptions, then checks that no user row gained a
        // token.
        ShopServerRule.idleUntil(() -> FirebaseMessaging.getInstance().getSubscribedTopics().size() == 3);
        for (JsonElement user : shop.server.db().getAsJsonArray("users")) {
            assertTrue(user.getAsJsonObject().get("fcm_token").isJsonNull());
        }

        // Signs in user 4; the next rotated token must then be stored for that account.
        ShopServerRule.signIn(4, "Ana Reyes", "ana@rdhome.test", "09170000000", null);
        Robolectric.buildService(RDHomeFirebaseMessagingService.class).create().get().onNewToken("rotated-token");
        ShopServerRule.idleUntil(() -> "rotated-token".equals(fcmToken("ana@rdhome.test")));
    }

    private String fcmToken(String email) {
        JsonElement token = shop.server.user(email).get("fcm_token");
        // A missing field and a JSON null both map to Java null, so the equals() in the waits
        // fails until a real token is stored.
        return token == null || token.isJsonNull() ? null : token.getAsString();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) ShopServerRule.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void eachTypeOpensItsScreenOrItsFallback() {
        // A reservation with a numeric id opens that chat; the string "12" arrives as the int 12.
        Intent i = deliver("Reply", "Your reservation has a new message", "type", "reservation", "reservationid", "12");
        assertOpens(ReservationMessagesActivity.class, i);
        assertEquals(12, i.getIntExtra("reservationid", 0));
        // Without an id, or with a non-numeric one, a reservation falls back to the reservations
        // list. The type matches regardless of case ("Reservation").
        assertOpens(UserReservationsActivity.class, deliver("R", "b", "type", "reservation"));
        assertOpens(UserReservationsActivity.class, deliver("R", "b", "type", "Reservation", "reservationid", "abc"));

        i = deliver("Inquiry", "b", "type", "inquiry", "inquiryid", "5");
        assertOpens(UserInquiryMessagesActivity.class, i);
        // The data key inquiryid becomes the extra inquiry_id.
        assertEquals(5, i.getIntExtra("inquiry_id", 0));
        // A bad inquiry id opens MainActivity with navigate_to set to inquire.
        i = deliver("Inquiry", "b", "type", "inquiry", "inquiryid", "x");
        assertOpens(MainActivity.class, i);
        assertEquals("inquire", i.getStringExtra("navigate_to"));

        // Product and deal types both open the product page with id as productid; "DEAL" shows the
        // type is matched regardless of case.
        i = deliver("Sofa", "b", "type", "product", "id", "3");
        assertOpens(ProductDetailActivity.class, i);
        assertEquals(3, i.getIntExtra("productid", 0));
        assertEquals(4, deliver("Deal", "b", "type", "DEAL", "id", "4").getIntExtra("productid", 0));
        // An empty id falls back to MainActivity with no navigate_to extra, unlike the inquiry
        // fallback.
        i = deliver("Deal", "b", "type", "deal", "id", "");
        assertOpens(MainActivity.class, i);
        assertFalse(i.hasExtra("navigate_to"));
        assertOpens(MainActivity.class, deliver("Sofa", "b", "type", "product"));

        // Announcements, unknown types (even with an id) and messages with no data all open
        // MainActivity.
        assertOpens(MainActivity.class, deliver("News", "b", "type", "announcement"));
        assertOpens(MainActivity.class, deliver("News", "b", "type", "something_new", "id", "9"));
        assertOpens(MainActivity.class, deliver("News", "b"));
    }

    @Test
    public void launcherRoutesTypeExtrasGivenAsStringOrInt() {
        ShopServerRule.signInMaria();

        // Extras given as Strings are parsed into the int extra the target screen reads.
        Intent next = launchWith("type", "reservation", "reservationid", "7");
        assertOpens(ReservationMessagesActivity.class, next);
        assertEquals(7, next.getIntExtra("reservationid", 0));

        // The same extras given as an int are accepted too.
        Intent launcher = launcher().putExtra("type", "reservation").putExtra("reservationid", 8);
        next = shadowOf(Robolectric.buildActivity(MainActivity.class, launcher).setup().get()).getNextStartedActivity();
        assertEquals(8, next.getIntExtra("reservationid", 0));

        // An inquiry id given as an int is passed on renamed to inquiry_id.
        launcher = launcher().putExtra("type", "inquiry").putExtra("inquiryid", 9);
        next = shadowOf(Robolectric.buildActivity(MainActivity.class, launcher).setup().get()).getNextStartedActivity();
        assertOpens(UserInquiryMessagesActivity.class, next);
        assertEquals(9, next.getIntExtra("inquiry_id", 0));

        next = launchWith("type", "deal", "id", "4");
        assertOpens(ProductDetailActivity.class, next);
        assertEquals(4, next.getIntExtra("productid", 0));

        // A non-numeric id falls back to the reservations list, as it does for notifications.
        assertOpens(UserReservationsActivity.class, launchWith("type", "reservation", "reservationid", "soon"));

        // A product type with no id keeps the user in MainActivity, which selects the Catalog tab.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher().putExtra("type", "product")).setup().get();
        assertEquals(R.id.nav_catalog, ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).getSelectedItemId());
    }

    private static Intent launchWith(String... extras) {
        Intent launcher = launcher();
        // Pairs again, all put as String extras; returns the intent MainActivity started.
        for (int i = 0; i < extras.length; i += 2) launcher.putExtra(extras[i], extras[i + 1]);
        return shadowOf(Robolectric.buildActivity(MainActivity.class, launcher).setup().get()).getNextStartedActivity();
    }
}
