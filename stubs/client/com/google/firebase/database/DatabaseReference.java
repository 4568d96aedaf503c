// Stand-in for the Firebase Realtime Database's DatabaseReference. Each listener polls its path on a
// background thread and is called on the main thread: a value listener when the value changes (and
// once at first), a child listener once for each child key it has not seen, in key order.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class DatabaseReference {
    private static final long POLL_MILLIS = 200;

    private final String baseUrl;
    private final String path;
    private final Map<Object, Thread> pollers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    DatabaseReference(String baseUrl, String path) {
        this.baseUrl = baseUrl;
        this.path = path;
    }

    public DatabaseReference child(String name) {
        return new DatabaseReference(baseUrl, path + "/" + name);
    }

    public String getKey() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        String[] last = {null};
        poll(listener, value -> {
            String text = value.toString();
            if (!text.equals(last[0])) {
                last[0] = text;
                mainHandler.post(() -> {
                    if (pollers.containsKey(listener)) listener.onDataChange(new DataSnapshot(getKey(), value));
                });
            }
        });
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Set<String> seen = new HashSet<>();
        poll(listener, value -> {
            if (!value.isJsonObject()) return;
            String previous = null;
            // Keys are sorted as plain strings, so "10" comes before "9", whereas Firebase puts
            // keys that parse as 32-bit integers first, in numeric order.
            for (Map.Entry<String, JsonElement> child : new TreeMap<>(((JsonObject) value).asMap()).entrySet()) {
                // Only additions are reported in this stub: onChildChanged, onChildRemoved and
                // onChildMoved are never called, unlike Firebase.
                if (seen.add(child.getKey())) {
                    String previousKey = previous;
                    mainHandler.post(() -> {
                        if (pollers.containsKey(listener)) {
                            listener.onChildAdded(new DataSnapshot(child.getKey(), child.getValue()), previousKey);
                        }
                    });
                }
                previous = child.getKey();
            }
        });
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        stop(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        stop(listener);
    }

    private void stop(Object listener) {
        Thread poller = pollers.remove(listener);
        if (poller != null) poller.interrupt();
    }

    private interface Update {
        void accept(JsonElement value);
    }

    private void poll(Object listener, Update update) {
        Thread poller = new Thread(() -> {
            while (pollers.get(listener) == Thread.currentThread()) {
                try {
                    // Failed fetches never reach onCancelled, whereas Firebase calls it when a
                    // listener is cancelled, such as when access is denied.
                    update.accept(fetch());
                } catch (Exception e) {
                    // Offline: like the real client, keep the last state and try again.
                }
                try {
                    Thread.sleep(POLL_MILLIS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "firebase-database-" + path);
        poller.setDaemon(true);
        pollers.put(listener, poller);
        poller.start();
    }

    private JsonElement fetch() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + "/" + path + ".json").openConnection();
        try (InputStream in = connection.getInputStream()) {
            JsonElement value = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return value == null ? JsonNull.INSTANCE : value;
        } finally {
            connection.disconnect();
        }
    }
}
