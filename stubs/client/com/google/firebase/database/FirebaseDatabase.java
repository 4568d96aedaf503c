// Stand-in for the Firebase Realtime Database client (not served). It reads the tree that the shop
// backend replacement keeps, over HTTP (GET <base>/<path>.json), from the address in the system
// property "rdhome.firebase_url" (the URL given by the caller otherwise).
package com.google.firebase.database;

public class FirebaseDatabase {
    private final String baseUrl;

    private FirebaseDatabase(String baseUrl) {
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    public static FirebaseDatabase getInstance(String url) {
        return new FirebaseDatabase(System.getProperty("rdhome.firebase_url", url));
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(baseUrl, path);
    }
}
