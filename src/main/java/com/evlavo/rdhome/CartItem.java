package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One cart row. Serializable, so the checkout can pass the list to ReservationActivity in an
 * Intent extra. unit_price is the current price of the variant, discount applied; stock is what
 * the variant has available now.
 */
public class CartItem implements Serializable {
    @SerializedName("cartid") private int cartId;
    @SerializedName("productid") private int productId;
    @SerializedName("variantid") private int variantId;
    @SerializedName("product_name") private String productName;
    @SerializedName("color") private String color;
    @SerializedName("image") private String image;
    @SerializedName("unit_price") private double unitPrice;
    @SerializedName("quantity") private int quantity;
    @SerializedName("subtotal") private double subtotal;
    @SerializedName("stock") private int stock;

    public int getCartId() { return cartId; }
    public int getProductId() { return productId; }
    public int getVariantId() { return variantId; }
    public String getProductName() { return productName; }
    public String getColor() { return color; }
    public String getImage() { return image; }
    public double getUnitPrice() { return unitPrice; }
    public int getQuantity() { return quantity; }
    public double getSubtotal() { return subtotal; }
    public int getStock() { return stock; }
}
