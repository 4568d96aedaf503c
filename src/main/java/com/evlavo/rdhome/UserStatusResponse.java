/*
 * Holds the JSON reply of a user status check, which Gson fills by the SerializedName keys:
 * whether the call succeeded, ban state and reason, cooldown state and end time, strike count and
 * error text.
 */
package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

/**
 * Response model for user status check API
 */
public class UserStatusResponse {
    
    @SerializedName("success")
    private boolean success;
    
    @SerializedName("is_banned")
    private boolean isBanned;
    
    @SerializedName("ban_reason")
    private String banReason;
    
    @SerializedName("is_cooldown")
    private boolean isCooldown;
    
    /**
     * Kept as the raw string the server sends; keys absent from the reply leave booleans false,
     * strikes 0 and strings null.
     */
    @SerializedName("cooldown_until")
    private String cooldownUntil;
    
    @SerializedName("strikes")
    private int strikes;
    
    @SerializedName("error")
    private String error;

    public boolean isSuccess() {
        return success;
    }

    public boolean isBanned() {
        return isBanned;
    }

    public String getBanReason() {
        return banReason;
    }

    public boolean isCooldown() {
        return isCooldown;
    }

    public String getCooldownUntil() {
        return cooldownUntil;
    }

    public int getStrikes() {
        return strikes;
    }

    public String getError() {
        return error;
    }
}
