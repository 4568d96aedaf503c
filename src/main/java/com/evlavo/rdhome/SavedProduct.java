package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

/**
 * One saved (favourite) item: a product, or one colour variant of it (variantid 0 means the
 * whole product). Prices are text as in Product; discounted_price is null without a discount.
 */
public class SavedProduct {
    @SerializedName("productid") private int productId;
    @SerializedName("variantid") private int variantId;
    @SerializedName("name") private String name;
    @SerializedName("color") private String color;
    @SerializedName("price") private String price;
    @SerializedName("discounted_price") private String discountedPrice;
    @SerializedName("is_discounted") private boolean discounted;
    @SerializedName("image") private String image;
    @SerializedName("stock") private int stock;

    public int getProductId() { return productId; }
    public int getVariantId() { return variantId; }
    public String getName() { return name; }
    public String getColor() { return color; }
    public String getPrice() { return price; }
    public String getDiscountedPrice() { return discountedPrice; }
    public boolean isDiscounted() { return discounted; }
    public String getImage() { return image; }
    public int getStock() { return stock; }
}
