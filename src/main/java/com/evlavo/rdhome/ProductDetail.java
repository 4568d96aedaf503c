/*
 * Holds a product's catalogue data: description, price range, dimensions, images, its ProductColor
 * variants and product-level discount fields. Prices, stock and dimensions are kept as strings and
 * returned as stored. The price getters fill gaps by falling back on broader values, so a product
 * without a range reports its single price as both minimum and maximum.
 */
package com.evlavo.rdhome;

import java.util.List;

public class ProductDetail {
    private int productid;
    private String name;
    private String category;
    private String description;
    private String price;
    private String min_price;
    private String max_price;
    private String stock;
    private String length;
    private String width;
    private String height;
    private List<String> images;
    private List<ProductColor> variants;
    private boolean is_discounted;
    private String discount_type;
    private double discount_value;
    private String discount_label;
    private String discounted_price;
    private String discounted_min_price;
    private String discounted_max_price;
    private String discount_end;

    public int getProductid() { return productid; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public String getDescription() { return description; }
    public String getPrice() { return price; }
    /**
     * Only null triggers the fallback here, so an empty min_price or max_price is returned as is,
     * unlike the discounted getters below, which also treat empty as missing.
     */
    public String getMinPrice() { return min_price != null ? min_price : price; }
    public String getMaxPrice() { return max_price != null ? max_price : price; }
    public String getStock() { return stock; }
    public String getLength() { return length; }
    public String getWidth() { return width; }
    public String getHeight() { return height; }
    public List<String> getImages() { return images; }
    public List<ProductColor> getVariants() { return variants; }
    /**
     * Returns the flag alone and never compares prices, unlike ProductColor.isDiscounted.
     */
    public boolean isDiscounted() { return is_discounted; }
    public String getDiscountType() { return discount_type; }
    public double getDiscountValue() { return discount_value; }
    public String getDiscountLabel() { return discount_label; }
    public String getDiscountedPrice() { return discounted_price != null && !discounted_price.isEmpty() ? discounted_price : price; }
    /**
     * Chains two fallbacks: an empty discounted minimum yields getMinPrice(), which yields price
     * when min_price is null. With only price "500" set, both discounted bounds return "500".
     */
    public String getDiscountedMinPrice() { return discounted_min_price != null && !discounted_min_price.isEmpty() ? discounted_min_price : getMinPrice(); }
    public String getDiscountedMaxPrice() { return discounted_max_price != null && !discounted_max_price.isEmpty() ? discounted_max_price : getMaxPrice(); }
    public String getDiscountEnd() { return discount_end; }
}
