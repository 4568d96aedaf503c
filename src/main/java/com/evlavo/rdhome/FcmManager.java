/*
 * Static helpers for Firebase Cloud Messaging with no shared state beyond the log tag.
 * subscribeDefaultTopics subscribes the device to three topics regardless of session. syncToken
 * confirms through SessionManager that a non-guest user with a positive id is logged in, fetches
 * the device token asynchronously and hands it to sendTokenToServer, which posts it through
 * updateFcmToken. clearTokenOnServer posts an empty token for a user. Every Firebase and network
 * result is only logged; nothing is returned, retried or reported to the caller.
 */
package com.evlavo.rdhome;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Centralized helper to register FCM tokens with the server.
 */
public class FcmManager {

    private static final String TAG = "FcmManager";

    /**
     * Subscribes to the default public topics regardless of login status.
     */
    public static void subscribeDefaultTopics() {
        Log.i(TAG, "Subscribing to default FCM topics...");
        // The three subscriptions run independently; only successes are logged, so a failed one
        // passes silently.
        FirebaseMessaging.getInstance().subscribeToTopic("announcements")
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) Log.i(TAG, "Subscribed to announcements topic");
                });
        FirebaseMessaging.getInstance().subscribeToTopic("deals")
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) Log.i(TAG, "Subscribed to deals topic");
                });
        FirebaseMessaging.getInstance().subscribeToTopic("new_arrivals")
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) Log.i(TAG, "Subscribed to new_arrivals topic");
                });
    }

    /**
     * Fetches FCM token from Firebase and sends it to the server
     * for the logged-in user.
     *
     * Failures are logged and ignored.
     */
    public static void syncToken(Context context) {
        // A null context returns silently with nothing logged.
        if (context == null) return;

        // The SessionManager is built from the application context rather than the caller's
        // context.
        SessionManager sessionManager = new SessionManager(context.getApplicationContext());
        Log.i(TAG, "syncToken called. loggedIn=" + sessionManager.isLoggedIn() +
                ", guest=" + sessionManager.isGuest() + ", userId=" + sessionManager.getUserId());
        if (!sessionManager.isLoggedIn() || sessionManager.isGuest()) {
            // Only sync for fully registered users
            return;
        }

        // Captured before the asynchronous fetch, so the token goes to this user even if the
        // session changes before Firebase answers.
        final int userId = sessionManager.getUserId();
        if (userId <= 0) return;

        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    // A failed task or null token logs a warning and stops; the token is not sent
                    // and no retry is made.
                    if (!task.isSuccessful() || task.getResult() == null) {
                        Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                        return;
                    }

                    String token = task.getResult();
                    Log.i(TAG, "FCM token retrieved");
                    sendTokenToServer(userId, token);
                });
    }

    /**
     * Public and callable directly with a token, hence its own userId guard; the token itself is
     * not checked.
     */
    public static void sendTokenToServer(final int userId, final String token) {
        if (userId <= 0) return;
        Log.i(TAG, "Sending FCM token to server for userId " + userId);

        ApiService api = RetrofitClient.getApiService();
        api.updateFcmToken(userId, token).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Registration counts as done only with a 2xx status, a body and its success flag;
                // other replies log a warning, transport failures go to onFailure.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Log.i(TAG, "FCM token successfully registered on server for user " + userId);
                } else {
                    Log.w(TAG, "FCM token registration failed on server for user " + userId);
                }
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.e(TAG, "FCM token update network error: " + t.getMessage());
            }
        });
    }

    /**
     * Clears the FCM token on the server so the device won't receive
     * push notifications for this user.
     */
    public static void clearTokenOnServer(final int userId) {
        if (userId <= 0) return;

        Log.i(TAG, "Clearing FCM token on server for userId " + userId);
        ApiService api = RetrofitClient.getApiService();
        // An empty string is sent in place of a token; onResponse logs "cleared" for any HTTP
        // reply, since neither status nor body is checked.
        api.updateFcmToken(userId, "").enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                Log.i(TAG, "FCM token cleared for user " + userId);
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                Log.e(TAG, "FCM token clear error: " + t.getMessage());
            }
        });
    }
}
