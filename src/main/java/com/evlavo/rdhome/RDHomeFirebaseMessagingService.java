/*
 * Handles push messages and token refreshes from Firebase Cloud Messaging. A refreshed token is
 * forwarded through FcmManager only for a logged-in, non-guest session. Each message flows from
 * onMessageReceived to sendNotification to createIntentForData. The title and body come from the
 * notification payload, else from the data map, else from fixed defaults. The data map's type and
 * id fields choose the screen opened on tap, and the channel is created again before every
 * notification, so no separate setup call is needed.
 */
package com.evlavo.rdhome;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Firebase Cloud Messaging Service for RDHome.
 * Shows incoming push notifications and opens the screen matching the
 * notification type (reservation, inquiry, product, deal, announcement).
 */
public class RDHomeFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "RDHomeFCM";
    /**
     * Used both by the notification builder and for the channel, so every notification posts to
     * this channel.
     */
    public static final String CHANNEL_ID = "rdhome_notifications";
    public static final String CHANNEL_NAME = "RDHome Notifications";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.i(TAG, "Refreshed FCM token: " + token);

        // Send the new token to the server if user is logged in
        SessionManager sessionManager = new SessionManager(this);
        // Logged-out and guest sessions get no server registration, so their token is only logged.
        if (sessionManager.isLoggedIn() && !sessionManager.isGuest()) {
            int userId = sessionManager.getUserId();
            FcmManager.sendTokenToServer(userId, token);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.i(TAG, "Message received from: " + remoteMessage.getFrom());

        String title = null;
        String body = null;

        // Handle notification payload
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        // Fall back to the data payload
        Map<String, String> data = remoteMessage.getData();
        // Each field falls back on its own. For example, a notification with a title but no body
        // takes only the body from data.
        if (title == null && data != null && data.containsKey("title")) {
            title = data.get("title");
        }
        if (body == null && data != null && data.containsKey("body")) {
            body = data.get("body");
        }

        // Show the notification
        sendNotification(
                title != null ? title : "RDHome",
                body != null ? body : "You have a new update from RDHome.",
                data
        );
    }

    /**
     * Displays a heads-up notification with sound and vibration.
     */
    private void sendNotification(String title, String messageBody, Map<String, String> data) {
        Intent intent = createIntentForData(data);

        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the current time cast to int, giving each PendingIntent a distinct
        // code so that one notification's extras do not replace another's. ONE_SHOT makes it
        // usable once.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                (int) System.currentTimeMillis(),
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Create notification channel (required for Android 8.0+)
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription("Notifications for RDHome announcements, deals, and updates");
        channel.enableVibration(true);
        // Creating a channel that already exists changes at most its name and description, so
        // repeating this per message keeps the user's settings.
        notificationManager.createNotificationChannel(channel);

        // Uses the current millis modulo Integer.MAX_VALUE as the ID, so each notification
        // normally gets its own ID and appears alongside earlier ones.
        notificationManager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), notificationBuilder.build());
    }

    /**
     * Builds the intent to open when the notification is tapped, based on the "type" data field.
     */
    private Intent createIntentForData(Map<String, String> data) {
        // Missing data or a missing type opens MainActivity.
        if (data == null || data.isEmpty()) {
            return new Intent(this, MainActivity.class);
        }
        String type = data.get("type");
        if (type == null) {
            return new Intent(this, MainActivity.class);
        }

        // id stays 0 when its key is absent or not an integer, and any value of 0 or below selects
        // the fallback screen. For example, reservationid "42" opens ReservationMessagesActivity
        // for 42, while "abc" opens UserReservationsActivity.
        int id = 0;
        Intent intent;
        // The type is matched after lower-casing, so "Reservation" and "RESERVATION" route the
        // same way.
        switch (type.toLowerCase()) {
            case "reservation":
                if (data.containsKey("reservationid")) {
                    try {
                        id = Integer.parseInt(data.get("reservationid"));
                    } catch (NumberFormatException e) {
                    }
                }
                if (id > 0) {
                    intent = new Intent(this, ReservationMessagesActivity.class);
                    intent.putExtra("reservationid", id);
                    return intent;
                }
                return new Intent(this, UserReservationsActivity.class);

            case "inquiry":
                if (data.containsKey("inquiryid")) {
                    try {
                        id = Integer.parseInt(data.get("inquiryid"));
                    } catch (NumberFormatException e) {
                    }
                }
                if (id > 0) {
                    intent = new Intent(this, UserInquiryMessagesActivity.class);
                    // The extra key is inquiry_id, although the data key is inquiryid.
                    intent.putExtra("inquiry_id", id);
                    return intent;
                }
                intent = new Intent(this, MainActivity.class);
                // Without a valid id, MainActivity receives navigate_to set to "inquire".
                intent.putExtra("navigate_to", "inquire");
                return intent;

            // Products and deals share routing, with the generic id key selecting
            // ProductDetailActivity.
            case "product":
            case "deal":
                if (data.containsKey("id")) {
                    try {
                        id = Integer.parseInt(data.get("id"));
                    } catch (NumberFormatException e) {
                    }
                }
                if (id > 0) {
                    intent = new Intent(this, ProductDetailActivity.class);
                    intent.putExtra("productid", id);
                } else {
                    intent = new Intent(this, MainActivity.class);
                }
                return intent;

            default:
                // Announcements and unknown types open the main screen
                return new Intent(this, MainActivity.class);
        }
    }
}
