/*
 * Gson model for payment settings whose getters fall back to fixed default strings when a field is
 * missing from the JSON.
 */
package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

public class PaymentSettingsResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("bank_name")
    private String bankName;

    @SerializedName("account_name")
    private String accountName;

    @SerializedName("account_number")
    private String accountNumber;

    @SerializedName("instructions")
    private String instructions;

    @SerializedName("qr_code_image")
    private String qrCodeImage;

    public String getStatus() { return status; }
    /**
     * Bank and account name fall back to fixed strings, account number and instructions to empty
     * strings; status and QR image can still return null.
     */
    public String getBankName() { return bankName != null ? bankName : "GCash"; }
    public String getAccountName() { return accountName != null ? accountName : "Example Store"; }
    public String getAccountNumber() { return accountNumber != null ? accountNumber : ""; }
    public String getInstructions() { return instructions != null ? instructions : ""; }
    public String getQrCodeImage() { return qrCodeImage; }
}
