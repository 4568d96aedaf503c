/*
 * Gson model for one inquiry in the user's list. inquiryid, message and status are matched by
 * their field names, while the other fields use the snake_case keys in their annotations. Absent
 * keys leave ints at 0, strings null and hasUnread false. The list adapter treats a null status as
 * Pending and a productId of 0 as no product.
 */
package com.evlavo.rdhome;

public class UserInquiry {
    private int inquiryid;
    private String message;
    private String status;
    @com.google.gson.annotations.SerializedName("productid")
    private int productId;
    @com.google.gson.annotations.SerializedName("product_name")
    private String productName;
    @com.google.gson.annotations.SerializedName("inquiry_category")
    private String inquiryCategory;
    @com.google.gson.annotations.SerializedName("contact_name")
    private String contactName;
    @com.google.gson.annotations.SerializedName("contact_num")
    private String contactNum;
    @com.google.gson.annotations.SerializedName("has_unread")
    private boolean hasUnread;

    public int getInquiryid() { return inquiryid; }
    public void setInquiryid(int inquiryid) { this.inquiryid = inquiryid; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public int getProductId() { return productId; }
    public String getProductName() { return productName; }
    public String getInquiryCategory() { return inquiryCategory; }
    public String getContactName() { return contactName; }
    public String getContactNum() { return contactNum; }
    public boolean hasUnread() { return hasUnread; }
    public void setHasUnread(boolean hasUnread) { this.hasUnread = hasUnread; }
}
