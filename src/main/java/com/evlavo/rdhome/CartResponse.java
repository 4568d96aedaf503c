package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of every cart endpoint: the cart as it now stands. total_items is the sum of the
 * quantities, total_price the sum of the subtotals at the current (discounted) unit prices.
 */
public class CartResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("message") private String message;
    @SerializedName("error") private String error;
    @SerializedName("items") private List<CartItem> items;
    @SerializedName("total_items") private int totalItems;
    @SerializedName("total_price") private double totalPrice;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getError() { return error; }
    public List<CartItem> getItems() { return items; }
    public int getTotalItems() { return totalItems; }
    public double getTotalPrice() { return totalPrice; }
}
