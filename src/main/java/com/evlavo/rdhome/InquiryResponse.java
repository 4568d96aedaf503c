package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of submit_inquiry: the new inquiry's id on success, an error text otherwise.
 */
public class InquiryResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("message") private String message;
    @SerializedName("error") private String error;
    @SerializedName("inquiryid") private int inquiryId;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getError() { return error; }
    public int getInquiryId() { return inquiryId; }
}
