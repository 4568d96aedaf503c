package com.evlavo.rdhome;

import java.util.List;

public class Product {

    private int productid;
    private int variantid; // To uniquely identify a color variant
    private String color;
    private String hex_code; // Hex color code
    private String name;
    private String price;
    private String min_price; // Minimum price for products with variants
    private String max_price; // Maximum price for products with variants
    private String stock;
    private String thumbnail;
    private List<ProductColor> variants;
    
    // Discount fields
    private boolean is_discounted;
    private String discount_type;
    private double discount_value;
    private String discount_label;
    private String discounted_price; // Effective price after discount (for single price)
    private String discounted_min_price; // Discounted minimum price for price range
    private String discounted_max_price; // Discounted maximum price for price range
    private String discount_end; // End date
    private String model3d_path; // 3D model path

    // Constructor when variantid is not provided 
    public Product(int productid, String name, String price, String thumbnail) {
        this.productid = productid;
        // 0 means no variant context. NewInquiryActivity only matches variant ids above 0, so such
        // products are never matched by variant.
        this.variantid = 0; // Default when no variant context is provided
        this.name = name;
        this.price = price;
        this.thumbnail = thumbnail;
    }

    // Full constructor
    public Product(int productid, int variantid, String name, String price, String thumbnail) {
        this.productid = productid;
        this.variantid = variantid;
        this.name = name;
        this.price = price;
        this.thumbnail = thumbnail;
    }

    // Method to set the variant id
    public void setVariantid(int variantid) {
        this.variantid = variantid;
    }

    // Setter for discount info
    public void setDiscountInfo(boolean isDiscounted, String discountLabel, String discountedPrice) {
        this.is_discounted = isDiscounted;
        this.discount_label = discountLabel;
        this.discounted_price = discountedPrice;
    }

    // Setter for 3D model path
    public void setModel3dPath(String model3dPath) {
        this.model3d_path = model3dPath;
    }

    // Getters
    public int getProductid() { return productid; }
    public int getVariantid() { return variantid; }
    public String getColor() { return color; }
    public String getHexCode() { return hex_code; }
    public String getName() { return name; }
    public String getPrice() { return price; }
    
    // Get min price for price range display
    public String getMinPrice() {
        // Only null falls back to price. An empty min_price is returned as is, unlike the
        // discounted getters, which also treat empty as missing.
        return min_price != null ? min_price : price;
    }
    
    // Get max price for price range display
    public String getMaxPrice() {
        return max_price != null ? max_price : price;
    }
    
    public String getStock() { return stock; }
    public String getThumbnail() { return thumbnail; }
    public List<ProductColor> getVariants() { return variants; }
    
    // Discount getters
    public boolean isDiscounted() { return is_discounted; }
    public String getDiscountType() { return discount_type; }
    public double getDiscountValue() { return discount_value; }
    public String getDiscountLabel() { return discount_label; }
    public String getDiscountedPrice() { 
        // A null or empty discounted value falls back to the regular price, so this never returns
        // a different missing marker than price itself.
        return discounted_price != null && !discounted_price.isEmpty() ? discounted_price : price; 
    }
    
    // Get discounted min price for price range display
    public String getDiscountedMinPrice() {
        // The fallback chain is discounted_min_price, then min_price, then price.
        return discounted_min_price != null && !discounted_min_price.isEmpty() ? 
               discounted_min_price : getMinPrice();
    }
    
    // Get discounted max price for price range display
    public String getDiscountedMaxPrice() {
        return discounted_max_price != null && !discounted_max_price.isEmpty() ? 
               discounted_max_price : getMaxPrice();
    }
    
    public String getDiscountEnd() { return discount_end; }

    // 3D Model
    public String getModel3dPath() { return model3d_path; }
    /**
     * True if the product itself or any non-null variant has a non-blank 3D model path.
     */
    public boolean has3DModel() {
        if (model3d_path != null && !model3d_path.trim().isEmpty()) return true;
        if (variants != null) {
            for (ProductColor variant : variants) {
                if (variant != null && variant.getModel3dPath() != null && !variant.getModel3dPath().trim().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Get the effective price to use for calculations (discounted if applicable, otherwise regular min price)
     */
    public double getEffectivePrice() {
        // Priority when discounted: discounted_min_price, then discounted_price. Otherwise, or
        // when both are blank, it uses min_price and then price. If nothing is set,
        // parsePrice(null) returns 0.0.
        String priceToUse;
        if (isDiscounted()) {
            if (discounted_min_price != null && !discounted_min_price.trim().isEmpty()) {
                priceToUse = discounted_min_price;
            } else if (discounted_price != null && !discounted_price.trim().isEmpty()) {
                priceToUse = discounted_price;
            } else {
                priceToUse = null;
            }
        } else {
            priceToUse = null;
        }
        
        if (priceToUse == null || priceToUse.trim().isEmpty()) {
            if (min_price != null && !min_price.trim().isEmpty()) {
                priceToUse = min_price;
            } else if (price != null && !price.trim().isEmpty()) {
                priceToUse = price;
            }
        }
        return parsePrice(priceToUse);
    }

    /**
     * Get the effective max price to use for calculations (discounted if applicable, otherwise regular max price)
     */
    public double getEffectiveMaxPrice() {
        // Mirrors getEffectivePrice, using the max fields in place of the min fields.
        String priceToUse;
        if (isDiscounted()) {
            if (discounted_max_price != null && !discounted_max_price.trim().isEmpty()) {
                priceToUse = discounted_max_price;
            } else if (discounted_price != null && !discounted_price.trim().isEmpty()) {
                priceToUse = discounted_price;
            } else {
                priceToUse = null;
            }
        } else {
            priceToUse = null;
        }

        if (priceToUse == null || priceToUse.trim().isEmpty()) {
            if (max_price != null && !max_price.trim().isEmpty()) {
                priceToUse = max_price;
            } else if (price != null && !price.trim().isEmpty()) {
                priceToUse = price;
            }
        }
        return parsePrice(priceToUse);
    }

    /**
     * Strips everything except digits and dots before parsing. For example, "₱1,250.00" becomes
     * "1250.00", which gives 1250.0. A null value, an empty result or an unparsable result such as
     * "1.2.3" gives 0.0.
     */
    private double parsePrice(String priceStr) {
        if (priceStr == null) return 0.0;
        try {
            String cleaned = priceStr.replaceAll("[^0-9.]", "").trim();
            if (cleaned.isEmpty()) {
                return 0.0;
            }
            return Double.parseDouble(cleaned);
        } catch (Exception e) {
            return 0.0;
        }
    }
}
