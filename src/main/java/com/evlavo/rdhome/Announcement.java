/*
 * Gson model of one home-carousel announcement: each field is filled from the JSON key in its
 * annotation, and the getters return the raw texts as they arrived, so callers parse the date
 * strings and handle nulls themselves.
 */
package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

/**
 * One announcement of the home carousel. Dates arrive as "yyyy-MM-dd..." text and may be null.
 */
public class Announcement {
    @SerializedName("announcementid") private int announcementId;
    @SerializedName("title") private String title;
    @SerializedName("content") private String content;
    @SerializedName("image_url") private String imageUrl;
    /**
     * Start and end dates stay as raw text. A key missing from the JSON leaves its field null, so
     * any date check needs a null guard.
     */
    @SerializedName("start_date") private String startDate;
    @SerializedName("end_date") private String endDate;
    @SerializedName("created_at") private String createdAt;

    public String getTitle() { return title; }
    public String getContent() { return content; }
    public String getImageUrl() { return imageUrl; }
    public String getStartDate() { return startDate; }
    public String getEndDate() { return endDate; }
    public String getCreatedAt() { return createdAt; }
}
