/*
 * Holds one inquiry category's id and display name; toString returns the name, so adapters that
 * render objects by toString show it.
 */
package com.evlavo.rdhome;

public class InquiryCategory {
    private int inquirycategoryid;
    private String category;

    public InquiryCategory(int inquirycategoryid, String category) {
        this.inquirycategoryid = inquirycategoryid;
        this.category = category;
    }

    public int getInquirycategoryid() { return inquirycategoryid; }
    public String getCategory() { return category; }

    @Override
    public String toString() {
        return category;
    }
}
