package com.evlavo.rdhome;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the signed-in user (or the guest mode) and the terms acceptance in SharedPreferences.
 * Missing text values read as empty strings, a missing user ID as 0.
 */
public class SessionManager {

    private static final String PREFS_NAME = "rdhome_session";
    private static final String KEY_LOGGED_IN = "is_logged_in";
    private static final String KEY_GUEST = "is_guest";
    private static final String KEY_TERMS_ACCEPTED = "terms_accepted";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_ADDRESS = "address";

    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Stores a signed-in user; this ends guest mode. */
    public void saveSession(int userId, String name, String email, String phone, String address) {
        prefs.edit()
                .putBoolean(KEY_LOGGED_IN, true)
                .putBoolean(KEY_GUEST, false)
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_NAME, name)
                .putString(KEY_EMAIL, email)
                .putString(KEY_PHONE, phone)
                .putString(KEY_ADDRESS, address)
                .apply();
    }

    /** Browsing without an account: guest, not logged in. */
    public void startGuestSession() {
        prefs.edit().putBoolean(KEY_GUEST, true).putBoolean(KEY_LOGGED_IN, false).putInt(KEY_USER_ID, 0).apply();
    }

    public void saveAddress(String address) {
        prefs.edit().putString(KEY_ADDRESS, address).apply();
    }

    public void setTermsAccepted(boolean accepted) {
        prefs.edit().putBoolean(KEY_TERMS_ACCEPTED, accepted).apply();
    }

    public boolean isTermsAccepted() {
        return prefs.getBoolean(KEY_TERMS_ACCEPTED, false);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_LOGGED_IN, false);
    }

    public boolean isGuest() {
        return prefs.getBoolean(KEY_GUEST, false);
    }

    public int getUserId() {
        return prefs.getInt(KEY_USER_ID, 0);
    }

    public String getName() {
        return prefs.getString(KEY_NAME, "");
    }

    public String getEmail() {
        return prefs.getString(KEY_EMAIL, "");
    }

    public String getPhone() {
        return prefs.getString(KEY_PHONE, "");
    }

    public String getAddress() {
        return prefs.getString(KEY_ADDRESS, "");
    }

    /**
     * Clears the whole session, terms acceptance included, so the next start begins at the login screen,
     * and the signed-in user's push token on the server.
     */
    public void logout() {
        FcmManager.clearTokenOnServer(getUserId());
        prefs.edit().clear().apply();
    }

    public void logoutUser() {
        logout();
    }
}
