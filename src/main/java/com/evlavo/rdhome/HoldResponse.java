/*
 * Read-only Gson model filled from the JSON keys named in each annotation: a success flag, hold
 * and variant ids, a color, the expiry both as seconds remaining and as a string timestamp, and
 * error and message texts. Absent keys leave false, 0 or null, so a failed reply reads as ids of
 * 0.
 */
package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

public class HoldResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("hold_id") private int holdId;
    @SerializedName("variantid") private int variantId;
    @SerializedName("color") private String color;
    @SerializedName("expires_in_seconds") private int expiresInSeconds;
    @SerializedName("expires_at") private String expiresAt;
    @SerializedName("error") private String error;
    @SerializedName("message") private String message;

    public boolean isSuccess() { return success; }
    public int getHoldId() { return holdId; }
    public int getVariantId() { return variantId; }
    public String getColor() { return color; }
    public int getExpiresInSeconds() { return expiresInSeconds; }
    public String getExpiresAt() { return expiresAt; }
    public String getError() { return error; }
    public String getMessage() { return message; }
}
