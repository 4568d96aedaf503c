package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of login, signup and the code checks. The user object is present once the account is
 * known; its texts are null when the account has none (for example no phone yet).
 */
public class AuthResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("message") private String message;
    @SerializedName("error") private String error;
    @SerializedName("user") private User user;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getError() { return error; }
    public User getUser() { return user; }

    public static class User {
        @SerializedName("userid") private int id;
        @SerializedName("name") private String name;
        @SerializedName("email") private String email;
        @SerializedName("phone") private String phone;
        @SerializedName("address") private String address;

        public int getId() { return id; }
        public String getName() { return name; }
        public String getEmail() { return email; }
        public String getPhone() { return phone; }
        public String getAddress() { return address; }
    }
}
