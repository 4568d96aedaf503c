/*
 * Gson model for a titled group of products on the home screen. Fields are filled from the
 * SerializedName keys; an absent key leaves the field null, or 0 for groupid.
 */
package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A titled row of products on the home screen.
 */
public class ShowcaseGroup {
    @SerializedName("groupid") private int groupId;
    @SerializedName("title") private String title;
    @SerializedName("subtitle") private String subtitle;
    @SerializedName("products") private List<Product> products;

    public String getTitle() { return title; }
    public String getSubtitle() { return subtitle; }
    public List<Product> getProducts() { return products; }
}
