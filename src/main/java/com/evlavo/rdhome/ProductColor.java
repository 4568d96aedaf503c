/*
 * Holds one product variant's colour, pricing, discount, stock, image and 3D-model data, exposed
 * only through getters since the class has no setters or constructor. Several getters fall back to
 * a sibling field when the preferred one is null or empty, so callers get a usable value without
 * checking both. The hex code falls back to the colour, the discounted price to the price, the 3D
 * path to the model URL, and the image list to the single image.
 */
package com.evlavo.rdhome;

import java.util.ArrayList;
import java.util.List;

public class ProductColor {
    private int variantid;
    private String color;
    private String hex_code;
    private String price;
    private String discounted_price;
    private boolean is_discounted;
    private String discount_type;
    private String discount_value;
    private String discount_label;
    private String discount_end;
    private int stock;
    private String image;
    private List<String> images;
    private String model_url;
    private String model3d_path;

    public int getVariantid() { return variantid; }
    public String getColor() { return color; }
    /**
     * Returns color when hex_code is null or empty, so callers may get a colour name rather than a
     * hex string.
     */
    public String getHexCode() { return hex_code != null && !hex_code.isEmpty() ? hex_code : color; }
    public String getPrice() { return price; }
    public String getDiscountedPrice() { return discounted_price != null && !discounted_price.isEmpty() ? discounted_price : price; }
    public boolean isDiscounted() {
        if (is_discounted) return true;
        // A variant counts as discounted by its flag, or when both price strings parse and the
        // discounted one is lower. For example, "899" against "1000" gives true, while an
        // unparsable value such as "N/A" gives false instead of throwing.
        if (discounted_price != null && price != null && !discounted_price.isEmpty() && !price.isEmpty()) {
            try {
                return Double.parseDouble(discounted_price) < Double.parseDouble(price);
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }
    public String getDiscountType() { return discount_type; }
    public String getDiscountValue() { return discount_value; }
    /**
     * Falls back to the fixed label "SALE" when no label is set.
     */
    public String getDiscountLabel() { return discount_label != null && !discount_label.isEmpty() ? discount_label : "SALE"; }
    public String getDiscountEnd() { return discount_end; }
    public int getStock() { return stock; }
    public boolean isInStock() { return stock > 0; }
    public String getImage() { return image; }
    /**
     * Builds a new list on each call from the trimmed, non-blank entries of images, dropping
     * duplicates and keeping first-seen order. For example, [" a.jpg", "a.jpg", ""] gives
     * ["a.jpg"]. The single image is used only when that list comes out empty, so the result may
     * be empty but is never null.
     */
    public List<String> getImages() {
        List<String> out = new ArrayList<>();
        if (images != null && !images.isEmpty()) {
            for (String v : images) {
                if (v == null || v.trim().isEmpty()) continue;
                String t = v.trim();
                if (!out.contains(t)) out.add(t);
            }
        }
        if (out.isEmpty() && image != null && !image.trim().isEmpty()) {
            out.add(image.trim());
        }
        return out;
    }
    public String getModelUrl() { return model_url; }
    public String getModel3dPath() { return model3d_path != null && !model3d_path.isEmpty() ? model3d_path : model_url; }
}
