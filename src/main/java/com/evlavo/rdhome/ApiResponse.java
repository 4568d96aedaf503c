package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

/**
 * Plain reply of the shop's action endpoints: a success flag with an optional message or error.
 * Missing keys leave the flag false and the texts null.
 */
public class ApiResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("message") private String message;
    @SerializedName("error") private String error;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getError() { return error; }
}
