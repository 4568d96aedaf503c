package com.evlavo.rdhome;

/**
 * Holds one product category. CatalogFragment uses the id as a filter chip id, so ids must stay
 * clear of -1 and -2.
 */
public class Category {
    private int productcategoryid;
    private String category;

    public Category(int productcategoryid, String category) {
        this.productcategoryid = productcategoryid;
        this.category = category;
    }

    public int getProductcategoryid() {
        return productcategoryid;
    }

    public String getCategory() {
        return category;
    }

    // Displays the category name as the text form of this object
    @Override
    public String toString() {
        return category;
    }
}
