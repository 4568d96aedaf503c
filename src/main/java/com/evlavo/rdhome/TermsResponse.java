package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

/**
 * The shop's terms and conditions. updated_at is display text such as "Last updated: ...".
 */
public class TermsResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("title") private String title;
    @SerializedName("content") private String content;
    @SerializedName("updated_at") private String updatedAt;

    public boolean isSuccess() { return success; }
    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getUpdatedAt() { return updatedAt; }
}
