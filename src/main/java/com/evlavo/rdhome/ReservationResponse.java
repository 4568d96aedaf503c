package com.evlavo.rdhome;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of submit_reservation: the new reservation's id on success, an error text otherwise.
 */
public class ReservationResponse {
    @SerializedName("success") private boolean success;
    @SerializedName("message") private String message;
    @SerializedName("error") private String error;
    @SerializedName("reservationid") private int reservationId;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public String getError() { return error; }
    public int getReservationId() { return reservationId; }
}
