package com.evlavo.rdhome;

/**
 * One chip of the catalog's filter row: -1 is "All", -2 is "On Sale", any other id is a category.
 */
public class CatalogFilterItem {
    private final int id;
    private final String name;

    public CatalogFilterItem(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() { return id; }
    public String getName() { return name; }
}
