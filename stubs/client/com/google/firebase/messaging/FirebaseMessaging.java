// Stand-in for Firebase Cloud Messaging's client (it needs Google Play services and Google's
// servers, which no machine here has). Tasks come from the real Task API (play-services-tasks).
// The registration token is made once per install and kept in the app's preferences.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String PREFS = "firebase_messaging_stand_in";

    private final Set<String> topics = new LinkedHashSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        Application app = ActivityThread.currentApplication();
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Application.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return Tasks.forResult(null);
    }

    /** The topics this install receives, as the messaging server would hold them. */
    public Set<String> getSubscribedTopics() {
        return topics;
    }
}
