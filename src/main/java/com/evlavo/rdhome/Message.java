/*
 * Holds one chat message as parsed by Gson, which fills the annotated fields from the listed JSON
 * keys and the other fields from keys equal to their names. A message carries both an inquiry ID
 * and a reservation ID, so it can belong to either kind of conversation; an ID the server leaves
 * out stays 0.
 */
package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

public class Message {

    @SerializedName("messageid")
    private int messageid;

    @SerializedName("inquiryid")
    private int inquiryid;

    @SerializedName("reservationid")
    private int reservationid;

    @SerializedName("sender_type")
    private String sender_type;

    private String message;
    private String createdate;

    private long timestamp;

    /**
     * Gson calls this no-argument constructor and then sets the fields.
     */
    public Message() {}

    /**
     * Leaves both conversation IDs and the timestamp at 0.
     */
    public Message(int messageid, String sender_type, String message, String createdate) {
        this.messageid = messageid;
        this.sender_type = sender_type;
        this.message = message;
        this.createdate = createdate;
    }

    public int getMessageid() { return messageid; }
    public void setMessageid(int messageid) { this.messageid = messageid; }

    public int getInquiryid() { return inquiryid; }
    public void setInquiryid(int inquiryid) { this.inquiryid = inquiryid; }

    public int getReservationid() { return reservationid; }
    public void setReservationid(int reservationid) { this.reservationid = reservationid; }

    public String getSenderType() { return sender_type; }
    public void setSenderType(String sender_type) { this.sender_type = sender_type; }

    // Alias accessors for sender_type
    public String getSender_type() { return sender_type; }
    public void setSender_type(String sender_type) { this.sender_type = sender_type; }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }

    public String getCreatedate() { return createdate; }
    public void setCreatedate(String createdate) { this.createdate = createdate; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }
}
