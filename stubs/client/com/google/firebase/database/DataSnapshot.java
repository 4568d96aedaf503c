// Stand-in for the Firebase Realtime Database's DataSnapshot: one key and its JSON value.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

public class DataSnapshot {
    private static final Gson GSON = new Gson();

    private final String key;
    private final JsonElement value;

    DataSnapshot(String key, JsonElement value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public <T> T getValue(Class<T> type) {
        return value == null || value.isJsonNull() ? null : GSON.fromJson(value, type);
    }
}
