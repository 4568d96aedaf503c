/*
 * Gson fills read-only fields from the JSON keys named in each annotation: a success flag, whether
 * a cooldown was applied and its end as a string, a strike count, and message and error texts.
 * Absent keys leave false, 0 or null.
 */
package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

public class ExpireHoldResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("cooldown_applied") private boolean cooldownApplied;
    @SerializedName("cooldown_until") private String cooldownUntil;
    @SerializedName("strikes") private int strikes;
    @SerializedName("message") private String message;
    @SerializedName("error") private String error;

    public boolean isSuccess() { return success; }
    public boolean isCooldownApplied() { return cooldownApplied; }
    public String getCooldownUntil() { return cooldownUntil; }
    public int getStrikes() { return strikes; }
    public String getMessage() { return message; }
    public String getError() { return error; }
}
