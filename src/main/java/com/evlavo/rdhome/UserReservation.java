/*
 * Gson-mapped, Serializable model of a user's reservation, where @SerializedName maps the
 * snake_case JSON keys. Most accessors are plain, but several getters derive values instead of
 * returning the stored field. The payment getters form a chain: remaining balance depends on
 * amount paid, amount paid on down payment, down payment on total amount, and total amount on
 * price. Status strings, compared without case, override that chain for completed or resolved
 * reservations. The delivery and message flags also combine the stored boolean with other fields.
 */
package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserReservation implements Serializable {
    /**
     * quantity starts at 1, and getQuantity also floors non-positive values to 1.
     */
    private int reservationid, quantity = 1;
    @SerializedName("unread_count") private int unreadCount;
    @SerializedName("total_messages") private int totalMessages;
    @SerializedName("total_amount") private double totalAmount;
    @SerializedName("down_payment") private double downPayment;
    @SerializedName("amount_paid") private double amountPaid;
    @SerializedName("remaining_balance") private double remainingBalance;

    private String datetime, address, claimMethod, color, status;
    @SerializedName("product_name") private String productName;
    @SerializedName("proof_image") private String proofImage;
    private double price;
    @SerializedName("claim_date") private String claimDate;
    @SerializedName("payment_type") private String paymentType;
    @SerializedName("delivery_status") private String deliveryStatus;
    @SerializedName("is_delivery_on_the_way") private boolean isDeliveryOnTheWay;
    @SerializedName("has_messages") private boolean hasMessages;
    @SerializedName("approved_datetime") private String approvedDatetime;
    @SerializedName("expiry_date") private String expiryDate;

    public String getDeliveryStatus() { return deliveryStatus; }
    public void setDeliveryStatus(String deliveryStatus) { this.deliveryStatus = deliveryStatus; }

    /**
     * Returns false for completed, resolved, cancelled, denied or expired statuses, ignoring case,
     * whatever the stored flag says. Otherwise it is true when the flag is set or deliveryStatus
     * equals "On the way", ignoring case.
     */
    public boolean isDeliveryOnTheWay() {
        if ("Completed".equalsIgnoreCase(status) || "Resolved".equalsIgnoreCase(status) || 
            "Cancelled".equalsIgnoreCase(status) || "Denied".equalsIgnoreCase(status) ||
            "Expired".equalsIgnoreCase(status)) {
            return false; // Don't show as on the way if finished or rejected
        }
        return isDeliveryOnTheWay || "On the way".equalsIgnoreCase(deliveryStatus);
    }

    public void setDeliveryOnTheWay(boolean deliveryOnTheWay) { isDeliveryOnTheWay = deliveryOnTheWay; }

    public int getUnreadCount() { return unreadCount; }
    public void setUnreadCount(int unreadCount) { this.unreadCount = unreadCount; }
    public int getTotalMessages() { return totalMessages; }
    public void setTotalMessages(int totalMessages) { this.totalMessages = totalMessages; }
    /**
     * True when the flag is set or the count is positive, so either JSON field alone is enough.
     */
    public boolean hasMessages() { return hasMessages || totalMessages > 0; }
    public void setHasMessages(boolean hasMessages) { this.hasMessages = hasMessages; }
    public String getApprovedDatetime() { return approvedDatetime; }
    public void setApprovedDatetime(String approvedDatetime) { this.approvedDatetime = approvedDatetime; }
    public String getExpiryDate() { return expiryDate; }
    public void setExpiryDate(String expiryDate) { this.expiryDate = expiryDate; }

    public int getReservationid() { return reservationid; }
    public void setReservationid(int reservationid) { this.reservationid = reservationid; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public String getProductName() { return productName; }
    public void setProductName(String productName) { this.productName = productName; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public String getDatetime() { return datetime; }
    public void setDatetime(String datetime) { this.datetime = datetime; }
    public double getPrice() { return price; }
    public void setPrice(double price) { this.price = price; }
    public String getProofImage() { return proofImage; }
    public void setProofImage(String proofImage) { this.proofImage = proofImage; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getClaimMethod() { return claimMethod; }
    public void setClaimMethod(String claimMethod) { this.claimMethod = claimMethod; }
    public String getClaimDate() { return claimDate; }
    public void setClaimDate(String claimDate) { this.claimDate = claimDate; }
    public String getPaymentType() { return paymentType; }
    public void setPaymentType(String paymentType) { this.paymentType = paymentType; }
    /**
     * Zero or negative quantities read as 1, for example 0 gives 1.
     */
    public int getQuantity() { return quantity > 0 ? quantity : 1; }
    public void setQuantity(int quantity) { this.quantity = quantity; }
    /**
     * Falls back to price when no positive total is stored, for example total 0 and price 5000
     * give 5000.
     */
    public double getTotalAmount() { return totalAmount > 0 ? totalAmount : price; }
    public void setTotalAmount(double totalAmount) { this.totalAmount = totalAmount; }
    /**
     * Without a positive stored down payment this is 30% of the total, for example total 5000
     * gives 1500.
     */
    public double getDownPayment() { return downPayment > 0 ? downPayment : getTotalAmount() * 0.3; }
    public void setDownPayment(double downPayment) { this.downPayment = downPayment; }
    /**
     * Completed or resolved reservations count as fully paid. Otherwise a positive stored amount
     * is used, or else the down payment, for example a pending reservation with total 5000 and
     * nothing stored gives 1500.
     */
    public double getAmountPaid() {
        String s = getStatus() != null ? getStatus().toLowerCase() : "";
        if ("completed".equals(s) || "resolved".equals(s)) return getTotalAmount();
        return amountPaid > 0 ? amountPaid : getDownPayment();
    }
    public void setAmountPaid(double amountPaid) { this.amountPaid = amountPaid; }
    /**
     * Returns 0 for completed or resolved status, "Full Payment", or when the amount paid reaches
     * the total. Otherwise the stored field is returned whenever it is not negative, including its
     * default of 0. Only a negative stored value falls through to total minus paid, for example -1
     * with total 5000 and paid 1500 gives 3500.
     */
    public double getRemainingBalance() {
        String s = getStatus() != null ? getStatus().toLowerCase() : "";
        if ("completed".equals(s) || "resolved".equals(s) || "Full Payment".equalsIgnoreCase(paymentType) || getAmountPaid() >= getTotalAmount()) return 0;
        if (remainingBalance >= 0) return remainingBalance;
        return Math.max(0, getTotalAmount() - getAmountPaid());
    }
    public void setRemainingBalance(double remainingBalance) { this.remainingBalance = remainingBalance; }
}
