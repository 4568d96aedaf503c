// Stand-in for Firebase Cloud Messaging's client (it needs Google Play services and Google's
// servers, which no machine here has). Tasks come from the real Task API (play-services-tasks).
// The registration token is made once per install and kept, with the topics this install is
// subscribed to, in the app's preferences (what the messaging server would hold for the token).
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private static final String PREFS = "firebase_messaging_stand_in";

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs() {
        Application app = ActivityThread.currentApplication();
        return app.getSharedPreferences(PREFS, Application.MODE_PRIVATE);
    }

    public Task<String> getToken() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }

    public Task<Void> subscribeToTopic(String topic) {
        SharedPreferences prefs = prefs();
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics", Collections.emptySet()));
        topics.add(topic);
        prefs.edit().putStringSet("topics", topics).apply();
        return Tasks.forResult(null);
    }

    /** The topics this install receives, as the messaging server would hold them. */
    public Set<String> getSubscribedTopics() {
        return Collections.unmodifiableSet(prefs().getStringSet("topics", Collections.emptySet()));
    }
}
